package de.dfki.sds.servicia.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.app.JobRunner;
import de.dfki.sds.servicia.app.Pipeline;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.services.FolderCopyService;
import de.dfki.sds.servicia.services.echobot.EchoBotClient;
import de.dfki.sds.servicia.services.echobot.ServiciaEchoBot;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The services of the ServiciaJaxrsGlass main, served on 127.0.0.1 and a free port.
 */
class ServiciaRestTest {

	/**
	 * Started once in startServer and stopped in stopServer, so jobs made by one test stay listed
	 * for the others; newestEchoJob sorts for this reason instead of taking a fixed index.
	 */
	static Server server;
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// a job's log takes the lines its slf4j level lets through
		LogbackUtil.setRootLoggerLevelToInfo();
		// A service named example whose body ignores its options and returns a container holding
		// result "blah", which several tests read back.
		ServiciaApi example = Pub.localPlainServicia("example", options -> new JsonDataContainer().put("result", "blah"));
		server = serve(example, ServiciaEchoBot.SERVICE, FolderCopyService.SERVICE);
		base = base(server);
	}

	static Server serve(ServiciaApi... services) throws Exception {
		// Port 0 lets the OS pick a free port, so base must read the port actually bound.
		Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/servicia");
		// The servlet takes every path under /servicia, so routes such as /registry, /example:wait
		// or /example/job/{id}/state are all resolved by the glass itself.
		handler.addServlet(new ServletHolder(new ServiciaJaxrsGlass(services).getAsServlet()), "/*");
		s.setHandler(handler);
		s.start();
		return s;
	}

	static String base(Server s) {
		// Reads the port from the first connector, the one that the InetSocketAddress constructor
		// created.
		return "http://127.0.0.1:" + ((ServerConnector) s.getConnectors()[0]).getLocalPort() + "/servicia";
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static HttpResponse<String> post(String path, String json) {
		return Unirest.post(base + path).header("Content-Type", "application/json").body(json).asString();
	}

	static String get(String url) {
		HttpResponse<String> resp = Unirest.get(url).asString();
		assertEquals(200, resp.getStatus(), url + ": " + resp.getBody());
		return resp.getBody();
	}

	static String waitForState(String jobUrl, String state) throws InterruptedException {
		String current = null;
		// At most 100 polls 50 ms apart, about 5 s, ending early on a match; on timeout it returns
		// the last state seen, so the caller's assertEquals shows where the job got stuck.
		for (int i = 0; i < 100 && !state.equals(current); i++) {
			Thread.sleep(50);
			current = get(jobUrl + "/state");
		}
		return current;
	}

	static JSONObject newestEchoJob() {
		JSONArray jobs = new JSONObject(get(base + "/" + ServiciaEchoBot.NAME)).getJSONArray("jobs");
		List<JSONObject> list = new ArrayList<>();
		jobs.forEach(j -> list.add((JSONObject) j));
		// Sorts on the start string in descending order and takes the first entry, because the
		// shared server also holds echo jobs from other tests.
		list.sort((a, b) -> b.getString("start").compareTo(a.getString("start")));
		return list.get(0);
	}

	@Test
	void routes() throws Exception {
		JSONArray services = new JSONObject(get(base + "/registry")).getJSONArray("services");
		// Three services: example, the echo bot and the folder copy service.
		assertEquals(3, services.length());
		assertTrue(services.toString().contains("\"service\":\"servicia-echo-bot\""));

		// Posting to the root picks the service from the body's service field; the new job's URL
		// comes back in the Location header and its id in the body.
		HttpResponse<String> created = post("/", "{\"service\":\"example\"}");
		assertEquals(201, created.getStatus());
		String id = new JSONObject(created.getBody()).getString("id");
		String jobUrl = created.getHeaders().getFirst("Location");
		assertEquals(base + "/example/job/" + id, jobUrl);

		// A body without service and an unknown version both give 400; an unknown service name or
		// path gives 404; posting to a service path needs no service field.
		assertEquals(400, post("/", "{}").getStatus());
		assertEquals(400, post("/", "{\"service\":\"example\",\"version\":\"7\"}").getStatus());
		assertEquals(404, post("/", "{\"service\":\"nope\"}").getStatus());
		assertEquals(404, post("/nope", "{}").getStatus());
		assertEquals(201, post("/example", "{}").getStatus());

		assertEquals("COMPLETED", waitForState(jobUrl, "COMPLETED"));
		JSONObject info = new JSONObject(get(jobUrl));
		assertEquals(jobUrl + "/result", info.getJSONObject("_links").getJSONObject("result").getString("href"));
		assertEquals("blah", new JSONObject(get(jobUrl + "/result")).getString("result"));
		// A job that completed without error answers an empty body on /error.
		assertEquals("", get(jobUrl + "/error"));
		assertEquals(1, get(jobUrl + "/log?limit=1").split("\n").length);
		assertTrue(get(base + "/").contains(id));
		assertTrue(get(base + "/example").contains(id));
		// the newest job only, as the REST client asks for it
		assertEquals(1, new JSONObject(get(base + "/example?limit=1")).getJSONArray("jobs").length());

		// The :wait form answers only once the job has ended, with the final state and the result
		// inline, both at the root and at the service path.
		JSONObject waited = new JSONObject(post("/:wait", "{\"service\":\"example\"}").getBody());
		assertEquals("COMPLETED", waited.getString("state"));
		waited = new JSONObject(post("/example:wait", "{}").getBody());
		assertEquals("blah", waited.getJSONObject("result").getString("result"));
	}

	@Test
	void waitingForAServiceAnswersWithAbsoluteLinks() {
		JSONObject waited = new JSONObject(post("/example:wait", "{}").getBody());
		assertEquals(base + "/example/job/" + waited.getString("id"), waited.getJSONObject("_links").getJSONObject("self").getString("href"));
	}

	@Test
	void cancelRoutes() throws Exception {
		// A job time of 20000 ms keeps each echo job running long enough for each of the three
		// cancel routes to reach it.
		String job = "{\"config\":{\"mode\":\"std\",\"job-time-ms\":20000}}";
		String byDelete = post("/" + ServiciaEchoBot.NAME, job).getHeaders().getFirst("Location");
		String byPost = post("/" + ServiciaEchoBot.NAME, job).getHeaders().getFirst("Location");
		String byGet = post("/" + ServiciaEchoBot.NAME, job).getHeaders().getFirst("Location");
		// Gives the three jobs time to start before they are cancelled.
		Thread.sleep(200);
		assertEquals(200, Unirest.delete(byDelete).asString().getStatus());
		assertEquals(200, Unirest.post(byPost + ":cancel").asString().getStatus());
		assertEquals(200, Unirest.get(byGet + ":cancel").asString().getStatus());
		for (String url : List.of(byDelete, byPost, byGet)) {
			assertEquals("CANCELLED", waitForState(url, "CANCELLED"));
		}
		assertEquals(404, Unirest.delete(base + "/" + ServiciaEchoBot.NAME + "/job/unknown").asString().getStatus());
	}

	@Test
	void restClientFollowsAndStopsAJob() throws Exception {
		ServiciaApi remote = Pub.remoteRestServicia(ServiciaEchoBot.NAME, base);
		MutableServiciaOptions options = ServiciaOptions.create();
		options.config().put("mode", "std").put("job-time-ms", 20000);
		ServiciaJobApi job = remote.startNewJob(options);
		Thread.sleep(300);

		// Looks the job up again by id, so the stop goes through a second client object while the
		// original one still observes the cancel.
		ServiciaJobApi found = remote.getJobById(job.getJobId());
		assertEquals(JobState.RUNNING, found.getState());
		found.stop();
		ServiciaJobInfo last = job.getWaiter().waitForFinalJobInfo();
		assertEquals(JobState.CANCELLED, last.getState());
		assertTrue(last.getFullLog().contains("Job has been stopped/cancelled"), last.getFullLog());
		// getLog(2) yields the last two lines, the second being the timing line written at the
		// end.
		List<String> log = job.getLog(2);
		assertEquals(2, log.size());
		assertTrue(log.get(1).contains("Job took"), log.toString());
		assertTrue(job.getFullLog().contains("Job has been stopped/cancelled"), job.getFullLog());
	}

	@Test
	void restClientGetsAtMostTheJobInfosItAsksFor() throws Exception {
		// A private server with one service, so the job counts are not mixed with the shared
		// server's jobs.
		Server single = serve(Pub.localPlainServicia("quick", options -> null));
		try {
			ServiciaApi remote = Pub.remoteRestServicia("quick", base(single));
			for (int i = 0; i < 3; i++) {
				Pub.runJob(remote, ServiciaOptions.create());
			}
			// Three jobs exist: a limit of 1 returns one info and no limit returns all three.
			assertEquals(1, remote.getJobInfos(1).size());
			assertEquals(3, remote.getJobInfos().size());
		} finally {
			single.stop();
		}
	}

	@Test
	void jobRunnerWritesResult(@TempDir Path tmp) throws Exception {
		Path result = tmp.resolve("result.json");
		// The runner polls every 100 ms and writes the job's result JSON to the given file; exit
		// code 0 means success.
		int exit = new CommandLine(new JobRunner()).execute("-url", base, "-service", "example", "-poll", "100", "-result", result.toString());
		assertEquals(0, exit);
		assertEquals("blah", new JSONObject(Files.readString(result)).getString("result"));

		// Without -service the runner exits with 1.
		assertEquals(1, new CommandLine(new JobRunner()).execute("-url", base));
	}

	@Test
	void jobRunnerEndsWith666WhenTheServerStopsMidJob() throws Exception {
		// Counted down once the service body has begun, so the test knows the job is mid-run.
		CountDownLatch running = new CountDownLatch(1);
		Server going = serve(Pub.localPlainServicia("slow", options -> {
			running.countDown();
			Thread.sleep(3000);
			return null;
		}));
		CompletableFuture<Integer> exit = CompletableFuture.supplyAsync(
				() -> new CommandLine(new JobRunner()).execute("-url", base(going), "-service", "slow", "-poll", "100"));
		running.await();
		// Gives the runner 500 ms of polling before the server goes away under it.
		Thread.sleep(500);
		going.stop();
		// The bounded get keeps the test from hanging if the runner never notices the stopped
		// server.
		assertEquals(666, exit.get(5, TimeUnit.SECONDS));
	}

	@Test
	void everyJobOfAFullQueueIsFound() throws Exception {
		// 3 running and 28 queued jobs: more than the 30 most recent job infos
		CountDownLatch release = new CountDownLatch(1);
		// Every job blocks on release until the finally block, so none of them finishes during the
		// test.
		Server busy = serve(Pub.localPlainServicia("busy", options -> {
			release.await();
			return null;
		}));
		try {
			List<String> jobs = new ArrayList<>();
			// Posts one job more than DEFAULT_JOB_INFO_LIMIT, so the oldest falls outside a
			// default-sized listing.
			for (int i = 0; i <= ServiciaApi.DEFAULT_JOB_INFO_LIMIT; i++) {
				jobs.add(Unirest.post(base(busy) + "/busy").header("Content-Type", "application/json").body("{}").asString().getHeaders().getFirst("Location"));
				if (i == 0) {
					Thread.sleep(100); // the first job starts before all others
				}
			}
			Thread.sleep(200);
			for (String job : jobs) {
				// Each job, reached by its own URL, is still running or queued.
				assertTrue(Set.of("RUNNING", "PENDING").contains(get(job + "/state")), job);
			}
			// the REST client finds the first, oldest running job, which is not among the 30 most recent
			String oldest = jobs.get(0).substring(jobs.get(0).lastIndexOf('/') + 1);
			// The id is the last path segment of the first job's Location URL.
			assertEquals(JobState.RUNNING, Pub.remoteRestServicia("busy", base(busy)).getJobById(oldest).getState());
		} finally {
			// Releases the blocked jobs before stopping the server, so none of its threads is left
			// waiting.
			release.countDown();
			busy.stop();
		}
	}

	@Test
	void jobsPostedByParallelClientsAreAllFound() throws Exception {
		// four clients at once, each looking its new job up right after the 201
		Server quick = serve(Pub.localPlainServicia("quick", options -> DataContainer.EMPTY));
		// Four client threads, each posting 150 jobs and asking for each new job's state straight
		// after its 201.
		ExecutorService clients = Executors.newFixedThreadPool(4);
		try {
			List<Future<List<String>>> results = new ArrayList<>();
			for (int c = 0; c < 4; c++) {
				results.add(clients.submit(() -> {
					List<String> failures = new ArrayList<>();
					for (int i = 0; i < 150; i++) {
						HttpResponse<String> created = Unirest.post(base(quick) + "/quick").header("Content-Type", "application/json").body("{}").asString();
						// A create that is not 201 is recorded as it stands; otherwise the
						// follow-up state request is checked.
						HttpResponse<String> state = created.getStatus() != 201 ? created
								: Unirest.get(created.getHeaders().getFirst("Location") + "/state").asString();
						if (state.getStatus() >= 400) {
							failures.add(state.getStatus() + " " + state.getBody());
						}
					}
					return failures;
				}));
			}
			List<String> failures = new ArrayList<>();
			for (Future<List<String>> result : results) {
				failures.addAll(result.get(60, TimeUnit.SECONDS));
			}
			// An empty list means every new job was found; each failure carries its status and
			// body into the message.
			assertEquals(List.of(), failures);
		} finally {
			// shutdownNow interrupts any client still running after a timed-out get.
			clients.shutdownNow();
			quick.stop();
		}
	}

	@Test
	void echoBotClientRunsAndIsStoppedEarly() throws Exception {
		// The third argument becomes config job-time-ms. A 1200 ms job with 5000 in the fourth
		// place completes, while a 5000 ms job with 300 there ends CANCELLED and logs the stop
		// requested in config.
		EchoBotClient.main(new String[] { base, "std", "1200", "5000" });
		JSONObject done = newestEchoJob();
		assertEquals("COMPLETED", done.getString("state"));
		assertEquals(1200, done.getJSONObject("context").getJSONObject("config").getInt("job-time-ms"));

		EchoBotClient.main(new String[] { base, "std", "5000", "300" });
		JSONObject stopped = newestEchoJob();
		assertEquals("CANCELLED", stopped.getString("state"));
		assertTrue(stopped.getJSONArray("log").toString().contains("Stopping processing. Requested in config."));
	}

	/** Runs the Pipeline main on a conf of the given lines and returns the written result file. */
	static String runPipeline(Path tmp, String... confLines) throws Exception {
		Path conf = tmp.resolve("conf.yml");
		Files.writeString(conf, String.join("\n", confLines));
		Path out = tmp.resolve("out.yml");
		// Pipeline.main takes the conf path and the output path.
		Pipeline.main(new String[] { conf.toString(), out.toString() });
		return Files.readString(out);
	}

	@Test
	void pipelineChainsTwoSteps(@TempDir Path tmp) throws Exception {
		String yml = runPipeline(tmp,
				"description: echo twice",
				"steps:",
				"  - name: " + ServiciaEchoBot.NAME,
				"    endpoint: " + base,
				"  - name: " + ServiciaEchoBot.NAME,
				"    endpoint: " + base,
				"options:",
				"  config:",
				"    mode: monkey_island",
				"  input:",
				"    query: Woof",
				"");
		// step 1 answers the query; step 2 gets that answer as input, which holds no query
		assertTrue(yml.contains("hint: \"Try input.query"), yml);

		// Runs Pipeline in a child JVM, where the exit status 1 for a missing conf can be read
		// without ending the test JVM.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Pipeline.class.getName(),
				tmp.resolve("missing.yml").toString(), tmp.resolve("out.yml").toString()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor(), output);
		assertTrue(output.contains("file does not exist"), output);
	}

	@Test
	void pipelineWithoutOptionsRunsItsStep(@TempDir Path tmp) throws Exception {
		String yml = runPipeline(tmp,
				"description: no options",
				"steps:",
				"  - name: example",
				"    endpoint: " + base,
				"");
		// With no options block the single step still runs, and example's result appears in the
		// output.
		assertTrue(yml.contains("result: \"blah\""), yml);
	}
}
