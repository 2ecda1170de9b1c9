// Stand-in for the engine's InputFunction annotation: marks a method that adds one input row to a state.
package io.braberix.spi.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InputFunction
{
}
