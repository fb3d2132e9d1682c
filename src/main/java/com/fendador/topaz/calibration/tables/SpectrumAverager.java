/*
 * Builds a robust mean spectrum from repeated measurements. For each channel and spectral index it
 * takes the median, ranks the samples by their largest per-channel color distance to that median,
 * and averages only the nearest half. compute runs these steps through shared fields, and
 * computeStatistics must keep their order: sorting needs the median's Lab values, and averaging
 * needs the sorted list and the window. The result takes the timestamp of the sample nearest the
 * median.
 */
package com.fendador.topaz.calibration.tables;

import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.model.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

public class SpectrumAverager {

    private List<Sample> samples;
    private int channelCount;
    private int sampleCount;
    private Sample medianSample;
    private Sample averageSample;
    private int window;

    public Sample compute(List<MeasurementData> measurements, int channelCount) {
        sampleCount = measurements.size();
        this.channelCount = channelCount;
        samples = new ArrayList<>();
        for (MeasurementData m : measurements) {
            samples.add(m.toSample());
        }
        medianSample = new Sample();
        averageSample = new Sample();
        computeStatistics();
        return averageSample;
    }

    private void computeStatistics() {
        computeMedian();
        sortByDistance();
        computeWindow();
        computeAverage();
        averageSample.setTimestamp(samples.get(0).getTimestamp());
    }

    /**
     * Euclidean distance over the first three Lab/LCh components of each channel; the largest over
     * all channels is returned, so one deviating channel ranks the whole sample far away.
     */
    private double maxColorDistance(Sample s1, Sample s2) {
        double distance;
        double maxDistance = 0.0;
        for (int i = 0; i < channelCount; i++) {
            distance = Math.sqrt(Math.pow(s1.getLabCh()[i][0] - s2.getLabCh()[i][0], 2) +
                    Math.pow(s1.getLabCh()[i][1] - s2.getLabCh()[i][1], 2) +
                    Math.pow(s1.getLabCh()[i][2] - s2.getLabCh()[i][2], 2));
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        return maxDistance;
    }

    // Number of samples closest to the median that are averaged
    private void computeWindow() {
        if (sampleCount < 3) {
            window = sampleCount;
        } else {
            // Rounds half up: 5 samples average 3 and 4 samples average 2, while 1 or 2 samples
            // are all used.
            window = (sampleCount + 1) / 2;
        }
    }

    private float medianOf(List<Float> list) {
        Collections.sort(list);
        float median;
        if (list.size() % 2 == 0) {
            // Even sizes average the two middle values in double: [1, 2, 3, 4] gives (2 + 3) / 2 =
            // 2.5. An empty list fails here.
            median = (float) (((double) list.get(list.size() / 2) + list.get(list.size() / 2 - 1)) / 2.0);
        } else {
            median = list.get(list.size() / 2);
        }
        return median;
    }

    private void computeMedian() {
        for (int i = 0; i < channelCount; i++) {
            for (int j = 0; j < NUMBER_OF_SPECTRAL_VALUES; j++) {
                List<Float> list = new ArrayList<>();
                for (Sample s : samples) {
                    list.add((float) s.getSpectralValues()[i][j]);
                }
                medianSample.getSpectralValues()[i][j] = medianOf(list);
            }
            LabConverter lc = new LabConverter();
            lc.xyzToLabLch(medianSample.getSpectralValues()[i], medianSample.getLabCh()[i]);
        }
    }

    private void sortByDistance() {
        // Collections.sort is stable, so equally distant samples keep their measurement order;
        // distances are recomputed on every comparison.
        Collections.sort(samples, new Comparator<Sample>() {
            @Override
            public int compare(Sample lhs, Sample rhs) {
                return compareDistance(lhs, rhs);
            }

            public int compareDistance(Sample lhs, Sample rhs) {
                return Double.compare(maxColorDistance(lhs, medianSample), maxColorDistance(rhs, medianSample));
            }
        });
    }

    private void computeAverage() {
        for (int i = 0; i < channelCount; i++) {
            for (int j = 0; j < NUMBER_OF_SPECTRAL_VALUES; j++) {
                double sum = 0.0;
                // Only the first window samples after sorting, those nearest the median, enter the
                // sum.
                for (int k = 0; k < window; k++) {
                    sum += samples.get(k).getSpectralValues()[i][j];
                }
                averageSample.getSpectralValues()[i][j] = (float) (sum / window);
            }
            LabConverter lc = new LabConverter();
            lc.xyzToLabLch(averageSample.getSpectralValues()[i], averageSample.getLabCh()[i]);
        }
    }
}
