package de.dfki.delight;

public class DelightConfigFinder {

    /**
     * A builder holding the defaults: no options set, config problems not ignored.
     */
    public static DelightConfigBuilder getDefaultConfigBuilder() {
        return new DelightConfigBuilder();
    }
}
