/*
 * Command-line client that runs one echo-bot job against a remote REST servicia endpoint and logs
 * the final job info. main sets up Logback and parses the arguments. It then builds the remote
 * service in start, turns the arguments into options with createOptions, and blocks in runJob
 * until the job reaches its final state. start must run before runJob, because runJob uses the
 * service that start creates.
 */
package de.dfki.sds.servicia.services.echobot;

import ch.qos.logback.classic.Level;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchoBotClient {

  private static final Logger logger = LoggerFactory.getLogger(EchoBotClient.class);

  private String baseUrl;

  private ServiciaApi echoBotService;

  public static void main(String[] args) throws Exception {

    
    // Pads date, time and logger name together to 44 columns. Servicia packages log down to TRACE
    // while all other loggers stay at INFO.
    LogbackUtil.LogbackConfig logbackCfg = new LogbackUtil.LogbackConfig()
      .pattern("%-44(%d{yyyy-MM-dd}|%d{HH:mm:ss}|%-30.30logger{0}) %-30([%thread]) %msg\n")
      .logger("de.dfki.sds.servicia", Level.TRACE)
      .rootLoggerLevel(Level.INFO)
      ;
    LogbackUtil.setupLogback(logbackCfg);
    
    // The first four arguments are required; input and output JSON are optional fifth and sixth
    // arguments.
    if(args.length < 4) {
      System.out.println("Usage: EchoBotClient <baseurl> <mode> <jobTime(ms)> <requestStopAfter(ms)> <(opt)options.input> <(opt)options.output>");
      System.exit(1);
    }
      
    String baseUrl = args[0];
    String mode = args[1];
    String jobTime = args[2];
    String requestStopAfter = args[3];
    String inputJson = args.length > 4 ? args[4] : null;
    String outputJson = args.length > 5 ? args[5] : null;
    
    EchoBotClient echoBotClient = new EchoBotClient(baseUrl);
    
    echoBotClient.start();
    
    // A non-numeric time makes parseLong throw NumberFormatException, which ends main.
    long jobTimeMillis = Long.parseLong(jobTime);
    long requestStopAfterMillis = Long.parseLong(requestStopAfter);
    
    ServiciaOptions options = createOptions(mode, inputJson, outputJson, jobTimeMillis, requestStopAfterMillis);
    
    echoBotClient.runJob(options);
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public ServiciaApi getEchoBotService() {
    return echoBotService;
  }

  public EchoBotClient(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void start() throws Exception {
    // Looks the service up under the same NAME that ServiciaEchoBot registers its local service
    // with.
    echoBotService = Pub.remoteRestServicia(ServiciaEchoBot.NAME, baseUrl);
  }

  public static DataContainer createInput(String input) throws Exception {
    return DataContainer.createFrom(input);
  }

  public static DataContainer createOutput(String output) throws Exception {
    return DataContainer.createFrom(output);
  }

  public static ServiciaOptions createOptions(String mode, String inputJson, String outputJson, long jobTime,
    long requestStopInMillies) throws Exception {
    MutableServiciaOptions options = ServiciaOptions.create()
        .setService(ServiciaEchoBot.NAME)
        .setVersion("none");
    
    // The echo bot reads both times with getInt, and -1 in either disables that limit on the
    // service side.
    options.config()
    .put(ServiciaEchoBot.CONFIG.MODE.KEY, mode)
    .put(ServiciaEchoBot.CONFIG.JOB_TIME_MS.KEY, jobTime)
    .put(ServiciaEchoBot.CONFIG.REQUEST_STOP_AFTER_MS.KEY, requestStopInMillies)
      ;
    
    options.setInput(createInput(inputJson));
    options.setOutput(createOutput(outputJson));

    return options;
  }

  public void runJob(ServiciaOptions options) throws Exception {
    logger.info("Starting job with options: {}", options.asPrettyJson());
    // waitForFinalJobInfo blocks the calling thread until the job reports its final state.
    ServiciaJobWaiter job = Pub.kickstart(getEchoBotService(), options);
    ServiciaJobInfo jobInfo = job.waitForFinalJobInfo();
    logger.info("Job finished. Result: \n{}", jobInfo.asPrettyJson());
  }

}
