// Stand-in for the engine's AggregationFunction annotation: marks a class whose static methods make up an aggregation function of the given name.
package io.braberix.spi.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AggregationFunction
{
    String value();
}
