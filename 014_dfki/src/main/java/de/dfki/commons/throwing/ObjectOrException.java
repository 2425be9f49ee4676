/*
 * Fixes the failure type of GenericObjectOrThrowable to Exception and adds a conversion from
 * holders of any narrower Exception subtype.
 */
package de.dfki.commons.throwing;

import java.util.Optional;
import java.util.function.Supplier;

public class ObjectOrException<T> extends GenericObjectOrThrowable<T, Exception> {

	public ObjectOrException(T obj) {
		super(obj);
	}

	public ObjectOrException(Exception ex) {
		super(ex);
	}

	public ObjectOrException(Optional<T> opt, Exception ex) {
		super(opt, ex);
	}

	public ObjectOrException(Optional<T> opt, Supplier<Exception> exCtor) {
		super(opt, exCtor);
	}

	/**
	 * Routing through Optional.ofNullable means a non-null object wins: its exception is dropped.
	 * With a null object the exception is kept, even if it is also null.
	 */
	public static <T, E extends Exception> ObjectOrException<T> from(GenericObjectOrThrowable<T, E> other) {
		return new ObjectOrException<T>(Optional.ofNullable(other.getObject()), other.getException());
	}
}
