/*
 * Keeps key/value pairs in an in-memory HashMap, logs each write, and returns reads cast to
 * whatever type the caller expects.
 */
package de.dfki.sds.servicia.examples.simple;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyStorage {
  private static final Logger logger = LoggerFactory.getLogger(DummyStorage.class);

  private Map<String, Object> storage = new HashMap<>();
  
  public String toString() {
    String s = "Storage {\n";
    // HashMap iteration order is not defined, so the listed lines can come out in any order.
    for (String k : storage.keySet()) {
      s += "  " + k + " -> " + storage.get(k) + "\n";
    }
    s += "}";
    return s;
  }
  
  
  public void write(String key, Object value) {
    storage.put(key, value);
    logger.info("write {} -> {}", key, value);
  }
  
  @SuppressWarnings("unchecked")
  public <T> T read(String key) {
    // The cast is unchecked, so a wrong T fails only where the caller uses the value; a missing
    // key yields null.
    return (T) storage.get(key);
  }
}
