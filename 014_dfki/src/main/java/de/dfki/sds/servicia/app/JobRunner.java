/*
 * Command-line tool that builds job options, starts one job on a remote REST service, waits for it
 * to finish and writes the job result as pretty JSON. picocli fills the annotated fields from the
 * arguments and then calls call, which layers the options: a base from inline JSON or a JSON file,
 * then separate config, input, output, service and version overrides. call must run startRemote
 * before runJob, because runJob reads the service that startRemote stores. Exceptions while
 * building the options leave call and go to picocli; exceptions during the remote run are logged
 * and become a nonzero exit code, which main passes to System.exit.
 */
package de.dfki.sds.servicia.app;

import ch.qos.logback.classic.Level;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;
import de.dfki.sds.servicia.waiter.WaiterOptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Option;

public class JobRunner implements Callable<Integer> {

	private static final Logger logger = LoggerFactory.getLogger(JobRunner.class);

	// ### args ###

	@Option(names = Args.URL, description = "Servicia service base url", required = true)
	private String baseUrl;

	/**
	 * Optional because the name may also come from the options JSON, but startRemote passes this
	 * field, not the name in the options, to Pub.remoteRestServicia.
	 */
	@Option(names = { "-s", Args.SERVICE }, description = "Service name", required = false)
	private String serviceName;

	@Option(names = Args.VERSION, description = "Service version", required = false)
	private String version;

	/**
	 * Takes precedence over the file option: when both are given, the file is never read.
	 */
	@Option(names = Args.OPTIONS, description = "Job options as json", required = false)
	private String optionsAsJson;

	/**
	 * Replaces the whole config container of the loaded options, not single keys inside it.
	 */
	@Option(names = Args.CFG, description = "Job options.config as json. Overrides loaded/provided options.config", required = false)
	private String optionsConfig;

	@Option(names = Args.INPUT, description = "Job options.input as json. Overrides loaded/provided options.input", required = false)
	private String optionsInput;

	@Option(names = Args.OUTPUT, description = "Job options.output as json. Overrides loaded/provided options.output", required = false)
	private String optionsOutput;

	@Option(names = { "-f", Args.FILE }, description = "Job options from json text file", required = false)
	private String optionsFilename;

	@Option(names = Args.RESULT, description = "Job result output file", required = false)
	private String resultFilename;

	/**
	 * picocli sets the 1000 ms default; getPollSleep falls back to the waiter default only when
	 * the field is still null.
	 */
	@Option(names = Args.POLL, description = "Sleep time (ms) between status polls", required = false, defaultValue = "1000")
	private Long pollSleep;
	
	/**
	 * Null until startRemote runs.
	 */
	private ServiciaApi service;

