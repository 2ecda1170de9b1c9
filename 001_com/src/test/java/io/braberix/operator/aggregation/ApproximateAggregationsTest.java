/*
 * Exercises the approximate median and percentile aggregations through an AggregationDriver that
 * makes states, adds rows, merges states and reads the output. The cases are exact answers on
 * small inputs, tolerances on a larger input with fewer histograms, an out-of-range percentile,
 * groups with no values, and merged partial states.
 */
package io.braberix.operator.aggregation;

import io.braberix.spi.PrestoException;
import io.braberix.spi.StandardErrorCode;
import io.braberix.spi.type.StandardTypes;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ApproximateAggregationsTest
{
    private static final String BIGINT = StandardTypes.BIGINT;
    private static final String DOUBLE = StandardTypes.DOUBLE;
    private static final String REAL = StandardTypes.REAL;

    @Test
    public void approxMedianOverBigint()
    {
        // Sorted 1, 2, 4, 9 has middle values 2 and 4, whose mean 3.0 is the expected median.
        assertEquals(3.0, median(BIGINT, 9L, 1L, 4L, 2L), 0);
    }

    @Test
    public void approxMedianOverDouble()
    {
        assertEquals(1.5, median(DOUBLE, 1.5, 0.5, 2.5), 0);
    }

    @Test
    public void percentileApproxOverBigint()
    {
        Object[] values = new Object[101];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1L;
        }
        // Values 1 to 101 put the exact median at 51 and the 25th percentile at 1 + 0.25 × 100 =
        // 26; with 100 histograms the tolerance is 0.5, with 10 it widens to 3.
        assertEquals(51.0, percentile(PercentileLongApproximateAggregations.class, BIGINT, 0.5, 100, values), 0.5);
        assertEquals(51.0, percentile(PercentileLongApproximateAggregations.class, BIGINT, 0.5, 10, values), 3);
        assertEquals(26.0, percentile(PercentileLongApproximateAggregations.class, BIGINT, 0.25, 10, values), 3);
    }

    @Test
    public void percentileApproxOverDouble()
    {
        // Sorted, the values are -7.25, -0.5, 1.75, 3.5, 12.0, with 1.75 in the middle.
        double result = percentile(PercentileDoubleApproximateAggregations.class, DOUBLE, 0.5, 100, -7.25, 3.5, -0.5, 12.0, 1.75);
        assertEquals(1.75, result, 1e-9);
        assertTrue(result >= -7.25 && result <= 12.0);
        assertEquals(2.0, percentile(PercentileDoubleApproximateAggregations.class, DOUBLE, 0.5, 100, 1.0, 2.0, 3.0), 1e-9);
    }

    @Test
    public void percentileApproxOverReal()
    {
        Object[] values = new Object[5];
        float[] floats = {-2.5f, 8.0f, -0.75f, 0.25f, -40.0f};
        for (int i = 0; i < floats.length; i++) {
            // REAL values go in as float bit patterns widened to long; sorted -40, -2.5, -0.75,
            // 0.25, 8 gives the median -0.75.
            values[i] = (long) Float.floatToIntBits(floats[i]);
        }
        double result = percentile(PercentileRealApproximateAggregations.class, REAL, 0.5, 100, values);
        assertEquals(-0.75, result, 1e-6);
        assertTrue(result >= -40.0 && result <= 8.0);
    }

    @Test
    public void percentileOutsideZeroToOneFails()
    {
        try {
            // A percentile above 1 must throw; returning normally reaches fail.
            percentile(PercentileLongApproximateAggregations.class, BIGINT, 1.5, 100, 1L, 2L, 3L);
            fail("a percentile of 1.5 was accepted");
        }
        catch (PrestoException e) {
            assertEquals(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, e.getErrorCode());
        }
    }

    @Test
    public void groupWithNoRowsGivesNull()
    {
        AggregationDriver median = new AggregationDriver(ApproximateMedianAggregation.class, BIGINT);
        // A state with no rows added gives null, not zero.
        assertNull(median.output(median.newState()));
        Map.of(PercentileLongApproximateAggregations.class, BIGINT, PercentileDoubleApproximateAggregations.class, DOUBLE, PercentileRealApproximateAggregations.class, REAL).forEach((function, type) -> {
            AggregationDriver driver = new AggregationDriver(function, type, DOUBLE, BIGINT);
            Object state = driver.newState();
            // A row whose value is null leaves the percentile output null.
            driver.addRow(state, null, 0.5, 100L);
            assertNull(function.getSimpleName(), driver.output(state));
        });
    }

    @Test
    public void combinedPartialStatesGiveTheSameAnswer()
    {
        // Sorted, the seven values are -11, -3, 0.125, 2.25, 4, 7, 8.5, so the median is 2.25.
        Object[] values = {-3.0, 8.5, 0.125, -11.0, 4.0, 2.25, 7.0};
        assertCombinedMatches(new AggregationDriver(PercentileDoubleApproximateAggregations.class, DOUBLE, DOUBLE, BIGINT), values, 0.5, 100L);
        assertCombinedMatches(new AggregationDriver(ApproximateMedianAggregation.class, DOUBLE), values);
    }

    private static void assertCombinedMatches(AggregationDriver driver, Object[] values, Object... arguments)
    {
        Object whole = driver.newState();
        Object first = driver.newState();
        Object second = driver.newState();
        for (int i = 0; i < values.length; i++) {
            Object[] row = row(values[i], arguments);
            driver.addRow(whole, row);
            // The first three rows go to one partial state and the other four to another, while
            // every row also goes to whole.
            driver.addRow(i < 3 ? first : second, row);
        }
        // Merges second into first, whose output must then equal whole's exactly.
        driver.combine(first, second);
        Double expected = driver.output(whole);
        assertEquals(expected, driver.output(first));
        assertEquals(2.25, expected, 1e-9);
    }

    private static double median(String type, Object... values)
    {
        AggregationDriver driver = new AggregationDriver(ApproximateMedianAggregation.class, type);
        Object state = driver.newState();
        for (Object value : values) {
            driver.addRow(state, value);
        }
        return driver.output(state);
    }

    private static double percentile(Class<?> function, String type, double percentile, long histograms, Object... values)
    {
        // The value type comes first, then DOUBLE for the percentile and BIGINT for the histograms
        // argument; every row repeats both arguments.
        AggregationDriver driver = new AggregationDriver(function, type, DOUBLE, BIGINT);
        Object state = driver.newState();
        for (Object value : values) {
            driver.addRow(state, value, percentile, histograms);
        }
        return driver.output(state);
    }

    private static Object[] row(Object value, Object[] arguments)
    {
        // Puts the value first, then the arguments; value 2.25 with 0.5 and 100 gives [2.25, 0.5,
        // 100], and with no arguments just [2.25].
        Object[] row = new Object[arguments.length + 1];
        row[0] = value;
        System.arraycopy(arguments, 0, row, 1, arguments.length);
        return row;
    }
}
