/*
 * A Dock of NativeEntity that declares nothing of its own.
 */
package de.dfki.sds.atic.api;

public interface CalendarDock extends Dock<NativeEntity> {
}
