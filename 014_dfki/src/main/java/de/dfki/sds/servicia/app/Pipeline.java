/*
 * Runs a chain of remote services as one pipeline described in a YAML conf and saves the final
 * result as YAML. It loads PipelineConf, adds one REST service per step in listed order,
 * kickstarts the pipeline with the conf options, blocks until the final result and writes its map
 * form to the second path.
 */
package de.dfki.sds.servicia.app;

import ch.qos.logback.classic.Level;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.pimo.conf.api.factory.PimoConfFactory;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.waiter.ServiciaPipelineWaiter;

import java.io.File;
import java.nio.file.Path;

public class Pipeline {

	public static void main(String[] args) throws Exception {

		LogbackUtil.setRootLoggerLevelToInfo();
		LogbackUtil.setLoggerLevel("org.eclipse.jetty", Level.WARN);
		LogbackUtil.setLoggerLevel("org.jabsorb", Level.WARN);

		// Exit code 2 marks a usage error; 1 marks a missing conf file or an unsupported
		// transport.
		if (args.length < 2) {
			System.err.println("usage: <path to pipeline conf yml> <path to result yml>");
			System.exit(2);
		}

		Path path = Path.of(args[0]);

		File confFile = path.toFile();
		if (!confFile.exists()) {
			System.err.println("file does not exist: " + confFile.getAbsolutePath());
			System.exit(1);
		}

		// todo: what if path is directory?
		
		Path resultFile = Path.of(args[1]);

		PipelineConf conf = PimoConfFactory.getInstance().load(PipelineConf.class, confFile);

		System.out.println(conf + "\n");

		// ---------------------

		ServiciaPipelineWaiter pipeline = Pub.pipeline();

		for (ServiciaConf s : conf.steps) {
			// Only REST steps are handled; any other transport, JSONRPC included, ends the program
			// before the pipeline starts.
			if (s.transport.equals(ServiciaConf.REST)) {
				pipeline.addService(Pub.remoteRestServicia(s.name, s.endpoint));
			}
			else {
				System.err.println("unknown transport type " + s.transport + " for step " + s.name);
				System.exit(1);
			}
		}

		pipeline.kickstart(conf.options);

		DataContainer finalResult = pipeline.waitForFinalResult();

		System.out.println("\nresult:\n\n" + finalResult);
		
		String header = "";
		
		// Saved from asMap, so the YAML holds the result's key-value pairs under an empty header.
		PimoConfFactory.getInstance().save(finalResult.asMap(), resultFile, header);
	}

}
