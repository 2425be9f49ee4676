/*
 * Recommends graph vertices by running one weighted path expander per start node set in
 * round-robin order and treating the end vertex of each returned cheapest path as a candidate. For
 * each candidate, a metadata map keeps the cheapest path seen from each expander and the weight
 * under which the candidate was last recorded. When another path reaches the same vertex, the
 * score is recomputed by the selected scorer and the tree set entry is replaced. The weight
 * calculator filters candidates, and the interrupt config either stops the loop or caps expansion.
 * Set the scorer and bonus before calling search, which resets all state.
 */
package de.dfki.sds.horst.graph.recommendation;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.sds.horst.graph.BiGraph;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.search.EntitySearch;
import de.dfki.sds.horst.graph.search.WalkedPathsInterruptConfig;
import de.dfki.sds.horst.graph.search.WeightCalculator;
import de.dfki.sds.horst.graph.search.WeightedPathExpander;
import de.dfki.sds.horst.util.SaveNonEqualSetObjectsComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class VertexRecommender<V extends Vertex, E extends Edge<V>>
        implements EntitySearch<V, E, VertexRecoResult<V>>
{
    /**
     * Per-vertex bookkeeping: the map holds one cheapest path per expander that reached the
     * vertex, so its size is the count of reachable start node sets, and fFinalWeight is the
     * weight needed to rebuild the removal key for the stored entry.
     */
    protected static final class ResultVertexMetadata
    {
        public float fFinalWeight;
        public HashMap<WeightedPathExpander, CorePath> hsExpander2CheapestPath;

        public ResultVertexMetadata(float fFinalWeight, HashMap<WeightedPathExpander, CorePath> hsExpander2CheapestPath)
        {
            this.hsExpander2CheapestPath = hsExpander2CheapestPath;
            this.fFinalWeight = fFinalWeight;
        }
    }

    /**
     * Chooses how the per-expander cheapest weights combine: CheapestNeighbour takes the minimum,
     * PathCostAvg the mean; with a single path both equal that path's weight, matching the weight
     * given on a first hit.
     */
    public static enum Scorer{
        CheapestNeighbour,
        PathCostAvg;
    }
    
    protected Scorer m_scorer = Scorer.PathCostAvg;
    protected boolean m_bDifferentRootIsEqual = false;
    
    
    protected BiGraph<V, E> m_graph;
    protected WalkedPathsInterruptConfig m_interruptConfig;
    /**
     * Counts every path handed back by an expander, including those ending in start nodes;
     * compared against the interrupt config's walked-path limit and reset by each search.
     */
    protected int m_iWalkedPathCount = 0;
    /**
     * One expander per start node set, in input order; created by search, so the getters that read
     * it need a prior search call.
     */
    protected LinkedList<WeightedPathExpander<V, E>> m_llPathExpanders4StartNodeSets;
    protected HashMap<Vertex, ResultVertexMetadata> m_hsResultVertex2Metadata;
    /**
     * Ordered by SaveNonEqualSetObjectsComparator; replacing a vertex's entry needs a key that
     * matches the stored one, which is why the old weight is kept in the metadata.
     */
    protected TreeSet<VertexRecoResult<V>> m_tsSortedResults;
    protected WeightCalculator<V, E, VertexRecoResult<V>> m_weightCalculator;
    /**
     * When true, each score is divided by the number of start node sets that reached the vertex,
     * favouring vertices reached from many sets.
     */
    protected boolean m_bScoreBonus4ReachableStartSetCount = true;


    public VertexRecommender(BiGraph<V, E> graph,
            WeightCalculator<V, E, VertexRecoResult<V>> weightCalculator,
            WalkedPathsInterruptConfig interruptConfig)
    {
        m_graph = graph;
        m_weightCalculator = weightCalculator;
        m_interruptConfig = interruptConfig;
    }

    /**
     * Takes the minimum cheapest-path weight and divides it by the path count when the bonus is
     * on: weights 4 and 6 give min 4, then 4/2 = 2. The map always holds at least one path when
     * called, so getAsDouble does not fail.
     */
    protected float calculateFinalWeightCheapestNeighbour(ResultVertexMetadata resultVertexMetadata, boolean bonus4ReachableStartSets){
        Collection<CorePath> cCheapestPaths = resultVertexMetadata.hsExpander2CheapestPath.values();
        double dScore = cCheapestPaths.stream().mapToDouble(CorePath::getWeight).min().getAsDouble();
        if(bonus4ReachableStartSets){
            dScore /= cCheapestPaths.size();
        }
        return (float) dScore;
    }
    
    /**
     * Averages the per-expander cheapest weights, then divides by their count with the bonus:
     * weights 4 and 6 average 5, and 5/2 = 2.5.
     */
    protected float calculateFinalWeightPathCostAvg(ResultVertexMetadata resultVertexMetadata, boolean bonus4ReachableStartSets){
        Collection<CorePath> cCheapestPaths = resultVertexMetadata.hsExpander2CheapestPath.values();
        double dScore = cCheapestPaths.stream().mapToDouble(corePath -> corePath.getWeight()).average().getAsDouble();
        if(bonus4ReachableStartSets){
            dScore /= cCheapestPaths.size();
        }   
        return (float) dScore;
    }
    
    /**
     * Sums each expander's own walked count, as opposed to getCurrentNumberOfWalkedPaths, which
     * reports this class's loop counter.
     */
    public int getCurrentNumberOfExpandedPaths()
    {
        int iNumberOfExpandedPaths = 0;
        for (WeightedPathExpander<V, E> pathExpander : m_llPathExpanders4StartNodeSets) {
            iNumberOfExpandedPaths += pathExpander.getNumberOfWalkedPaths();
        }
        return iNumberOfExpandedPaths;
    }
    
    @Override
    public int getCurrentNumberOfWalkedPaths()
    {
        return m_iWalkedPathCount;
    }
    
    @Override
    public int getCurrentResultCount()
    {
        return m_tsSortedResults.size();
    }
    
    @Override
    public TreeSet<VertexRecoResult<V>> getCurrentResults()
    {
        // Returns the live set; the next search call replaces it with a new one.
        return m_tsSortedResults;
    }

    @Override
    public BiGraph<V, E> getGraph()
    {
        return m_graph;
    }
    
    public Scorer getScorer()
    {
        return m_scorer;
    }
    
    public boolean isScoreBonus4ReachableStartSetCount()
    {
        return m_bScoreBonus4ReachableStartSetCount;
    }
    
    @Override
    public SortedSet<VertexRecoResult<V>> search(List<Set<V>> startNodeSets)
    {
        return search(startNodeSets, 1); // reach at least ONE startnode set
    }
    
    /**
     * Each round takes one path from every unfinished expander, until all expanders are exhausted
     * or the interrupt fires. Vertices reached from fewer than minReachableStartNodeSetsCount sets
     * stay out of the results: with 3 sets and minimum 2, a vertex enters only once a second
     * expander reaches it.
     */
    public SortedSet<VertexRecoResult<V>> search(List<Set<V>> startNodeSets, int minReachableStartNodeSetsCount)
    {
        m_tsSortedResults = new TreeSet<>(new SaveNonEqualSetObjectsComparator());
        m_llPathExpanders4StartNodeSets = new LinkedList<>();
        m_hsResultVertex2Metadata = new HashMap<>();
        m_iWalkedPathCount = 0;
        // An empty list returns the empty set before startSearch is ever called on the interrupt
        // config.
        if(startNodeSets.size() == 0){
            return m_tsSortedResults;
        }
        for (Set<V> startNodeSet : startNodeSets) {
            m_llPathExpanders4StartNodeSets.add(new WeightedPathExpander<>(startNodeSet, m_graph, m_weightCalculator));
        }
        m_interruptConfig.startSearch();
        // Working copy, so exhausted expanders can be removed while the full list still serves
        // getCurrentNumberOfExpandedPaths.
        LinkedList<WeightedPathExpander<V, E>> llNonFinishedPathExpanders = new LinkedList<>(m_llPathExpanders4StartNodeSets);
        boolean bWalkedPathsOverLimit = false;
        nMainLoop:
        while(llNonFinishedPathExpanders.size() > 0){
            Iterator<WeightedPathExpander<V, E>> itNonFinishedPathExpanders = llNonFinishedPathExpanders.iterator();            
            nPathExpanders4Vertex:
            while (itNonFinishedPathExpanders.hasNext()) {
                WeightedPathExpander<V, E> currentUsedPathExpander = itNonFinishedPathExpanders.next();
                // Checked before every single path, so the search can stop partway through a
                // round.
                if (m_interruptConfig.interrupt(this)) {
                    break nMainLoop;
                }
                CorePath<V, E> nextCheapestPath;
                // Once the limit is hit the flag stays set, and every later step calls
                // getNextCheapestPath instead of getNextCheapestPathAndExpand for the rest of this
                // search.
                if (!bWalkedPathsOverLimit && getCurrentNumberOfWalkedPaths() < m_interruptConfig.getWalkedPathsCount4Interrupt()) {
                    nextCheapestPath = currentUsedPathExpander.getNextCheapestPathAndExpand();
                } else {
                    bWalkedPathsOverLimit = true;
                    nextCheapestPath = currentUsedPathExpander.getNextCheapestPath();
                }
                if (nextCheapestPath == null) {
                    // no next path found; expander can be removed from this point on
                    itNonFinishedPathExpanders.remove();
                    continue;
                }
                m_iWalkedPathCount ++;
                V resultVertex = nextCheapestPath.getEndVertex();
                
                // A path ending in any start node set is skipped, not only one ending in the
                // current expander's own set, so start nodes never become results.
                for(Set<V> startNodeSet : startNodeSets){
                    if(startNodeSet.contains(resultVertex)){
                        continue nPathExpanders4Vertex;
                    }
                }
                
                ResultVertexMetadata resultVertexMetadata = m_hsResultVertex2Metadata.get(resultVertex);
                if(resultVertexMetadata == null){
                    // no metadata means: this is the first time that this vertex appears as result
                    VertexRecoResult<V> resultContainer = new VertexRecoResult<>(resultVertex);
                    resultContainer.setWeight(nextCheapestPath.getWeight());
                    resultContainer.setCheapestPaths2StartNodeSetsFound(new LinkedList<>(Collections.singletonList(nextCheapestPath)));

                    // Keyed by expander object, so each start node set counts at most once towards
                    // the reachable count.
                    HashMap<WeightedPathExpander, CorePath> hsExpander2CheapestPath = CollectionUtilz.createHashMap(
                            currentUsedPathExpander, nextCheapestPath
                    );
                    // The weight is recorded even if the result is filtered or below the minimum;
                    // a later removal with that key then just finds nothing.
                    m_hsResultVertex2Metadata.put(resultVertex, new ResultVertexMetadata(resultContainer.getWeight(), hsExpander2CheapestPath));
                    
                    // With a minimum above 1 a first hit can never qualify, and the vertex waits
                    // for paths from further sets.
                    if(!m_weightCalculator.filterResult(resultContainer, m_tsSortedResults)
                            && 1 >= minReachableStartNodeSetsCount
                    ){   // condition added for this case: minStartNodeSetsCount = 1
                        m_tsSortedResults.add(resultContainer);
                    }
                } else {
                    // the vertex was already reached before
                    // now lets check, if the new path is an improvement for existing path in the corresponding expander
                    CorePath oldPath4currentExpander = resultVertexMetadata.hsExpander2CheapestPath.get(currentUsedPathExpander);
                    // An expander reaching the vertex for the first time adds an entry and raises
                    // the reachable count; otherwise only a strictly cheaper path replaces the
                    // stored one.
                    if(oldPath4currentExpander == null || nextCheapestPath.getWeight() < oldPath4currentExpander.getWeight()){
                        resultVertexMetadata.hsExpander2CheapestPath.put(currentUsedPathExpander, nextCheapestPath);
                    }
                    
                    // A new container is built rather than changing the stored one, since the tree
                    // set locates entries by weight and an in-place change would leave the old key
                    // unfindable.
                    VertexRecoResult<V> resultContainer = new VertexRecoResult<>(resultVertex);
                    if(m_scorer == Scorer.PathCostAvg){
                        resultContainer.setWeight(calculateFinalWeightPathCostAvg(resultVertexMetadata, m_bScoreBonus4ReachableStartSetCount));
                    } else { // scorer is of type CheapestNeighbour
                        resultContainer.setWeight(calculateFinalWeightCheapestNeighbour(resultVertexMetadata, m_bScoreBonus4ReachableStartSetCount));
                    }
                    resultContainer.setReachableStartNodeSetsCount(resultVertexMetadata.hsExpander2CheapestPath.size());
                    // Copied into a new list so the result does not share the live values view of
                    // the metadata map.
                    resultContainer.setCheapestPaths2StartNodeSetsFound(new ArrayList<>(resultVertexMetadata.hsExpander2CheapestPath.values()));

                    // If the new score is filtered out or the count is still too low, the old
                    // entry and fFinalWeight stay unchanged.
                    if(!m_weightCalculator.filterResult(resultContainer, m_tsSortedResults)
                            && resultContainer.getReachableStartNodeSetsCount() >= minReachableStartNodeSetsCount
                    ){
                        // The last weight recorded for this vertex, which the stored entry, if
                        // any, was added with.
                        float fOldFinalWeight = resultVertexMetadata.fFinalWeight;
                        m_tsSortedResults.remove(new VertexRecoResult<>(resultVertex, fOldFinalWeight, -1, null)); // weight matters for identifying the entry within tree set
                        m_tsSortedResults.add(resultContainer);
                        resultVertexMetadata.fFinalWeight = resultContainer.getWeight();
                    }  
                }
            }
        }

        return m_tsSortedResults;
    }

    @Override
    public SortedSet<VertexRecoResult<V>> search(V... startNodes)
    {
        return search(1, startNodes);
    }
    
    /**
     * Each vertex gets its own singleton set and expander, so the minimum counts individual start
     * nodes; a repeated vertex gets separate expanders.
     */
    @SafeVarargs
    public final SortedSet<VertexRecoResult<V>> search(int minReachableStartNodesCount, V... startNodes)
    {
        List<Set<V>> startNodeSets = new LinkedList<>();
        for (V vertex : startNodes) {
            startNodeSets.add(Collections.singleton(vertex));
        }
        return search(startNodeSets, minReachableStartNodesCount);
    }
    
    public void setResultEqualityWithoutRoots(boolean differentRootIsEqual)
    {
        m_bDifferentRootIsEqual = differentRootIsEqual;
    }

    /**
     * Returns this for chaining; applies from the next score recomputation in search.
     */
    public VertexRecommender<V, E> setScoreBonus4ReachableStartSetCount(boolean scoreBonus4ReachableStartSetCount)
    {
        m_bScoreBonus4ReachableStartSetCount = scoreBonus4ReachableStartSetCount;
        return this;
    }

    public VertexRecommender<V, E> setScorer(Scorer scorer)
    {
        m_scorer = scorer;
        return this;
    }
}
