/*
 * Tests the deboilerplating HTTP server end to end: it starts the server's main method on a
 * background thread and sends it real HTTP/1.1 requests with java.net.http. Each request is a GET
 * whose body is an HTML test resource, with an optional url header. start waits until the server
 * answers before any test runs, and get builds every request from a resource name. The tests check
 * which text survives on /deboilerplate and that other paths answer with an empty body.
 */
package de.dfki.sds.deboilerplater.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server as DeboilerplaterServer#main starts it, on its fixed port 8080. */
class DeboilerplaterServletTest
{
    /**
     * Every request is resolved against this base, so it must match the port that main binds.
     */
    static final URI BASE = URI.create("http://127.0.0.1:8080");

    @BeforeAll
    static void start() throws Exception
    {
        // main blocks, so it runs off the test thread; a checked exception is rethrown unchecked,
        // which ends the thread and makes the isAlive check below fail.
        Thread main = new Thread(() -> {
            try
            {
                DeboilerplaterServer.main(new String[0]);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        main.setDaemon(true); // main blocks in join(): the server ends with the test JVM
        main.start();
        // Tries up to 300 times with 100 ms pauses, about 30 seconds in all; an IOException means
        // nothing is listening yet.
        for (int i = 0; i < 300; i++)
        {
            try
            {
                get("/other", "article.html", null);
                break;
            }
            catch (IOException notYetListening)
            {
                Thread.sleep(100);
            }
        }
        // The loop gives up silently after its last try, so this assert is what reports a server
        // that never came up.
        assertTrue(main.isAlive(), "main did not bind port 8080");
    }

    static String page(String name) throws IOException
    {
        // Reads a resource from the classpath root as UTF-8, e.g. page("article.html") reads
        // /article.html.
        return IOUtils.toString(DeboilerplaterServletTest.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8);
    }

    static HttpResponse<String> get(String path, String page, String url) throws Exception
    {
        // HttpRequest allows a body on a GET only through method(...) with a publisher; ofString
        // encodes the page as UTF-8.
        HttpRequest.Builder request = HttpRequest.newBuilder(BASE.resolve(path))
                .method("GET", HttpRequest.BodyPublishers.ofString(page(page)));
        if (url != null)
        {
            request.header("url", url);
        }
        // Pinning HTTP/1.1 keeps the client from trying an HTTP/2 upgrade on the plain connection.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void deboilerplateAnswersTheMainContentOnly() throws Exception
    {
        HttpResponse<String> article = get("/deboilerplate", "article.html", "http://example.org/news/mills.html");
        assertEquals(200, article.statusCode());
        assertTrue(article.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(article.body().contains("Tidal mills used the rise and fall of the sea"));
        assertFalse(article.body().contains("Copyright") || article.body().contains("newsletter"));

        // a page in the charset its Content-Type names
        HttpResponse<String> latin1 = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(BASE.resolve("/deboilerplate"))
                .method("GET", HttpRequest.BodyPublishers.ofString(page("article.html").replace("Tidal mills used", "Tidal mills (moulins à marée) used"), StandardCharsets.ISO_8859_1))
                .header("url", "http://example.org/news/mills.html").header("Content-Type", "text/html; charset=ISO-8859-1").build(), HttpResponse.BodyHandlers.ofString());
        // The body is sent as ISO-8859-1 and its Content-Type names that charset, so the accented
        // words come back intact only if the server decoded the body by that charset.
        assertTrue(latin1.body().contains("moulins à marée"), latin1.body());

        HttpResponse<String> noArticle = get("/deboilerplate", "no-article.html", "http://example.org/login.html");
        assertEquals(200, noArticle.statusCode());
        // A login page with no article still gets 200, with neither the footer nor the form fields
        // left.
        assertFalse(noArticle.body().contains("Copyright") || noArticle.body().contains("<input"));

        // without the url header the page comes back unchanged
        HttpResponse<String> noUrl = get("/deboilerplate", "article.html", null);
        assertEquals(200, noUrl.statusCode());
        // The ends are stripped on both sides, so surrounding whitespace need not match.
        assertEquals(page("article.html").strip(), noUrl.body().strip());
    }

    @Test
    void otherPathAnswersEmpty() throws Exception
    {
        HttpResponse<String> other = get("/other", "article.html", null);
        assertEquals(200, other.statusCode());
        // start also uses this path as its readiness probe.
        assertEquals("", other.body());
    }
}
