/*
 * Holds a job's identifier, name and status word, the latter decoded by ByteReader as four
 * zero-extended bytes. The length and count constants are limits published for callers; this class
 * does not enforce them.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;

import com.fendador.topaz.io.BitUtils;

/**
 * Container for job metadata.
 */
public class Job {

    public static final int MAX_IDENTIFIER_LENGTH = 20;

    public static final int MIN_MEASUREMENTS_NUMBER = 1;
    public static final int MAX_MEASUREMENTS_NUMBER = 255;

    public static final int MAX_NAME_LENGTH = 40;

    @NonNull private final String identifier;
    @NonNull private final String name;
    private final long status;

    public Job(@NonNull String identifier, @NonNull String name, long status) {
        this.identifier = identifier;
        this.name = name;
        this.status = status;
    }

    @NonNull
    public String getIdentifier() {
        return identifier;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public long getStatus() {
        return status;
    }

    /**
     * Bit 0 marks a name and bit 1 available data. Status 3 sets both, while 2 sets only data.
     */
    public boolean hasName() {
        return BitUtils.isBitSet(status, 0);
    }

    public boolean hasDataAvailable() {
        return BitUtils.isBitSet(status, 1);
    }
}
