package de.dfki.sds.atic.api;

/**
 * Keeps the stream of events that reporters send.
 */
public interface EventStreamStore {
}
