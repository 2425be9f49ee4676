/*
 * Sample service that follows the convention the job runner expects: one public method taking a
 * single Map, named base + Version + version with underscores, that reads its helpers from that
 * map by key.
 */
package de.dfki.sds.servicia.addon;

import java.util.Map;
import java.util.logging.Logger;

public class DummyService {

  @OperationInfo(version = "1.0.0")
  public static String pingVersion1_0_0(Map<String, Object> request) {

    // Reports full progress (1.0) at once; the key is only filled when the call goes through a
    // job, so a direct call with an empty map has no reporter here.
    ProgressReporter reportProgress = (ProgressReporter) request.get("reportProgress");
    reportProgress.report(1.0d);

    CancelChecker shouldCancel = (CancelChecker) request.get("shouldCancel");
    if (shouldCancel.shouldCancel()) {
    }

    // get the job-specific logger
    Logger logger = (Logger) request.get("logger");
    logger.info("test 1");
    logger.info("test 2");

    return "pong";
  }
}
