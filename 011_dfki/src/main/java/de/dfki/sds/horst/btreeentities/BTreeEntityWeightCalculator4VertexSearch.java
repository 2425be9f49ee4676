/*
 * Adapts BTreeEntityTool to vertex search, delegating both path weighting and result filtering to
 * one owned tool. It also declares RecoResultMetadata, the attribute criterion that the tool's
 * filter checks. The setters forward to the tool and return this, so configuration calls can be
 * chained before the search uses the calculator.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.recommendation.VertexRecoResult;
import de.dfki.sds.horst.graph.search.WeightCalculator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BTreeEntityWeightCalculator4VertexSearch extends WeightCalculator<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>, VertexRecoResult<BTreeMetadataVertex>>
{
    /**
     * One filter criterion: an attribute name and value, plus whether to match against the merged
     * B-tree metadata or the plain attribute values. Without equals or hashCode, a HashSet keeps
     * two criteria with equal fields as separate entries. This does not change filtering, since
     * any single match keeps a result.
     */
    public static class RecoResultMetadata
    {
        /**
         * Package-private, so BTreeEntityTool reads the fields directly.
         */
        String attName;
        String attValue;
        boolean checkBTreeMetadata;
        
        public RecoResultMetadata(String attName, String attValue, boolean checkBTreeMetadata)
        {
            this.attName = attName;
            this.attValue = attValue;
            this.checkBTreeMetadata = checkBTreeMetadata;
        }
    }

    BTreeEntityTool m_bTreeEntityTool = new BTreeEntityTool();

    @Override
    public float calculateWeight(BTreeMetadataVertex newEndVertex, BTreeMetadataEdge<BTreeMetadataVertex> newEndEdge, CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parentPath)
    {
        return m_bTreeEntityTool.calculateWeight(newEndVertex, newEndEdge, parentPath);
    }

    /**
     * @return filter result? (true/false)
     */
    @Override
    public boolean filterResult(VertexRecoResult<BTreeMetadataVertex> potentialResult, Set<VertexRecoResult<BTreeMetadataVertex>> currentResults)
    {
        // Returns true when the candidate matches none of the configured criteria, and false when
        // there are no criteria.
        return m_bTreeEntityTool.filterResult(potentialResult, currentResults);
    }

    public BTreeEntityWeightCalculator4VertexSearch setConfig(MultiValueConfiguration config)
    {
        m_bTreeEntityTool.setConfig(config);
        return this;
    }

    /**
     * Package-private, unlike the other setters.
     */
    BTreeEntityWeightCalculator4VertexSearch setPathLengthPenalty(float pathLengthPenalty)
    {
        m_bTreeEntityTool.setPathLengthPenalty(pathLengthPenalty);
        return this;
    }

    /**
     * Replaces all existing criteria with the given set, which the tool keeps rather than copies.
     */
    public BTreeEntityWeightCalculator4VertexSearch setRecoResultCriteria(HashSet<RecoResultMetadata> hsRecoResultCriteria)
    {
        m_bTreeEntityTool.setRecoResultCriteria(hsRecoResultCriteria);
        
        return this;
    }
    
    public BTreeEntityWeightCalculator4VertexSearch setRecoResultCriteria(RecoResultMetadata recoResultCriterium)
    {
        // Wraps the single criterion in a new set, replacing any earlier criteria.
        m_bTreeEntityTool.setRecoResultCriteria(new HashSet(Collections.singletonList(recoResultCriterium)));
        return this;
    }

    public BTreeEntityWeightCalculator4VertexSearch setStaticCostOverlay(HashMap<String, Float> id2Weight)
    {
        m_bTreeEntityTool.setStaticCostOverlay(id2Weight);
        return this;
    }
}
