/*
 * Runs the commons demo mains and a few utility calls as tests. One test captures standard output
 * while all mains run in parallel and checks one printed value for each. Others check DateUtil
 * across time zones, HttpUtil against a local HttpServer, and text and file helpers. Tests that
 * change System.out, system properties or the default time zone restore them in finally blocks.
 */
package de.dfki.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.commons.date.DateUtil;
import de.dfki.commons.error.ErrorUtil;
import de.dfki.commons.eta.print.AsciiProgressBar;
import de.dfki.commons.eta.print.EtaStringFormat;
import de.dfki.commons.eta.test.EtaSimpleTests;
import de.dfki.commons.http.HttpUtil;
import de.dfki.commons.logging.LogbackUtil;
import de.dfki.commons.math.MathUtil;
import de.dfki.commons.nio.PathsUtil;
import de.dfki.commons.record.Records;
import de.dfki.commons.string.StringTable;
import de.dfki.commons.string.StringUtil;
import de.dfki.commons.thread.Threads;
import de.dfki.commons.util.DurationFormat;
import de.dfki.commons.util.MetricAmount;
import de.dfki.commons.util.Stats;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class CommonsMainsTest {

	/**
	 * Common shape for the various main methods, so that each can be listed as a method reference
	 * that may throw checked exceptions.
	 */
	interface Main {
		void main(String[] args) throws Exception;
	}

	@Test
	void demoMainsPrintWhatTheyCompute() throws Exception {
		List<Main> mains = List.of(AsciiProgressBar::main, EtaStringFormat::main, EtaSimpleTests::main, DurationFormat::main,
				Stats::main, MetricAmount::main, StringTable::main, StringUtil::main, MathUtil::main, ErrorUtil::main,
				DateUtil::main, Threads::main, LogbackUtil::main, Records::main);
		// one value each main prints, in the order above; LogbackUtil's is checked by its logger levels
		List<String> values = List.of("[# 75%  ]", "hallo   60/60 = 100%", "(100/100)", "86400300", "2ms <-- 4s --> 2m", "999.95k",
				"  - default                OK    49ms             3", "1:Hello  2:HELLO  3:hello", "min: -10\t max: 42",
				"bad number\tde.dfki.commons.error.ErrorUtil.main", "Mon Oct 02 09:54:30",
				"invokeLaterResult: Invoked after 2 seconds.", "field: zwei, value: 999");
		// the two ETA demos sleep for their progress (about 15 s and 40 s), so all run side by side
		ExecutorService pool = Executors.newFixedThreadPool(mains.size());
		List<Future<?>> runs = new ArrayList<>();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output from every thread goes to one buffer, and autoflush makes each println reach it
		// at once.
		System.setOut(new PrintStream(buf, true));
		try {
			for (Main main : mains) {
				// Returning null makes this a Callable, so main may throw checked exceptions and
				// the Future keeps them.
				runs.add(pool.submit(() -> {
					main.main(new String[0]);
					return null;
				}));
			}
			// shutdown lets the submitted mains finish; the assertion fails the test if they are
			// not all done within 90 seconds.
			pool.shutdown();
			assertTrue(pool.awaitTermination(90, TimeUnit.SECONDS));
		} finally {
			// Restored in finally so that later output and failure reports reach the real console
			// even when waiting fails.
			System.setOut(out);
		}
		for (Future<?> run : runs) {
			run.get(); // rethrows a main's exception
		}
		String printed = buf.toString();
		// Each value is searched in the whole combined output, so neither the thread that printed
		// it nor the order of printing matters.
		for (String value : values) {
			assertTrue(printed.contains(value), value);
		}
		// The logger named console must report debug as enabled, while the logger for
		// LogbackUtil's class must have info disabled.
		assertTrue(LoggerFactory.getLogger("console").isDebugEnabled());
		assertFalse(LoggerFactory.getLogger(LogbackUtil.class).isInfoEnabled());
	}

	@Test
	void endOfDayIsTheDaysLastMillisecondAlsoOnDaylightSavingDays() {
		TimeZone zone = TimeZone.getDefault();
		DateUtil.millisToYYYYMMDD(0); // DateUtil's date formats keep the zone they are built in, not the one set here
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// 2024-03-31 has 23 hours, 2023-10-29 has 25 hours in Berlin
			for (LocalDate day : List.of(LocalDate.of(2024, 3, 31), LocalDate.of(2023, 10, 29))) {
				// Converting back through the system zone checks the wall clock: an end computed
				// as start of day plus a fixed 24 hours would be an hour off on either day.
				assertEquals(day.atTime(23, 59, 59, 999_000_000), LocalDateTime.ofInstant(DateUtil.endOfDayToInstant(day), ZoneId.systemDefault()));
			}
		} finally {
			// The default zone is JVM-wide state, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void dateUtilReadsNegativeOffsetsAndFormatsInstants() {
		// 03:04:05 at -05:00 is 08:04:05 UTC, so both strings below must give this instant.
		Long millis = Instant.parse("2020-01-02T08:04:05Z").toEpochMilli();
		assertEquals(millis, DateUtil.weakIsoDateStringToMillisOrNull("2020-01-02T03:04:05-05:00"));
		// The same instant written with a space instead of T and dashes as time separators, which
		// the weak parser must accept as well.
		assertEquals(millis, DateUtil.weakIsoDateStringToMillisOrNull("2020-01-02 03-04-05-05:00"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Setting UTC on the format keeps the expected text independent of the machine's zone.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("2020-01-02 08:04", DateUtil.format(f, Instant.ofEpochMilli(millis)));
	}

	@Test
	void httpUtilMainHeadAndDownloadFromLocalServer() throws Exception {
		byte[] content = "0123456789".repeat(1000).getBytes();
		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// means the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pimo5.zipx", exchange -> {
			exchange.getResponseHeaders().set("ETag", "\"v1\"");
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.getResponseHeaders().set("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
			// HEAD sends headers only: Content-Length is set by hand, and -1 tells HttpServer that
			// there is no body.
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// For GET, the length given here becomes the Content-Length of the 10000-byte
				// body.
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
			}
			exchange.close();
		});
		server.start();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// The URL reaches HttpUtil.main through this system property, which finally clears
			// again.
			System.setProperty("httputil.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pimo5.zipx");
			System.setOut(new PrintStream(buf, true));
			HttpUtil.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("httputil.url");
			server.stop(0);
		}
		String printed = buf.toString();
		assertTrue(printed.contains("ETag: \"v1\""), printed);
		assertTrue(printed.contains("Content-Length: 10000"), printed);
		assertTrue(printed.contains("Load 10000 / 10000"), printed);
		// The download path is the text after "Download to:" (12 characters), trimmed and cut at
		// the first line break.
		String file = printed.substring(printed.indexOf("Download to:") + 12).trim().split("\\R")[0];
		assertEquals(10000, Files.size(Path.of(file)));
		Files.delete(Path.of(file));
	}

	@Test
	void downloadFailsWhenTheBodyIsShorterThanTheHeadLength() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/short", exchange -> {
			if ("HEAD".equals(exchange.getRequestMethod())) {
				// HEAD promises 10000 bytes but GET sends only 100, so the download must notice
				// the missing 9900.
				exchange.getResponseHeaders().set("Content-Length", "10000");
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, 100);
				exchange.getResponseBody().write(new byte[100]);
			}
			exchange.close();
		});
		server.start();
		Path file = Files.createTempFile("", "_short");
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/short";
			// The preemptive timeout turns a download that keeps waiting for the missing bytes
			// into a failure after 20 seconds instead of a hang.
			assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> assertThrows(EOFException.class, () -> HttpUtil.downloadAsFile(url, file.toFile(), 0, null)));
		} finally {
			server.stop(0);
			Files.delete(file);
		}
	}

	@Test
	void textHelpersKeepTheirInput() throws Exception {
		Path file = Files.createTempFile("", "_paths");
		try {
			PathsUtil.create(file, "0123456789");
			// A shorter second write over a longer file must leave only "abc", with no tail of the
			// first text.
			PathsUtil.create(file, "abc");
			assertEquals("abc", Files.readString(file));
		} finally {
			Files.delete(file);
		}
		// With the flag true, the empty second line is indented as well and the trailing line
		// break is kept, as the expected "  a\n  \n" shows.
		assertEquals("  a\n  \n", StringUtil.indent("  ", "a\n\n", true));
		// Blank input must parse to 0 rather than fail, for both parsers.
		assertEquals(0L, MetricAmount.parse("  "));
		assertEquals(0L, DurationFormat.parseToMillis("  "));
	}
}
