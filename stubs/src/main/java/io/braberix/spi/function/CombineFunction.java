// Stand-in for the engine's CombineFunction annotation: marks the method that merges a partial state into another.
package io.braberix.spi.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CombineFunction
{
}
