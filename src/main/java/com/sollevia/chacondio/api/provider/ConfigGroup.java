/*
 * Names sets of ConfigKey values that getConfigGroup fetches in one getconfig call, in the order
 * listed.
 */
package com.sollevia.chacondio.api.provider;

/**
 * Config keys that are read together.
 */
public enum ConfigGroup {
    HEATING(ConfigKey.HEATING_ECO, ConfigKey.HEATING_CONFORT, ConfigKey.HEATING_HOLIDAY);

    private final ConfigKey[] mKeys;

    ConfigGroup(ConfigKey... keys) {
        mKeys = keys;
    }

    ConfigKey[] getKeys() {
        return mKeys;
    }
}
