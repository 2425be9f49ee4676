/*
 * Keeps a registry of annotated service methods and a map of started jobs by id, and renders both
 * as JSON. register reads OperationInfo from a class's declared methods. start accepts a service
 * and version only if they are in that registry and also resolve on the classpath, then gives the
 * job a random UUID and runs it on its own thread. So register must come before start. Later calls
 * look the job up by id and hand the work to it, and getOperationInfo and getRegistry build JSON
 * whose keys stay in insertion order.
 */
package de.dfki.sds.servicia.addon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LROManager {

  /**
   * Jobs keyed by their UUID; an entry stays after the job ends until delete removes it.
   */
  private final Map<String, LongRunningOperation> operations = new ConcurrentHashMap<>();

  /**
   * Kept sorted by service, then version, after each register call; start scans it linearly.
   */
  private final List<OperationMetadata> registry = new ArrayList<>();

  public LROManager() {

  }

  /**
   * Only methods declared directly on clazz are scanned, not inherited ones; registering the same
   * class twice adds duplicate entries.
   */
  public void register(Class<?> clazz) {
    for (Method method : clazz.getDeclaredMethods()) {
      OperationInfo annotation = method.getAnnotation(OperationInfo.class);
      if (annotation != null) {
        // The service name comes from the method name and the version from the annotation, e.g.
        // DummyService.pingVersion1_0_0 with version 1.0.0 becomes service
        // de.dfki.sds.servicia.addon.DummyService.ping at 1.0.0.
        OperationMetadata metadata = new OperationMetadata(
                clazz.getName(),
                method.getName(),
                annotation.description(),
                annotation.version(),
                annotation.input(),
                annotation.output(),
                annotation.config()
        );
        registry.add(metadata);
      }
    }

    // Versions compare as strings, so 10.0.0 sorts before 9.0.0.
    registry.sort(
            Comparator
            .comparing(OperationMetadata::getService, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(OperationMetadata::getVersion, String.CASE_INSENSITIVE_ORDER)
    );
  }

  /**
   * Both checks must pass: the exact service/version pair must be registered, and importMethod
   * must resolve a public method taking a Map.
   */
  public LongRunningOperation start(String service, String version, JSONObject input, JSONObject output, JSONObject config, JSONObject headers) throws Exception {
    // check registry
    boolean foundInRegistry = false;
    for (OperationMetadata opMetadata : registry) {
      // An exact, case-sensitive match, unlike the case-insensitive sort in register.
      if (opMetadata.getService().equals(service) && opMetadata.getVersion().equals(version)) {
        foundInRegistry = true;
        break;
      }
    }

    if (!foundInRegistry) {
      throw new RuntimeException(service + " in version " + version + " not found in registry");
    }

    // check codebase
    try {
      // Only NoSuchMethodException is translated here; a missing class still surfaces as
      // ClassNotFoundException from Class.forName, and a service without a dot as
      // IllegalArgumentException.
      LongRunningOperation.importMethod(service, version);
    } catch (NoSuchMethodException e) {
      throw new ClassNotFoundException(service + " in version " + version + " not found in codebase");
    }

    String opId = UUID.randomUUID().toString();
    LongRunningOperation lro = new LongRunningOperation(opId, service, version, input, output, config, headers);
    // The job is stored before its thread starts, so lookups by id work from the first moment it
    // runs.
    operations.put(opId, lro);
    lro.start();
    return lro;
  }

  public void cancel(String opId) {
    requireOperation(opId).cancel();
  }

  public void waitFor(String opId, Double timeoutSeconds) throws InterruptedException {
    requireOperation(opId).waitFor(timeoutSeconds);
  }

  /**
   * Unlike the other per-id methods, an unknown id is ignored; a running job is only removed from
   * the map, not cancelled.
   */
  public void delete(String opId) {
    operations.remove(opId);
  }

  public String getLogs(String opId, Integer limit) {
    LongRunningOperation op = requireOperation(opId);

    // Empty logs split into one empty string, so the result is then empty.
    String[] lines = op.getLogs().split("\\R");

    // if limit is set, and the limit is smaller than the current number of lines
    if (limit != null && limit < lines.length) {
      lines = Arrays.copyOfRange(lines, lines.length - limit, lines.length);
    }

    return String.join("\r\n", lines);
  }

  public String getError(String opId) {
    return requireOperation(opId).getError();
  }

  public Object getResult(String opId) {
    return requireOperation(opId).getResult();
  }

  /**
   * Key order is fixed by forceLinkedHashMap running before the first put on each object.
   */
  private JSONObject opToJson(LongRunningOperation op, int logLimit) {
    JSONObject resp = new JSONObject();
    forceLinkedHashMap(resp);

    resp.put("id", op.getId());

    JSONObject context = new JSONObject();
    forceLinkedHashMap(context);
    context.put("service", op.getService());
    context.put("version", op.getVersion());
    context.put("input", op.getInput());
    context.put("output", op.getOutput());
    context.put("config", op.getConfig());
    resp.put("context", context);

    // The start time is null until the job thread begins; org.json drops a key put with null, so a
    // pending job has no start key.
    resp.put("start", op.getStartTime());

    resp.put("state", op.getState().name());
    resp.put("progress", op.getProgress());

    JSONArray logArray = new JSONArray();
    String logs = op.getLogs();
    if (logs != null && !logs.isEmpty()) {
      String[] lines = logs.split("\\R");
      // Keeps the last logLimit lines: 7 lines with logLimit 5 start at index 2, and a logLimit of
      // 0 or less yields an empty array.
      int from = Math.max(0, lines.length - logLimit);
      for (int i = from; i < lines.length; i++) {
        logArray.put(lines[i]);
      }
    }
    resp.put("log", logArray);

    // Error, result and end appear only once the job has set them.
    if (op.getError() != null) {
      resp.put("error", op.getError());
    }

    if (op.getResult() != null) {
      resp.put("result", op.getResult());
    }

    if (op.getEndTime() != null) {
      resp.put("end", op.getEndTime());
    }

    return resp;
  }

  /**
   * A null opId returns a JSONArray of all jobs and an id returns one JSONObject, so callers must
   * check the type; a null limit means no cap.
   */
  public Object getOperationInfo(String opId, Integer limit, int logLimit) {

    if (opId == null) {
      // get ALL, up until the given limit (but sort them so we see the important ones first)

      List<LongRunningOperation> ops = new ArrayList<>(operations.values());

      // Sort running > pending > the rest
      Map<LROState, Integer> statePriority = new HashMap<>();
      // Running jobs come first, then pending ones; the three finished states tie and are ordered
      // only by start time.
      statePriority.put(LROState.RUNNING, 2);
      statePriority.put(LROState.PENDING, 1);
      statePriority.put(LROState.CANCELLED, 0);
      statePriority.put(LROState.FAILED, 0);
      statePriority.put(LROState.COMPLETED, 0);

      // State and start time are read once per operation: jobs that change while the list is
      // sorted would otherwise break the sort's contract ("Comparison method violates ...").
      Map<LongRunningOperation, LROState> states = new HashMap<>();
      Map<LongRunningOperation, Instant> starts = new HashMap<>();
      for (LongRunningOperation op : ops) {
        states.put(op, op.getState());
        starts.put(op, op.getStartTime());
      }

      ops.sort((a, b) -> {
        // Compare state priorities first
        int prioCompare = Integer.compare(statePriority.getOrDefault(states.get(b), 99), statePriority.getOrDefault(states.get(a), 99));
        if (prioCompare != 0) {
          return prioCompare;
        }

        // If same priority, compare startTime (descending)
        Instant aStart = starts.get(a);
        Instant bStart = starts.get(b);

        // Handle nulls (put nulls last)
        if (aStart == null && bStart == null) {
          return 0;
        }

        // A job with no start time yet sorts after started jobs of the same priority.
        if (aStart == null) {
          return 1;
        }

        if (bStart == null) {
          return -1;
        }

        return bStart.compareTo(aStart);
      });

      // only cut the list if the limit is smaller than the number of operations
      if (limit != null && limit < ops.size()) {
        // The sublist is a view of the sorted copy, not of the jobs map; a limit of 0 yields an
        // empty array.
        ops = ops.subList(0, limit);
      }

      JSONArray array = new JSONArray();
      for (LongRunningOperation op : ops) {
        array.put(opToJson(op, logLimit));
      }

      return array;
    } else {
      // only a single operation
      LongRunningOperation op = requireOperation(opId);
      return opToJson(op, logLimit);
    }
  }

  /**
   * The input, output and config values are the raw annotation strings, empty when not set, and
   * services keep the registry's sort order.
   */
  public JSONObject getRegistry() {
    JSONObject resp = new JSONObject();
    forceLinkedHashMap(resp);

    JSONArray services = new JSONArray();
    for (OperationMetadata metadata : registry) {
      JSONObject service = new JSONObject();
      forceLinkedHashMap(service);

      service.put("service", metadata.getService());
      service.put("version", metadata.getVersion());
      service.put("description", metadata.getDescription());
      service.put("input", metadata.getInput());
      service.put("output", metadata.getOutput());
      service.put("config", metadata.getConfig());

      services.put(service);
    }
    resp.put("services", services);
    resp.put("count", services.length());

    return resp;
  }

  /**
   * The field swap must run before any put, since entries already in the old map are dropped; it
   * relies on org.json storing entries in a private field named map, and any reflection failure
   * becomes a RuntimeException.
   */
  private static void forceLinkedHashMap(JSONObject json) {
    // keep the JSON keys in insertion order
    try {
      Field map = json.getClass().getDeclaredField("map");
      map.setAccessible(true);
      map.set(json, new LinkedHashMap<>());
      map.setAccessible(false);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Shared lookup for the per-id methods; an unknown id throws a RuntimeException naming it.
   */
  private LongRunningOperation requireOperation(String opId) {
    LongRunningOperation op = operations.get(opId);
    if (op == null) {
      throw new RuntimeException("Operation not found: " + opId);
    }
    return op;
  }
}
