/*
 * Supplier whose get may throw the checked exception type E.
 */
package de.dfki.commons.throwing;

@FunctionalInterface
public interface ThrowingSupplier<T, E extends Throwable> {
	T get() throws E;
}
