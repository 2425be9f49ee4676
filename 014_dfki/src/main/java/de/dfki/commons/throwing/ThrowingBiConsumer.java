/*
 * Two-argument callback like BiConsumer whose apply may throw checked exceptions.
 */
package de.dfki.commons.throwing;

@FunctionalInterface
public interface ThrowingBiConsumer<T,U> {
    void apply(T t, U u) throws Exception;
}
