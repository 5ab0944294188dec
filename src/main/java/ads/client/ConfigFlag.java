/*
 * Defines typed configuration flags. Each flag carries an id, a key, a default value and an
 * alternative value. Every flag registers itself with the shared flag registry while it is being
 * constructed. Static factory methods build the concrete subclasses, and those subclasses supply
 * the readers for JSON, a Bundle and SharedPreferences. getValue picks between the two stored
 * values on every call by asking the override settings, so the same flag can return different
 * values at runtime.
 */
package ads.client;

import android.content.SharedPreferences;
import android.os.Bundle;

import ads.internal.ClientComponents;

import org.json.JSONObject;

public abstract class ConfigFlag {
    private final int id;
    private final String key;
    private final Object overrideValue;
    private final Object value;

    protected abstract Object readFromJson(JSONObject json);

    public abstract Object readFromBundle(Bundle bundle);

    protected abstract Object readFromPreferences(SharedPreferences sharedPreferences);

    /**
     * Registration runs inside this base constructor, so it happens before any subclass
     * constructor body has run; the registry receives the flag before the subclass finishes
     * initialising.
     */
    ConfigFlag(int id, String key, Object value, Object overrideValue, FlagBuilderMarker flagBuilderMarker) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.overrideValue = overrideValue;
        ClientComponents.flagRegistry().register(this);
    }

    public static ConfigFlag createFloatFlag(int id, String key, float value, float overrideValue) {
        return new FloatFlag(1, key, value, overrideValue);
    }

    public static ConfigFlag createIntFlag(int id, String key, int value, int overrideValue) {
        return new IntFlag(1, key, value, overrideValue);
    }

    public static ConfigFlag createLongFlag(int id, String key, long value, long overrideValue) {
        return new LongFlag(1, key, value, overrideValue);
    }

    public static ConfigFlag createBooleanFlag(int id, String key, Boolean value, Boolean overrideValue) {
        return new BooleanFlag(id, key, value, overrideValue);
    }

    public static ConfigFlag createStringFlag(int id, String key, String value, String overrideValue) {
        return new StringFlag(1, key, value, overrideValue);
    }

    /**
     * Builds a string flag with null value and null override under a fixed key. The flag goes
     * through register in the constructor and then also through registerExperimentFlag.
     */
    public static ConfigFlag createExperimentFlag(int id, String key) {
        ConfigFlag createStringFlag = createStringFlag(1, "gads:sdk_core_constants:experiment_id", null, null);
        ClientComponents.flagRegistry().registerExperimentFlag(createStringFlag);
        return createStringFlag;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * The override check is made on every call and not cached. Either stored value may be null, as
     * the experiment flag shows, so callers must handle a null result.
     */
    public final Object getValue() {
        return ClientComponents.overrideSettings().isEnabled() ? this.overrideValue : this.value;
    }

    public final String getKey() {
        return this.key;
    }
}