	public ServiciaApi getService() {
		return service;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getVersion() {
		return version;
	}

	public String getOptionsAsJson() {
		return optionsAsJson;
	}

	public String getOptionsConfig() {
		return optionsConfig;
	}

	public String getOptionsInput() {
		return optionsInput;
	}

	public String getOptionsOutput() {
		return optionsOutput;
	}

	public String getOptionsFilename() {
		return optionsFilename;
	}

	public String getResultFilename() {
		return resultFilename;
	}

	public long getPollSleep() {
		return pollSleep == null ? WaiterOptions.DEFAULT_POLL_SLEEP.toMillis() : pollSleep;
	}

	// ### methods ###

	@Override
	public Integer call() throws Exception {

		// Starts from empty options so the overrides below also work with no JSON base.
		MutableServiciaOptions options = ServiciaOptions.create();
		if (getOptionsAsJson() != null) {
			options = ServiciaOptions.fromJson(getOptionsAsJson());
		}
		else if (getOptionsFilename() != null) {
			try (InputStream is = new FileInputStream(getOptionsFilename())) {
				String optionsAsJson = IOUtils.toString(is, StandardCharsets.UTF_8);
				options = ServiciaOptions.fromJson(optionsAsJson);
			}
		}

		// Overrides run after the base is loaded, so they win over values from the JSON or file.
		if (getOptionsConfig() != null) {
			DataContainer ic = DataContainer.createFrom(getOptionsConfig());
			options.setConfig(ic);
		}

		if (getOptionsInput() != null) {
			DataContainer ic = DataContainer.createFrom(getOptionsInput());
			options.setInput(ic);
		}

		if (getOptionsOutput() != null) {
			DataContainer ic = DataContainer.createFrom(getOptionsOutput());
			options.setOutput(ic);
		}

		if (getServiceName() != null) {
			options.setService(getServiceName());
		}

		if (getVersion() != null) {
			options.setVersion(getVersion());
		}

		// Checked after the overrides, so the name may come from either the options JSON or the
		// service option.
		if (options.getService() == null) {
			throw new Exception("Service name not provided");
		}

		try {

			startRemote();
			
			DataContainer result = runJob(options);

			// write to file
			// or print to stdout

			if (getResultFilename() != null) {
				// Creates or overwrites the file and writes the JSON as UTF-8 bytes.
				try (OutputStream os = new FileOutputStream(getResultFilename())) {
					String json = result.asPrettyJson();
					os.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			else {
				System.out.println(result.asPrettyJson());
			}
		}
		catch (Exception e) {
			logger.error("Exception running job: ", e);
			// Nonzero exit code for failures in the remote part; main turns it into the process
			// exit status.
			return 666;
		}

		return 0;
	}
	
	public void startRemote() throws Exception {
		// Stores the remote proxy that runJob reads through getService.
		this.service = Pub.remoteRestServicia(getServiceName(), getBaseUrl());
	}
	
	public DataContainer runJob(ServiciaOptions options) throws Exception {
		
		// Kickstart starts the job and returns a waiter; the poll interval set right after it
		// governs the waiting below.
		ServiciaJobWaiter job = Pub.kickstart(getService(), options);
		job.getWaiterOptions()
				.setSleepBetweenPolls(getPollSleep());

		logger.info("Started job with options: {}", options.asPrettyJson());

		// Blocks, polling at the configured interval, until the job reaches a final state.
		ServiciaJobInfo jobInfo = job.waitForFinalJobInfo();
		
		logger.info("Job finished: \n{}", jobInfo.asPrettyJson());
		
		// Only the result container of the final info is returned; state and errors appear only in
		// the log line above.
		return jobInfo.getResult();
	}

	// ### program ###

	public static void main(String[] args) {

		// Logging is set up before picocli runs, so parsing and job messages use this pattern:
		// DEBUG for the servicia packages and INFO for everything else.
		LogbackUtil.LogbackConfig logbackCfg = new LogbackUtil.LogbackConfig()
				.pattern("%-44(%d{yyyy-MM-dd}|%d{HH:mm:ss}|%-30.30logger{0}) %-30([%thread]) %msg\n")
				.logger("de.dfki.sds.servicia", Level.DEBUG)
				.rootLoggerLevel(Level.INFO);
		LogbackUtil.setupLogback(logbackCfg);

		CommandLine command = new CommandLine(new JobRunner());
		command.setCommandName(JobRunner.class.getName());
		// Parses the arguments into the fields, runs call and returns its value or picocli's own
		// code for parse and execution errors.
		int exitCode = command.execute(args);

		System.exit(exitCode);
	}

	/**
	 * Option names shared by the annotations above; each is a single-dash long name.
	 */
	public interface Args {
		public static final String URL = "-url";
		public static final String SERVICE = "-service";
		public static final String VERSION = "-version";
		public static final String OPTIONS = "-options";
		public static final String CFG = "-config";
		public static final String INPUT = "-input";
		public static final String OUTPUT = "-output";
		public static final String FILE = "-file";
		public static final String RESULT = "-result";
		public static final String POLL = "-poll";
	}

}
