package de.dfki.sds.servicia.addon;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

/**
 * Runs one service call on its own thread; state moves from PENDING to RUNNING, then to COMPLETED,
 * CANCELLED or FAILED.
 */
public class LongRunningOperation implements ProgressReporter, CancelChecker {

  private final String id;
  private final String service;
  private final String version;
  private final JSONObject input;
  private final JSONObject output;
  private final JSONObject config;
  private final JSONObject headers;

  private volatile LROState state = LROState.PENDING;
  private volatile double progress = 0.0;
  private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

  private volatile Thread thread;
  private volatile String error;
  private volatile Object result;

  private volatile Instant startTime;
  private volatile Instant endTime;

  private final StringBuilder logBuffer = new StringBuilder();
  private final Logger logger;

  /**
   * One line per record: "time | LEVEL | message" followed by the platform line separator.
   */
  private final Formatter formatter = new Formatter() {
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    @Override
    public String format(LogRecord record) {
      String timestamp = dtf.format(Instant.ofEpochMilli(record.getMillis()));
      String level = record.getLevel().getName();
      String message = formatMessage(record);
      return String.format("%s | %s | %s%n", timestamp, level, message);
    }
  };

  public LongRunningOperation(String id, String service, String version, JSONObject input, JSONObject output, JSONObject config, JSONObject headers) {
    this.id = id;
    this.service = service;
    this.version = version;
    this.input = input;
    this.output = output;
    this.config = config;
    this.headers = headers;

    // Setup the logger. This here is a job-specific logger, and is not the general application logger!
    logger = Logger.getLogger("job." + this.id);
    // Keeps job output out of the parent and root handlers.
    logger.setUseParentHandlers(false);
    logger.setLevel(Level.INFO);

    // add job-specific logging handler (that fills the logBuffer variable)
    Handler handler = new java.util.logging.Handler() {
      @Override
      public void publish(LogRecord record) {
        if (!isLoggable(record)) {
          return;
        }

        String line = formatter.format(record);
        synchronized (logBuffer) {
          logBuffer.append(line);
        }
      }

      @Override
      public void flush() {
        // nothing to do
      }

      @Override
      public void close() throws SecurityException {
        // nothing to do
      }
    };

    handler.setLevel(Level.INFO);
    logger.addHandler(handler);
  }

  Logger getLogger() {
    return logger;
  }

  public String getLogs() {
    synchronized (logBuffer) {
      return logBuffer.toString();
    }
  }

  public void start() {
    // Only a PENDING operation may start; state turns RUNNING inside the new thread.
    if (state != LROState.PENDING) {
      throw new IllegalStateException("LRO already started or finished.");
    }

    thread = new Thread(this::runWrapper);
    thread.start();
  }

  private void runWrapper() {
    // Set before the method lookup, so a RUNNING operation can still have a null start time.
    state = LROState.RUNNING;
    try {

      // make sure, that the service and version exist (will throw exception otherwise)
      Method method = importMethod(service, version);

      // "input", "output" and "config" as JSON objects (if given),
      // additionally helpers like "reportProgress", "logger" and "shouldCancel", which the service may use
      Map<String, Object> callParams = toParams(input, output, config);
      // These keys sit beside input, output and config; toParams uses no other names.
      callParams.put("reportProgress", (ProgressReporter) this::report);
      callParams.put("logger", logger);
      callParams.put("shouldCancel", (CancelChecker) this::shouldCancel);
      callParams.put("headers", headers);

      // Set just before the call, so lookup time is not counted; if the lookup fails, only the end
      // time is set.
      startTime = Instant.now();

      // The null receiver requires a static method; the parameter map is the only argument.
      result = method.invoke(null, callParams);

      endTime = Instant.now();

      // Cancellation is cooperative: the service returns normally, its result is kept, and the
      // state becomes CANCELLED.
      if (cancelFlag.get()) {
        state = LROState.CANCELLED;
      } else {
        state = LROState.COMPLETED;
      }
    } catch (Exception e) {
      error = ExceptionUtils.getStackTrace(e);
      logger.severe(error);

      endTime = Instant.now();
      state = LROState.FAILED;
    }
  }

  /**
   * A null timeout waits until the thread ends; before start() there is no thread and it returns
   * at once.
   */
  public void waitFor(Double timeoutSeconds) throws InterruptedException {
    if (thread != null) {
      if (timeoutSeconds == null) {
        thread.join(); // wait until the task is done
      } else {
        // Seconds are truncated to milliseconds, e.g. 1.5 gives 1500 ms; anything below 0.001
        // gives 0, which join treats as no limit.
        thread.join((long) (timeoutSeconds * 1000)); // wait for max given seconds
      }
    }
  }

  /**
   * will throw NoSuchMethodException, if the service or version does not exist
   *
   * @param service the <code>className.methodName</code>
   * @param version the version of the service
   * @return the imported Method
   * @throws Exception if the class or the method cannot be found
   */
  static Method importMethod(String service, String version) throws Exception {

    // Service "a.b.DummyService.ping" with version "1.0.0" resolves to class "a.b.DummyService"
    // and method "pingVersion1_0_0".
    int lastDot = service.lastIndexOf('.');
    if (lastDot < 0) {
      throw new IllegalArgumentException("Service must include class and method");
    }

    String className = service.substring(0, lastDot);
    String baseMethodName = service.substring(lastDot + 1);

    // build the full method name (like "pingVersion1_0_0")
    String v = version.replace(".", "_");
    String methodName = baseMethodName + "Version" + v;

    // get the method object
    Class<?> clazz = Class.forName(className);

    // must be static, must take a single Map like "public static Object testVersion3_1_1(Map<String, Object> params) {",
    return clazz.getMethod(methodName, Map.class);
  }

  /**
   * Parts that are null are left out of the map, not stored as null.
   */
  private Map<String, Object> toParams(JSONObject input, JSONObject output, JSONObject config) {
    Map<String, Object> params = new HashMap<>();
    if (input != null) {
      params.put("input", input);
    }

    if (output != null) {
      params.put("output", output);
    }

    if (config != null) {
      params.put("config", config);
    }

    return params;
  }

  @Override
  public void report(double value) {
    // Stored as given, without clamping.
    this.progress = value;
  }

  public void cancel() {

    // The message is logged only on the first request.
    if (!cancelFlag.get()) {
      logger.info("Cancellation requested.");
    }

    cancelFlag.set(true);
  }

  @Override
  public boolean shouldCancel() {
    return cancelFlag.get();
  }

  public String getId() {
    return id;
  }

  public String getService() {
    return service;
  }

  public String getVersion() {
    return version;
  }

  public JSONObject getInput() {
    return input;
  }

  public JSONObject getOutput() {
    return output;
  }

  public JSONObject getConfig() {
    return config;
  }

  public LROState getState() {
    return state;
  }

  public double getProgress() {
    return progress;
  }

  public String getError() {
    return error;
  }

  public Object getResult() {
    return result;
  }

  public Instant getStartTime() {
    return startTime;
  }

  public Instant getEndTime() {
    return endTime;
  }

}
