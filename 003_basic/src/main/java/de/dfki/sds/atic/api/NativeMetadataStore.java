package de.dfki.sds.atic.api;

public interface NativeMetadataStore {

    FileDock files();

    WebsiteDock websites();

    /** Asks the docks; null when none knows the URI. */
    NativeEntity toObject(String uri);
}
