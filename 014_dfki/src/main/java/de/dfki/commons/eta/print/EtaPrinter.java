/*
 * Formats an Eta with its own format method and hands the text to the stored consumer.
 */
package de.dfki.commons.eta.print;

import de.dfki.commons.eta.Eta;

import java.util.function.Consumer;

public class EtaPrinter {
	private Consumer<String> consumer;

	public EtaPrinter(final Consumer<String> consumer) {
		this.consumer = consumer;
	}

	public void print(final Eta eta) {
		this.consumer.accept(eta.format());
	}

}
