package de.dfki.sds.servicia.examples.jaxrs;

import ch.qos.logback.classic.Level;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.servicia.addon.OperationInfo;
import de.dfki.sds.servicia.addon.Output;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.rest.JaxrsPub;
import de.dfki.sds.servicia.rest.JsonServiciaOptions;
import de.dfki.sds.servicia.rest.ServiciaJaxrsGlass;

import java.io.Serializable;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxRsJerseyExample {
  private static final Logger logger = LoggerFactory.getLogger(JaxRsJerseyExample.class);

  
  @OperationInfo(description = "Servicia Test Service", version = "1.0")
  @Output(name = "filename", descr = "output filename")
  public static DataContainer serviceTask(JobContext ctxt) {
    ServiciaOptions options = ctxt.getOptions();
    // Options arrive as the client sent them, including input and output fields.
    logger.info(" serviceTask(options={})", options);

    String resultFilename = options.getOutput().getString("filename");
 
    // note: you do not need to add the "written_to" argument to your output
    // fields -- just for demonstration that you can add additional data that
    // was not specified in the output descriptions
    return DataContainer.create()
            .put("written_to", resultFilename);
  }
  
  public static void main(String[] args) throws Exception {
    LogbackUtil.LogbackConfig logbackCfg = new LogbackUtil.LogbackConfig()
            .pattern("%-44(%d{yyyy-MM-dd}|%d{HH:mm:ss}|%-30.30logger{0}) %-30([%thread]) %msg\n")
            .logger("de.dfki.sds.servicia", Level.TRACE)
            .rootLoggerLevel(Level.INFO);
    // Set up logging before any servicia is created: servicia packages log at TRACE, everything
    // else at INFO.
    LogbackUtil.setupLogback(logbackCfg);

    
    // visible for each other - for the client to know the servicia url, they have
    // to be mutually agreed
    int port = 10033;
    String name = "example";
    String path = "/servicia";
    String serviceUrl = "http://localhost:" + port + path;
    
    // create servicia
    ServiciaApi service = Pub.localServicia(name,
            (ServiciaDef.ServiceFn & Serializable) JaxRsJerseyExample::serviceTask);
    
    // create the jersey servicia
    ServiciaJaxrsGlass jaxrsGlass = JaxrsPub.jaxrsGlass(service);

    // start jetty server
    Server server = jaxrsGlass.startServer(path, port); // context and port
    
    // lets create a client api and try to interact with the servicia
    ServiciaApi testServiciaService = Pub.remoteRestServicia(name, serviceUrl);
    
    
    // create request for start
    JsonServiciaOptions options = new JsonServiciaOptions();
    // Must equal the name given to localServicia and remoteRestServicia ("example").
    options.setService(name);
    options.input().put("start_param_a", "bla")
                   .put("limit", 40);
    // This key matches the @Output name on serviceTask, which reads it back and returns it as
    // "written_to".
    options.output().put("filename", "put_result_here.sqlite");
    
    // Since this returns at once, the loops below poll the job state every second.
    ServiciaJobApi runningJob = testServiciaService.startNewJob(options); // returns immediately

    // Wait out the waiting state first; if the running loop came first, a job still waiting would
    // skip straight past it.
    while (runningJob.getState().isWaiting()) {
      Thread.sleep(Duration.ofSeconds(1).toMillis());
    }

    while (runningJob.getState().isRunning()) {
      logger.info(" progress: {}", runningJob.getJobInfo().getProgress());
      Thread.sleep(Duration.ofSeconds(1).toMillis());
    }

    
    // Logged once more because the loop exits before showing the final progress.
    logger.info("progress: {}", runningJob.getJobInfo().getProgress());
    
    // Read only after the job has left the running state.
    DataContainer finalResult = runningJob.getResult();
    
    logger.info("job {}: {} ", runningJob.getJobId(), runningJob.getJobInfo());
    logger.info("logs: {}", runningJob.getFullLog());
    logger.info("Result of job {}: {} ", runningJob.getJobId(), finalResult);

    // just wait
    server.join();
  }
}
