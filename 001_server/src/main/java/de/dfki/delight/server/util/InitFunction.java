/*
 * A setup callback that takes the object to configure and may throw any exception.
 */
package de.dfki.delight.server.util;

@FunctionalInterface
public interface InitFunction<T> {
    void init(T t) throws Exception;
}
