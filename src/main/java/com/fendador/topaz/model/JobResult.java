/*
 * Immutable holder grouping a job with its timestamp, one result sample, the individual samples
 * and the angle names. The lists and Date are stored by reference without copying, so later caller
 * changes show through.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.List;

/**
 * Container for all results of a job.
 */
public class JobResult {
    @NonNull private final Job job;
    @NonNull private final Date timestamp;
    @NonNull private final Sample result;
    @NonNull private final List<Sample> samples;
    @NonNull private final List<String> angles;

    public JobResult(@NonNull Job job, @NonNull Date timestamp, @NonNull Sample result, @NonNull List<Sample> samples, @NonNull List<String> angles) {
        this.job = job;
        this.timestamp = timestamp;
        this.result = result;
        this.samples = samples;
        this.angles = angles;
    }

    @NonNull
    public Job getJob() {
        return job;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NonNull
    public Sample getResult() {
        return result;
    }

    @NonNull
    public List<Sample> getSamples() {
        return samples;
    }

    @NonNull
    public List<String> getAngles() {
        return angles;
    }
}
