package de.dfki.sds.servicia.addon;

/**
 * The states of a {@link LongRunningOperation}; {@code name()} is what the JSON shows.
 */
public enum LROState {
  PENDING, RUNNING, COMPLETED, CANCELLED, FAILED
}
