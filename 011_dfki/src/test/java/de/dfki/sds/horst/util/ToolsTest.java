package de.dfki.sds.horst.util;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.sds.horst.graph.core.CoreBiGraph;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.CoreWeightedEdge;
import de.dfki.sds.horst.graph.core.CoreWeightedVertex;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ToolsTest
{
	@Test
	void collectionToolSelfTestPrintsTheExpectedDistances()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// System.out is swapped for a buffer and restored in finally, so later output goes to
			// the console even when main throws.
			System.setOut(new PrintStream(baos, true, StandardCharsets.UTF_8));
			CollectionTool.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String[] aLines = baos.toString(StandardCharsets.UTF_8).split("\n");
		// pairs of computed value and "expected////..." line, then two timings
		assertEquals(20, aLines.length);
		for (int i = 0; i < 18; i += 2)
			assertEquals(aLines[i + 1].replaceAll("\\s*/+", ""), aLines[i].strip(), "line " + i);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Test
	void dotOutputShowsBackwardEdgesColoursAndStartNode()
	{
		CoreBiGraph graph = new CoreBiGraph();
		CoreWeightedVertex v0 = new CoreWeightedVertex(), v1 = new CoreWeightedVertex();
		graph.addVertex(v0);
		graph.addVertex(v1);
		CoreWeightedEdge edge = new CoreWeightedEdge(v1, v0, 2f);
		graph.addEdge(edge);
		CorePath path = new CorePath(v1, edge, new CorePath(v0));

		// The path output marks the edge dir=back in red and fills the start node; the graph
		// output below has none of these attributes.
		assertEquals("digraph{\n\"1\"[tooltip=\"1w0.0\"]\n\"1\"->\"0\"[tooltip=\"Ew2.0\", dir=back, color=\"#ff0000\"]\n"
			+ "\"0\"[tooltip=\"Startnode. 0w0.0\", style=filled]\n\n}", Beauty.toDot(path, true, Color.RED));
		assertEquals("\"1\"[tooltip=\"1w0.0\"]\n\"0\"[tooltip=\"0w0.0\"]\n\"1\"->\"0\"[tooltip=\"Ew2.0\"]\n", Beauty.toDot(graph, false, null));
	}
}
