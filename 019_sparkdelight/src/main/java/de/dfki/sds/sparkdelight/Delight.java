package de.dfki.sds.sparkdelight;

import de.dfki.sds.sparkdelight.client.ClientProxyFactory;
import de.dfki.sds.sparkdelight.documentation.HandlerDocumentation;
import de.dfki.sds.sparkdelight.methods.JsonMethodCallRouter;
import de.dfki.sds.sparkdelight.stats.InvocationStats;
import de.dfki.inquisitor.processes.StopWatch;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

import spark.Spark;

public class Delight
{
	/**
	 * Routines run in the order they were added. A routine that throws is logged and the remaining
	 * ones still run.
	 */
	protected static List<Runnable> shutdownRoutines = new LinkedList<>();
	protected static boolean serverStarted = false;
	static
	{
		// Registered once, when the class is first loaded, so the hook exists before any server is
		// started.
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			for (Runnable r : shutdownRoutines)
			{
				try
				{
					r.run();
				}
				catch (Exception ex)
				{
					LoggerFactory.getLogger(Delight.class.getName()).error("Error while executing shutdown routine", ex);
				}
			}
			// serverStarted is only set after Spark finished initializing, so the hook waits for a
			// stop only when a server actually came up.
			if (!serverStarted)
			{
				return;
			}
			// Runs after all shutdown routines, so those routines execute before the wait for the
			// server to stop.
			spark.Spark.awaitStop();
			LoggerFactory.getLogger(Delight.class.getName()).info("Server stopped.");
		}));
	}

	/**
	 * Adds any Java object to the spark server and maps all of its functions to the paths e.g.
	 *
	 * http://localhost:4567/pathToYourServiceObject/nameOfFunction
	 *
	 * Your (complex) parameters will automatically get JSON encoded.
	 *
	 * Spark serves one port per VM: a port other than the running server's is rejected.
	 *
	 * @param path
	 * @param handler4webservice
	 * @param methodNames2Skip
	 */
	static public void addHandler2SparkServer(String path, int port, Object handler4webservice, String... methodNames2Skip)
	{
		// Uses generated documentation and a stats interval of 1000 calls.
		startSparkServer(path, port, handler4webservice, true, 1000, methodNames2Skip);
	}

	/**
	 * Adds any Java object to the spark server and maps all of its functions to the paths e.g.
	 *
	 * http://localhost:4567/pathToYourServiceObject/nameOfFunction
	 *
	 * Your (complex) parameters will automatically get JSON encoded.
	 *
	 * @param path
	 * @param handler4webservice
	 * @param createDocumentation
	 * @param logInvocationStatsEveryNCalls Defines the number of calls on a function resp. URL call after which an
	 * invocation statistics summary will be logged.
	 * @param methodNames2Skip
	 */
	static public void addHandler2SparkServer(String path, Object handler4webservice, boolean createDocumentation,
			int logInvocationStatsEveryNCalls, String... methodNames2Skip)
	{
		if(path == null || path.isEmpty())
			path = "";
		// A null or empty path becomes "", giving routes like "/method". Trailing slashes are
		// stripped, so "/svc//" becomes "/svc" and routes are "/svc/method".
		path = path.replaceAll("/+$", "");

		StopWatch stopWatch = new StopWatch();
		
		// One stats object is shared by every method of this handler, counting both GET and POST
		// calls.
		InvocationStats invocationStats = new InvocationStats().setLogInterval(logInvocationStatsEveryNCalls);
		// creates path2service/methodName methods
		for (Method method : JsonMethodCallRouter.getAvailableMethodsOfHandler(handler4webservice, methodNames2Skip))
		{
			// Routes are keyed by method name only, so overloads share one route. The router
			// resolves them by name.
			String strPath2method = path + "/" + method.getName();
			Spark.post(strPath2method, (req, res)
					-> {
				invocationStats.countAndLogRequest(req.raw());
				return JsonMethodCallRouter.handleMethodInvocation(handler4webservice, method.getName(), req, res);
			});
			Spark.get(strPath2method, (req, res)
					-> {
				invocationStats.countAndLogRequest(req.raw());
				return JsonMethodCallRouter.handleMethodInvocation(handler4webservice, method.getName(), req, res);
			});
		}

		if(createDocumentation)
		{
			// Only registered with documentation. Browsers opening the documentation page get a
			// plain 404 for the icon.
			Spark.get("/favicon.ico", (req, res)
					-> {res.status(404); return "Favicon not found";});


			// available methods as HTML page with form for testing
			Spark.get(path, (req, res)
					-> HandlerDocumentation.createDocumentation(handler4webservice, req, res, methodNames2Skip));
			// The page is reachable both with and without a trailing slash.
			Spark.get(path + "/", (req, res)
					-> HandlerDocumentation.createDocumentation(handler4webservice, req, res, methodNames2Skip));
	
			Spark.post(path, (req, res)
					-> HandlerDocumentation.createDocumentation(handler4webservice, req, res, methodNames2Skip));
			Spark.post(path + "/", (req, res)
					-> HandlerDocumentation.createDocumentation(handler4webservice, req, res, methodNames2Skip));
			
		}
		

		// Blocks until Spark has started, so the ready message and serverStarted reflect a running
		// server.
		Spark.awaitInitialization();
		
		Delight.serverStarted = true;
		// Logs the port Spark actually uses, not a requested one.
		LoggerFactory.getLogger(Delight.class.getName()).info("Server ready for %s at http://localhost:%d%s - needed %s."
				.formatted(handler4webservice.getClass().getName(), Spark.port(), path, stopWatch.getCurrentTimeDistanceString()));
	}
	
	static public void addShutdownRoutine(Runnable shutdownRoutine)
	{
		shutdownRoutines.add(shutdownRoutine);
	}

	/**
	 * Creates a client proxy for remotely invoking (non-)static methods of an implementation. The parameter interface
	 * can be any Java interface and you can create as many clients as you want with it. The interface may contain any
	 * method declared with all its parameter and return types.
	 */
	public static <API> API createClient(String url, Class<API> apiClass)
	{
		return ClientProxyFactory.createClientProxy(url, apiClass);
	}

	/**
	 * Creates a service of any Java object and starts a spark web service at the defined path+port for it.
	 *
	 * @param path
	 * @param port
	 * @param handler4webservice
	 * @param createDocumentation
	 * @param logInvocationStatsEveryNCalls
	 * @param methodNames2Skip
	 */
	static public void startSparkServer(String path, int port, Object handler4webservice, boolean createDocumentation,
			int logInvocationStatsEveryNCalls, String... methodNames2Skip)
	{
		// spark http server does not allow to switch ports => only allow ONE port for the server
		int iFormerStartedPort = -1;
		// Reading the port can throw before the server is initialized. The value then stays -1,
		// meaning no server yet.
		try
		{
			iFormerStartedPort = Spark.port();
		}
		catch (Exception e)
		{
			// fall through
		}
		// A second call with the same port adds handlers to the running server. A different port
		// is rejected.
		if(port > 0 && iFormerStartedPort > 0 && iFormerStartedPort != port)
			throw new RuntimeException("There is already a server running on port " + iFormerStartedPort
				+ ". Cannot start another one on port " + port + ".");

		// A port of 0 or less keeps Spark's default port.
		if(port > 0 && iFormerStartedPort == -1)
			Spark.port(port); // only set ONCE per VM
		Delight.addHandler2SparkServer(path, handler4webservice, createDocumentation, logInvocationStatsEveryNCalls, methodNames2Skip);
	}

	/**
	 *
	 * @param path
	 * @param port
	 * @param handler4webservice
	 * @param methodNames2Skip
	 * @see #startSparkServer(java.lang.String, int, java.lang.Object, boolean, int, java.lang.String[])
	 */
	static public void startSparkServer(String path, int port, Object handler4webservice, String... methodNames2Skip)
	{
		// Defaults: documentation on, stats logged every 1000 calls.
		startSparkServer(path, port, handler4webservice, true, 1000, methodNames2Skip);
	}
}
