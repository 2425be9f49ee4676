package de.dfki.delight.di;

import de.dfki.delight.server.DelightBackend;

/**
 * Custom bindings, applied to the backend before the backend initializer runs.
 */
@FunctionalInterface
public interface Bindings {
    void configure(DelightBackend binder) throws Exception;
}
