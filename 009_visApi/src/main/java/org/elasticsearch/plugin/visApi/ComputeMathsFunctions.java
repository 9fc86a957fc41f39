/*
 * Computes summary statistics over a series that may contain the missing-sample marker
 * -1.23456789E8. The minimum, average and standard deviation leave the marker out, while the
 * maximum takes the plain largest value.
 */
package org.elasticsearch.plugin.visApi;

import java.util.Arrays;

public class ComputeMathsFunctions {

    /**
     * Throws NoSuchElementException on an empty array.
     */
    public double calculateMax(double[] arrVisData) {

        return  Arrays.stream(arrVisData).max().getAsDouble();
    }

    public double calculateMin(double[] arrVisData) {

        // Sorting the distinct values puts the smallest first, and it is skipped when it is the
        // marker. For example, {5, marker, 3} gives 3, and an array holding only markers returns
        // the marker.
        double min[] = Arrays.stream(arrVisData).distinct().sorted().toArray();
        if (min.length == 1) {
            return min[0];
        } else {
            return min[0]!=-1.23456789E8? min[0]:min[1];
        }
    }

    public double calculateAvg(double[] arrVisData)  {

        double sum = Arrays.stream(arrVisData).filter(x-> x!=-1.23456789E8).sum();
        long count = Arrays.stream(arrVisData).filter(x-> x!=-1.23456789E8).count();
        return count == 0 ? 0.0 : (sum / count);
    }

    public double calculateSD(double[] arrVisData) {
            double standardDeviation = 0.0;
            // This is the population deviation. When every entry is the marker, average() has no
            // value and getAsDouble throws.
            double mean = Arrays.stream(arrVisData).filter(x-> x!=-1.23456789E8).average().getAsDouble();
            int sampleCount = 0;
            for(double num: arrVisData) {
                // skip the placeholder used for missing samples
                if (num == -1.23456789E8) {
                    continue;
                }
                standardDeviation += Math.pow(num - mean, 2);
                sampleCount++;
            }
            return Math.sqrt(standardDeviation/sampleCount);
    }
}
