/*
 * Computes the cost of extending a search path by one edge and its target vertex, and decides
 * whether a candidate result is filtered out by attribute criteria. setConfig sets the path length
 * penalty and the filter criteria, and notes whether any entry carries a dynamic cost function. A
 * separate overlay map replaces static edge or vertex weights by id. calculateWeight adds the
 * parent path weight, the edge and node costs (static or overlaid, plus dynamic) and the penalty,
 * with Float.MAX_VALUE meaning the step is blocked. One BeanShell interpreter is shared by all
 * calls, so variables bound in one evaluation stay bound for the next.
 */
package de.dfki.sds.horst.btreeentities;

import bsh.Interpreter;

import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.horst.btreeentities.BTreeEntityWeightCalculator4VertexSearch.RecoResultMetadata;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.WeightedEntityContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BTreeEntityTool
{
    /**
     * Fallback for ids without a nested configuration, so the following lookup returns its default
     * and no script runs.
     */
    protected static final MultiValueConfiguration emptyConfig = new MultiValueConfiguration();

    public static void main(String[] strArgs)
    {
    }

    /**
     * Handed to the dynamic cost scripts as the variable graph.
     */
    public EntityIdsBiGraph m_graph;

    /**
     * Added once per step, so a path of three steps carries .9 of penalty on top of its edge and
     * node costs.
     */
    protected float m_fPathLengthPenalty = .3f;
    protected MultiValueConfiguration m_config = new MultiValueConfiguration();

    /**
     * Criteria for filterResult; an empty set keeps every result.
     */
    protected HashSet<RecoResultMetadata> m_sRecoResultMetadata = new HashSet();

    /**
     * Edge type ids and vertex ids share this one key space.
     */
    protected HashMap<String, Float> m_hsStaticCostOverlays_Id2Weight = new HashMap();

    protected Interpreter m_beanShellInterpreter = new Interpreter();
    /**
     * Lets calculateWeight skip the configuration lookups when no entry defines
     * dynamicCostFunctionBeanShell.
     */
    protected boolean m_bDynamicCostsExist = false;
    protected boolean m_bStaticCostOverlaysExist = false;

    /**
     * Calculates the weight of the parent path extended by the given edge and vertex: static costs (possibly
     * overlaid), dynamic costs from the configuration and the path length penalty.
     *
     * @return the new weight, or Float.MAX_VALUE if the step is blocked or the sum reaches the float maximum
     */
    public float calculateWeight(BTreeMetadataVertex newEndVertex, BTreeMetadataEdge<BTreeMetadataVertex> newEndEdge, CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parentPath)
    {
        // Any failure, including a script error, is rethrown wrapped in a RuntimeException.
        try
        {
            ///////////////////////////     EDGE      ///////////////////////////        
            float fStaticCost4Edge = newEndEdge.getWeight();

            if (m_bStaticCostOverlaysExist)
            {
                // Keyed by the edge type id, so one entry replaces the weight of every edge of
                // that type.
                Float fStaticCostOverlay4Edge = m_hsStaticCostOverlays_Id2Weight.get(newEndEdge.getEdgeTypeId());
                if (fStaticCostOverlay4Edge != null)
                {
                    fStaticCost4Edge = fStaticCostOverlay4Edge;
                }
            }

            // A static cost of Float.MAX_VALUE marks the edge as impassable; returning here skips
            // the dynamic cost script.
            if (fStaticCost4Edge == Float.MAX_VALUE)
            {
                return Float.MAX_VALUE;
            }

            float fDynamicCost4Edge = 0;

            if (m_bDynamicCostsExist)
            {
                // Configuration keys are edge type ids or vertex ids, each mapping to a nested
                // configuration.
                if (m_config.containsKey(newEndEdge.getEdgeTypeId()))
                {
                    String strDynamicCostFunctionBeanShell = m_config.getFirstAsConfiguration(newEndEdge.getEdgeTypeId(), emptyConfig).getFirstAsString("dynamicCostFunctionBeanShell", "");

                    if (StringUtils.notNullOrWhitespace(strDynamicCostFunctionBeanShell))
                    {
                        // A numeric string is used as a constant cost without running BeanShell,
                        // so "2.5" adds 2.5.
                        if (StringUtils.isFloat(strDynamicCostFunctionBeanShell))
                        {
                            fDynamicCost4Edge = Float.parseFloat(strDynamicCostFunctionBeanShell);
                        }
                        else
                        {
                            m_beanShellInterpreter.set("edge", newEndEdge);
                            m_beanShellInterpreter.set("node", newEndVertex);
                            m_beanShellInterpreter.set("path", parentPath);
                            m_beanShellInterpreter.set("graph", m_graph);
                            // Clears any cost left by an earlier script. A script must assign a
                            // float to cost, or the cast below throws.
                            m_beanShellInterpreter.unset("cost");
                            m_beanShellInterpreter.eval(strDynamicCostFunctionBeanShell);
                            fDynamicCost4Edge = (float) m_beanShellInterpreter.get("cost");
                        }
                    }
                }
            }

            ///////////////////////////     NODE      ///////////////////////////
            float fStaticCost4Node = newEndVertex.getWeight();

            if (m_bStaticCostOverlaysExist)
            {
                // Unlike the edge case, the node overlay is keyed by the vertex id itself.
                Float fStaticCostOverlay4Node = m_hsStaticCostOverlays_Id2Weight.get(newEndVertex.getId());
                if (fStaticCostOverlay4Node != null)
                {
                    fStaticCost4Node = fStaticCostOverlay4Node;
                }
            }


            if (fStaticCost4Node == Float.MAX_VALUE)
            {
                return Float.MAX_VALUE;
            }

            float fDynamicCost4Node = 0;

            if (m_bDynamicCostsExist)
            {
                if (m_config.containsKey(newEndVertex.getId()))
                {
                    String strDynamicCostFunctionBeanShell = m_config.getFirstAsConfiguration(newEndVertex.getId(), emptyConfig).getFirstAsString("dynamicCostFunctionBeanShell", "");

                    if (StringUtils.notNullOrWhitespace(strDynamicCostFunctionBeanShell))
                    {
                        if (StringUtils.isFloat(strDynamicCostFunctionBeanShell))
                        {
                            fDynamicCost4Node = Float.parseFloat(strDynamicCostFunctionBeanShell);
                        }
                        else
                        {
                            // Node scripts get different variable names than edge scripts and no
                            // path. The edge, node and path bindings from an earlier edge script
                            // are still present in the shared interpreter.
                            m_beanShellInterpreter.set("currentTraversalEdge", newEndEdge);
                            m_beanShellInterpreter.set("currentTraversalTargetNode", newEndVertex);

                            m_beanShellInterpreter.set("graph", m_graph);
                            m_beanShellInterpreter.unset("cost");
                            m_beanShellInterpreter.eval(strDynamicCostFunctionBeanShell);
                            fDynamicCost4Node = (float) m_beanShellInterpreter.get("cost");
                        }
                    }
                }
            }

            // Summed as a double so that going past the float maximum can be detected. For
            // example, parent 10 plus edge 1 plus node 2 plus penalty .3, with no dynamic costs,
            // gives 13.3.
            double dFinalWeight = parentPath.getWeight() + fStaticCost4Edge + fDynamicCost4Edge + fStaticCost4Node + fDynamicCost4Node + m_fPathLengthPenalty;

            // A sum at or beyond the float maximum is reported as blocked, the same as an
            // impassable edge or node.
            if (Float.MAX_VALUE <= dFinalWeight)
            {
                return Float.MAX_VALUE;
            }

            return (float) dFinalWeight;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return filter result? (true/false)
     */
    public boolean filterResult(WeightedEntityContainer<BTreeMetadataVertex> potentialResult, Set<? extends WeightedEntityContainer<BTreeMetadataVertex>> currentResults)
    {
        // Without criteria nothing is filtered.
        if (m_sRecoResultMetadata.isEmpty())
        {
            return false;
        }
        
        // The criteria are alternatives: the first one the entity satisfies keeps the result, and
        // only an entity matching none of them is filtered out (true).
        for (RecoResultMetadata recoResultMetadata : m_sRecoResultMetadata)
        {
            boolean bCheckBTreeMetadata = recoResultMetadata.checkBTreeMetadata;
            String strPredicate = recoResultMetadata.attName;
            String strPredicateValue = recoResultMetadata.attValue;

            if (bCheckBTreeMetadata)
            {
                // checkBTreeMetadata selects the merged lookup instead of the plain attribute
                // lookup below.
                if (potentialResult.getEntity().containsValueMerged(strPredicate, strPredicateValue))
                {
                    // has the wanted btree metadata, so it is kept.
                    return false;
                }
            }
            else
            {
                if (potentialResult.getEntity().containsValue(strPredicate, strPredicateValue, false))
                {
                    // has the wanted attribute value, so it is kept.
                    return false;
                }
            }
        }

        return true;
    }

    public float getPathLengthPenalty()
    {
        return m_fPathLengthPenalty;
    }

    public BTreeEntityTool setConfig(MultiValueConfiguration config)
    {
        // Overrides the default penalty of .3 when the key is given.
        m_fPathLengthPenalty = config.getFirstAsFloat("pathLengthPenalty", m_fPathLengthPenalty);

        // Clears the current set in place, which is the caller's own set if setRecoResultCriteria
        // was called before.
        m_sRecoResultMetadata.clear();
        // Each recoResultMetadataEntry sub-configuration gives one criterion built from its
        // attName, attValue and checkBTreeMetadata values.
        config.getAllAsConfiguration("recoResultMetadataEntry").forEach(s -> m_sRecoResultMetadata.add(new RecoResultMetadata(s.getUniqueAsString("attName"), s.getUniqueAsString("attValue"), s.getUniqueAsBoolean("checkBTreeMetadata"))));

        // The flag is only ever set to true, so once a configuration with a dynamic cost has been
        // given, it stays on for later calls.
        for (Map.Entry<String, ConfigurationValue> configEntry : config.entryList())
        {
            if (configEntry.getValue().isConfigurationValue() && configEntry.getValue().getAsConfiguration().containsKey("dynamicCostFunctionBeanShell"))
            {
                m_bDynamicCostsExist = true;
                break;
            }
        }

        // Kept so that calculateWeight can look up per-id cost functions.
        m_config = config;

        return this;
    }

    public BTreeEntityTool setPathLengthPenalty(float pathLengthPenalty)
    {
        m_fPathLengthPenalty = pathLengthPenalty;
        return this;
    }

    /**
     * Stores the given set itself, so later changes to it, or a later setConfig, affect the
     * caller's set.
     */
    public BTreeEntityTool setRecoResultCriteria(HashSet<RecoResultMetadata> recoResultMetadata)
    {
        m_sRecoResultMetadata = recoResultMetadata;
        return this;
    }

    public BTreeEntityTool setStaticCostOverlay(HashMap<String, Float> id2Weight)
    {
        m_hsStaticCostOverlays_Id2Weight = id2Weight;

        // A null or empty map turns the overlay lookups off, so calculateWeight never calls get on
        // a null map.
        m_bStaticCostOverlaysExist = m_hsStaticCostOverlays_Id2Weight != null && m_hsStaticCostOverlays_Id2Weight.size() > 0;

        return this;
    }
}
