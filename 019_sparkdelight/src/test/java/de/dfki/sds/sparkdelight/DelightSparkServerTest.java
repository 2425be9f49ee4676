package de.dfki.sds.sparkdelight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.sparkdelight.documentation.HandlerDocumentation;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spark.Spark;

/**
 * Spark serves one server per VM, so both jobs on it share the server started here.
 */
class DelightSparkServerTest {
    static int port;
    static String base;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        Spark.ipAddress("127.0.0.1");
        Delight.startSparkServer("/calc", port, new Calc());
    }

    @AfterAll
    static void stopServer() {
        Spark.stop();
        Spark.awaitStop();
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesMethodsDocumentationAndASecondHandler() throws Exception {
        assertEquals("3", get("/calc/add?a=1&b=2").body());
        String words = URLEncoder.encode("[\"ab\",\"cde\"]", StandardCharsets.UTF_8);
        HttpResponse<String> lengths = get("/calc/lengths?words=" + words);
        assertEquals("{\"ab\":2,\"cde\":3}", lengths.body());
        assertTrue(lengths.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));

        HttpResponse<String> doc = get("/calc");
        assertEquals(200, doc.statusCode());
        assertTrue(doc.body().contains("/calc/<strong>add</strong>?a=int&amp;b=int"), doc.body());
        // generic types show as text, not as HTML tags
        assertTrue(doc.body().contains("?words=List&lt;String&gt; \u21d2 Map&lt;String, Integer&gt;"), doc.body());
        assertTrue(doc.body().contains("public interface CalcInterface"), doc.body());
        // the interface names a parameter as the route reads it
        assertTrue(doc.body().contains("String echo(String q);"), doc.body());
        // the pages of many host names are not all kept
        for (int i = 0; i <= 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getOutputStream().write(("GET /calc HTTP/1.0\r\nHost: host" + i + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                socket.getInputStream().readAllBytes();
            }
        }
        Field pages = HandlerDocumentation.class.getDeclaredField("m_hsReqestPath2Documentation");
        pages.setAccessible(true);
        assertEquals(100, ((Map<?, ?>) pages.get(null)).size());

        // synthetic names are bound by their number, arg10 to the last parameter
        StringBuilder args = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            args.append(i == 0 ? "?" : "&").append("arg").append(i).append('=').append((char) ('a' + i));
        }
        assertEquals("abcdefghijk", get("/calc/join" + args).body());

        // a parameter the method does not have finds no method
        HttpResponse<String> wrong = get("/calc/add?a=1&c=2");
        assertEquals(500, wrong.statusCode());
        assertTrue(wrong.body().startsWith("[java.lang.RuntimeException] "), wrong.body());

        Delight.addHandler2SparkServer("/calc2", port, new Calc());
        assertEquals("9", get("/calc2/add?a=4&b=5").body());
        // one port per VM
        assertThrows(RuntimeException.class, () -> Delight.addHandler2SparkServer("/calc3", port + 1, new Calc()));
        // port 0 keeps the running server's port
        Delight.startSparkServer("/calc4", 0, new Calc());
        assertEquals("5", get("/calc4/add?a=2&b=3").body());
    }

    /** A handler whose types refer to themselves and nest three deep. */
    public static class Catalog {
        public static class Category { public String name; public List<Category> children; public Label label; }
        public static class Label { public Colour colour; }
        public static class Colour { public String hex; }

        public Category root() {
            return new Category();
        }
    }

    @Test
    void documentationOfSelfReferringAndDeeplyNestedTypes() throws Exception {
        Delight.addHandler2SparkServer("/catalog", port, new Catalog());
        HttpResponse<String> doc = get("/catalog");
        assertEquals(200, doc.statusCode());
        assertTrue(doc.body().contains("record Colour(String hex) {}"), doc.body());
    }

    @Test
    void polymorphParameterReadsOnlyItsDeclaredTypes() throws Exception {
        Calc.Circle circle = new Calc.Circle();
        circle.name = "round";
        assertEquals("Circle round", Delight.createClient(base + "/calc", Calc.class).shapeType(circle));
        // a class that is no Shape is refused before it is created
        String other = URLEncoder.encode("{\"@type\":\"" + Calc.Marker.class.getName() + "\"}", StandardCharsets.UTF_8);
        assertEquals(500, get("/calc/shapeType?shape=" + other).statusCode());
        assertFalse(Calc.Marker.created);
    }

    @Test
    void interfaceClientAnswersObjectMethodsItself() {
        CalcApi api = Delight.createClient(base + "/calc", CalcApi.class);
        // no remote call: the handler has no such route
        assertFalse(api.toString().isEmpty());
        assertEquals(api.hashCode(), api.hashCode());
    }

    @Test
    void clientCallsThroughInterfaceAndClass() throws Exception {
        CalcApi api = Delight.createClient(base + "/calc", CalcApi.class);
        // calls without arguments and a void call
        assertFalse(api.isStarted());
        api.start();
        assertTrue(api.isStarted());
        assertEquals(3, api.add(1, 2));
        assertEquals(Map.of("ab", 2, "cde", 3), api.lengths(List.of("ab", "cde")));
        assertEquals(4L, api.size(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })));
        // an empty text part next to a stream
        assertEquals(4L, api.size(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), ""));
        IllegalArgumentException remote = assertThrows(IllegalArgumentException.class, () -> api.fail("no such thing"));
        assertTrue(remote.getMessage().contains("no such thing"), remote.getMessage());
        // a remote exception type without a String constructor still shows the remote error
        Throwable unreadable = assertThrows(UndeclaredThrowableException.class, () -> api.read("no such file")).getCause();
        assertTrue(unreadable.getMessage().contains("no such file"), unreadable.getMessage());

        Calc byClass = Delight.createClient(base + "/calc", Calc.class);
        assertEquals(7, byClass.add(3, 4));
    }
}
