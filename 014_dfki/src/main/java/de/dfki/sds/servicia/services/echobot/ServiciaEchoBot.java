/*
 * Demo service that dispatches on the config mode. help describes the config keys, monkey_island
 * answers a fixed text for an input query, and std runs a timed loop that reports progress and
 * honours stop requests. runJob picks the mode and returns whatever the chosen branch returns as
 * the job result.
 */
package de.dfki.sds.servicia.services.echobot;

import de.dfki.commons.dt.Dt;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.MutableDataContainer;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaLogger;
import de.dfki.sds.servicia.pub.Pub;

import java.util.Arrays;
import java.util.List;

public class ServiciaEchoBot {

  public static final String NAME = "servicia-echo-bot";

  public static final ServiciaApi SERVICE = Pub.localServicia(NAME, "none", ServiciaEchoBot::runJob);

  public static DataContainer runJob(JobContext ctxt) throws Exception {
    ServiciaLogger logger = ctxt.getLogger();
    DataContainer config = ctxt.getOptions().getConfig();
    
    String modeStr = config.getString(CONFIG.MODE.KEY);
    // With no mode in the config it falls back to help, so an empty config returns the key
    // descriptions.
    if(modeStr == null) {
      modeStr = ServiciaEchoBot.CONFIG.MODE.help.name();
    }
    // valueOf is case-sensitive and throws IllegalArgumentException for any other name, such as
    // "STD", which ends the job with that exception.
    CONFIG.MODE mode = ServiciaEchoBot.CONFIG.MODE.valueOf(modeStr);
    logger.info("Mode selected from input: {}", mode);
    
    DataContainer result = switch (mode) {
      case std -> {
        yield runJob_std(ctxt);
      }
      case monkey_island -> {
        yield runJob_MonkeyIsland(ctxt);
      }
      case help -> {
        yield runJob_help(ctxt);
      }
    };

    return result;
  }
  
  public static DataContainer runJob_help(JobContext ctxt) throws Exception {
    return DataContainer.create()
    .put("config."+ServiciaEchoBot.CONFIG.MODE.KEY, Arrays.toString(ServiciaEchoBot.CONFIG.MODE.values()))
    .put("config."+ServiciaEchoBot.CONFIG.JOB_TIME_MS.KEY, "Set duration of job execution")
    .put("config."+ServiciaEchoBot.CONFIG.REQUEST_STOP_AFTER_MS.KEY, "Request a server-side stop after this period has expired")
    ;
  }


  public static DataContainer runJob_MonkeyIsland(JobContext ctxt) throws Exception {
    DataContainer input = ctxt.getOptions().getInput();
    String query = input.getString(CONFIG.MONKEY_ISLAND.QUERY);
    if(query == null) {
      // Without a query, the result is only a hint naming the two known queries, built from the
      // enum constant names.
      return DataContainer.withData("hint", "Try input."+ServiciaEchoBot.CONFIG.MONKEY_ISLAND.QUERY+" = '"+ServiciaEchoBot.CONFIG.MONKEY_ISLAND.Woof+"' or '"+ServiciaEchoBot.CONFIG.MONKEY_ISLAND.LeChuck+"'");
    }
    // The case labels match the MONKEY_ISLAND constant names, and any other query gets the default
    // reply.
    MutableDataContainer result = switch (query) {
      case "Woof" -> {
        yield DataContainer.withData(CONFIG.MONKEY_ISLAND.ANSWER, """
  WOOF? Aruff roof! Woof-woof arf woof... ...warroof, Mêlée
  Island™! ...a-roof wuf: ...LeChuck! Grrrrrrr!
""");
      }

      case "LeChuck" -> {
        yield DataContainer.withData(CONFIG.MONKEY_ISLAND.ANSWER, """
Worf woof woof ruff-ruff... Wor-roof wuf? Ruff arf-arf, bow-ruff...
               ...Governor Marley! A-OOOOOOO! A-OOOOOOO! (ruff ruff ruff) Bow-roo
               wuf rowwf-- --Arrooof-- --LeChuck! GRRRRRRRRR! Arf, oof-oof, Monkey
               Island™! *sniff* *sniff*
""");
      }
      default -> {
        yield DataContainer.withData(CONFIG.MONKEY_ISLAND.ANSWER, " My name's Guybrush Threepwood. I'm new in town.\n");
      }
    };

    return result;
  }

  public static DataContainer runJob_std(JobContext ctxt) throws Exception {
    MutableDataContainer result = DataContainer.create();
    
    ServiciaLogger logger = ctxt.getLogger();
    DataContainer config = ctxt.getOptions().getConfig();
    DataContainer input = ctxt.getOptions().getInput();
    
    Integer jobTime = config.getInt(CONFIG.JOB_TIME_MS.KEY);
    Integer stopTime = config.getInt(CONFIG.REQUEST_STOP_AFTER_MS.KEY);
    
    // -1 disables the respective limit
    if(jobTime != null && jobTime == -1) {
      // A null jobTime skips the loop below entirely, so the job finishes at once.
      jobTime = null;
    }
    if(stopTime != null && stopTime == -1) {
      stopTime = null;
    }
    
    logger.info("Started job {}", ctxt.getJobId());
    logger.info("Job mode: {}", config.getString(CONFIG.MODE.KEY));

    Dt dt = Dt.start();
    
    // The list is only logged; the loop does not use it.
    List<DataContainer> list = input.getNestedList("custom-list");
    logger.info("'custom-list' = {}", list);
    
    // With job-time-ms 1000 and request-stop-after-ms 300, the loop wakes about every 100 ms. It
    // stops at the first check past 300 ms, roughly 400 ms in, instead of running the full second.
    while(jobTime != null && dt.millis() < jobTime) {
      // Progress is reported as elapsed milliseconds against total milliseconds.
      ctxt.setProgress(dt.millis(), jobTime);
      
      if(stopTime != null && dt.millis() > stopTime) {
        logger.info("Stopping processing. Requested in config.");
        // Marks the job stopped before leaving the loop. When the time limit ends the loop
        // instead, this call is not made.
        ctxt.stopped();
        break;
      }
      
      logger.debug("Processing ... elapsed {} ms", dt.millis());
      
      // Checked once per pass, so an external stop takes effect within about 100 ms.
      if(ctxt.isStopRequested()) {
        logger.info("Stopping processing. Requested externally.");
        ctxt.stopped();
        break;
      }
      
      Thread.sleep(100);
    }
    
    // Called after a stop as well as after the time runs out.
    logger.logJobFinished();
    
    // This mode never adds entries, so its result is always empty.
    return result;
  }
  
  public interface CONFIG {

    public enum MODE {
      /**
       * help is used when no mode is configured.
       */
      help, std, monkey_island;
      
      public static final String KEY = "mode";
    }
    
    public interface JOB_TIME_MS {
      public static final String KEY = "job-time-ms";
    }
    
    public interface REQUEST_STOP_AFTER_MS {
      public static final String KEY = "request-stop-after-ms";
    }
    
    /**
     * The constant names double as the accepted query strings.
     */
    public enum MONKEY_ISLAND {
      Woof,
      LeChuck;
      
      public static final String QUERY = "query";
      public static final String ANSWER = "answer";
    }
    
  }
  
}
