/*
 * Adapts BTreeEntityTool path weighting to subgraph search, and feeds subgraph filtering options
 * to the ShrinkingWeightCalculator base class. setConfig first configures the tool (penalty,
 * criteria, dynamic costs) and then reads the duplicate-node and similarity filter settings from
 * the same configuration.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.search.ShrinkingWeightCalculator;

import java.util.HashMap;

public class BTreeEntityWeightCalculator4SubgraphSearch extends ShrinkingWeightCalculator<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>
{
    /**
     * Each calculator owns its own tool, so configuring one instance leaves others unchanged.
     */
    BTreeEntityTool m_bTreeEntityTool = new BTreeEntityTool();
    
    @Override
    public float calculateWeight(BTreeMetadataVertex newEndVertex, BTreeMetadataEdge<BTreeMetadataVertex> newEndEdge, CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parentPath)
    {
        return m_bTreeEntityTool.calculateWeight(newEndVertex, newEndEdge, parentPath);
    }
    
    public BTreeEntityWeightCalculator4SubgraphSearch setConfig(MultiValueConfiguration config)
    {
        m_bTreeEntityTool.setConfig(config);
        
        // Only switches the filter on; a false value leaves a filter enabled earlier in place.
        if (config.getUniqueAsBoolean("filterDoubleNodeEntryGraphs"))
        {
            setFilterDoubleNodeEntryGraphs(true);
        }

        // A distance of 0 or less, or none, leaves fuzzy filtering as it was.
        int iEditDistance = config.getFirstAsInteger("filterSimilarGraphsEditDistance", 0);
        if (iEditDistance > 0)
        {
            // For example, filterSimilarGraphsEditDistance 2 sets a Levenshtein fuzzy filter with
            // distance 2.
            setFuzzyFilterDistance(iEditDistance, SimilarityType.LEVENSHTEIN_EDIT_DISTANCE);
        }

        return this;
    }

    public BTreeEntityWeightCalculator4SubgraphSearch setPathLengthPenalty(float pathLengthPenalty)
    {
        m_bTreeEntityTool.setPathLengthPenalty(pathLengthPenalty);
        return this;
    }

    public BTreeEntityWeightCalculator4SubgraphSearch setStaticCostOverlay(HashMap<String, Float> id2Weight)
    {
        m_bTreeEntityTool.setStaticCostOverlay(id2Weight);
        
        return this;
    }
}
