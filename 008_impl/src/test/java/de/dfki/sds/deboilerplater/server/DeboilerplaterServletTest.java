package de.dfki.sds.deboilerplater.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server as DeboilerplaterServer#main sets it up, on 127.0.0.1 and a free port. */
class DeboilerplaterServletTest
{
    static Server server;
    static URI base;

    @BeforeAll
    static void start() throws Exception
    {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletHandler handler = new ServletHandler();
        server.setHandler(handler);
        handler.addServletWithMapping(new ServletHolder(new DeboilerplaterServlet()), "/");
        server.start();
        base = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    static HttpResponse<String> get(String path, String page) throws Exception
    {
        String html = IOUtils.toString(DeboilerplaterServletTest.class.getResourceAsStream("/" + page), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(base.resolve(path))
                .header("url", "http://example.org/news/mills.html")
                .method("GET", HttpRequest.BodyPublishers.ofString(html))
                .build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void deboilerplateAnswersTheMainContentOnly() throws Exception
    {
        HttpResponse<String> article = get("/deboilerplate", "article.html");
        assertEquals(200, article.statusCode());
        assertTrue(article.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(article.body().contains("Tidal mills used the rise and fall of the sea"));
        assertFalse(article.body().contains("Copyright") || article.body().contains("newsletter"));

        HttpResponse<String> noArticle = get("/deboilerplate", "no-article.html");
        assertEquals(200, noArticle.statusCode());
        assertFalse(noArticle.body().contains("Copyright") || noArticle.body().contains("<input"));
    }

    @Test
    void otherPathAnswersEmpty() throws Exception
    {
        HttpResponse<String> other = get("/other", "article.html");
        assertEquals(200, other.statusCode());
        assertEquals("", other.body());
    }
}
