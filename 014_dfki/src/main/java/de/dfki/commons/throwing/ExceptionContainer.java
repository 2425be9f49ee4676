/*
 * Holds a possibly null exception and passes it to a handler only when one is present, so calls
 * can be chained after GenericObjectOrThrowable.handle.
 */
package de.dfki.commons.throwing;

import java.util.function.Consumer;

public class ExceptionContainer<EX extends Throwable> {
	private EX exception;

	public ExceptionContainer(EX ex) {
		super();
		this.exception = ex;
	}

	public EX getException() {
		return this.exception;
	}

	public void onException(Consumer<EX> exHandler) {
		if (this.exception != null) {
			exHandler.accept(this.exception);
		}
	}
}
