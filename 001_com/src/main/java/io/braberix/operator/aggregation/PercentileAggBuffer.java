/*
 * Pairs a histogram, reset on construction, with the quantiles read from it, which start null.
 */
package io.braberix.operator.aggregation;

public class PercentileAggBuffer
{
    HistogramSampling histogram;

    double[] quantiles;

    PercentileAggBuffer()
    {
        histogram = new HistogramSampling();
        histogram.reset();
        quantiles = null;
    }
}
