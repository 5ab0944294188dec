/*
 * Static helpers shared across screens: display metrics, view geometry, list conversions, toasts,
 * keyboard and status bar control, dates, request header values, and map and geocoding lookups.
 * checkResponse sets a shared time offset from a response's Date header. That offset shifts now(),
 * and through it getTimestamp, so request times follow the server's clock. The two Observable
 * lookups do their work on the io scheduler and deliver on the main thread, emitting at most one
 * string before completing. Methods that take a Context fall back to the application through
 * orApp.
 */
package ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import retrofit2.Response;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Stop;

/**
 * Static helpers for views, resources, time and requests. A null Context means the application.
 */
public final class UiUtils {

    /**
     * Server time minus device time, from the last checked response.
     */
    private static long timeOffset;

    /**
     * Lets callers without a Context pass null, so the lookup uses the application's resources
     * instead.
     */
    private static Context orApp(Context context) {
        return context != null ? context : CityBusApplication.getInstance();
    }

    public static float getDensity(Context context) {
        return orApp(context).getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics metrics = orApp(context).getResources().getDisplayMetrics();
        // Pixels divided by density: 1080 px at density 2.625 gives about 411 dp.
        return metrics.widthPixels / metrics.density;
    }

    public static String getScreenResolution() {
        DisplayMetrics metrics = orApp(null).getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static float getViewCenterX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] + view.getWidth() / 2f;
    }

    public static float getViewCenterY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight() / 2f;
    }

    public static boolean isNear(double a, double b, double tolerance) {
        // Inclusive: a difference exactly equal to the tolerance counts as near.
        return Math.abs(a - b) <= tolerance;
    }

    public static ArrayList<Long> toLongList(long[] values) {
        ArrayList<Long> list = new ArrayList<>(values.length);
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    public static List<Integer> toIntegerList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Values come out in the array's ascending key order, and the keys themselves are dropped.
     */
    public static <T> List<T> toList(LongSparseArray<T> array) {
        List<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(orApp(context), text, duration).show();
    }

    public static int getIdentifier(Context context, String name, String defType) {
        Context app = orApp(context);
        // Looks the name up in the app's own package and returns 0 when there is no such resource.
        return app.getResources().getIdentifier(name, defType, app.getPackageName());
    }

    public static CharSequence formatText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Milliseconds, corrected by the server's clock.
     */
    public static long now() {
        // Before any response has been checked the offset is 0, so this is plain device time.
        return System.currentTimeMillis() + timeOffset;
    }

    public static String formatDate(String pattern, long timeMs) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Month and day
        // names follow the device locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * Takes the server's clock from the Date header of a response.
     */
    public static void checkResponse(Response<?> response) {
        // A response without a parsable Date header leaves the previous offset in place.
        Date date = response.headers().getDate("Date");
        if (date != null) {
            // If the server reads 12:00:05 and the device 12:00:00, the offset is +5000 ms and
            // now() runs 5 s ahead of the device clock.
            timeOffset = date.getTime() - System.currentTimeMillis();
        }
    }

    /**
     * Request time in seconds, for the Timestamp header of a request to this path.
     */
    public static long getTimestamp(String path) {
        // Whole seconds of the corrected clock, truncated, so 12,999 ms gives 12.
        return now() / 1000;
    }

    /**
     * SHA-1 of the text, in hex, for the Hash header.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number and zero-padded to 40 hex digits, so leading
            // zero bytes still appear.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }

    public static Context setLocale(Context context, Locale locale) {
        // Works on a copy of the configuration so the original is not changed. The locale only
        // takes effect through the returned Context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static void setLightStatusBar(Window window, boolean light) {
        // Passing true gives dark status bar icons, for use on a light background.
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so it acts on the window the view is attached to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is nothing to hide.
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboard(activity.getCurrentFocus());
        }
    }

    public static void showKeyboard(View view) {
        // Focus comes first, because showSoftInput works on a view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The first address line the platform's geocoder gives for the point, on the main thread;
     * nothing when it has none.
     */
    public static Observable<String> suggestPlaces(LatLng point) {
        return Observable.<String>create(emitter -> {
            // Without a geocoder backend on the device, the Observable just completes.
            if (Geocoder.isPresent()) {
                // A blocking lookup, which is why the work runs on the io scheduler. It asks for a
                // single result, and an IOException reaches subscribers as an error.
                List<Address> addresses = new Geocoder(orApp(null))
                        .getFromLocation(point.latitude, point.longitude, 1);
                // An address with no lines has a max index of -1 and is skipped.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    emitter.onNext(addresses.get(0).getAddressLine(0));
                }
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The name of the city's stop nearest to the point within the walking radius, on the main
     * thread; nothing when no stop is that near.
     */
    public static Observable<String> resolveLocationName(LatLng point) {
        return Observable.<String>create(emitter -> {
            Stop nearest = null;
            // Keeps the stop with the smallest distance. On a tie, the earlier stop stays.
            for (Stop stop : CityBusApplication.getCityRepository().getNearbyStops(point, AppPreferences.getSearchRadius())) {
                if (nearest == null || stop.getDistance() < nearest.getDistance()) {
                    nearest = stop;
                }
            }
            if (nearest != null) {
                emitter.onNext(nearest.getName());
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable is stretched to width by height.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A marker image of the drawable, sized in dp.
     */
    public static BitmapDescriptor toMarkerIcon(Drawable drawable, int widthDp, int heightDp) {
        float density = getDensity(null);
        // 24 dp at density 3 gives 72 px.
        return BitmapDescriptorFactory.fromBitmap(toBitmap(drawable, Math.round(widthDp * density), Math.round(heightDp * density)));
    }

    /**
     * Moves the map to the device's last known location, when there is one and a location
     * permission is granted.
     */
    public static void centerOnLocation(Activity activity, GoogleMap map) {
        // Either fine or coarse permission is enough. Without both, the method returns and asks
        // for nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(location -> {
            // The last location can be null, and then the map stays where it is.
            if (location != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        });
    }

    /**
     * Pixels of the status bar, which the pages draw under.
     */
    public static int getToolbarOffset() {
        Context app = orApp(null);
        int id = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A platform dimension looked up by name, giving 0 when the id is missing.
        return id > 0 ? app.getResources().getDimensionPixelSize(id) : 0;
    }
}
