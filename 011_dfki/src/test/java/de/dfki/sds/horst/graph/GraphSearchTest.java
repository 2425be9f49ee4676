/*
 * Checks the weighted path expander, the multi Steiner tree search with its shrinking filters, the
 * vertex list of a subgraph and the vertex recommender, all on one small six-vertex graph that the
 * instance fields build. Path weights come from EdgeSum, so every expected weight can be summed by
 * hand from the edge list. Some tests change weights or add vertices and edges, and JUnit creates
 * a new instance for each test method, so none of these changes reaches another test.
 */
package de.dfki.sds.horst.graph;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.sds.horst.graph.core.CoreBiGraph;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.CoreSubGraph;
import de.dfki.sds.horst.graph.core.CoreWeightedEdge;
import de.dfki.sds.horst.graph.core.CoreWeightedVertex;
import de.dfki.sds.horst.graph.multisteinertree.MultiSteinerTree;
import de.dfki.sds.horst.graph.recommendation.VertexRecoResult;
import de.dfki.sds.horst.graph.recommendation.VertexRecommender;
import de.dfki.sds.horst.graph.search.ShrinkingWeightCalculator;
import de.dfki.sds.horst.graph.search.SubGraph;
import de.dfki.sds.horst.graph.search.WalkedPathsInterruptConfig;
import de.dfki.sds.horst.graph.search.WeightCalculator;
import de.dfki.sds.horst.graph.search.WeightedPathExpander;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GraphSearchTest
{
	/**
	 * The vertex and edge types take their weights from the core classes; the new vertices weigh 0
	 * here, as the expected sums show.
	 */
	static class V extends CoreWeightedVertex {}

	static class E extends CoreWeightedEdge<V>
	{
		E(V source, V target, float weight) { super(source, target, weight); }
	}

	/** path weight = sum of the edge and end vertex weights; edges weighing -1 are blocked */
	static class EdgeSum extends ShrinkingWeightCalculator<V, E>
	{
		@Override
		public float calculateWeight(V newEndVertex, E newEndEdge, CorePath<V, E> parentPath)
		{
			return newEndEdge.getWeight() < 0 ? Float.MAX_VALUE : parentPath.getWeight() + newEndEdge.getWeight() + newEndVertex.getWeight();
		}
	}

	// A=0 B=1 C=2 D=3 E=4 F=5: A->B 1, B->C 1, A->D 5, D->C 1, C->E 1, F->E 1
	final CoreBiGraph<V, E> graph = new CoreBiGraph<>();
	/**
	 * Field initializers run in order, so graph exists before add is called, and the vertex
	 * indices follow the order of adding.
	 */
	final V a = add(), b = add(), c = add(), d = add(), e = add(), f = add();
	final E ab = edge(a, b, 1), bc = edge(b, c, 1), ad = edge(a, d, 5), dc = edge(d, c, 1), ce = edge(c, e, 1), fe = edge(f, e, 1);

	V add()
	{
		V v = new V();
		graph.addVertex(v);
		return v;
	}

	E edge(V s, V t, float w)
	{
		E edge = new E(s, t, w);
		graph.addEdge(edge);
		return edge;
	}

	/**
	 * Maps vertices to their indices so that vertex orders can be compared with plain integer
	 * lists.
	 */
	static List<Integer> indices(List<V> vertices)
	{
		return vertices.stream().map(Vertex::getIndex).collect(Collectors.toList());
	}

	@Test
	void expanderHandsOutCheapestPathsInBothDirectionsAndSkipsBlockedEdges()
	{
		// Trace from A: B at 1, C at 2 over B, then E at 3 and D at 3 backwards over D->C (2 + 1),
		// which undercuts A->D at 5, and F at 4 backwards over F->E. D's path is therefore A, B,
		// C, D, with its edge 2 walked against its direction.
		WeightedPathExpander<V, E> expander = new WeightedPathExpander<>(Set.of(a), graph, new EdgeSum());
		List<CorePath<V, E>> lPaths = new ArrayList<>();
		for (CorePath<V, E> path; (path = expander.getNextCheapestPathAndExpand()) != null; )
			lPaths.add(path);
		assertEquals(6, lPaths.size(), "each vertex once");
		assertEquals(List.of(0f, 1f, 2f, 3f, 3f, 4f), lPaths.stream().map(CorePath::getWeight).collect(Collectors.toList()));
		CorePath<V, E> pathD = lPaths.stream().filter(p -> p.getEndVertex() == d).findFirst().orElseThrow();
		assertEquals(List.of(0, 1, 2, 3), indices(pathD.getVertices()), "D is reached backwards over D->C, not by A->D");
		assertFalse(pathD.isEdgeDirectionForward(2));
		assertTrue(pathD.isEdgeDirectionForward(0));

		// With B->C blocked, C can only be reached over A->D->C, giving 5 + 1 = 6.
		bc.setWeight(-1);
		expander = new WeightedPathExpander<>(Set.of(a), graph, new EdgeSum());
		CorePath<V, E> pathC = null;
		for (CorePath<V, E> path; (path = expander.getNextCheapestPathAndExpand()) != null; )
			if (path.getEndVertex() == c) pathC = path;
		assertEquals(6f, pathC.getWeight());
		assertEquals(List.of(0, 3, 2), indices(pathC.getVertices()));
	}

	@Test
	void steinerTreeConnectsStartNodesCheapestAndMergesEqualGraphs()
	{
		// B and F: the roots B, C, E and F all give the edges B->C, C->E, F->E, weight 3; roots A and D weigh 5
		MultiSteinerTree<V, E> tree = new MultiSteinerTree<>(graph, new EdgeSum(), new WalkedPathsInterruptConfig(10, null, null));
		// Every vertex is reached by both expanders, so each of the six becomes a root. Root A
		// gets 1 from B and 4 from F over E, C and B; root D gets 2 from B and 3 from F; both sum
		// to 5.
		List<SubGraph<V, E>> results = new ArrayList<>(tree.search(b, f));
		assertEquals(6, results.size());
		assertEquals(List.of(a, d), List.of(results.get(4).getRoot(), results.get(5).getRoot()).stream().sorted((x, y) -> x.getIndex() - y.getIndex()).collect(Collectors.toList()));
		assertEquals(5f, results.get(5).getWeight());
		for (SubGraph<V, E> result : results.subList(0, 4))
		{
			assertEquals(3f, result.getWeight());
			assertEquals(Set.of(bc, ce, fe), Set.copyOf(result.getEdges()));
			assertEquals(Set.of(b, f), Set.copyOf(result.getLeafs()));
		}

		// Without roots, the four weight-3 graphs count as one, which leaves it and the graphs of
		// A and D, whose edges differ.
		tree.setResultEqualityWithoutRoots(true);
		assertEquals(3, tree.search(b, f).size());
		// With C at 10, every path that enters C pays 10: root E gets 12 from B and 1 from F, 13,
		// while root C pays twice, 11 plus 12.
		c.setWeight(10);
		assertEquals(13f, tree.search(b, f).first().getWeight(), "of equal graphs the one with the cheapest root stays, here E or F");
		c.setWeight(0);

		// On sorted vertex indices the weight-3 graphs are {1,2,4,5}, A's graph is {0,1,2,4,5} and
		// D's is {1,2,3,4,5}; every pair lies within edit distance 1, so only the first graph
		// found stays.
		EdgeSum fuzzy = new EdgeSum();
		fuzzy.setFuzzyFilterDistance(1, ShrinkingWeightCalculator.SimilarityType.LEVENSHTEIN_EDIT_DISTANCE);
		assertEquals(1, new MultiSteinerTree<>(graph, fuzzy, new WalkedPathsInterruptConfig(10, null, null)).search(b, f).size());

		// a graph with penalty 0.3 in each edge: S->T 1.8, S->M 1.2, M->T 1.2; M is met first, but S->T is cheaper
		V s = add(), m = add(), t = add();
		E st = edge(s, t, 1.8f);
		edge(s, m, 1.2f);
		edge(m, t, 1.2f);
		// Trace: each expander first hands out its own start, then M at 1.2, so root M weighs 2.4
		// but isn't counted yet, because both queues still hold a path of 1.8. S then hands out T
		// at 1.8, which gives root T with 1.8 + 0; that one counts, the search stops, and trimming
		// to one result keeps it.
		SortedSet<SubGraph<V, E>> cheapest = new MultiSteinerTree<>(graph, new EdgeSum(), new WalkedPathsInterruptConfig(1, null, null)).search(s, t);
		assertEquals(1, cheapest.size(), "interrupted after the first result");
		assertEquals(1.8f, cheapest.first().getWeight());
		assertEquals(Set.of(st), Set.copyOf(cheapest.first().getEdges()));
	}

	@Test
	void doubleNodeEntryFilterKeepsOnlyTheRootWhereNoPathCrossesAnother()
	{
		EdgeSum calculator = new EdgeSum();
		calculator.setFilterDoubleNodeEntryGraphs(true);
		// With root C, the paths A-B-C, C and E-C meet only in C and weigh 2 + 0 + 1 = 3. Any
		// other root puts a vertex other than the root on two paths; with root B, for one, C lies
		// on the paths from C and from E.
		SortedSet<SubGraph<V, E>> results = new MultiSteinerTree<>(graph, calculator, new WalkedPathsInterruptConfig(10, null, null)).search(a, c, e);
		assertEquals(List.of(c), results.stream().map(SubGraph::getRoot).collect(Collectors.toList()));
		assertEquals(3f, results.first().getWeight());
		// The indices are those of A, B, C and E.
		assertEquals(List.of(0, 1, 2, 4), indices(results.first().getVertices()), "three paths share the root once");

		SortedSet<SubGraph<V, E>> unfiltered = new MultiSteinerTree<>(graph, new EdgeSum(), new WalkedPathsInterruptConfig(10, null, null)).search(a, c, e);
		assertTrue(unfiltered.size() > 1);
	}

	@Test
	void subGraphListsTheVerticesOfPathsWithoutTheRoot()
	{
		// The edges are added directly, not as paths: the expected list holds their end vertices
		// A, B, E and F, while root C, which lies on neither edge, stays out.
		CoreSubGraph<V, E> subGraph = new CoreSubGraph<>(c);
		subGraph.addEdge(ab);
		subGraph.addEdge(fe);
		assertEquals(List.of(0, 1, 4, 5), indices(subGraph.getVertices()));
	}

	@Test
	void recommenderScoresVerticesReachedFromAllStartNodesOnce()
	{
		// This calculator ignores vertex weights and doesn't override filterResult, so the base
		// class drops no result.
		WeightCalculator<V, E, VertexRecoResult<V>> calculator = new WeightCalculator<>()
		{
			@Override
			public float calculateWeight(V newEndVertex, E newEndEdge, CorePath<V, E> parentPath)
			{
				return parentPath.getWeight() + newEndEdge.getWeight();
			}
		};
		// from A: B1 C2 D3 E3; from F: E1 C2 D3 B3
		VertexRecommender<V, E> recommender = new VertexRecommender<>(graph, calculator, new WalkedPathsInterruptConfig(100, null, null));
		// The expected scores equal half the cheaper of each vertex's two path weights; for B, 1
		// from A and 3 from F give 0.5.
		recommender.setScorer(VertexRecommender.Scorer.CheapestNeighbour);
		List<VertexRecoResult<V>> results = new ArrayList<>(recommender.search(a, f));
		assertEquals(List.of(1, 4, 2, 3), results.stream().map(r -> r.getEntity().getIndex()).collect(Collectors.toList()),
			"each vertex once, start nodes left out, ascending score");
		assertEquals(List.of(0.5f, 0.5f, 1f, 1.5f), results.stream().map(VertexRecoResult::getWeight).collect(Collectors.toList()));
		results.forEach(r -> assertEquals(2, r.getReachableStartNodeSetsCount()));

		// With a result count of 2 the search stops early and returns only two vertices.
		assertEquals(2, new VertexRecommender<>(graph, calculator, new WalkedPathsInterruptConfig(2, null, null)).search(a, f).size());

		// the walked path limit counts each search anew
		VertexRecommender<V, E> limited = new VertexRecommender<>(graph, calculator, new WalkedPathsInterruptConfig(100, 12, null));
		// Each expander hands out at most six paths here, one per vertex, so twelve walked paths
		// cover a whole search.
		assertEquals(4, limited.search(a, f).size());
		assertEquals(4, limited.search(a, f).size());
	}
}
