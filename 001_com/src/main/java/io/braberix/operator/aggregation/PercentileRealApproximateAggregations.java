/*
 * Gives percentile_approx a REAL input: the float arrives as int bits in a long, is turned into an
 * int key through FloatingPointBitsConverterUtil and is stored by the long variant's input.
 * Combine is also shared. Output mirrors the long variant's histogram steps but decodes the
 * quantile back into a float.
 */
package io.braberix.operator.aggregation;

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

import static java.lang.Float.intBitsToFloat;

@AggregationFunction("percentile_approx")
public final class PercentileRealApproximateAggregations
{
    public static final String SEPARATOR = "|";

    private PercentileRealApproximateAggregations() {}

    @InputFunction
    public static void input(
            @AggregationState PercentileApproxHistogramState state,
            @SqlType(StandardTypes.REAL) long value,
            @SqlType(StandardTypes.DOUBLE) double percentile,
            @SqlType(StandardTypes.BIGINT) long histograms)
    {
        // intBitsToFloat rebuilds the float from the low 32 bits, and the int key is widened to
        // long for the shared state.
        PercentileLongApproximateAggregations.input(
                state,
                FloatingPointBitsConverterUtil.floatToSortableInt(intBitsToFloat((int) value)),
                percentile,
                histograms);
    }

    @CombineFunction
    public static void combine(
            @AggregationState PercentileApproxHistogramState state,
            PercentileApproxHistogramState otherState)
    {
        PercentileLongApproximateAggregations.combine(state, otherState);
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
        Double[] doubleArray = Arrays.stream(slices).map(Double::valueOf).toArray(Double[]::new);
        double percentile = state.getPercentile();
        // The same percentile bounds apply as in the other variants; values outside 0 to 1 raise
        // an invalid-argument error.
        Failures.checkCondition(0 <= percentile && percentile <= 1.0, StandardErrorCode.INVALID_FUNCTION_ARGUMENT, "Percentile must be between 0 and 1");
        PercentileAggBuffer myagg = new PercentileAggBuffer();
        myagg.quantiles = new double[] {percentile};
        // The bin count is the first row's BIGINT argument, cast to int.
        myagg.histogram.allocate((int) state.getHistograms());
        for (Double value : doubleArray) {
            myagg.histogram.add(value);
        }
        ArrayList<Double> result = new ArrayList<>();
        // The histogram goes through serialize, reset and merge before it is queried.
        result.addAll(myagg.histogram.serialize());
        myagg.histogram.reset();
        myagg.histogram.merge(result);
        // If no bin was used, the result is null.
        if (myagg.histogram.getUsedBins() < 1) {
            out.appendNull();
            return;
        }
        // The quantile is cast to int, decoded to a float and widened to a double when written.
        DoubleType.DOUBLE.writeDouble(out, FloatingPointBitsConverterUtil.sortableIntToFloat((int) myagg.histogram.quantile(myagg.quantiles[0])));
    }
}
