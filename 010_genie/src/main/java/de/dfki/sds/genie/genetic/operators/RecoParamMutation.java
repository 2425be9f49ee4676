/*
 * Watchmaker mutation operator that maps each selected candidate to one new candidate. Each vector
 * position is independently reset, with the configured probability, to a uniformly drawn value
 * from its value space. The optimizer then adjusts the mutant vector with
 * replaceIndependentParamValsWithBestOnes. The result is a deep clone of the candidate carrying
 * the new vector, and the input candidates are left unmodified.
 */
package de.dfki.sds.genie.genetic.operators;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;
import de.dfki.sds.genie.genetic.GeneticParamOptimizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.uncommons.maths.number.ConstantGenerator;
import org.uncommons.maths.number.NumberGenerator;
import org.uncommons.maths.random.Probability;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;

/**
 * mutates each param with the given probability to a random value of its value space
 */
public class RecoParamMutation implements EvolutionaryOperator<CandidateVectorWithMetadata>
{
  private final GeneticParamOptimizer m_geneticParamOptimizer;
  /**
   * Asked once per vector position, so a non-constant generator can give each param a different
   * probability.
   */
  protected final NumberGenerator<Probability> mutationProbability;
  
  public RecoParamMutation(GeneticParamOptimizer geneticParamOptimizer, NumberGenerator<Probability> mutationProbability)
  {
    m_geneticParamOptimizer = geneticParamOptimizer;
    this.mutationProbability = mutationProbability;
  }
  
  public RecoParamMutation(GeneticParamOptimizer geneticParamOptimizer, Probability mutationProbability)
  {
    // Wraps a fixed probability so both constructors share the generator-based path.
    this(geneticParamOptimizer, new ConstantGenerator<>(mutationProbability));
  }
  
  @Override
  public List<CandidateVectorWithMetadata> apply(List<CandidateVectorWithMetadata> selectedCandidates, Random rng)
  {
    List<CandidateVectorWithMetadata> mutatedPopulation = new ArrayList<>(selectedCandidates.size());
    
    for (CandidateVectorWithMetadata candidate : selectedCandidates)
    {
      mutatedPopulation.add(mutateCandidate(candidate, rng));
    }
    
    return mutatedPopulation;
  }
  
  protected CandidateVectorWithMetadata mutateCandidate(CandidateVectorWithMetadata candidate, Random rng)
  {
    ArrayList<String> lMutantVector = new ArrayList<>(candidate.getCandidateVector());
    
    for (int i = 0; i < lMutantVector.size(); i++)
    {
      // Each position is tested independently. With probability 0.1 and ten params, on average one
      // param changes.
      if (mutationProbability.nextValue().nextEvent(rng))
      {
        List<String> alphabet = m_geneticParamOptimizer.getParamName2DiscreteValSpace(i).discreteValSpace();
        // The draw is uniform over the whole value space and may pick the current value, leaving
        // the position unchanged. An empty value space makes nextInt throw.
        lMutantVector.set(i, alphabet.get(rng.nextInt(alphabet.size())));
      }
    }
    
    // The mutant list itself is passed, so any in-place change the optimizer makes ends up in the
    // returned candidate.
    m_geneticParamOptimizer.replaceIndependentParamValsWithBestOnes(lMutantVector);
    
    // Cloning keeps the parent's metadata on the mutant while the original candidate keeps its
    // vector.
    return candidate.cloneDeep().setCandidateVector(lMutantVector);
  }
}
