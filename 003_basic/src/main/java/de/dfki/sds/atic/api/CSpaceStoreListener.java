/*
 * Told by a store with listener support when a cspace is removed or renamed, with both labels on a
 * rename.
 */
package de.dfki.sds.atic.api;

public interface CSpaceStoreListener {

    void removed(CSpace cspace);

    void renamed(CSpace cspace, String oldLabel, String newLabel);
}
