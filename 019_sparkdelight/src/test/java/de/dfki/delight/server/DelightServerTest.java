/*
 * Starts the embedded server on a free port with a handler created from a class. It calls the
 * handler over plain HTTP and through an interface client, and checks the lifecycle hooks. A
 * second test shows that a handler class which cannot be instantiated makes requests answer 503.
 * Each test stops the server in finally, so the port is released even when an assertion fails.
 */
package de.dfki.delight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.delight.DelightConfigFinder;
import de.dfki.sds.sparkdelight.Calc;
import de.dfki.sds.sparkdelight.CalcApi;
import de.dfki.sds.sparkdelight.Delight;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class DelightServerTest {

    static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesHandlerAddedByClassAndDestroysItOnStop() throws Exception {
        DelightServer server = new DelightServer(DelightConfigFinder.getDefaultConfigBuilder()
                .setOption("STRICT_SAME_ORIGIN_POLICY", false).build())
                .port(0).contextPath("/lodex/")
                .init(backend -> backend.addHandlerByClass("calc", Calc.class));
        // Calc.destroyed is static and shared by all tests, so the count is taken before the start
        // and compared after the stop.
        int destroyedBefore = Calc.destroyed;
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/lodex/calc";
            HttpResponse<String> sum = get(base + "/add?a=5&b=6");
            assertEquals("11", sum.body());
            // With the strict same-origin option off, responses carry a wildcard CORS header.
            assertEquals("*", sum.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            // true shows the PostConstruct hook ran on the created instance.
            assertEquals("true", get(base + "/isStarted").body());

            HttpResponse<String> doc = get(base);
            assertEquals(200, doc.statusCode());
            // Requesting the handler path without a method returns an HTML documentation page,
            // with & escaped as &amp;.
            assertTrue(doc.body().contains(base + "/<strong>add</strong>?a=int&amp;b=int"), doc.body());

            // only the handler's served methods: no Object methods, no unknown handlers
            assertEquals(404, get(base + "/hashCode").statusCode());
            assertEquals(404, get(base.replace("/calc", "/nothing") + "/add?a=1&b=2").statusCode());

            CalcApi api = Delight.createClient(base, CalcApi.class);
            assertEquals(7, api.add(3, 4));
            assertEquals(3L, api.size(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
            assertThrows(IllegalArgumentException.class, () -> api.fail("bad"));
        }
        finally {
            server.stop();
        }
        // Stopping the server runs the PreDestroy hook exactly once.
        assertEquals(destroyedBefore + 1, Calc.destroyed);
    }

    @Test
    void handlerThatCannotBeCreatedLeavesTheServletUnavailable() throws Exception {
        DelightServer server = new DelightServer(DelightConfigFinder.getDefaultConfigBuilder().build())
                .port(0)
                .init(backend -> backend.addHandlerByClass("calc", CalcApi.class));
        server.start();
        try {
            // No context path is set here, so the handler sits directly under /calc.
            assertEquals(503, get("http://127.0.0.1:" + server.getPort() + "/calc/add?a=1&b=2").statusCode());
        }
        finally {
            server.stop();
        }
    }
}
