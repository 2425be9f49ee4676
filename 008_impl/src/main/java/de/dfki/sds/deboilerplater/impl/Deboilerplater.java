/*
 * Cleans a web page's HTML by trying Readability first and falling back to a pass-through step,
 * returning the first non-null result. The constructor builds the Readability pool with the given
 * number of engines, and any failure from either step is logged rather than thrown.
 */
package de.dfki.sds.deboilerplater.impl;

import de.dfki.sds.deboilerplater.impl.readability.ReadabilityWrapper;

import java.io.IOException;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a wrapper for different boilerplate removal methods. Currently there is Readability. It combines several Readability engines.
 * 
 */
public class Deboilerplater {

  private static Logger logger = LoggerFactory.getLogger(Deboilerplater.class);

  private ReadabilityWrapper readabilityWrapper;

  public Deboilerplater(int numReadabilityEngines) throws IOException, ScriptException {
    readabilityWrapper = new ReadabilityWrapper(numReadabilityEngines);
  }

  public String removeBoilerplateFromWebsite(String url, String html) {
    String cleanHtml = html;
    try {
      // Any exception, including an interrupt while waiting for a free engine, is caught below, so
      // callers never see it; cleanHtml then still holds the input html.
      cleanHtml = removeBoilerplateFromWebsiteWithReadability(url, html);
      if (cleanHtml != null) {
        return cleanHtml;
      } else {
        logger.debug("readability returned null");
      }
    } catch (Exception e) {
      logger.error("removeBoilerplateFromWebsiteWithReadability failed: ({}) {}", e.getClass().getName(), e.getMessage());
    }

    try {
      // If Readability returned null, cleanHtml is null at this point, and this step restores the
      // original html.
      cleanHtml = removeBoilerplateFromWebsiteDummy(html);
      if (cleanHtml != null) {
        return cleanHtml;
      } else {
        logger.debug("dummy boilerplater returned null");
      }
    } catch (Exception e) {
      logger.error("removeBoilerplateFromWebsiteDummy failed: ({}) {}", e.getClass().getName(), e.getMessage());
    }

    logger.debug("all boilerplaters failed -> returning original html");
    // Reached only when the pass-through gave null, which happens only if html itself was null, so
    // the result is then null.
    return cleanHtml;
  }

  public String removeBoilerplateFromWebsiteDummy(String html) {
    return html;
  }

  /**
   * Blocks until the pool hands out an idle engine, so this call can wait on other threads.
   */
  public String removeBoilerplateFromWebsiteWithReadability(String url, String websiteContent) throws Exception {
    return readabilityWrapper.parse(url, websiteContent);
  }

}
