/*
 * Lets a running service ask whether its job has been asked to cancel.
 */
package de.dfki.sds.servicia.addon;

@FunctionalInterface
public interface CancelChecker {

  boolean shouldCancel();
}
