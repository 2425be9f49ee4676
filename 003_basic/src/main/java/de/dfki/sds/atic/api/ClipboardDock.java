/*
 * A Dock of ClipboardEntity that can also give the URI of an entry.
 */
package de.dfki.sds.atic.api;

public interface ClipboardDock extends Dock<ClipboardEntity> {

    String toURI(ClipboardEntity clipboard);
}
