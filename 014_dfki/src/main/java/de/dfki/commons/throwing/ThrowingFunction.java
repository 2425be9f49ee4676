package de.dfki.commons.throwing;

/**
 * Like Function, but may throw checked exceptions such as SQLException.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R> {
    R apply(T t) throws Exception;
}
