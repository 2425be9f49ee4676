package de.dfki.sds.deboilerplater.impl.readability;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides wrappers for several Readability "frameworks".
 * It initialises Nashorn ScriptEngines and provides (synchronised-)parse functions accordingly.
 * 
 */
public class ReadabilityWrapper implements Runnable {

  private static Logger logger = LoggerFactory.getLogger(ReadabilityWrapper.class);

  /**
   * Holds the idle engines and is also the monitor for wait/notify. An engine is removed while it
   * parses, so each engine runs only one parse at a time.
   */
  private Queue<ReadabilityEngineWrapper> engineQueue = new LinkedList<>();
  private int numEngines;
  private boolean initialized = false;

  /**
   * Only the first engine is built before returning. A numEngines below 2 leaves a single engine.
   */
  public ReadabilityWrapper(int numEngines) throws ScriptException, IOException {
    this.numEngines = numEngines;

    // the first engine is created synchronously in the constructor
    ReadabilityEngineWrapper first = new ReadabilityEngineWrapper();
    synchronized (engineQueue) {
      engineQueue.add(first);
    }
    logger.trace("[Readability] engine 1 ready");

    // the other engines will be loaded in a separate thread, so that the class will be usable in parallel, before all engines are initialised
    new Thread(this, "readability-init-%d").start();
  }

  @Override
  public void run() {
    if (initialized) {
      return;
    }
    if (numEngines > 1) {
      ReadabilityEngineWrapper currEngine = null;
      try {
        // If any engine constructor throws, the remaining engines are not created and initialized
        // stays false.
        for (int i = 1; i < numEngines; ++i) { // loop starts with 1, as the 0'th engine was loaded in the constructor
          currEngine = new ReadabilityEngineWrapper();
          synchronized (engineQueue) {
            engineQueue.add(currEngine);
          }
          logger.trace("[Readability] engine {} ready", currEngine.getEngineNum());
        }
        initialized = true;
        logger.trace("[Readability] " + numEngines + " engines ready ==> initialization complete");
      } catch (Exception ex) {
        logger.warn("Exception in ReadabilityWrapper constructor!", ex);
      }
    } else {
      initialized = true;
    }
  }

  /**
   * Parse a html document with Readability.js. Returns the cleaned html or null, if no (clean) content was found.
   * 
   * @param url A URL which is required by Readability.js
   * @param content The HTML to be cleaned
   * @return the cleaned HTML or null, if no (clean) content was found
   * @throws InterruptedException
   * @throws ScriptException
   */
  public String parse(String url, String content) throws InterruptedException, ScriptException {
    ReadabilityEngineWrapper engine = null;
    synchronized (engineQueue) {
      // The loop re-checks after waking, because another caller may have taken the freed engine
      // first.
      while (engine == null) {
        engine = engineQueue.poll();
        if (engine == null) {
          logger.warn("[Readability] no free engine found ==> waiting");
          engineQueue.wait();
        }
      }
    }
    logger.trace("[Readability] free engine (#{}) found ==> processing", engine.getEngineNum());
    String result;
    try {
      result = engine.parse(url, content);
    } finally {
      // The engine is re-added in finally so a failed parse never shrinks the pool. notify wakes
      // one waiter because exactly one engine became free.
      synchronized (engineQueue) {
        logger.trace("[Readability] processing done ==> re-adding engine (#{}) to queue", engine.getEngineNum());
        engineQueue.add(engine);
        engineQueue.notify();
      }
    }
    return result;
  }

}
