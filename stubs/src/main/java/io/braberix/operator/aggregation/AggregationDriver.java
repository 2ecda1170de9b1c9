// Stand-in for the engine's aggregation machinery: runs one @AggregationFunction class's input, combine and output methods.
package io.braberix.operator.aggregation;

import io.braberix.spi.block.BlockBuilder;
import io.braberix.spi.function.CombineFunction;
import io.braberix.spi.function.InputFunction;
import io.braberix.spi.function.OutputFunction;
import io.braberix.spi.function.SqlType;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AggregationDriver
{
    private final Method input;
    private final Method combine;
    private final Method output;

    public AggregationDriver(Class<?> functionClass, String... argumentTypes)
    {
        Method input = null;
        Method combine = null;
        Method output = null;
        for (Method method : functionClass.getMethods()) {
            if (method.isAnnotationPresent(InputFunction.class) && Arrays.equals(sqlTypes(method), argumentTypes)) {
                input = method;
            }
            else if (method.isAnnotationPresent(CombineFunction.class)) {
                combine = method;
            }
            else if (method.isAnnotationPresent(OutputFunction.class)) {
                output = method;
            }
        }
        if (input == null || combine == null || output == null) {
            throw new IllegalArgumentException(functionClass.getName() + " has no aggregation over " + Arrays.toString(argumentTypes));
        }
        this.input = input;
        this.combine = combine;
        this.output = output;
    }

    public Object newState()
    {
        Class<?> stateType = input.getParameterTypes()[0];
        Map<String, Object> values = new HashMap<>();
        return Proxy.newProxyInstance(stateType.getClassLoader(), new Class<?>[] {stateType}, (proxy, method, args) -> {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : method.invoke(values, args);
            }
            if (name.startsWith("set")) {
                values.put(name.substring(3), args[0]);
                return null;
            }
            Class<?> type = method.getReturnType();
            Object value = values.get(name.substring(3));
            // An unset primitive getter yields that type's default, read from a fresh one-element
            // array, for example 0L for long.
            return value == null && type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : value;
        });
    }

    public void addRow(Object state, Object... row)
    {
        Class<?>[] types = input.getParameterTypes();
        if (row.length != types.length - 1) {
            throw new IllegalArgumentException("Expected " + (types.length - 1) + " values, got " + row.length);
        }
        Object[] args = new Object[types.length];
        args[0] = state;
        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) {
                // A null value skips the whole row without calling the input method.
                return;
            }
            Number number = (Number) row[i];
            args[i + 1] = types[i + 1] == long.class ? (Object) number.longValue() : (Object) number.doubleValue();
        }
        invoke(input, args);
    }

    public void combine(Object state, Object otherState)
    {
        invoke(combine, state, otherState);
    }

    public Double output(Object state)
    {
        BlockBuilder out = new BlockBuilder();
        invoke(output, state, out);
        if (out.getPositionCount() != 1) {
            throw new IllegalStateException(output.getDeclaringClass().getName() + " wrote " + out.getPositionCount() + " positions for one group");
        }
        return out.isNull(0) ? null : Double.longBitsToDouble(out.getLong(0));
    }

    private static String[] sqlTypes(Method method)
    {
        return Arrays.stream(method.getParameters())
                .filter(parameter -> parameter.isAnnotationPresent(SqlType.class))
                .map(parameter -> parameter.getAnnotation(SqlType.class).value())
                .toArray(String[]::new);
    }

    private static void invoke(Method method, Object... args)
    {
        try {
            method.invoke(null, args);
        }
        catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
