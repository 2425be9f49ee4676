/*
 * A Function that is also a LambdaMethodFinder, so one lambda serves as both.
 */
package de.dfki.commons.reflection;

import java.util.function.Function;

public interface MethodAwareFunction<T, R> extends Function<T, R>, LambdaMethodFinder {}
