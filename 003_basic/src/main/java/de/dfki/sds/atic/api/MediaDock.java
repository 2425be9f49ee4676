/*
 * Dock for media entities that adds nothing to the base dock.
 */
package de.dfki.sds.atic.api;

public interface MediaDock extends Dock<NativeEntity> {
}
