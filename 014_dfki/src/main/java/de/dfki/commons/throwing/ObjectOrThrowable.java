/*
 * Fixes the failure type of GenericObjectOrThrowable to Throwable, with two ways of widening a
 * holder of a narrower throwable type.
 */
package de.dfki.commons.throwing;

import java.util.Optional;
import java.util.function.Supplier;

public class ObjectOrThrowable<T> extends GenericObjectOrThrowable<T, Throwable> {

	public ObjectOrThrowable(T obj) {
		super(obj);
	}

	public ObjectOrThrowable(Throwable ex) {
		super(ex);
	}
	
	/**
	 * Copies both fields unchanged through the protected constructor, so an object and an
	 * exception can coexist in the copy.
	 */
	public <E extends Throwable> ObjectOrThrowable(GenericObjectOrThrowable<T, E> other) {
		super(other.getObject(), other.getException());
	}

	public ObjectOrThrowable(Optional<T> optObj, Throwable ex) {
		super(optObj, ex);
	}

	public ObjectOrThrowable(Optional<T> optObj, Supplier<Throwable> exCtor) {
		super(optObj, exCtor);
	}

	/**
	 * Unlike the constructor, this goes through Optional.ofNullable, so a non-null object discards
	 * the exception. It also accepts only Exception subtypes.
	 */
	public static <T, E extends Exception> ObjectOrThrowable<T> from(GenericObjectOrThrowable<T, E> other) {
		return new ObjectOrThrowable<T>(Optional.ofNullable(other.getObject()), other.getException());
	}
}
