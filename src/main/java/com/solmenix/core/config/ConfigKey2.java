package com.solmenix.core.config;

/**
 * The execution log keys under their second name: each constant is the ConfigKey of the same
 * name, so both names stand for one enum.
 */
public final class ConfigKey2 {
    public static final ConfigKey EXECUTION_LOG_BLE = ConfigKey.EXECUTION_LOG_BLE;
    public static final ConfigKey EXECUTION_LOG_BL2 = ConfigKey.EXECUTION_LOG_BL2;
    public static final ConfigKey EXECUTION_LOG_PIPS = ConfigKey.EXECUTION_LOG_PIPS;
    public static final ConfigKey EXECUTION_LOG_INFO = ConfigKey.EXECUTION_LOG_INFO;
    public static final ConfigKey EXECUTION_LOG_DEBUG = ConfigKey.EXECUTION_LOG_DEBUG;
    public static final ConfigKey EXECUTION_LOG_NOTABLE_EVENT = ConfigKey.EXECUTION_LOG_NOTABLE_EVENT;
    public static final ConfigKey EXECUTION_LOG_RECOVER = ConfigKey.EXECUTION_LOG_RECOVER;
    public static final ConfigKey EXECUTION_LOG_ERROR = ConfigKey.EXECUTION_LOG_ERROR;
    public static final ConfigKey EXECUTION_LOG_PROMOTION = ConfigKey.EXECUTION_LOG_PROMOTION;
    public static final ConfigKey EXECUTION_LOG_LOCATION = ConfigKey.EXECUTION_LOG_LOCATION;

    private ConfigKey2() {
    }
}
