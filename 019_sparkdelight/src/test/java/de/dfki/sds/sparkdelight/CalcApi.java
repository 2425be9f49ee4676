/*
 * Interface mirroring a subset of Calc's methods, used to build remote client proxies in the
 * tests.
 */
package de.dfki.sds.sparkdelight;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface CalcApi {
    void start();

    boolean isStarted();

    int add(int a, int b);

    Map<String, Integer> lengths(List<String> words);

    long size(InputStream data);

    long size(InputStream data, String unit);

    String fail(String message);

    String read(String path);
}
