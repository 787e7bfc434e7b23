/*
 * Lists the keys that can be configured centrally, each with its value type and default.
 * AsyncSettings reads the default when a key is unset, and FeatureParameters prints keys by
 * getName.
 */
package com.solmenix.core.config;

import java.util.Locale;

/**
 * The settings the SDK can be configured with centrally. Each key has a value type and the
 * default a component keeps while the key is not set. The execution log flags all default to on.
 */
public enum ConfigKey {
    EXECUTION_LOG_BLE(Boolean.class, true),
    EXECUTION_LOG_BL2(Boolean.class, true),
    EXECUTION_LOG_PIPS(Boolean.class, true),
    EXECUTION_LOG_INFO(Boolean.class, true),
    EXECUTION_LOG_DEBUG(Boolean.class, true),
    EXECUTION_LOG_NOTABLE_EVENT(Boolean.class, true),
    EXECUTION_LOG_RECOVER(Boolean.class, true),
    EXECUTION_LOG_ERROR(Boolean.class, true),
    EXECUTION_LOG_PROMOTION(Boolean.class, true),
    EXECUTION_LOG_LOCATION(Boolean.class, true);

    private final Class<?> type;
    private final Object defaultValue;

    ConfigKey(Class<?> type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * The lower-case name the key is stored under; valueOf takes it back once upper-cased.
     */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }

    /**
     * The value's class name, e.g. "java.lang.Boolean".
     */
    public String getTypeName() {
        return type.getName();
    }

    /**
     * Package-private; AsyncSettings reads it for unset or mistyped values.
     */
    Object getDefaultValue() {
        return defaultValue;
    }
}
