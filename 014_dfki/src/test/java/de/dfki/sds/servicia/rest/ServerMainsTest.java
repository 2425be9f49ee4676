/*
 * Starts each server main in a child JVM that reuses this JVM's java binary and class path, then
 * checks it over HTTP or through its console output. The first test polls the registry on port
 * 10033 until it answers 200. The second reads the child's merged stdout and stderr until the
 * example prints its job result. Each test destroys the child and waits for it in finally, so no
 * child JVM outlives its test.
 */
package de.dfki.sds.servicia.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.servicia.examples.jaxrs.JaxRsJerseyExample;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.junit.jupiter.api.Test;

/**
 * The server mains in their own JVM, on the fixed port 10033 their code names.
 */
class ServerMainsTest {

	static Process start(Class<?> main) throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
	}

	@Test
	void serverMainServesItsServices() throws Exception {
		Process p = start(ServiciaJaxrsGlass.class);
		try {
			HttpResponse<String> registry = null;
			// Up to 150 tries 200 ms apart, about 30 s; a refused connection leaves registry
			// unchanged and the loop tries again.
			for (int i = 0; i < 150 && (registry == null || registry.getStatus() != 200); i++) {
				Thread.sleep(200);
				try {
					registry = Unirest.get("http://127.0.0.1:10033/servicia/registry").asString();
				} catch (UnirestException notYetListening) {
					// retry
				}
			}
			String body = registry.getBody();
			assertTrue(body.contains("\"service\":\"example\"") && body.contains("servicia-echo-bot") && body.contains("folder-copy"), body);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void jaxRsJerseyExampleRunsServerAndClientToTheResult() throws Exception {
		Process p = start(JaxRsJerseyExample.class);
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			boolean result = false;
			// Stops at the first matching line or at end of stream, where readLine returns null
			// and result stays false.
			while (!result && (line = out.readLine()) != null) {
				result = line.contains("Result of job") && line.contains("\"written_to\":\"put_result_here.sqlite\"");
			}
			assertTrue(result);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}
