/*
 * Three-argument consumer whose accept may throw any Exception.
 */
package de.dfki.commons.throwing;

@FunctionalInterface
public interface ThrowingTriConsumer<A1, A2, A3> {
	void accept(A1 arg1, A2 arg2, A3 arg3) throws Exception;
}
