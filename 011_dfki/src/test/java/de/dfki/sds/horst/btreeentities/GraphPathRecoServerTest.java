/*
 * Starts the recommender HTTP server once, on a free local port and over a small farm RDF file,
 * then calls each served method by GET and checks the JSON or text it sends back. The server
 * starts in the BeforeAll hook and is stopped through Spark after all tests, so the single test
 * shares it. Query strings are built by one helper that URL-encodes each value.
 */
package de.dfki.sds.horst.btreeentities;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spark.Spark;

class GraphPathRecoServerTest
{
	/**
	 * The base address of the recommender methods, set once the server runs; each request path and
	 * query string is appended to it.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception
	{
		int iPort;
		// A server socket on port 0 gets a free port from the system; the try block closes it
		// again so that the server can bind the same port next.
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}
		// The arguments are the port and the RDF file the server loads as its graph.
		GraphPathRecoServer.main(new String[] {String.valueOf(iPort), "src/test/resources/farm.ttl"});
		base = "http://127.0.0.1:" + iPort + "/horst/recommender";
	}

	@AfterAll
	static void stop()
	{
		// awaitStop blocks until Spark's server has shut down, so the port and the server are
		// released when the class ends.
		Spark.stop();
		Spark.awaitStop();
	}

	/**
	 * namesAndValues holds names and values in turn, so it must have an even length; an odd one
	 * throws ArrayIndexOutOfBoundsException. The first pair gets "?" and each later pair "&", and
	 * only the values are URL-encoded, e.g. ("ping", "23") gives "?ping=23".
	 */
	static HttpResponse<String> get(String strPath, String... namesAndValues) throws Exception
	{
		StringBuilder strbQuery = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2)
			strbQuery.append(i == 0 ? "?" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + strPath + strbQuery)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesTheRecommenderMethodsAndTheirDocumentation() throws Exception
	{
		String strLoamSand = "[\"http://example.org/farm/loam\",\"http://example.org/farm/sand\"]";
		// isAlive echoes the ping value back as the body.
		assertEquals("23", get("/isAlive", "ping", "23").body());

		// With resultCount4Interrupt 1, only the cheapest subgraph joining loam and wheat comes
		// back: weight 0.6, with its root at field1.
		String strPaths = get("/getCheapestPathsBetween", "nodeIds", "[\"http://example.org/farm/loam\",\"http://example.org/farm/wheat\"]", "resultCount4Interrupt", "1").body();
		assertTrue(strPaths.startsWith("[{\"weight\":0.6,\"paths\":[[\"http://example.org/farm/wheat\","), strPaths);
		assertTrue(strPaths.endsWith("\"rootVertexId\":\"http://example.org/farm/field1\"}]"), strPaths);
		// An id the graph lacks, placed between the two, must give exactly the same body as the
		// call before.
		assertEquals(strPaths, get("/getCheapestPathsBetween", "nodeIds", "[\"http://example.org/farm/loam\",\"nosuchid\",\"http://example.org/farm/wheat\"]",
			"resultCount4Interrupt", "1").body(), "an unknown id is left out");

		// Asks for up to 7 vertices reached from both start nodes; field1 comes first with weight
		// 0.3.
		String strReco = get("/recommend", "nodeIds", strLoamSand, "maxResultCount", "7", "minReachableStartNodesCount", "2").body();
		assertTrue(strReco.startsWith("[{\"vertexId\":\"http://example.org/farm/field1\",\"weight\":0.3,\"reachableStartNodeSetsCount\":2"), strReco);

		// The criteria keep only vertices whose rdf type is Agent, and the overlay sets the weight
		// of the rape vertex to 50; agentA stays first at 0.6, and agentB appears with 25.59.
		String strAgents = get("/recommend", "nodeIds", strLoamSand,
			"recoResultCriteria", "[{attName=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#type\",attValue=\"http://example.org/farm/Agent\",checkBTreeMetadata=false}]",
			"staticCostOverlay_id2Weight", "{\"http://example.org/farm/rape\":50}", "maxResultCount", "7", "minReachableStartNodesCount", "2").body();
		assertTrue(strAgents.startsWith("[{\"vertexId\":\"http://example.org/farm/agentA\",\"weight\":0.6,"), strAgents);
		assertTrue(strAgents.contains("{\"vertexId\":\"http://example.org/farm/agentB\",\"weight\":25.59"), strAgents);

		String strNeighbours = get("/getNeighbours", "vertexId", "http://example.org/farm/field2").body();
		// split yields one part more than there are matches, so subtracting one counts the edge
		// types listed for field2.
		assertEquals(3, strNeighbours.split("horstEdgeTypeId").length - 1, strNeighbours);

		// horstGetAllAttributes asks for every attribute, so the rdfs comment of field2 must be
		// among them.
		String strMetadata = get("/getEntityMetadata", "vertexOrEdgeId", "http://example.org/farm/field2", "attributes", "[\"horstGetAllAttributes\"]").body();
		assertTrue(strMetadata.contains("\"http://www.w3.org/2000/01/rdf-schema#comment\":[\"wet in spring\"]"), strMetadata);

		// A pointer of the form attribute:value finds an entity by that value, and an unknown
		// pointer gives null in its place, so the answer keeps the length and order of the
		// request.
		String strLookup = get("/lookupEntitiesMetadata", "entityPointers", "[\"http://www.w3.org/2000/01/rdf-schema#label:Loam\",\"nosuchid\"]", "attributes", "[]").body();
		assertEquals("[{\"horstId\":[\"http://example.org/farm/loam\"],\"horstWeight\":[\"0.0\"]},null]", strLookup);

		// The empty path serves the documentation page of the methods.
		HttpResponse<String> doc = get("");
		assertEquals(200, doc.statusCode());
		assertTrue(doc.body().contains("getCheapestPathsBetween"));
		assertFalse(doc.body().contains("loadRdfGraphFiles"), "hidden methods stay out of the page");
	}
}
