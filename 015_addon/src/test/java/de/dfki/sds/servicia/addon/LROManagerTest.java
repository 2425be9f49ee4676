/*
 * Tests LROManager against annotated static operation classes. Registering a class lists its
 * operations in the registry, start runs one by name and version, and waitFor blocks until it
 * ends. An operation receives a request map holding input, a java.util.logging Logger, a
 * ProgressReporter under reportProgress and a CancelChecker under shouldCancel. The tests read
 * state, progress, logs, result and error back by id. The method name carries the version:
 * echoVersion1_0_0 is started as echo with version 1.0.0.
 */
package de.dfki.sds.servicia.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LROManagerTest {

  /**
   * Operation names are prefixed with the class's binary name.
   */
  private static final String OPS = LroTestOps.class.getName();

  private LROManager manager() {
    LROManager mgr = new LROManager();
    mgr.register(LroTestOps.class);
    return mgr;
  }

  @Test
  void registeredOperationRunsToItsResult() throws Exception {
    LROManager mgr = manager();
    JSONObject registry = mgr.getRegistry();
    // LroTestOps gives three operations, and the registry lists echo first.
    assertEquals(3, registry.getInt("count"));
    assertEquals(OPS + ".echo", registry.getJSONArray("services").getJSONObject(0).getString("service"));

    // start returns at once with the operation; waitFor then blocks for it, bounded by 5.0.
    LongRunningOperation op = mgr.start(OPS + ".echo", "1.0.0", new JSONObject().put("text", "hi"), null, null, null);
    mgr.waitFor(op.getId(), 5.0);

    // With an id, getOperationInfo returns one JSONObject; with a null id it returns a JSONArray,
    // as the next test casts.
    JSONObject info = (JSONObject) mgr.getOperationInfo(op.getId(), null, 10);
    assertEquals("COMPLETED", info.getString("state"));
    assertEquals(1.0, info.getDouble("progress"));
    assertEquals("hi", info.getJSONObject("context").getJSONObject("input").getString("text"));
    assertEquals("HI", mgr.getResult(op.getId()));
    // the log limit keeps the last lines
    String lastLine = mgr.getLogs(op.getId(), 1);
    assertTrue(lastLine.endsWith("INFO | echoing hi"), lastLine);
    // Two lines, one per logger.info call, joined by CRLF.
    assertEquals(2, mgr.getLogs(op.getId(), null).split("\r\n").length);
  }

  @Test
  void cancelIsCooperativeAndRunningOperationsAreListedFirst() throws Exception {
    LROManager mgr = manager();
    LongRunningOperation done = mgr.start(OPS + ".echo", "1.0.0", new JSONObject().put("text", "x"), null, null, null);
    mgr.waitFor(done.getId(), 5.0);
    // Runs until cancelled, because it only polls shouldCancel.
    LongRunningOperation waiting = mgr.start(OPS + ".waitForCancel", "2.0", null, null, null, null);
    // Gives the operation time to reach RUNNING before the listing.
    Thread.sleep(100);

    // A null id lists every operation, with the running one before the completed one.
    JSONArray all = (JSONArray) mgr.getOperationInfo(null, null, 0);
    assertEquals(2, all.length());
    assertEquals("RUNNING", all.getJSONObject(0).getString("state"));
    // The second argument limits the listing to one entry.
    assertEquals(1, ((JSONArray) mgr.getOperationInfo(null, 1, 0)).length());

    mgr.cancel(waiting.getId());
    mgr.waitFor(waiting.getId(), 5.0);
    // The cancel is cooperative: the method returns its own value "stopped", and the state still
    // ends as CANCELLED.
    assertEquals(LROState.CANCELLED, waiting.getState());
    assertEquals("stopped", mgr.getResult(waiting.getId()));
  }

  @Test
  void listingWhileJobsStartAndEndIsSorted() throws Exception {
    LROManager mgr = new LROManager();
    mgr.register(Sleeper.class);
    // Seed 1 makes the sleep times the same on every run.
    Random random = new Random(1);
    // each listing sorts jobs that move from PENDING to RUNNING to COMPLETED meanwhile
    for (int i = 0; i < 1000; i++) {
      // Sleeps of 0 to 299 ms make jobs overlap and change state while each listing is taken.
      mgr.start(Sleeper.class.getName() + ".sleep", "0.1.0", new JSONObject().put("ms", random.nextInt(300)), null, null, null);
      assertEquals(1, ((JSONArray) mgr.getOperationInfo(null, 1, 0)).length());
    }
  }

  static class Sleeper {
    @OperationInfo
    public static String sleepVersion0_1_0(Map<String, Object> request) throws InterruptedException {
      Thread.sleep(((JSONObject) request.get("input")).getInt("ms"));
      return "slept";
    }
  }

  @Test
  void failuresAndUnknownNames() throws Exception {
    LROManager mgr = manager();
    LongRunningOperation op = mgr.start(OPS + ".fail", "0.1.0", null, null, null, null);
    mgr.waitFor(op.getId(), 5.0);
    assertEquals(LROState.FAILED, op.getState());
    assertTrue(mgr.getError(op.getId()).contains("broken on purpose"));

    // only an exact registry match starts anything
    assertThrows(RuntimeException.class, () -> mgr.start(OPS + ".echo", "9.9.9", null, null, null, null));
    // An unknown id throws instead of returning an empty result.
    assertThrows(RuntimeException.class, () -> mgr.getOperationInfo("no-such-id", null, 5));

    // a nested class's operation is listed and started under the class's binary name
    mgr.register(Nested.class);
    LongRunningOperation nested = mgr.start(Nested.class.getName() + ".ping", "0.1.0", null, null, null, null);
    mgr.waitFor(nested.getId(), 5.0);
    assertEquals("pong", mgr.getResult(nested.getId()));
    // a base name holding "Version" itself keeps it
    LongRunningOperation versions = mgr.start(Nested.class.getName() + ".listVersions", "0.1.0", null, null, null, null);
    mgr.waitFor(versions.getId(), 5.0);
    assertEquals("0.1.0", mgr.getResult(versions.getId()));
  }

  static class Nested {
    @OperationInfo
    public static String pingVersion0_1_0(Map<String, Object> request) {
      return "pong";
    }

    @OperationInfo
    public static String listVersionsVersion0_1_0(Map<String, Object> request) {
      return "0.1.0";
    }
  }
}

/** Operations for the test. */
class LroTestOps {

  /**
   * The annotation's version matches the name suffix that start is called with.
   */
  @OperationInfo(version = "1.0.0", description = "upper-cases input.text")
  public static String echoVersion1_0_0(Map<String, Object> request) {
    Logger logger = (Logger) request.get("logger");
    JSONObject input = (JSONObject) request.get("input");
    logger.info("starting");
    logger.info("echoing " + input.getString("text"));
    ((ProgressReporter) request.get("reportProgress")).report(1.0);
    return input.getString("text").toUpperCase();
  }

  @OperationInfo(version = "2.0")
  public static String waitForCancelVersion2_0(Map<String, Object> request) throws InterruptedException {
    CancelChecker shouldCancel = (CancelChecker) request.get("shouldCancel");
    // Checks every 10 ms until the manager flags the cancel.
    while (!shouldCancel.shouldCancel()) {
      Thread.sleep(10);
    }
    return "stopped";
  }

  @OperationInfo
  public static String failVersion0_1_0(Map<String, Object> request) {
    // Ends the operation as FAILED, and this message appears in getError.
    throw new IllegalStateException("broken on purpose");
  }
}
