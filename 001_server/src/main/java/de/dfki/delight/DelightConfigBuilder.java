/*
 * Collects the options and the two flags of a DelightConfig through chained setters. build() hands
 * them to the DelightConfig constructor, which copies the options, so setOption calls made after a
 * build do not change a config already built.
 */
package de.dfki.delight;

import java.util.LinkedHashMap;
import java.util.Map;

public class DelightConfigBuilder {
    private final Map<String, Object> options = new LinkedHashMap<>();
    private boolean ignoreConfigProblems;
    private boolean usePresentFeatures;

    public DelightConfigBuilder setOption(String key, Object value) {
        // A second value for the same key replaces the first, and the key keeps its first position
        // in the map.
        options.put(key, value);
        return this;
    }

    public DelightConfigBuilder ignoreConfigProblems(boolean ignore) {
        this.ignoreConfigProblems = ignore;
        return this;
    }

    public DelightConfigBuilder usePresentFeatures(boolean use) {
        this.usePresentFeatures = use;
        return this;
    }

    public DelightConfig build() {
        return new DelightConfig(options, ignoreConfigProblems, usePresentFeatures);
    }
}
