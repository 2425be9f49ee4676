package de.dfki.sds.atic.api;

import java.io.File;

/**
 * Where an ATIC instance keeps its files, and the server address its resource URIs start with.
 */
public class AticSettings {

    private final File storageFolder;
    private final String serverAddress;

    public AticSettings(File storageFolder, String serverAddress) {
        this.storageFolder = storageFolder;
        this.serverAddress = serverAddress;
    }

    public File getStorageFolder() {
        return storageFolder;
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
