/*
 * Immutable key and value pair; FeatureParameters.getSettings builds one from each entry.
 */
package com.solmenix.core.config;

/**
 * One configured value and the key it is set for.
 */
public class Setting {
    private final ConfigKey key;
    private final Object value;

    public Setting(ConfigKey key, Object value) {
        this.key = key;
        this.value = value;
    }

    public ConfigKey getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
