/*
 * Serves the LODEX routes twice, once through LodexServer.main on a background thread and once as
 * LodexServlet in an embedded Jetty context, and calls the ner routes with plain HttpURLConnection
 * GETs. Both setups use the test vocabulary built in @BeforeAll, pick a free local port, and poll
 * getVocabularyIds until the server answers before sending any other request.
 */
package de.dfki.sds.lodex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.lodex.LodexTestData;
import de.dfki.sds.lodex.service.LodexServlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The 'ner' routes of LodexServer (started by its main) and of LodexServlet in a Jetty servlet context.
 */
public class LodexServerTest
{
    /**
     * Query fragments shared by the requests; the text is URL-encoded so spaces and the period
     * travel safely.
     */
    static final String VOC = "vocabularyId=" + LodexTestData.VOCABULARY;
    static final String TEXT = "text2Check=" + URLEncoder.encode("Ada Lovelace and Alan Turing studied computation in Berlin.", StandardCharsets.UTF_8);


    @BeforeAll
    static void buildVocabulary() throws Exception
    {
        LodexTestData.vocabularyPath();
    }


    /**
     * Binds port 0 to let the system pick an unused port and releases it at once for the server to
     * bind.
     */
    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }


    /**
     * @return the HTTP status and the body
     */
    static String[] get(String strUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) URI.create(strUrl).toURL().openConnection();
        // HttpURLConnection throws from getInputStream on error statuses, so statuses of 400 and
        // above are read from the error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (in)
        {
            return new String[] {String.valueOf(connection.getResponseCode()), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }


    static String waitForServer(String strBaseUrl) throws Exception
    {
        // Up to 600 tries 100 ms apart, about a minute; an IOException means the server does not
        // answer yet.
        for (int i = 0; i < 600; i++)
        {
            try
            {
                return get(strBaseUrl + "/ner/getVocabularyIds")[1];
            }
            catch (IOException e)
            {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }


    @Test
    void lodexServerAnswersItsRoutes() throws Exception
    {
        int iPort = freePort();
        // main runs on its own thread, and the daemon flag keeps that thread from holding the JVM
        // open after the tests.
        Thread serverThread = new Thread(() -> {
            try
            {
                LodexServer.main(new String[] {String.valueOf(iPort)});
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();

        String strBase = "http://127.0.0.1:" + iPort + "/lodex";
        assertTrue(waitForServer(strBase).contains("\"" + LodexTestData.VOCABULARY + "\""));

        String strNer = strBase + "/ner/";
        assertTrue(get(strNer + "getEntity?" + VOC + "&entityId=E6")[1].contains("\"label\":\"Alan Turing\""));
        assertEquals("Alan Turing", get(strNer + "getEntityLabel?" + VOC + "&entityId=E6")[1].trim());
        // entityAtts2Load is a URL-encoded JSON array, here ["country"].
        assertTrue(get(strNer + "getEntityAttributes?" + VOC + "&entityId=E1&entityAtts2Load=%5B%22country%22%5D")[1].contains("\"country\":[\"Germany\"]"));
        // an empty list loads all attributes
        String strAllAtts = get(strNer + "getEntityAttributes?" + VOC + "&entityId=E1&entityAtts2Load=%5B%5D")[1];
        assertTrue(strAllAtts.contains("\"country\":[\"Germany\"]") && strAllAtts.contains("\"labelAsKeyword\":[\"Berlin\",\"Berlin City\"]"), strAllAtts);
        assertTrue(get(strNer + "getEntityDescriptionTerms?" + VOC + "&entityId=E8")[1].contains("flows through Berlin"));

        String strLabels = get(strNer + "linkNamedEntityLabels?" + VOC + "&" + TEXT + "&embeddings=none")[1];
        assertTrue(strLabels.contains("\"labelFlections\":[\"Alan Turing\"]"), strLabels);
        String strEntities = get(strNer + "linkNamedEntities?" + VOC + "&" + TEXT + "&embeddings=none&maxResults=10")[1];
        assertTrue(strEntities.contains("\"id\":\"E5\"") && strEntities.contains("\"id\":\"E6\"") && strEntities.contains("\"id\":\"E1\""), strEntities);
        String strTop = get(strNer + "linkTopNamedEntities?" + VOC + "&" + TEXT + "&embeddings=none&aggregationType=max&maxResults=1")[1];
        // Splitting on "id" yields one more piece than there are id keys, so maxResults=1 must
        // leave exactly one.
        assertEquals(1, strTop.split("\"id\"").length - 1, strTop);

        assertTrue(get(strNer + "searchIndex?" + VOC + "&query=type:river&entityAtts2Load=%5B%22id%22%5D&maxNumberOfResults=5")[1].contains("\"E10\""));
        // queryEntities is ["E8"] and entityTypes is ["river"]; both other rivers must come back.
        String strSimilar = get(strNer + "getSimilarEntities?" + VOC + "&queryEntities=%5B%22E8%22%5D&entityTypes=%5B%22river%22%5D&maxResults=2")[1];
        assertTrue(strSimilar.contains("\"E9\"") && strSimilar.contains("\"E10\""), strSimilar);

        String[] aUnknown = get(strNer + "getEntity?vocabularyId=unknown&entityId=E1");
        // An unknown vocabulary gives a non-2xx status whose body still carries the error message.
        assertFalse(aUnknown[0].startsWith("2"));
        assertTrue(aUnknown[1].contains("vocabulary 'unknown' not found"));

        // The ner path without a trailing slash returns a route listing that includes
        // linkTopNamedEntities but not addEntity2Index.
        String strDoc = get(strNer.substring(0, strNer.length() - 1))[1];
        assertTrue(strDoc.contains("linkTopNamedEntities") && !strDoc.contains("addEntity2Index"));
    }


    @Test
    void lodexServletInAServletContainer() throws Exception
    {
        int iPort = freePort();
        Server server = new Server();
        org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(iPort);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/lodex");
        ServletHolder holder = new ServletHolder(new LodexServlet());
        // Init order 1 makes Jetty initialize the servlet when the server starts.
        holder.setInitOrder(1);
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        try
        {
            String strBase = "http://127.0.0.1:" + iPort + "/lodex";
            assertTrue(waitForServer(strBase).contains("\"" + LodexTestData.VOCABULARY + "\""));
            String strEntities = get(strBase + "/ner/linkNamedEntities?" + VOC + "&" + TEXT + "&embeddings=none&maxResults=10")[1];
            assertTrue(strEntities.contains("\"id\":\"E6\""), strEntities);
        }
        finally
        {
            // The server is stopped even when an assertion fails, releasing the port.
            server.stop();
        }
    }
}
