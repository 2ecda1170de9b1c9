// Stand-in for the engine's AggregationState annotation: marks the state parameter of an aggregation method.
package io.braberix.spi.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface AggregationState
{
}
