/*
 * Functional interface that takes three arguments of separate types and returns nothing.
 */
package de.dfki.commons.util;

@FunctionalInterface
public interface TriConsumer<A1, A2, A3> {
    void accept(A1 obj1, A2 obj2, A3 obj3);
}
