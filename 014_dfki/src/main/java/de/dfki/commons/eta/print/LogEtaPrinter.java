/*
 * Passes each formatted Eta line to the given pattern-and-arguments call, as the only argument of
 * the pattern "{}".
 */
package de.dfki.commons.eta.print;

import java.util.function.BiConsumer;

public class LogEtaPrinter extends EtaPrinter {
	
	public LogEtaPrinter(final BiConsumer<String, Object[]> loggercall) {
		super(s -> loggercall.accept("{}", new String[] {s}));
	}
	
	public static LogEtaPrinter to(final BiConsumer<String, Object[]> loggercall) {
		return new LogEtaPrinter(loggercall);
	}
}
