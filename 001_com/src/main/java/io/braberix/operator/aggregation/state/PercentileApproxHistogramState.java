package io.braberix.operator.aggregation.state;

import io.airlift.slice.Slice;

/**
 * State of percentile_approx: the "|"-joined input values as text, and the percentile and
 * histogram count taken from the first row.
 */
public interface PercentileApproxHistogramState
{
    Slice getSlice();

    void setSlice(Slice value);

    double getPercentile();

    void setPercentile(double value);

    long getHistograms();

    void setHistograms(long value);
}
