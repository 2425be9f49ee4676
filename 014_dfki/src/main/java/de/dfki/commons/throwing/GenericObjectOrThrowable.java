/*
 * Carries either a result object or a throwable, and lets callers rethrow, substitute, print or
 * branch on whichever one is present. Success or failure depends only on whether the exception
 * field is non-null, so an instance with both fields null counts as a success whose object is
 * null. The handle method runs the success consumer and returns an ExceptionContainer, so a caller
 * can chain onException for the failure branch. ObjectOrException and ObjectOrThrowable fix the
 * throwable type to Exception or Throwable.
 */
package de.dfki.commons.throwing;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class GenericObjectOrThrowable<T, EX extends Throwable> {
	private final T obj;
	private final EX exception;

	public GenericObjectOrThrowable(T obj) {
		this(obj, (EX) null);
	}

	public GenericObjectOrThrowable(EX ex) {
		this((T) null, ex);
	}

	public GenericObjectOrThrowable(Supplier<EX> exCtor) {
		this((T) null, exCtor.get());
	}

	public GenericObjectOrThrowable(GenericObjectOrThrowable<T, EX> other) {
		this(other.getObject(), other.getException());
	}

	/**
	 * The supplier is always invoked, even when the Optional holds a value, and its result is then
	 * discarded by the delegated constructor.
	 */
	public GenericObjectOrThrowable(Optional<T> optObj, Supplier<EX> exCtor) {
		this(optObj, exCtor.get());
	}

	/**
	 * A null or empty Optional keeps ex as the failure; a present value drops ex entirely, so at
	 * most one field ends up non-null.
	 */
	public GenericObjectOrThrowable(Optional<T> optObj, EX ex) {
		if (optObj == null || optObj.isEmpty()) {
			this.obj = null;
			this.exception = ex;
		} else {
			this.obj = optObj.get();
			this.exception = null;
		}
	}

	/**
	 * Only the exception decides this, so a stored null object with no exception reports false.
	 */
	public boolean isException() {
		return this.exception != null;
	}

	/**
	 * Unlike the public constructors, this one stores both arguments as given, so both fields can
	 * be non-null; get would then throw while getObject still returns the object.
	 */
	protected GenericObjectOrThrowable(T obj, EX exception) {
		super();
		this.obj = obj;
		this.exception = exception;
	}

	public EX getException() {
		return this.exception;
	}

	/**
	 * The exception is rethrown as the declared type EX, so callers must handle whatever checked
	 * type EX is bound to.
	 */
	public T get() throws EX {
		if (this.exception != null) {
			throw this.exception;
		}
		return this.obj;
	}

	public T getObject() {
		return this.obj;
	}

	/**
	 * On failure the function maps the stored exception to a fallback value; on success the
	 * function is never called.
	 */
	public T getOr(Function<EX, T> c) {
		if (this.exception != null) {
			return c.apply(exception);
		}
		return this.obj;
	}

	/**
	 * The returned container wraps the exception, or null on success, so a chained onException
	 * does nothing after a successful consumer call.
	 */
	public ExceptionContainer<EX> handle(Consumer<T> objectConsumer) {
		if (!isException()) {
			objectConsumer.accept(obj);
		}

		return new ExceptionContainer<EX>(this.exception);
	}

	public String toString() {
		return toString(String::valueOf, String::valueOf);
	}

	public String toString(Function<T, String> objToStringFn) {
		// Passing null for the exception formatter makes the three-argument overload fall back to
		// String.valueOf.
		return toString(objToStringFn, null);
	}

	public String toString(Function<T, String> objToStringFn, Function<EX, String> exToStringFn) {
		if (objToStringFn == null) {
			objToStringFn = String::valueOf;
		}
		if (exToStringFn == null) {
			exToStringFn = String::valueOf;
		}

		if (isException()) {
			return exToStringFn.apply(getException());
		}
		return objToStringFn.apply(getObject());
	}

}
