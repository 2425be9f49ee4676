package de.dfki.delight;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * The settings of a delight server or servlet, made by {@link DelightConfigBuilder#build()}.
 * Options read: "stats.logInterval" (calls between two invocation statistics log entries, default
 * 1000) and "STRICT_SAME_ORIGIN_POLICY" (default true; false allows calls from any origin).
 */
public class DelightConfig {
    private final Map<String, Object> options;
    private final boolean ignoreConfigProblems;
    // every feature of this server (documentation pages, statistics) is always present
    private final boolean usePresentFeatures;

    DelightConfig(Map<String, Object> options, boolean ignoreConfigProblems, boolean usePresentFeatures) {
        this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
        this.ignoreConfigProblems = ignoreConfigProblems;
        this.usePresentFeatures = usePresentFeatures;
    }

    public int getIntOption(String key, int defaultValue) throws DelightException {
        Object value = options.get(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException e) {
            return problem(key, value, defaultValue);
        }
    }

    public boolean getBooleanOption(String key, boolean defaultValue) throws DelightException {
        Object value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        String text = value.toString().trim();
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            return problem(key, value, defaultValue);
        }
        return Boolean.parseBoolean(text);
    }

    private <T> T problem(String key, Object value, T defaultValue) throws DelightException {
        String message = "Option '" + key + "' has the unreadable value '" + value + "'";
        if (!ignoreConfigProblems) {
            throw new DelightException(message);
        }
        LoggerFactory.getLogger(DelightConfig.class).warn("{}, using {}", message, defaultValue);
        return defaultValue;
    }
}
