/*
 * Wraps one JavaScript script engine loaded with a polyfill, a DOM parser and Readability, and
 * turns page HTML into the article's HTML. The constructor finds an engine and evaluates the three
 * scripts in order; parse then stores the url and source as engine globals, builds a uri object
 * from the url, parses the document and reads back the article HTML. Each instance gets a number
 * from a static counter shared by all instances, and parse is synchronized because every step
 * works on the same engine globals.
 */
package de.dfki.sds.deboilerplater.impl.readability;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides wrappers for the Readability "framework".
 * It initialises Nashorn ScriptEngines and provides (synchronised-)parse functions accordingly.
 * 
 */
public class ReadabilityEngineWrapper {

  private static Logger logger = LoggerFactory.getLogger(ReadabilityEngineWrapper.class);
  
  /**
   * Incremented once per constructor call, so the first instance gets 1.
   */
  private static AtomicInteger engineCount = new AtomicInteger(0);
  
  private ScriptEngineManager manager;
  private ScriptEngine engine;
  private int engineNum;
  /**
   * Starts true and is cleared only at the end of the constructor, so an instance that found no
   * engine stays busy.
   */
  private boolean busy = true;
  private boolean jsEngineFound;
  
  public ReadabilityEngineWrapper() throws ScriptException, IOException {
    engineNum = engineCount.incrementAndGet();
    manager = new ScriptEngineManager();
    
    // Set before any engine is obtained so Nashorn accepts ES6 syntax in the loaded scripts.
    System.setProperty("nashorn.args", "--language=es6");
    
    jsEngineFound = false;
    // Every factory is checked; if several list "js", the last one found supplies the engine.
    for (ScriptEngineFactory factory : manager.getEngineFactories()) {
      System.out.println("script engine factory found: " + factory.getEngineName() + " " + factory.getEngineVersion() + " " + factory.getNames());
      if (factory.getNames().contains("js")) {
        jsEngineFound = true;
        engine = factory.getScriptEngine();
      }
    }
    if (!jsEngineFound) {
      try {
        System.out.println("trying to get engine directly from NashornScriptEngineFactory");
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
        jsEngineFound = true;
        engine = factory.getScriptEngine();
        System.out.println("  => succeeded, got the js engine ... however, IMO this should be fixed nevertheless!");
      } catch (Exception e) {
        e.printStackTrace(); 
      }
    }
    // The early return leaves busy true, and parse will return null for this instance.
    if (!jsEngineFound) {
      System.err.println("No javascript engine found => Readability will NOT work!");
      return;
    }
    
    // load Readability framework into script engine
    try (InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream("Polyfill.js"))) {
      engine.eval(isr);
    } catch (Exception e) {
      logger.error("Failed to load Polyfill.js", e);
    }
    try (InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream("Readability.js"))) {
      engine.eval(isr);
    } catch (Exception e) {
      logger.error("Failed to load Readability.js", e);
    }
    try (InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream("JSDOMParser_mod.js"))) {
      engine.eval(isr);
    } catch (Exception e) {
      logger.error("Failed to load JSDOMParser_mod.js", e);
    }
    
    // consider this engine non-busy
    busy = false;
  }
  
  /**
   * Returns null when there is no engine, no document, no article, or a script error while
   * parsing. Script errors while building uri are not caught here and reach the caller.
   */
  public synchronized String parse(String url, String content) throws ScriptException {
    if (!jsEngineFound) {
      return null;
    }
    
    try {
      busy = true;
      
      boolean ready = false;
      
      // build a 'uri' object from the url inside the script engine
      engine.put("url", url);
      engine.eval("var uri = {};");
      engine.eval("uri.spec = url.toString();");
      engine.eval("uri.host = url.slice(url.indexOf('//')+2);");
      engine.eval("uri.host = (uri.host.indexOf('/') >= 0) ? uri.host.slice(0, uri.host.indexOf('/')) : uri.host;");
      engine.eval("uri.prePath = url.slice(0, url.indexOf('//')+2) + uri.host;");
      engine.eval("uri.scheme = url.slice(0, url.indexOf('//')-1);");
      engine.eval("var pathBaseTemp = url.slice(0, url.indexOf('/', uri.prePath.length+1)+1);");
      engine.eval("uri.pathBase = (pathBaseTemp != null && pathBaseTemp.length > 0) ? pathBaseTemp : uri.prePath+'/';");

      engine.put("source", content);
      // Only errors from this point on are caught, and they turn into a null result through ready.
      try {
        engine.eval("var parser = new JSDOMParser();");
        engine.eval("var document = parser.parse(source, uri.spec);");
        Object uri = engine.get("uri");
        Object document = engine.get("document");
        if (document == null) {
          logger.debug("new JSDOMParser().parse(source) returned null, so no document => cannot deboilerplate => returning null");
          return null;
        }
        
        engine.eval("var read = new Readability(document);");
        Object read = engine.get("read");
        engine.eval("var readArticle = read.parse();");
        Object readArticle = engine.get("readArticle");
        if (readArticle == null) {
          logger.debug("new Readability(document).parse() returned null => cannot deboilerplate => returning null");
          return null;
        }
        // The result stays in an engine global and is read back after the try block.
        engine.eval("var articleHTML = readArticle.content;");

        // Set only after every step succeeded, so any caught script error leaves it false.
        ready = true;
      } catch (ScriptException se) {
        logger.debug("ScriptException occurred: {}", se.getMessage());
        logger.trace("ScriptException occurred: {}", se);
      }

      if (!ready) {
        // After a failed step the globals may hold a mix of old and new values; the next call
        // redefines them all before use.
        logger.warn("[Readability] Possibly inconsistent state of JS engine (#{}) - no result will be returned", engineNum);
        return null;
      }

      String articleHTML = null;
      Object articleHTMLObj = engine.get("articleHTML");
      if (articleHTMLObj != null) {
        articleHTML = (String) articleHTMLObj;
      }
      return articleHTML;
    } finally {
      // Clears busy on every exit path, including the early null returns and propagated
      // exceptions.
      busy = false;
    }
  }
  
  /**
   * True while a parse is running, and for good on an instance that found no JavaScript engine.
   */
  public boolean isBusy() {
    return busy;
  }
  
  public int getEngineNum() {
    return engineNum;
  }
}
