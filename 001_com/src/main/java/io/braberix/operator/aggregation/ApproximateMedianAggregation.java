/*
 * Computes an exact median of BIGINT or DOUBLE values by storing every input as decimal text,
 * joined with a pipe, in a slice state. Input appends one value, combine joins two partial lists,
 * and output parses the whole list, sorts it and picks the middle. Memory grows with the number of
 * rows, since nothing is summarised before output.
 */
package io.braberix.operator.aggregation;

import io.airlift.slice.Slices;
import io.braberix.operator.aggregation.state.SliceState;
import io.braberix.spi.block.BlockBuilder;
import io.braberix.spi.function.AggregationFunction;
import io.braberix.spi.function.AggregationState;
import io.braberix.spi.function.CombineFunction;
import io.braberix.spi.function.InputFunction;
import io.braberix.spi.function.OutputFunction;
import io.braberix.spi.function.SqlType;
import io.braberix.spi.type.DoubleType;
import io.braberix.spi.type.StandardTypes;

import java.util.Arrays;

@AggregationFunction("approx_median")
public class ApproximateMedianAggregation
{
    public static final String SEPARATOR = "|";

    private ApproximateMedianAggregation() {}

    @InputFunction
    public static void input(@AggregationState SliceState state, @SqlType(StandardTypes.BIGINT) long value)
    {
        // The first value gets no leading separator, so the text never starts with a pipe.
        if (state.getSlice() == null) {
            state.setSlice(Slices.utf8Slice(Long.toString(value)));
        }
        else {
            // Each call decodes and re-encodes the whole list to append one value.
            state.setSlice(Slices.utf8Slice(state.getSlice().toStringUtf8() + SEPARATOR + Long.toString(value)));
        }
    }

    @InputFunction
    public static void input(@AggregationState SliceState state, @SqlType(StandardTypes.DOUBLE) double value)
    {
        if (state.getSlice() == null) {
            state.setSlice(Slices.utf8Slice(Double.toString(value)));
        }
        else {
            state.setSlice(Slices.utf8Slice(state.getSlice().toStringUtf8() + SEPARATOR + Double.toString(value)));
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState SliceState state,
            @AggregationState SliceState otherState)
    {
        // An empty side contributes nothing; if both sides are empty the state stays null.
        if (state.getSlice() == null) {
            state.setSlice(otherState.getSlice());
        }
        else if (otherState.getSlice() != null) {
            state.setSlice(Slices.utf8Slice(state.getSlice().toStringUtf8() + SEPARATOR + otherState.getSlice().toStringUtf8()));
        }
    }

    @OutputFunction(StandardTypes.DOUBLE)
    public static void output(@AggregationState SliceState state, BlockBuilder out)
    {
        // With no input rows the slice stays null and a null is written.
        if (state.getSlice() != null) {
            String sliceStr = state.getSlice().toStringUtf8();
            String[] slices = sliceStr.split("\\|");
            // BIGINT values were written as integer text, which Double.valueOf also parses.
            Double[] doubleArray = Arrays.stream(slices).map(Double::valueOf).toArray(Double[]::new);
            Arrays.sort(doubleArray);
            int dataSize = doubleArray.length;
            // For the 4 sorted values [1, 2, 3, 4] the middle index is 2 and the result is (2 + 3)
            // / 2 = 2.5; for 5 values, index 2 holds the third value.
            int middleIndex = dataSize / 2;
            if (dataSize % 2 == 0) {
                double value = doubleArray[middleIndex - 1] + doubleArray[middleIndex];
                DoubleType.DOUBLE.writeDouble(out, value / 2);
            }
            else {
                double value = doubleArray[middleIndex];
                DoubleType.DOUBLE.writeDouble(out, value);
            }
        }
        else {
            out.appendNull();
        }
    }
}
