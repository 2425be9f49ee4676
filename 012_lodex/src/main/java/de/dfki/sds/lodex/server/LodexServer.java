/*
 * Starts an HTTP service under the context path /lodex/ that serves MultiNamedEntityLinker as the
 * handler named ner. The service is built from the default Delight configuration with strict
 * same-origin checks off, every present feature enabled and config problems ignored. The main
 * thread then blocks until the server shuts down.
 */
package de.dfki.sds.lodex.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.server.DelightServer;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.MultiNamedEntityLinker;

import java.util.concurrent.TimeUnit;

public class LodexServer
{
	
	public static void main(String[] args) throws Exception
	{
		GlobalConstants.globalInit();
		System.setProperty("logback.configurationFile", FileUtilz.addBaseDir("logback.groovy"));
		
		DelightConfig cfg = DelightConfigFinder.getDefaultConfigBuilder()
			.setOption("STRICT_SAME_ORIGIN_POLICY", false)
			.setOption("stats.logInterval", 500)
			.ignoreConfigProblems(true)
			.usePresentFeatures(true)// enable all features that are present
			.build();
		
		// The port defaults to 8080; a first argument replaces it, and a non-numeric one aborts
		// startup with a NumberFormatException.
		int iServerPort = 8080;
		if (args.length > 0)
		{
			iServerPort = Integer.parseInt(args[0]);
		}
		
		DelightServer server = new DelightServer(cfg)
			.port(iServerPort)
			.contextPath("/lodex/")
			.asyncTimeout(5, TimeUnit.MINUTES)
			.init(backend -> {
				backend.addHandlerByClass("ner", MultiNamedEntityLinker.class);
			});
		
		server.start();
		
		server.waitForShutdown();
	}
}
