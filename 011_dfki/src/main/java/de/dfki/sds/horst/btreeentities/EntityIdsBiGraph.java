/*
 * Extends the core bidirectional graph of metadata vertices and edges with hash indexes: vertex by
 * id, edge by id, edges grouped by edge type id, and a lookup index from attribute name and value
 * to the vertices and edges carrying that value. Every constructor and every add or set-content
 * override first lets the superclass store the content, then mirrors it into the id maps, so id
 * lookups follow the graph. The lookup index is built separately by setLookupAttributeNames from
 * the content present at that moment.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.sds.horst.graph.Graph;
import de.dfki.sds.horst.graph.core.CoreBiAdjacencyList;
import de.dfki.sds.horst.graph.core.CoreBiGraph;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EntityIdsBiGraph
	extends CoreBiGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>
{
	static AtomicInteger uniqueObjectReferenceIndex = new AtomicInteger(0);
	/**
	 * Keyed by vertex id; a later vertex with the same id replaces the earlier entry.
	 */
	protected HashMap<String, BTreeMetadataVertex> m_hsId2Vertex = new HashMap<>();
	/**
	 * Groups edges under their edge type id through add, so several edges of one type sit under
	 * one key.
	 */
	protected MultiValueHashMap<String, BTreeMetadataEdge<BTreeMetadataVertex>> m_hsEdgeTypeId2Edges = new MultiValueHashMap<>();
	protected HashMap<String, BTreeMetadataEdge<BTreeMetadataVertex>> m_hsEdgeId2Edge = new HashMap<>();

	/** The key is the lookup attribute name, the value is subordinated a hashmap which lookup value maps to the according entity. */
	protected HashMap<String, MultiValueHashMap<String,IdEntity>> m_hsLookupAttname2Value2Entity = new HashMap<>();

	public EntityIdsBiGraph()
	{
		super();
	}

	public EntityIdsBiGraph(Collection<BTreeMetadataVertex> vertices, Collection<BTreeMetadataEdge<BTreeMetadataVertex>> edges)
	{
		super();
		// setContent fills the superclass and rebuilds all three id maps from the given
		// collections.
		setContent(vertices, edges);
	}

	public EntityIdsBiGraph(Graph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> otherGraph)
	{
		super(otherGraph);
		// The superclass takes over the other graph's structure; these passes fill the id maps
		// from the same vertices and edges so getVertex, getEdge and getEdgeTypeEdges work on the
		// new graph.
		otherGraph.getVertices().forEach(v -> m_hsId2Vertex.put(v.getId(), v));
		otherGraph.getEdges().forEach(e -> m_hsEdgeTypeId2Edges.add(e.getEdgeTypeId(), e));
		otherGraph.getEdges().forEach(e -> m_hsEdgeId2Edge.put(e.getId(), e));
	}

	public EntityIdsBiGraph(BTreeMetadataVertex[] vertices, CoreBiAdjacencyList<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> list)
	{
		super(vertices, list);
		Arrays.asList(vertices).forEach(v -> m_hsId2Vertex.put(v.getId(), v));
		list.getEdges().forEach(e -> m_hsEdgeTypeId2Edges.add(e.getEdgeTypeId(), e));
		list.getEdges().forEach(e -> m_hsEdgeId2Edge.put(e.getId(), e));
	}

	public EntityIdsBiGraph(BTreeMetadataVertex[] vertices, BTreeMetadataEdge<BTreeMetadataVertex>[] edges)
	{
		super(vertices, edges);
		Arrays.asList(vertices).forEach(v -> m_hsId2Vertex.put(v.getId(), v));
		Arrays.asList(edges).forEach(e -> m_hsEdgeTypeId2Edges.add(e.getEdgeTypeId(), e));
		Arrays.asList(edges).forEach(e -> m_hsEdgeId2Edge.put(e.getId(), e));
	}

	@Override
	public void addEdge(BTreeMetadataEdge<BTreeMetadataVertex> edge)
	{
		// The superclass stores the edge first; only then is it added to the type group and the id
		// map.
		super.addEdge(edge);
		m_hsEdgeTypeId2Edges.add(edge.getEdgeTypeId(), edge);
		m_hsEdgeId2Edge.put(edge.getId(), edge);
	}

	@Override
	public int addVertex(BTreeMetadataVertex vertex)
	{
		// The index returned by the superclass is passed through unchanged after the id map is
		// updated.
		int iReturnVal = super.addVertex(vertex);
		m_hsId2Vertex.put(vertex.getId(), vertex);
		//return index of vertex
		return iReturnVal;
	}

	public BTreeMetadataEdge<BTreeMetadataVertex> getEdge(String edgeObjectId)
	{
		return m_hsEdgeId2Edge.get(edgeObjectId);
	}

	public Collection<BTreeMetadataEdge<BTreeMetadataVertex>> getEdgeTypeEdges(String edgeTypeId)
	{
		return m_hsEdgeTypeId2Edges.get(edgeTypeId);
	}

	/**
	 * Vertices are checked first, so if a vertex and an edge share an id the vertex wins; null
	 * when neither map holds the id.
	 */
	IdEntity getIdEntity(String id)
	{
		IdEntity entity;
		entity = getVertex(id);
		if (entity != null) return entity;
		return getEdge(id);
	}

	public Collection<IdEntity> getLookupValueEntities(String lookupAttname, String lookupAttValue)
	{
		MultiValueHashMap<String, IdEntity> hsAttValue2Entity = m_hsLookupAttname2Value2Entity.get(lookupAttname);
		// An attribute name never passed to setLookupAttributeNames yields null rather than an
		// empty collection.
		if (hsAttValue2Entity == null) return null;
		return hsAttValue2Entity.get(lookupAttValue);
	}

	public BTreeMetadataVertex getVertex(String id)
	{
		return m_hsId2Vertex.get(id);
	}

	@Override
	public CoreBiGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> setContent(Collection<BTreeMetadataVertex> vertices,
		Collection<BTreeMetadataEdge<BTreeMetadataVertex>> edges)
	{
		super.setContent(vertices, edges);
		// The content is replaced, so the id maps start empty as well.
		m_hsId2Vertex = new HashMap<>();
		m_hsEdgeTypeId2Edges = new MultiValueHashMap<>();
		m_hsEdgeId2Edge = new HashMap<>();
		vertices.forEach(v -> m_hsId2Vertex.put(v.getId(), v));
		edges.forEach(e -> m_hsEdgeTypeId2Edges.add(e.getEdgeTypeId(), e));
		edges.forEach(e -> m_hsEdgeId2Edge.put(e.getId(), e));
		return null;
	}

	/** Low level content set. */
	@Override
	protected CoreBiGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> setContentRaw(Collection<BTreeMetadataVertex> vertices,
		Collection<BTreeMetadataEdge<BTreeMetadataVertex>> edges, boolean bVerbose)
	{
		// Unlike setContent, the id maps are not recreated here, so the given entities are added
		// on top of entries already indexed.
		super.setContentRaw(vertices, edges, bVerbose);
		vertices.forEach(v -> m_hsId2Vertex.put(v.getId(), v));
		edges.forEach(e -> m_hsEdgeTypeId2Edges.add(e.getEdgeTypeId(), e));
		edges.forEach(e -> m_hsEdgeId2Edge.put(e.getId(), e));
		return null;
	}

	public void setLookupAttributeNames(String... attNames4Lookups)
	{
		setLookupAttributeNames(Arrays.asList(attNames4Lookups));
	}

	public void setLookupAttributeNames(Collection<String> attNames4Lookups)
	{
		// The current vertices and edges are read once; entities added later through addVertex or
		// addEdge appear in the lookup index only after this is called again.
		List<BTreeMetadataVertex> lVertices = getVertices();
		List<BTreeMetadataEdge<BTreeMetadataVertex>> lEdges = getEdges();
		// Earlier lookup names are dropped, so the index holds exactly the names given in this
		// call.
		m_hsLookupAttname2Value2Entity.clear();
		for (final String strAttName4Lookup : attNames4Lookups) {
			// A LinkedHashSet per value keeps entities in visit order, vertices before edges, and
			// stores an entity once even if it carries the same value twice.
			MultiValueHashMap<String, IdEntity> hsLookupValue2Entity = new MultiValueHashMap<>(LinkedHashSet.class);
			m_hsLookupAttname2Value2Entity.put(strAttName4Lookup, hsLookupValue2Entity);
			lVertices.forEach(v -> v.getMetadata(strAttName4Lookup).forEach(s -> hsLookupValue2Entity.add(s, v)));
			// Edges are indexed by their edge type metadata, so every edge of a type labelled "x"
			// is listed under "x".
			lEdges.forEach(e -> e.getEdgeTypeMetadata(strAttName4Lookup).forEach(s -> hsLookupValue2Entity.add(s, e)));
		}
	}

}
