package de.dfki.sds.genie;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;

import java.util.Collection;
import java.util.List;

/**
 * A fitness function in Java, used by {@link GenIe} instead of the external fitness executable.
 */
@FunctionalInterface
public interface FitnessCalculator
{
    /**
     * @param candidate  the candidate to evaluate; metadata may be written into candidate.getMetadata()
     * @param population the current population, null during the parameter independence check
     * @return the fitness score of the candidate
     */
    double calculateFitness(CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) throws Exception;


    /**
     * Hands a population of any candidate subtype to {@link #calculateFitness(CandidateVectorWithMetadata, List)},
     * which only reads it.
     */
    @SuppressWarnings("unchecked")
    default double calculateFitness(CandidateVectorWithMetadata candidate, Collection<? extends CandidateVectorWithMetadata> population) throws Exception
    {
        return calculateFitness(candidate, (List<CandidateVectorWithMetadata>) (List<?>) population);
    }
}
