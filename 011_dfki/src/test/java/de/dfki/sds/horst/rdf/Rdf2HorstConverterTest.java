/*
 * Builds one shared graph from a Turtle file through Rdf2HorstConverter and the rules
 * configuration, then checks how triples become vertices, edges and metadata, how static and step
 * weights are computed, and how result criteria select vertices. The @BeforeAll method fills the
 * static config and graph fields before any test runs, and most tests only read that graph, often
 * through the edge helper. Tests that need another graph, from JSON-LD, from a plain graph id, or
 * one whose content is replaced, build their own so the shared graph stays as loaded.
 */
package de.dfki.sds.horst.rdf;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.sds.horst.btreeentities.BTreeEntityTool;
import de.dfki.sds.horst.btreeentities.BTreeEntityWeightCalculator4SubgraphSearch;
import de.dfki.sds.horst.btreeentities.BTreeEntityWeightCalculator4VertexSearch.RecoResultMetadata;
import de.dfki.sds.horst.btreeentities.BTreeMetadataEdge;
import de.dfki.sds.horst.btreeentities.BTreeMetadataVertex;
import de.dfki.sds.horst.btreeentities.EntityIdsBiGraph;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.WeightedEntityContainer;
import de.dfki.sds.horst.graph.multisteinertree.MultiSteinerTree;
import de.dfki.sds.horst.graph.search.SubGraph;
import de.dfki.sds.horst.graph.search.WalkedPathsInterruptConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Rdf2HorstConverterTest
{
	/**
	 * EX is the namespace of the test data's resource ids; the other three are the RDF and RDFS
	 * predicate IRIs that serve as metadata keys.
	 */
	static final String EX = "http://example.org/farm/", LABEL = "http://www.w3.org/2000/01/rdf-schema#label",
		TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", COMMENT = "http://www.w3.org/2000/01/rdf-schema#comment";
	static MultiValueConfiguration config;
	static EntityIdsBiGraph graph;

	@BeforeAll
	static void load() throws Exception
	{
		config = new MultiValueConfiguration(new File("src/test/resources/rules.conf"));
		// The graph is built once for the whole class; no test here changes it, so test order does
		// not matter.
		graph = new Rdf2HorstConverter(config).createRdfGraph("src/test/resources/farm.ttl", "src/test/resources/missing.ttl");
	}

	static BTreeMetadataEdge<BTreeMetadataVertex> edge(String type)
	{
		// Takes the first edge the iterator yields for the type; an edge type without edges makes
		// next() throw NoSuchElementException, so callers name only types present in the data.
		return graph.getEdgeTypeEdges(EX + type).iterator().next();
	}

	@Test
	void triplesBecomeVerticesEdgesAndMetadataByTheConfiguredRules()
	{
		BTreeMetadataVertex field2 = graph.getVertex(EX + "field2");
		assertEquals(List.of("South field"), field2.getMetadata(LABEL, false), "a literal is memory metadata");
		// The boolean picks the metadata store: the comment is found with true and absent with
		// false, while the label is read with false.
		assertEquals(List.of("wet in spring"), field2.getMetadata(COMMENT, true));
		assertTrue(field2.getMetadata(COMMENT, false).isEmpty());
		assertEquals(List.of(EX + "Field"), field2.getMetadata(TYPE, false));
		assertNotNull(graph.getVertex(EX + "Field"), "createAdditionalEdge keeps the type edge");
		assertEquals(List.of("12ha"), field2.getMetadata("area", true), "configured vertex metadata");
		assertEquals(List.of("soil link"), edge("hasSoil").getEdgeTypeMetadata("category"));
		// A predicate appearing as a subject adds no vertex; its label becomes metadata of the
		// edge type instead, as the next line checks.
		assertNull(graph.getVertex(EX + "grows"), "a predicate used as subject is no vertex");
		assertEquals(List.of("grows"), edge("grows").getEdgeTypeMetadata(LABEL));
		// Set.copyOf ignores order, so this only requires that the label value "Loam" leads to
		// exactly the loam vertex.
		assertEquals(Set.of(graph.getVertex(EX + "loam")), Set.copyOf(graph.getLookupValueEntities(LABEL, "Loam")));
	}

	@Test
	void jsonLdTheDefaultFormatIsRead() throws Exception
	{
		EntityIdsBiGraph jsonLdGraph = new Rdf2HorstConverter(config).createRdfGraph("src/test/resources/farm.jsonld");
		BTreeMetadataVertex meadow = jsonLdGraph.getVertex(EX + "meadow");
		// The non-ASCII label must come through the JSON-LD reader unchanged.
		assertEquals(List.of("Wiese für Kühe"), meadow.getMetadata(LABEL, false));
		// orElseThrow fails the test when meadow has no outgoing hasSoil edge.
		assertEquals(EX + "clay", jsonLdGraph.getEdgesWithSource(meadow).stream().filter(e -> e.getEdgeTypeId().equals(EX + "hasSoil")).findFirst().orElseThrow().getTarget().getId());
	}

	@Test
	void aConverterMadeWithAGraphIdNeedsNoConfiguration() throws Exception
	{
		assertNotNull(new Rdf2HorstConverter("farm").createRdfGraph("src/test/resources/farm.ttl").getVertex(EX + "field1"));
	}

	@Test
	void setContentReplacesTheIdLookupsToo() throws Exception
	{
		EntityIdsBiGraph replaced = new Rdf2HorstConverter(config).createRdfGraph("src/test/resources/farm.ttl");
		BTreeMetadataVertex meadow = new BTreeMetadataVertex(EX + "meadow"), clay = new BTreeMetadataVertex(EX + "clay");
		// The new content holds two vertices and one hasSoil edge, so lookups by id and by edge
		// type must reflect only these.
		replaced.setContent(List.of(meadow, clay), List.of(new BTreeMetadataEdge<>(meadow, clay, EX + "hasSoil", "setContentTest")));
		assertNull(replaced.getVertex(EX + "field1"), "a vertex of the former content");
		assertEquals(1, replaced.getEdgeTypeEdges(EX + "hasSoil").size());
		assertSame(meadow, replaced.getVertex(EX + "meadow"));
	}

	@Test
	void staticCostsComeFromNumbersMaxValueAndScripts()
	{
		assertEquals(2.5f, edge("hasSoil").getWeight());
		assertEquals(Float.MAX_VALUE, edge("owns").getWeight());
		// The configured script counts outgoing edges, and field2 has three, giving 3.
		assertEquals(3f, graph.getVertex(EX + "field2").getWeight(), "script: number of outgoing edges");
		assertEquals(0f, graph.getVertex(EX + "field1").getWeight());
	}

	@Test
	void stepCostAddsDynamicScriptsOverlaysAndPenaltyAndBlocks()
	{
		BTreeEntityTool tool = new BTreeEntityTool().setConfig(config);
		// The tool reads vertices and edges through m_graph, so it is set directly to the shared
		// graph.
		tool.m_graph = graph;
		BTreeMetadataVertex field1 = graph.getVertex(EX + "field1"), wheat = graph.getVertex(EX + "wheat");
		// The edge is chosen by target identity, which holds because wheat was taken from the same
		// graph.
		BTreeMetadataEdge<BTreeMetadataVertex> grows = graph.getEdgesWithSource(field1).stream().filter(e -> e.getTarget() == wheat).findFirst().orElseThrow();
		CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parent = new CorePath<>(field1);
		parent.setWeight(1);
		// parent 1 + edge 0 + edge script 10 + node 0 + node constant 1.5 + penalty 0.5
		assertEquals(13f, tool.calculateWeight(wheat, grows, parent));
		tool.setStaticCostOverlay(new HashMap<>(Map.of(EX + "grows", 2f)));
		// An overlay keyed by the edge type raises the edge's static part from 0 to 2, so 13
		// becomes 15.
		assertEquals(15f, tool.calculateWeight(wheat, grows, parent));
		tool.setStaticCostOverlay(new HashMap<>(Map.of(EX + "wheat", Float.MAX_VALUE)));
		// A vertex overlay of Float.MAX_VALUE gives the whole step Float.MAX_VALUE.
		assertEquals(Float.MAX_VALUE, tool.calculateWeight(wheat, grows, parent));
		tool.setStaticCostOverlay(null);
		assertEquals(13f, tool.calculateWeight(wheat, grows, parent), "the overlay is cleared");
		// Without the optional keys, only the parent weight 1 and the default penalty 0.3 remain,
		// giving 1.3.
		assertEquals(1.3f, new BTreeEntityWeightCalculator4SubgraphSearch().setConfig(new MultiValueConfiguration()).calculateWeight(wheat, grows, parent),
			"a configuration without the optional keys keeps the default penalty .3");

		// blocked "owns" edges: loam and sand meet at their type vertex
		BTreeEntityWeightCalculator4SubgraphSearch calculator = new BTreeEntityWeightCalculator4SubgraphSearch().setConfig(config);
		// owns edges carry Float.MAX_VALUE as static cost, so the tree joins loam and sand through
		// their shared type vertex.
		SubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> result = new MultiSteinerTree<>(graph, calculator, new WalkedPathsInterruptConfig(1, null, null))
			.search(graph.getVertex(EX + "loam"), graph.getVertex(EX + "sand")).first();
		assertEquals(EX + "Soil", result.getRoot().getId());
		assertEquals(1f, result.getWeight());
	}

	@Test
	void resultCriteriaKeepMatchingVerticesOnly()
	{
		BTreeEntityTool tool = new BTreeEntityTool().setConfig(config);
		// filterResult returns true for a vertex that is dropped; with no criteria nothing is
		// dropped.
		assertFalse(tool.filterResult(new WeightedEntityContainer<>(graph.getVertex(EX + "field1")), Set.of()), "no criteria");
		// The two criteria are alternatives: wheat matches the type in memory metadata, field2
		// matches the comment in BTree metadata, and field1 matches neither, so only field1 is
		// dropped.
		tool.setRecoResultCriteria(new HashSet<>(Set.of(new RecoResultMetadata(TYPE, EX + "Crop", false), new RecoResultMetadata(COMMENT, "wet in spring", true))));
		assertFalse(tool.filterResult(new WeightedEntityContainer<>(graph.getVertex(EX + "wheat")), Set.of()));
		assertFalse(tool.filterResult(new WeightedEntityContainer<>(graph.getVertex(EX + "field2")), Set.of()), "BTree metadata");
		assertTrue(tool.filterResult(new WeightedEntityContainer<>(graph.getVertex(EX + "field1")), Set.of()));
	}
}
