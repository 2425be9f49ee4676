/*
 * Runs the GraphWalker console on a script of commands fed through standard input, then checks the
 * captured standard output and the dot files the console writes. System.in and System.out are
 * swapped for the run and restored in a finally block, and the dot files are deleted after each
 * test.
 */
package de.dfki.sds.horst.btreeentities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GraphWalkerTest
{
	/**
	 * The files the console writes into the working directory; deleting them after each test keeps
	 * one run from seeing the files of an earlier one.
	 */
	static final String[] DOT_FILES = {"lastReco.dot", "lastConSubgraphs.dot", "lastGraph.dot"};

	@AfterEach
	void deleteDotFiles() throws Exception
	{
		for (String strFile : DOT_FILES)
			Files.deleteIfExists(Path.of(strFile));
	}

	@Test
	void consoleAnswersCommandsUntilItsInputEnds() throws Exception
	{
		// Dot logging is off only for p, so the dot files checked below come from ap, reco and dot
		// graph. The final newline completes the last command, and then the input ends, which ends
		// the console.
		String strCommands = String.join("\n",
			"help",
			"load src/test/resources/farm.ttl",
			"look http://example.org/farm/field2",
			"-d ',' http://www.w3.org/2000/01/rdf-schema#label:Winter wheat",
			"dotlog off",
			"p http://example.org/farm/loam http://example.org/farm/wheat",
			"dotlog on",
			"ap http://example.org/farm/loam http://example.org/farm/sand",
			"reco -m 2 http://example.org/farm/loam http://example.org/farm/sand",
			"reco nosuchid",
			"dot graph") + "\n";
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream(strCommands.getBytes(StandardCharsets.UTF_8)));
			// Autoflush sends every printed line into the buffer before the buffer is read.
			System.setOut(new PrintStream(baos, true, StandardCharsets.UTF_8));
			// Runs main in another thread and aborts it after 60 seconds, so a console left
			// waiting for input fails the test rather than hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> GraphWalker.main(new String[0]));
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		String strOut = baos.toString(StandardCharsets.UTF_8);

		// Nine nodes and nine relationships are what the farm file holds.
		assertTrue(strOut.contains("loaded 9 nodes with 9 relationships"), strOut);
		assertTrue(strOut.contains("bTree metadata:\n     http://www.w3.org/2000/01/rdf-schema#comment = [wet in spring]"), strOut);
		assertTrue(strOut.contains("Found node: V 3'http://example.org/farm/wheat'"), strOut);
		assertTrue(strOut.contains("dot logs off"));
		assertTrue(strOut.contains("0: Root:V 0'http://example.org/farm/field1'"), "p: loam and wheat meet at field1");
		assertTrue(strOut.contains("1: Root:"), "ap: several subgraphs");
		assertTrue(strOut.contains("reachableStartNodeSetsCount=2"));
		// reco with an unknown id as its only argument leaves no start node, so the console prints
		// its usage error.
		assertTrue(strOut.contains("you must specify at least one node identifier"), "unknown id");
		assertTrue(strOut.contains("...finished"));
		assertTrue(Files.readString(Path.of("lastConSubgraphs.dot")).contains("subgraph cluster1{"));
		assertTrue(Files.readString(Path.of("lastReco.dot")).contains("VertexRecoResult 0"));
		assertTrue(Files.readString(Path.of("lastGraph.dot")).startsWith("digraph{"));
	}
}
