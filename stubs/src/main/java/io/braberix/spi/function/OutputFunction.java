// Stand-in for the engine's OutputFunction annotation: marks the method that writes the result, of the given SQL type, from a state.
package io.braberix.spi.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OutputFunction
{
    String value();
}
