/*
 * Adds a smooth, wavelength-dependent correction to the r45as75 spectrum of each measurement,
 * driven by the lightness of the r45as15, r45as45, r45as75 and r45as110 channels. correct checks
 * the angle labels, keeps them in a field and calls correctReading for each measurement, which
 * changes the reading arrays in place. computeWeight turns three lightness values into a factor
 * that gates the correction, and logistic supplies every soft threshold used on the way.
 */
package com.fendador.topaz.calibration.tables;

import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.TopazException;
import com.fendador.topaz.measurement.MeasurementData;

import java.util.List;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

public class ColorCorrector {

    private List<String> angleLabels;

    /**
     * Slope of the linear correction against the r45as15 reflectance, one entry per spectral index
     * i, which goes with wavelength 400 + 10·i; offsetTable is indexed the same way.
     */
    static private final double[] slopeTable = {
        -0.0000757496528948112, -0.000326895056562082, -0.000302124216425138, -0.000270724328532546, -0.000237362408979172, -0.000242148941209718, -0.000214641551557441, -0.000319580432158195,
        -0.000442629747516885, -0.000601778583543208, -0.000603671704152550, -0.000687974044013075, -0.000782428793691892, -0.000821885522415089, -0.000918240416270402, -0.000922262850254425,
        -0.000992249196292724, -0.001044927516141880, -0.001113152339227580, -0.001127727829440620, -0.001185689233291350, -0.001216822475475770, -0.001227199927435480, -0.001252259871772110,
        -0.001244702156266850, -0.001274343364912550, -0.001274234056428960, -0.001281819345801210, -0.001278384662175140, -0.001282967718051670, -0.001239027532160100
    };

    static private final double[] offsetTable = {
        -0.000381444887009417, -0.000114326856574685, -0.000328785301433053, -0.000240702983733107, -0.000165969209839785, -0.000186956627677408, -0.000343931443533347, -0.000267763998822598,
        -0.000126111874681459, -0.0000423776537984179, -0.0000995147636135979, -0.0000281626749955082, 0.0000714210482428674, 0.000115837369965519, 0.000250036350018927, 0.000281786408726867,
        0.000274092336320171, 0.000227794688049806, 0.000266878490300038, 0.000287897801776041, 0.000364264222328953, 0.000419766295737964, 0.000400630009584051, 0.000429560548074005,
        0.000400701717985231, 0.000411777865086487, 0.000386770832651134, 0.000368722462863509, 0.000411184615794114, 0.000301031897195482, 0.000287505389810847
    };

    public void correct(List<MeasurementData> list, List<String> angleLabels) throws TopazException {

        // With fewer than five labels the list is left unchanged and no error is raised; with five
        // or more, all five named angles must be present.
        if (angleLabels.size() < 5) {
            return;
        }

        if (!angleLabels.contains("r45as15") || !angleLabels.contains("r45as25") || !angleLabels.contains("r45as45") || !angleLabels.contains("r45as75") || !angleLabels.contains("r45as110")) {
            throw new TopazException(TopazErrorCode.UNEXPECTED_ANGLES_IDENTIFIERS);
        }

        this.angleLabels = angleLabels;

        for (MeasurementData data : list) {
            correctReading(data);
        }
    }

    // Adjusts the as75 reading using the lightness of the as15, as45, as75 and as110 channels
    private void correctReading(MeasurementData reading) {

        LabConverter lc = new LabConverter();

        int as15 = angleLabels.indexOf("r45as15");
        int as45 = angleLabels.indexOf("r45as45");
        int as75 = angleLabels.indexOf("r45as75");
        int as110 = angleLabels.indexOf("r45as110");

        float labCh[][] = new float[5][5];
        for (int i = 0; i < 5; i++) {
            // Only the first five readings are converted, and column 0 of each row is read below
            // as lightness.
            lc.reflectanceToLabLch(reading.getReadings()[i], labCh[i]);
        }

        double lightness15 = labCh[as15][0];
        double lightness110 = labCh[as110][0];
        double lightness45 = labCh[as45][0];
        double lightness75 = labCh[as75][0];

        double widthFactor = this.computeWeight(lightness15, lightness110, lightness45);

        // computeWeight gives -1 for invalid input and 0 when a channel is very dark, and both
        // land here, so those readings stay unchanged.
        if (widthFactor <= 2.0) {
            return;
        }

        // logistic(x, k, m) is 0.5 at x = m, so s1 is 0.5 at a width factor of 5 and s2 is 0.5
        // when as15 is 40 units lighter than as75.
        double s1 = logistic(widthFactor, 1.5, 5.0);
        double s2 = logistic(lightness15 - lightness75, 0.3, 40.0);

        for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
            double r = reading.getReadings()[as15][i];
            double correction;
            if (r > 3.2) {
                // The linear part is frozen at r = 3.2 and 1e-3·cr is added. cr is 0 at 3.2, and
                // its slope there equals slopeTable[i], because a logistic's slope at its midpoint
                // is k/4. The curve therefore continues smoothly and then levels off at most 5e-4
                // below the frozen value.
                double cr = 0.5 - logistic(r, (-4.0 * slopeTable[i]) / 1e-3, 3.2);
                correction = (slopeTable[i] * 3.2) + offsetTable[i] + 1e-3 * cr;
            } else {
                correction = (slopeTable[i] * r) + offsetTable[i];
            }

            double wl = 400.0 + 10.0 * i;
            double scaler1 = logistic(reading.getReadings()[as15][i], 5.0, 0.75);
            // scaler2 is 0.5 at wl = 480 and about 0.0003 at 400, so the lowest indices get almost
            // no correction; scaler1 fades the correction out where the as15 reflectance is well
            // below 0.75.
            double scaler2 = logistic(wl, 0.1, 480.0);
            correction = correction * scaler1 * (scaler2 * s1 * s2);
            reading.getReadings()[as75][i] += correction;
        }
    }

    /**
     * Example: v1 = 60, v2 = 20, v3 = 30 gives 40^1.11·2.69/30^0.86 ≈ 60.0·2.69/18.6 ≈ 8.7, which
     * is above the threshold of 2.
     */
    private double computeWeight(double v1, double v2, double v3) {
        double difference = v1 - v2;

        if (difference <= 0 || v1 <= 0.1 || v2 < 0.1) {
            return -1;
        }

        if (v3 <= 0.1) {
            return -1;
        }

        // v3 in (0.1, 0.5] is raised to 0.5 so the divisor stays away from zero; v1 ≤ 0.5 or v2 <
        // 0.5 forces a result of 0.
        if (v3 <= 0.5) {
            v3 = 0.5;
        }

        if (v1 <= 0.5 || v2 < 0.5) {
            difference = 0.0;
        }

        return Math.pow(difference, 1.11) * 2.69 / Math.pow(v3, 0.86);
    }

    private double logistic(double x, double k, double m) {
        return 1.0 / (Math.exp(-k * (x - m)) + 1.0);
    }
}
