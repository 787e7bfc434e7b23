/*
 * Wraps feature parameters for typed reads. Null parameters, or a value of the wrong type such as
 * the string "true", fall back to the key's default.
 */
package com.solmenix.core.config;

/**
 * The settings handed to each CentrallyConfigured component. A key that is not set reads as its
 * default.
 */
public class AsyncSettings {

    private final FeatureParameters parameters;

    public AsyncSettings(FeatureParameters parameters) {
        this.parameters = parameters;
    }

    public boolean getBooleanConfig(ConfigKey key) {
        Object value = parameters == null ? null : parameters.getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return (Boolean) key.getDefaultValue();
    }
}
