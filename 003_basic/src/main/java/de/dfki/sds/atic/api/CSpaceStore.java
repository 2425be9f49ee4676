/*
 * Reads the cspace tree (root, browse by URI, text lookup) and changes it. Each change method
 * names the cspace concerned. Listener support is optional: the default methods throw
 * UnsupportedOperationException, and a store that reports changes overrides both of them.
 */
package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticEntity;

import java.util.List;

/**
 * The tree of cspaces. The changing methods return the store, so calls can be chained.
 */
public interface CSpaceStore {

    /**
     * options may be null; CSpaceStoreOptions defines no settings.
     */
    CSpace getRoot(CSpaceStoreOptions options);

    CSpace browse(String uri, CSpaceStoreOptions options);

    List<CSpace> lookup(String queryText, CSpaceStoreOptions options);

    CSpaceStore select(CSpace cspace);

    CSpaceStore rename(CSpace cspace, String label);

    CSpaceStore remove(CSpace cspace);

    CSpaceStore setFlavor(CSpace cspace, CSpace.Flavor flavor);

    CSpaceStore merge(CSpace cspace, NativeEntity nativeEntity);

    CSpaceStore unmerge(CSpace cspace, NativeEntity nativeEntity);

    CSpaceStore addChild(CSpace parent, CSpace child);

    CSpaceStore removeChild(CSpace parent, CSpace child);

    CSpaceStore addContains(CSpace parent, NativeEntity nativeEntity);

    CSpaceStore removeContains(CSpace parent, NativeEntity nativeEntity);

    CSpaceStore addIsAbout(CSpace parent, AticEntity aticEntity);

    CSpaceStore removeIsAbout(CSpace parent, AticEntity aticEntity);

    /**
     * Turns a URI into the native entity it names.
     */
    NativeEntity toObject(String uri);

    /** A store that tells listeners of its changes overrides this. */
    default void addListener(CSpaceStoreListener listener, int priority) {
        throw new UnsupportedOperationException("this store has no listeners");
    }

    default void removeListener(CSpaceStoreListener listener) {
        throw new UnsupportedOperationException("this store has no listeners");
    }
}
