/*
 * Watchmaker island observer and evolutionary operator bound to a GeneticParamOptimizer, in which
 * every hook does nothing or returns its input unchanged. Subclasses override only the hooks they
 * need.
 */
package de.dfki.sds.genie.genetic;

import java.util.List;
import java.util.Random;

import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.islands.IslandEvolutionObserver;

/**
 * 
 * Template implementation for the observer and a default eval operator. Feel free to copy this to another place and fill the operations with your needs.
 * 
 */
public class GeneticParamOptimizerGod implements IslandEvolutionObserver<CandidateVectorWithMetadata>, EvolutionaryOperator<CandidateVectorWithMetadata> 
{
    /**
     * Optimizer given at construction, exposed to subclasses and through the getter.
     */
    protected final GeneticParamOptimizer m_geneticParamOptimizer;

    public GeneticParamOptimizerGod(GeneticParamOptimizer geneticParamOptimizer)
    {
        m_geneticParamOptimizer = geneticParamOptimizer;
    }

    /**
     * Returns the initial candidate as given; an override can check or replace it.
     */
    public CandidateVectorWithMetadata proofInitialCandidate(CandidateVectorWithMetadata initialCandidate)
    {
        return initialCandidate;
    }

    @Override
    public void populationUpdate(PopulationData<? extends CandidateVectorWithMetadata> data)
    {
        //nop
    }

    public void islandPopulationUpdate(int islandIndex, PopulationData<? extends CandidateVectorWithMetadata> data)
    {
        //nop
    }

    /**
     * Returns the evaluated population unchanged; an override can filter or adjust it.
     */
    public List<EvaluatedCandidate<CandidateVectorWithMetadata>> proofEvaluatedPopulation(List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatedPopulation)
    {
        return evaluatedPopulation;
    }

    /**
     * As an operator it returns the same list instance, so the offspring pass on unaltered.
     */
    @Override
    public List<CandidateVectorWithMetadata> apply(List<CandidateVectorWithMetadata> mutatedAndCrossoveredOffspringCandidates, Random rng)
    {
        return mutatedAndCrossoveredOffspringCandidates;
    }

    public GeneticParamOptimizer getGeneticParamOptimizer()
    {
        return m_geneticParamOptimizer;
    }
}
