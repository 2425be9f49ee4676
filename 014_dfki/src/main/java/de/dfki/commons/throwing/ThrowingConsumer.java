/*
 * One-argument callback like Consumer whose apply may throw checked exceptions.
 */
package de.dfki.commons.throwing;

@FunctionalInterface
public interface ThrowingConsumer<T> {
    void apply(T t) throws Exception;
}
