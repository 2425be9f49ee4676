/*
 * Holds one recommended vertex with its score, the number of start node sets that reached it, and
 * the cheapest path found from each of those sets. The recommender builds a new instance each time
 * a vertex's score changes and stores it in its sorted result set. The entity and weight live in
 * the inherited container. The setters return this, so they can be chained after construction.
 */
package de.dfki.sds.horst.graph.recommendation;

import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.WeightedEntityContainer;

import java.util.List;
import java.util.stream.Collectors;

public class VertexRecoResult<V extends Vertex>
        extends WeightedEntityContainer<V>
{ 
    /**
     * Defaults to 1 because a result is first created when a single start node set reaches the
     * vertex; the recommender overwrites it with the size of its expander-to-path map on later
     * hits.
     */
    protected int m_reachableStartNodeSetsCount = 1;
    /**
     * Null until set; toString allows for that, and the recommender passes null when it builds a
     * key only to remove an older entry.
     */
    protected List<CorePath> m_lCheapestPaths2StartNodeSetsFound;

    public VertexRecoResult(V entity)
    {
        super(entity);
    }

    /**
     * Also used by the recommender with count -1 and null paths, purely as a lookup key carrying
     * the vertex and its previous weight.
     */
    public VertexRecoResult(V entity, float weight, int reachableStartNodeSetsCount, List<CorePath> cheapestPaths2StartNodeSetsFound)
    {
        super(entity, weight);
        m_reachableStartNodeSetsCount = reachableStartNodeSetsCount;
        m_lCheapestPaths2StartNodeSetsFound = cheapestPaths2StartNodeSetsFound;
    }

    public List<CorePath> getCheapestPaths2StartNodeSetsFound()
    {
        return m_lCheapestPaths2StartNodeSetsFound;
    }

    public int getReachableStartNodeSetsCount()
    {
        return m_reachableStartNodeSetsCount;
    }

    public VertexRecoResult<V> setCheapestPaths2StartNodeSetsFound(List<CorePath> cheapestPaths2StartNodeSetsFound)
    {
        m_lCheapestPaths2StartNodeSetsFound = cheapestPaths2StartNodeSetsFound;
        return this;
    }

    public VertexRecoResult<V> setReachableStartNodeSetsCount(int reachableStartNodeSetsCount)
    {
        m_reachableStartNodeSetsCount = reachableStartNodeSetsCount;
        return this;
    }
    
    @Override
    public String toString()
    {
        // Lengths and weights are comma-joined in list order, so two paths of lengths 2 and 3
        // print as cheapestPathLengths=2,3; both strings stay empty when no paths are set.
        String strCheapestPathLengths = "";
        String strCheapestPathWeights = "";
        if (m_lCheapestPaths2StartNodeSetsFound != null) {
            strCheapestPathLengths = m_lCheapestPaths2StartNodeSetsFound.stream().map(path -> String.valueOf(path.getLength())).collect(Collectors.joining(","));
            strCheapestPathWeights = m_lCheapestPaths2StartNodeSetsFound.stream().map(path -> String.valueOf(path.getWeight())).collect(Collectors.joining(","));
        }
        return "VertexRecoResult{"
                + "entity=" + m_entity.toString()
                + ", weight=" + m_weight
                + ", reachableStartNodeSetsCount=" + m_reachableStartNodeSetsCount
                + ", cheapestPathLengths=" + strCheapestPathLengths
                + ", cheapestPathWeights="+ strCheapestPathWeights
                + ", cheapestPaths2StartNodesFound=" + m_lCheapestPaths2StartNodeSetsFound
                + '}';
    }
}
