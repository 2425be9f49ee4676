/*
 * Crossover for candidate vectors that uses Watchmaker's list crossover on the string vectors,
 * then wraps each of the two child vectors in a new candidate. Each child records both parents'
 * metadata and fitness scores, always in the order parent1, parent2.
 */
package de.dfki.sds.genie.genetic.operators;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.uncommons.watchmaker.framework.operators.AbstractCrossover;
import org.uncommons.watchmaker.framework.operators.ListCrossover;

public class CandidateVectorWithMetadataCrossover extends AbstractCrossover<CandidateVectorWithMetadata>
{
  /**
   * ListCrossover.mate is protected, so this subclass exposes it to let the outer class cross the
   * plain string vectors.
   */
  protected static class ListCrossoverPublic extends ListCrossover<String>
  {
    public List<List<String>> publicMate(List<String> parent1, List<String> parent2,
                                         int numberOfCrossoverPoints, Random rng)
    {
      return mate(parent1, parent2, numberOfCrossoverPoints, rng);
    }
  }
  
  protected ListCrossoverPublic m_listCrossover = new ListCrossoverPublic();
  
  public CandidateVectorWithMetadataCrossover()
  {
    // Fixes the crossover to one crossover point.
    super(1);
  }
  
  @Override
  protected List<CandidateVectorWithMetadata> mate(CandidateVectorWithMetadata parent1,
                                                   CandidateVectorWithMetadata parent2,
                                                   int numberOfCrossoverPoints,
                                                   Random rng)
  {
    // Returns two child vectors, and each position comes from one parent or the other. The two
    // parent vectors should have equal length and param order.
    List<List<String>> lVectors = m_listCrossover.publicMate(parent1.getCandidateVector(),
                                                             parent2.getCandidateVector(),
                                                             numberOfCrossoverPoints, rng);
    
    // Both children take their param names from parent1, so parent2 is expected to use the same
    // param order.
    CandidateVectorWithMetadata offspring1 = new CandidateVectorWithMetadata(parent1.getCandidateVectorParamNames()).setCandidateVector(lVectors.get(0));
    CandidateVectorWithMetadata offspring2 = new CandidateVectorWithMetadata(parent1.getCandidateVectorParamNames()).setCandidateVector(lVectors.get(1));
    
    // Copying the metadata into new HashMaps means a child never holds the parent's map object, so
    // later changes to one map do not reach the other. The values in the maps are still shared.
    offspring1.setParentMetadata(Arrays.asList(new HashMap<>(parent1.getMetadata()), new HashMap<>(parent2.getMetadata())));
    offspring1.setParentScores(Arrays.asList(parent1.getFitnessScore(), parent2.getFitnessScore()));
    offspring2.setParentMetadata(Arrays.asList(new HashMap<>(parent1.getMetadata()), new HashMap<>(parent2.getMetadata())));
    offspring2.setParentScores(Arrays.asList(parent1.getFitnessScore(), parent2.getFitnessScore()));
    
    return Arrays.asList(offspring1, offspring2);
  }
}
