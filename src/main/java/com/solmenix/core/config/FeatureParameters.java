/*
 * Collects configured values in a map that keeps first-insertion order, so getSettings and
 * toString list keys in the order they were first added. Replacing a value keeps its place.
 * AsyncSettings reads values through getValue.
 */
package com.solmenix.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of settings, at most one per key. Adding a key again replaces its value.
 */
public class FeatureParameters {

    private final Map<ConfigKey, Object> settings = new LinkedHashMap<>();

    public FeatureParameters addSetting(ConfigKey key, Object value) {
        settings.put(key, value);
        return this;
    }

    public boolean hasSettings() {
        return !settings.isEmpty();
    }

    public List<Setting> getSettings() {
        // A fresh list on every call; changing it leaves this set untouched.
        List<Setting> list = new ArrayList<>();
        for (Map.Entry<ConfigKey, Object> entry : settings.entrySet()) {
            list.add(new Setting(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * A new set holding this set's settings plus those of other for keys this set lacks; where
     * both have a key, this set's value wins. other may be null.
     */
    public FeatureParameters combine(FeatureParameters other) {
        FeatureParameters combined = new FeatureParameters();
        if (other != null) {
            // Other's entries go in first and this set's on top. Example: this {ble=false} with
            // other {ble=true, pips=false} gives {ble=false, pips=false}.
            combined.settings.putAll(other.settings);
        }
        combined.settings.putAll(settings);
        return combined;
    }

    Object getValue(ConfigKey key) {
        return settings.get(key);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<ConfigKey, Object> entry : settings.entrySet()) {
            // A length above 1 means an entry is already written, so every entry but the first
            // gets a comma before it.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(entry.getKey().getName()).append('=').append(entry.getValue());
        }
        return builder.append('}').toString();
    }
}
