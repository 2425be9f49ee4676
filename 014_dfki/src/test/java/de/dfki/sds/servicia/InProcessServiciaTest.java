/*
 * Exercises in-process services end to end. An annotated static function, plain lambdas, and the
 * bundled echo bot and folder copy services are started through Pub and polled until their final
 * ServiciaJobInfo. That info is checked for state, result, progress, log and error message.
 * Further tests cover job listing, service removal, failure reporting, the order of final
 * bookkeeping, version checks and stop requests.
 */
package de.dfki.sds.servicia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.commons.logging.LogbackUtil;
import de.dfki.sds.servicia.addon.Input;
import de.dfki.sds.servicia.addon.OperationInfo;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaContainer;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaDefAware;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.api.UnknownVersionException;
import de.dfki.sds.servicia.examples.simple.MultiVersionServicia;
import de.dfki.sds.servicia.impl.DefaultServiciaContainer;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.services.FolderCopyService;
import de.dfki.sds.servicia.services.echobot.ServiciaEchoBot;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InProcessServiciaTest {

	/**
	 * These annotations supply the name, version and manpage texts that ServiciaDef.fromFn and the
	 * service definition read back in the first test.
	 */
	@OperationInfo(name = "upper-case", version = "2.0", description = "upper-cases input.text")
	@Input(name = "text", descr = "the text")
	static DataContainer upper(JobContext ctxt) {
		String text = ctxt.getOptions().getInput().getString("text");
		// With an empty output the message becomes "upper-casing {} into {}"; slf4j fills only the
		// first placeholder with the text, so the log shows "upper-casing hi into {}".
		ctxt.getLogger().info("upper-casing {} into " + ctxt.getOptions().getOutput().asJson(), text);
		// Reports half done (1 of 2), yet the final info is expected at progress 1.0.
		ctxt.setProgress(1, 2);
		return DataContainer.withData("upper", text.toUpperCase());
	}

	@BeforeAll
	static void logAtInfo() {
		// a job's log takes the lines its slf4j level lets through
		LogbackUtil.setRootLoggerLevelToInfo();
	}

	/** Starts a job and waits for its end, polling every 50 ms. */
	static ServiciaJobInfo run(ServiciaApi api, ServiciaOptions options) throws Exception {
		ServiciaJobWaiter waiter = Pub.kickstart(api, options);
		waiter.getWaiterOptions().setSleepBetweenPolls(50);
		// Blocks until the job has ended and returns that last info.
		return waiter.waitForFinalJobInfo();
	}

	@Test
	void annotatedFunctionRunsAsLocalServicia() throws Exception {
		// The cast to ServiceFn & Serializable makes the compiler emit a serializable lambda, so
		// the method behind the reference, with its annotations, can be found; the name
		// "upper-case" can only come from there.
		ServiciaDef.ServiceFn fn = (ServiciaDef.ServiceFn & Serializable) InProcessServiciaTest::upper;
		assertEquals("upper-case", ServiciaDef.fromFn(fn).getName());

		ServiciaApi api = Pub.localServicia("upper", fn);
		// Only one function was given, so the definition's first versioned function must be upper
		// at version 2.0.
		ServiciaDef.VersionedFn vfn = ((ServiciaDefAware) api).getServiceDef().getVersionedFunctions().get(0);
		assertEquals("2.0", vfn.version());
		assertEquals("upper-cases input.text", vfn.manpage().info());
		assertEquals("the text", vfn.manpage().input().get("text"));

		// 2.0 matches the annotation's version; the 3.0 at the end of the test matches none.
		MutableServiciaOptions options = ServiciaOptions.create().setVersion("2.0");
		options.input().put("text", "hi");
		ServiciaJobInfo info = run(api, options);
		assertEquals(JobState.COMPLETED, info.getState());
		assertEquals("HI", info.getResult().getString("upper"));
		assertEquals(1.0, info.getProgress());
		assertTrue(info.getFullLog().contains("upper-casing hi into {}"), info.getFullLog());
		// A fresh lookup by id must return an info equal to the one the waiter returned.
		assertEquals(info, api.getJobById(info.getJobId()).getJobInfo());

		// a version the service does not have
		assertThrows(UnknownVersionException.class, () -> api.startNewJob(ServiciaOptions.create().setVersion("3.0")));
	}

	@Test
	void recentJobInfosAreTheNewestWithPendingOnes() throws Exception {
		// The function ignores its options and returns the empty container, so these jobs complete
		// without work.
		ServiciaApi api = Pub.localPlainServicia("recent", options -> DataContainer.EMPTY);
		run(api, ServiciaOptions.create());
		Thread.sleep(5); // start dates count milliseconds
		String newest = run(api, ServiciaOptions.create()).getJobId();
		// createNewJob does not start the job, so it stays pending and is the newest of the three.
		String pending = api.createNewJob(ServiciaOptions.create()).getJobId();
		// With a limit of 2, the oldest finished job drops out, leaving the pending job and the
		// last finished one.
		assertEquals(Set.of(pending, newest), api.getJobInfos(2).keySet());
	}

	@Test
	void removedServiceHasNoVersionsNorManpages() {
		ServiciaContainer services = new DefaultServiciaContainer().addService(ServiciaEchoBot.SERVICE);
		services.removeService(ServiciaEchoBot.NAME);
		// After removal the version list is null, while getManpagesForService finds no
		// ServiciaDefAware service and returns its empty HashMap.
		assertNull(services.getAvailableVersionsForService(ServiciaEchoBot.NAME));
		assertEquals(Map.of(), services.getManpagesForService(ServiciaEchoBot.NAME));
	}

	@Test
	void failingFunctionEndsFailed() throws Exception {
		// An exception thrown by the function must end the job as FAILED, with its text in the
		// error message.
		ServiciaApi api = Pub.localPlainServicia("boom", options -> {
			throw new IllegalStateException("no luck");
		});
		ServiciaJobInfo info = run(api, ServiciaOptions.create());
		assertEquals(JobState.FAILED, info.getState());
		assertTrue(info.getErrorMsg().contains("no luck"), info.getErrorMsg());
		// getJobResult runs a second job of the same service and throws when it fails; the message
		// names the service in quotes.
		Exception ex = assertThrows(Exception.class, () -> Pub.getJobResult(api, ServiciaOptions.create()));
		assertTrue(ex.getMessage().contains("'boom' failed with"), ex.getMessage());
	}

	@Test
	void finalStateComesAfterEndDateAndLastLogLine() throws Exception {
		// the function marks itself stopped, then works on before it returns
		ServiciaApi api = Pub.localServicia("late", Pub.versionedFn("1.0", ctxt -> {
			ctxt.stopped();
			Thread.sleep(300);
			return null;
		}));
		ServiciaJobInfo info = run(api, ServiciaOptions.create());
		// The stop mark makes the final state CANCELLED rather than COMPLETED, although the
		// function returned normally.
		assertEquals(JobState.CANCELLED, info.getState());
		assertNotNull(info.getEndEndDate());
		// getLog(1) is the last line, so "Job took" must already be logged by the time the waiter
		// sees the final state.
		assertTrue(info.getLog(1).get(0).contains("Job took"), info.getFullLog());
	}

	@Test
	void multiVersionMainAnswersTwoVersionsAndRejectsTheThird() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// main throws UnknownVersionException on its third request; what it printed before
			// that is checked below.
			assertThrows(UnknownVersionException.class, () -> MultiVersionServicia.main(new String[0]));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("I am version 1.0"));
		assertTrue(buf.toString().contains("I am an advanced prototype"));
	}

	@Test
	void folderCopyCopiesAndDryRunCopiesNothing(@TempDir Path tmp) throws Exception {
		Path source = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(source.resolve("a.txt"), "content");

		MutableServiciaOptions dry = ServiciaOptions.create();
		// dryrun is passed as the string "true"; the job must still complete, but no target folder
		// may be created.
		dry.input().put(FolderCopyService.Input.sourceFolder, tmp.resolve("src").toString()).put(FolderCopyService.Input.dryrun, "true");
		dry.output().put(FolderCopyService.Output.targetFolder, tmp.resolve("dry").toString());
		assertEquals(JobState.COMPLETED, run(FolderCopyService.SERVICE, dry).getState());
		assertFalse(Files.exists(tmp.resolve("dry")));

		MutableServiciaOptions copy = ServiciaOptions.create();
		copy.input().put(FolderCopyService.Input.sourceFolder, tmp.resolve("src").toString());
		copy.output().put(FolderCopyService.Output.targetFolder, tmp.resolve("copy").toString());
		ServiciaJobInfo info = run(FolderCopyService.SERVICE, copy);
		assertEquals(JobState.COMPLETED, info.getState());
		assertEquals("content", Files.readString(tmp.resolve("copy/sub/a.txt")));
		assertTrue(info.getFullLog().contains("3 files copied"), info.getFullLog());

		MutableServiciaOptions relative = ServiciaOptions.create();
		// A relative source path must fail the job with this exact message.
		relative.input().put(FolderCopyService.Input.sourceFolder, "src");
		relative.output().put(FolderCopyService.Output.targetFolder, tmp.resolve("x").toString());
		info = run(FolderCopyService.SERVICE, relative);
		assertEquals(JobState.FAILED, info.getState());
		assertEquals("sourceFolder must be an absolute path", info.getErrorMsg());
	}

	@Test
	void folderCopyTakesASourceFolderWithTrailingSlash(@TempDir Path tmp) throws Exception {
		Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(tmp.resolve("src/sub/a.txt"), "content");

		MutableServiciaOptions copy = ServiciaOptions.create();
		// A "/" appended to the path string must still put the file at copy/sub/a.txt.
		copy.input().put(FolderCopyService.Input.sourceFolder, tmp.resolve("src") + "/");
		copy.output().put(FolderCopyService.Output.targetFolder, tmp.resolve("copy").toString());
		ServiciaJobInfo info = run(FolderCopyService.SERVICE, copy);
		assertEquals(JobState.COMPLETED, info.getState(), info.getErrorMsg());
		assertEquals("content", Files.readString(tmp.resolve("copy/sub/a.txt")));
	}

	/**
	 * Builds options that pick an echo bot mode through the config key the bot defines.
	 */
	static MutableServiciaOptions echo(String mode) {
		MutableServiciaOptions options = ServiciaOptions.create();
		options.config().put(ServiciaEchoBot.CONFIG.MODE.KEY, mode);
		return options;
	}

	@Test
	void echoBotModes() throws Exception {
		ServiciaJobInfo help = run(ServiciaEchoBot.SERVICE, echo("help"));
		// The help mode's result must list the other mode names under config.mode.
		assertTrue(help.getResult().getString("config.mode").contains("monkey_island"));

		MutableServiciaOptions monkey = echo("monkey_island");
		monkey.input().put(ServiciaEchoBot.CONFIG.MONKEY_ISLAND.QUERY, "LeChuck");
		assertTrue(run(ServiciaEchoBot.SERVICE, monkey).getResult().getString("answer").contains("Governor Marley"));
		// Without a query, the same mode answers with a hint instead of an answer.
		assertTrue(run(ServiciaEchoBot.SERVICE, echo("monkey_island")).getResult().getString("hint").startsWith("Try input.query"));

		MutableServiciaOptions std = echo("std");
		// A job time of 300 ms keeps the standard mode short enough to finish and log its closing
		// line.
		std.config().put(ServiciaEchoBot.CONFIG.JOB_TIME_MS.KEY, 300);
		ServiciaJobInfo done = run(ServiciaEchoBot.SERVICE, std);
		assertEquals(JobState.COMPLETED, done.getState());
		assertTrue(done.getFullLog().contains("Job has finished"));
	}

	@Test
	void echoBotHonoursStopRequest() throws Exception {
		MutableServiciaOptions std = echo("std");
		// 20000 ms is far longer than the 300 ms wait, so stop() arrives while the job is still
		// running.
		std.config().put(ServiciaEchoBot.CONFIG.JOB_TIME_MS.KEY, 20000);
		ServiciaJobApi job = ServiciaEchoBot.SERVICE.startNewJob(std);
		Thread.sleep(300);
		job.stop();
		// The job's own waiter must end with CANCELLED and a log that shows the stop message.
		ServiciaJobInfo info = job.getWaiter().waitForFinalJobInfo();
		assertEquals(JobState.CANCELLED, info.getState());
		assertTrue(info.getFullLog().contains("Job has been stopped/cancelled"), info.getFullLog());
	}
}
