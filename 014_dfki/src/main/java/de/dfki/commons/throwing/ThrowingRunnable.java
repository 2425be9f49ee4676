package de.dfki.commons.throwing;

/**
 * Like Runnable, but may throw the given exception type.
 */
@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
    void run() throws E;
}
