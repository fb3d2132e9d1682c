/*
 * Maps each legacy mode to its display string.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Legacy modes for backward compatibility.
 */
public enum LegacyMode {
    NO_LEGACY("No Legacy"),
    MAXX("MaXX");

    @NonNull private String value;

    LegacyMode(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String value() {
        return value;
    }

    /**
     * Matching ignores case, so "maxx" gives MAXX. Unknown text returns null instead of throwing.
     */
    @Nullable
    public static LegacyMode fromValue(@NonNull String value) {
        for (LegacyMode m : LegacyMode.values()) {
            if (m.value.equalsIgnoreCase(value)) {
                return m;
            }
        }
        return null;
    }

    @NonNull
    public static List<String> getStringValues() {
        // Builds a fresh list each call, in declaration order: "No Legacy", then "MaXX".
        List<String> values = new ArrayList<>();

        for (LegacyMode m : LegacyMode.values()) {
            values.add(m.value);
        }

        return values;
    }
}
