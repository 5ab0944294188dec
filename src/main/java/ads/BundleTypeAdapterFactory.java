/*
 * Gives Gson a read-only adapter for Bundle. For every other type it returns null, so Gson falls
 * back to its own adapters. The adapter walks one JSON object key by key and picks the Bundle put
 * method from the next token, recursing into nested objects. Writing throws.
 */
package ads;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON object into a Bundle: whole numbers become ints (longs when too large), other
 * numbers doubles, objects nested Bundles.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != Bundle.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    JsonToken token = in.peek();
                    if (token == JsonToken.NUMBER) {
                        // Every number is read as a double first and then narrowed. 2.5 stays a
                        // double, 3.0 becomes the int 3, and 5000000000 fails the int round trip
                        // and is stored as a long.
                        double number = in.nextDouble();
                        if (number != Math.rint(number)) {
                            bundle.putDouble(key, number);
                        } else if (number == (int) number) {
                            bundle.putInt(key, (int) number);
                        } else {
                            bundle.putLong(key, (long) number);
                        }
                    } else if (token == JsonToken.BOOLEAN) {
                        bundle.putBoolean(key, in.nextBoolean());
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        // The recursive call consumes the nested object up to its closing brace,
                        // so the loop resumes at the next key.
                        bundle.putBundle(key, read(in));
                    } else if (token == JsonToken.NULL) {
                        // A null is consumed and its key is left out of the bundle.
                        in.nextNull();
                    } else {
                        // Remaining tokens are read with nextString, which covers JSON strings.
                        bundle.putString(key, in.nextString());
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }
}
