/*
 * A handler whose public methods are served as calls in the server tests. Its arguments cover
 * primitives, collections, streams, a renamed parameter, a polymorph parameter and eleven strings,
 * and some methods throw. The start and stop hooks record that the lifecycle runs: started per
 * instance, destroyed as a static count seen across instances.
 */
package de.dfki.sds.sparkdelight;

import de.dfki.sds.sparkdelight.annotations.Named;
import de.dfki.sds.sparkdelight.annotations.Polymorph;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * A small handler for the tests: its public methods become the served calls.
 */
public class Calc {
    /**
     * Static and volatile, so a test thread can read the count that the server's stop hook raises.
     */
    public static volatile int destroyed;
    private boolean started;

    @PostConstruct
    public void start() {
        started = true;
    }

    @PreDestroy
    public void stop() {
        destroyed++;
    }

    public boolean isStarted() {
        return started;
    }

    public int add(int a, int b) {
        return a + b;
    }

    public Map<String, Integer> lengths(List<String> words) {
        Map<String, Integer> lengths = new LinkedHashMap<>();
        words.forEach(word -> lengths.put(word, word.length()));
        return lengths;
    }

    public long size(InputStream data) throws IOException {
        return data.readAllBytes().length;
    }

    /**
     * Adds the unit's length to the byte count; for example 4 bytes and unit "" give 4.
     */
    public long size(InputStream data, String unit) throws IOException {
        return data.readAllBytes().length + unit.length();
    }

    /**
     * The served parameter is named q, not query.
     */
    public String echo(@Named("q") String query) {
        return query;
    }

    public String join(String a, String b, String c, String d, String e, String f, String g, String h, String i, String j, String k) {
        return a + b + c + d + e + f + g + h + i + j + k;
    }

    public static class Shape { public String name; }
    public static class Circle extends Shape { public double radius; }
    /** No Shape: a polymorph Shape parameter must not create it. */
    public static class Marker { public static volatile boolean created; public Marker() { created = true; } }

    /**
     * The runtime class follows the request, so a Circle named round comes back as "Circle round".
     */
    public String shapeType(@Polymorph Shape shape) {
        return shape.getClass().getSimpleName() + " " + shape.name;
    }

    public String fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public String read(String path) {
        // Wraps a checked IOException whose message is the path.
        throw new UncheckedIOException(new IOException(path));
    }
}
