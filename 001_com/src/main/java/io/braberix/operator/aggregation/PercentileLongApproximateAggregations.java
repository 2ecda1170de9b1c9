/*
 * Implements percentile_approx for BIGINT by gathering every value as pipe-joined decimal text,
 * along with the percentile and bin count of the first row seen. The DOUBLE and REAL variants
 * encode their values as longs and call this input and combine, so all three share one state
 * layout. Output parses the list, builds a histogram with the stored bin count and writes the
 * requested quantile as a double.
 */
package io.braberix.operator.aggregation;

import io.airlift.slice.Slices;
import io.braberix.operator.aggregation.state.PercentileApproxHistogramState;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.block.BlockBuilder;
import io.braberix.spi.function.AggregationFunction;
import io.braberix.spi.function.AggregationState;
import io.braberix.spi.function.CombineFunction;
import io.braberix.spi.function.InputFunction;
import io.braberix.spi.function.OutputFunction;
import io.braberix.spi.function.SqlType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.StandardTypes;
import io.braberix.util.Failures;

import java.util.ArrayList;
import java.util.Arrays;

@AggregationFunction("percentile_approx")
public final class PercentileLongApproximateAggregations
{
    public static final String SEPARATOR = "|";

    private PercentileLongApproximateAggregations() {}

    @InputFunction
    public static void input(
            @AggregationState PercentileApproxHistogramState state,
            @SqlType(StandardTypes.BIGINT) long value,
            @SqlType(StandardTypes.DOUBLE) double percentile,
            @SqlType(StandardTypes.BIGINT) long histograms)
    {
        // Only the first row sets the percentile and bin count; the arguments of later rows are
        // ignored.
        if (state.getSlice() == null) {
            state.setSlice(Slices.utf8Slice(Long.toString(value)));
            state.setPercentile(percentile);
            state.setHistograms(histograms);
        }
        else {
            state.setSlice(Slices.utf8Slice(state.getSlice().toStringUtf8() + SEPARATOR + Long.toString(value)));
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState PercentileApproxHistogramState state,
            PercentileApproxHistogramState otherState)
    {
        // An empty state takes the other state's list and settings; otherwise the other list is
        // appended and this state's settings stay.
        if (state.getSlice() == null) {
            state.setSlice(otherState.getSlice());
            state.setPercentile(otherState.getPercentile());
            state.setHistograms(otherState.getHistograms());
        }
        else if (otherState.getSlice() != null) {
            state.setSlice(Slices.utf8Slice(state.getSlice().toStringUtf8() + SEPARATOR + otherState.getSlice().toStringUtf8()));
        }
    }

    @OutputFunction(StandardTypes.DOUBLE)
    public static void output(
            @AggregationState PercentileApproxHistogramState state,
            BlockBuilder out)
    {
        // A group with no input rows has no slice, and its result is null.
        if (state.getSlice() == null) {
            out.appendNull();
            return;
        }
        String sliceStr = state.getSlice().toStringUtf8();
        String[] slices = sliceStr.split("\\|");
        // Each stored long is parsed as a double before it enters the histogram.
        Double[] doubleArray = Arrays.stream(slices).map(Double::valueOf).toArray(Double[]::new);
        double percentile = state.getPercentile();
        Failures.checkCondition(0 <= percentile && percentile <= 1.0, StandardErrorCode.INVALID_FUNCTION_ARGUMENT, "Percentile must be between 0 and 1");
        PercentileAggBuffer myagg = new PercentileAggBuffer();
        myagg.quantiles = new double[] {percentile};
        // For example, a histograms argument of 100 allocates the histogram with 100, cast from
        // the BIGINT argument.
        myagg.histogram.allocate((int) state.getHistograms());
        for (Double value : doubleArray) {
            myagg.histogram.add(value);
        }
        ArrayList<Double> result = new ArrayList<>();
        result.addAll(myagg.histogram.serialize());
        myagg.histogram.reset();
        // The same data is serialized, reset and merged back before the used-bin count and the
        // quantile are read.
        myagg.histogram.merge(result);
        // A histogram with no used bins yields a null.
        if (myagg.histogram.getUsedBins() < 1) {
            out.appendNull();
            return;
        }
        // Unlike the DOUBLE and REAL variants, this one writes the quantile as it is, with no
        // decoding.
        DoubleType.DOUBLE.writeDouble(out, myagg.histogram.quantile(myagg.quantiles[0]));
    }
}
