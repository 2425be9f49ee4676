/*
 * Operations registered on a hand-built manager, all at version 0.1.0: one returns a fixed map,
 * one echoes the request's headers, and one always throws.
 */
package de.dfki.sds.servicia.javalin;

import de.dfki.sds.servicia.addon.OperationInfo;

import java.util.Map;

public class TestOperations {

  @OperationInfo
  public static Map<String, Object> mapVersion0_1_0(Map<String, Object> request) {
    return Map.of("answer", 42);
  }

  @OperationInfo
  public static Object headersVersion0_1_0(Map<String, Object> request) {
    return request.get("headers");
  }

  @OperationInfo
  public static String failVersion0_1_0(Map<String, Object> request) {
    throw new IllegalStateException("broken on purpose");
  }
}
