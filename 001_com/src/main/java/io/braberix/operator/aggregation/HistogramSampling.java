package io.braberix.operator.aggregation;

import java.util.ArrayList;
import java.util.List;

/**
 * Streaming histogram of at most the allocated number of (centre, count) bins, sorted by centre.
 * When a value would need one bin too many, the two bins with the nearest centres merge into one at
 * their weighted mean. The serialized form is the bin count followed by each bin's centre and count.
 */
public class HistogramSampling
{
    private final List<double[]> bins = new ArrayList<>();
    private int maxBins;

    public void allocate(int numBins)
    {
        if (numBins < 1) {
            throw new IllegalArgumentException("A histogram needs at least one bin, got " + numBins);
        }
        maxBins = numBins;
        reset();
    }

    public void reset()
    {
        bins.clear();
    }

    public int getUsedBins()
    {
        return bins.size();
    }

    public void add(double value)
    {
        add(value, 1);
    }

    public List<Double> serialize()
    {
        List<Double> result = new ArrayList<>();
        result.add((double) maxBins);
        for (double[] bin : bins) {
            result.add(bin[0]);
            result.add(bin[1]);
        }
        return result;
    }

    public void merge(List<Double> serialized)
    {
        if (serialized.isEmpty()) {
            return;
        }
        if (maxBins == 0) {
            allocate(serialized.get(0).intValue());
        }
        for (int i = 1; i + 1 < serialized.size(); i += 2) {
            add(serialized.get(i), serialized.get(i + 1));
        }
    }

    /**
     * Each bin's count is taken to sit half below and half above its centre; the result
     * interpolates linearly between the centres whose cumulative counts enclose q times the total.
     */
    public double quantile(double q)
    {
        if (bins.isEmpty()) {
            throw new IllegalStateException("The histogram is empty");
        }
        double total = 0;
        for (double[] bin : bins) {
            total += bin[1];
        }
        double target = q * total;
        double below = 0;
        for (int i = 0; i < bins.size(); i++) {
            double[] bin = bins.get(i);
            double cumulative = below + bin[1] / 2;
            if (target <= cumulative) {
                if (i == 0) {
                    return bin[0];
                }
                double[] previous = bins.get(i - 1);
                double previousCumulative = below - previous[1] / 2;
                double fraction = (target - previousCumulative) / (cumulative - previousCumulative);
                return previous[0] + (bin[0] - previous[0]) * fraction;
            }
            below += bin[1];
        }
        return bins.get(bins.size() - 1)[0];
    }

    private void add(double value, double count)
    {
        if (maxBins == 0) {
            throw new IllegalStateException("The histogram is not allocated");
        }
        int low = 0;
        int high = bins.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (bins.get(middle)[0] < value) {
                low = middle + 1;
            }
            else {
                high = middle;
            }
        }
        if (low < bins.size() && bins.get(low)[0] == value) {
            bins.get(low)[1] += count;
            return;
        }
        bins.add(low, new double[] {value, count});
        while (bins.size() > maxBins) {
            mergeNearest();
        }
    }

    private void mergeNearest()
    {
        int nearest = 0;
        for (int i = 1; i + 1 < bins.size(); i++) {
            if (bins.get(i + 1)[0] - bins.get(i)[0] < bins.get(nearest + 1)[0] - bins.get(nearest)[0]) {
                nearest = i;
            }
        }
        double[] left = bins.get(nearest);
        double[] right = bins.remove(nearest + 1);
        double count = left[1] + right[1];
        left[0] += (right[0] - left[0]) * (right[1] / count);
        left[1] = count;
    }
}
