/*
 * Hill-climbing step on an evaluated population. proofEvaluatedPopulation ranks the candidates
 * with isBetter, takes the best N and replaces each with the result of hillClimbing4Candidate.
 * Hill climbing builds neighbours by moving one param at a time to an adjacent value in its value
 * space. For numeric params this is the numerically sorted space; for others it is the list order.
 * The neighbours are scored in parallel through the cached fitness evaluator, and the climb moves
 * only on a strict improvement. Whether an index is numeric is computed once and cached in a map
 * that isNumberParam and getNumberValSpace share. The limits come from the genetic config.
 */
package de.dfki.sds.genie.genetic.operators;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;
import de.dfki.sds.genie.genetic.GeneticParamOptimizer;
import de.dfki.sds.genie.genetic.GeneticParamOptimizerGod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;

public class HillClimbingGod extends GeneticParamOptimizerGod
{
  /**
   * Two index-aligned lists: the parsed numbers in ascending order and the original strings in the
   * same order. Both lists are empty when the param is not numeric.
   */
  public static record NumberValSpace(List<Double> sortedValSpaceAsNumbers, List<String> sortedValSpaceAsOriginStrings)
  {}
  
  protected boolean m_bOnlyNumberParams = true;
  /**
   * Lazy cache filled by isNumberParam, keyed by vector index. An entry with empty lists marks a
   * non-numeric param.
   */
  protected HashMap<Integer, NumberValSpace> m_hsParamIndex2NumberValSpace = new HashMap<>();
  /**
   * Number of neighbourhood passes per candidate. A value of 0 or less disables hill climbing in
   * proofEvaluatedPopulation.
   */
  protected int m_iMaxIterationsPerGeneration = 3;
  /**
   * How many of the best-scoring candidates are climbed. A value of 0 or less disables hill
   * climbing.
   */
  protected int m_iTopNCandidates = 1;
  
  public HillClimbingGod(GeneticParamOptimizer geneticParamOptimizer)
  {
    super(geneticParamOptimizer);
    
    m_iTopNCandidates = m_geneticParamOptimizer.getGeneticRunConfig().m_geneticConfig.getUniqueAsInteger("hillClimbingMutationBestCandidatesCount");
    m_iMaxIterationsPerGeneration = m_geneticParamOptimizer.getGeneticRunConfig().m_geneticConfig.getUniqueAsInteger("hillClimbingMaxNeighbourIterations");
    m_bOnlyNumberParams = m_geneticParamOptimizer.getGeneticRunConfig().m_geneticConfig.getUniqueAsBoolean("hillClimbingOnlyForNumberParams");
    
    LoggerFactory.getLogger(HillClimbingGod.class.getName()).debug("HillClimbingGod initialized with topNCandidates=" + m_iTopNCandidates + ", maxIterationsPerGeneration="
      + m_iMaxIterationsPerGeneration + ", onlyNumberParams=" + m_bOnlyNumberParams);
  }
  
  protected NumberValSpace getNumberValSpace(int iVectorIndex)
  {
    // isNumberParam always stores an entry for the index, so the get below finds one.
    if (!m_hsParamIndex2NumberValSpace.containsKey(iVectorIndex))
    {
      isNumberParam(iVectorIndex); // fills the map
    }
    
    return m_hsParamIndex2NumberValSpace.get(iVectorIndex);
  }
  
  /**
   * performs hill-climbing for a single candidate to find a better score in the neighbourhood.
   * only applies a change with an enhanced score. stops if no change in one iteration resulted in a better score,
   * no neighbour could be evaluated or the max number of iterations was reached.<br>
   * changes are done to number params (next lower/higher value of the sorted value space) and, unless restricted
   * to number params, to any other param (previous/next value in its value space).
   * 
   * @param candidateEvaluated the candidate to start from
   * @param populationEvaluated the current population, used for the fitness evaluation
   * @return a clone of the best neighbour found, with its vector, score and metadata, or the given candidate if there was no enhancement
   */
  protected EvaluatedCandidate<CandidateVectorWithMetadata> hillClimbing4Candidate(EvaluatedCandidate<CandidateVectorWithMetadata> candidateEvaluated,
                                                                                   List<EvaluatedCandidate<CandidateVectorWithMetadata>> populationEvaluated)
  {
    // The population is unwrapped once and passed to every fitness call for the neighbours.
    final List<CandidateVectorWithMetadata> lPopulation = populationEvaluated.stream().map(EvaluatedCandidate::getCandidate).toList();
    
    LoggerFactory.getLogger(HillClimbingGod.class.getName()).debug("Starting HillClimbing for candidate "
      + candidateEvaluated.getCandidate().getCandidateVector()
      + " with score " + candidateEvaluated.getFitness()
      + ". Will iterate max " + m_iMaxIterationsPerGeneration + " times"
      + ", onlyNumberParams:" + m_bOnlyNumberParams);
    
    // Copying the vector keeps the start candidate's own list untouched while the neighbours are
    // built.
    ArrayList<String> lCurrentBestVector = new ArrayList<>(candidateEvaluated.getCandidate().getCandidateVector());
    double dCurrentBestScore = candidateEvaluated.getFitness();
    CandidateVectorWithMetadata currentBestCandidate = candidateEvaluated.getCandidate();
    int iIteration = 0;
    
    // iIteration is declared outside the loop so the log can report it. Each break increments it
    // first because the for-increment is skipped. Example: if no neighbour beats the start in the
    // first pass, the log reports 1 iteration.
    for (iIteration = 0; iIteration < m_iMaxIterationsPerGeneration; iIteration++)
    {
      List<ArrayList<String>> lNeighbours4Current = new ArrayList<>();
      
      for (int iParam = 0; iParam < lCurrentBestVector.size(); iParam++)
      {
        // When restricted to number params, non-numeric params get no neighbours. The first
        // isNumberParam call for an index also fills the cache.
        if (!m_bOnlyNumberParams || isNumberParam(iParam))
        {
          if (isNumberParam(iParam))
          {
            NumberValSpace valSpace = getNumberValSpace(iParam);
            // The current string is parsed and compared as a Double, so "5" and "5.0" both match
            // 5.0. For a value space of "10","2","5" sorted to 2,5,10 with current "5", the index
            // is 1 and the neighbours get "2" and "10".
            int iValSpaceIndex = valSpace.sortedValSpaceAsNumbers().indexOf(Double.parseDouble(lCurrentBestVector.get(iParam)));
            // The current value must be in the param's value space. Otherwise the exception aborts
            // this climb and the whole proofEvaluatedPopulation call.
            if (iValSpaceIndex == -1) throw new RuntimeException("This should not happen");
            // get +- 1 neighbour candidates
            
            if (iValSpaceIndex > 0)// n-1
            {
              // The original string from the value space is written back, not the parsed double,
              // so the vector keeps the value space's own spelling.
              ArrayList<String> lNeighbour = new ArrayList<>(lCurrentBestVector);
              lNeighbour.set(iParam, valSpace.sortedValSpaceAsOriginStrings().get(iValSpaceIndex - 1));
              lNeighbours4Current.add(lNeighbour);
            }
            
            if (iValSpaceIndex < valSpace.sortedValSpaceAsNumbers().size() - 1)// n+1
            {
              ArrayList<String> lNeighbour = new ArrayList<>(lCurrentBestVector);
              lNeighbour.set(iParam, valSpace.sortedValSpaceAsOriginStrings().get(iValSpaceIndex + 1));
              lNeighbours4Current.add(lNeighbour);
            }
          }
          else
          {
            // get +- 1 neighbour candidates
            List<String> alphabet = m_geneticParamOptimizer.getParamName2DiscreteValSpace(iParam).discreteValSpace();
            // Non-numeric params step through the value space in list order. The first and last
            // values each have only one neighbour.
            int iAlphabetIndex = alphabet.indexOf(lCurrentBestVector.get(iParam));
            if (iAlphabetIndex == -1) throw new RuntimeException("This should not happen");
            
            if (iAlphabetIndex > 0)
            {
              ArrayList<String> lNeighbour = new ArrayList<>(lCurrentBestVector);
              lNeighbour.set(iParam, alphabet.get(iAlphabetIndex - 1));
              lNeighbours4Current.add(lNeighbour);
            }
            
            if (iAlphabetIndex < alphabet.size() - 1)
            {
              ArrayList<String> lNeighbour = new ArrayList<>(lCurrentBestVector);
              lNeighbour.set(iParam, alphabet.get(iAlphabetIndex + 1));
              lNeighbours4Current.add(lNeighbour);
            }
          }
        }
      }
      
      // Neighbours are scored concurrently, so the fitness evaluator is called from several
      // threads at once. An evaluation that fails yields null and is filtered out. In the reduce,
      // equal scores keep n2, so the later neighbour in list order wins a tie.
      Optional<NeighbourWithScore> bestNeighbourOptional = lNeighbours4Current.parallelStream().map(lNeighbour ->
      {
        // Every neighbour is a deep clone of the start candidate, not of the current best, with
        // only its vector replaced.
        CandidateVectorWithMetadata neighbour = candidateEvaluated.getCandidate().cloneDeep().setCandidateVector(lNeighbour);
        
        try
        {
          double dFitness = m_geneticParamOptimizer.getCachedFitnessEvaluator().getFitness(neighbour, lPopulation);
          return new NeighbourWithScore(neighbour, dFitness);
        }
        catch(Exception e)
        {
          LoggerFactory.getLogger(HillClimbingGod.class.getName()).warn("Error while calculating fitness for neighbour " + neighbour + ". Will ignore this vector.", e);
          return null;
        }
      }).filter(Objects::nonNull).reduce((n1, n2) -> // evaluate neighbours and get the one with best score, if any
      {
        if (m_geneticParamOptimizer.getGeneticRunConfig().m_bLowerScoreIsBetter)
        {
          return n1.score() < n2.score() ? n1 : n2;
        }
        else
        {
          return n1.score() > n2.score() ? n1 : n2;
        }
      });
      
      // Empty when no neighbour was generated (for example, only single-value spaces or no numeric
      // params under the restriction) or when every evaluation failed.
      if (bestNeighbourOptional.isEmpty())
      {
        iIteration++;
        break;
      }
      
      CandidateVectorWithMetadata bestNeighbour = bestNeighbourOptional.get().neighbour();
      double dBestNeighbourScore = bestNeighbourOptional.get().score();
      
      // An equal score does not count as better, so the climb stops on a plateau instead of
      // wandering.
      if (!isBetter(dBestNeighbourScore, dCurrentBestScore))
      {
        iIteration++;
        break; // no better neighbour found
      }
      
      // new best as current best for next iteration
      lCurrentBestVector = new ArrayList<>(bestNeighbour.getCandidateVector());
      dCurrentBestScore = dBestNeighbourScore;
      currentBestCandidate = bestNeighbour;
    }
    
    // Only a strictly better score than the start replaces the candidate. Otherwise the original
    // entry object is returned.
    if (isBetter(dCurrentBestScore, candidateEvaluated.getFitness()))
    {
      LoggerFactory.getLogger(HillClimbingGod.class.getName()).debug("HillClimbing stopped after " + iIteration + " iterations. Score enhancement from "
        + candidateEvaluated.getFitness() + " to " + dCurrentBestScore);
      
      // new best candidate
      CandidateVectorWithMetadata bestAfterHillClimbing = currentBestCandidate.cloneDeep().setCandidateVector(lCurrentBestVector).setFitnessScore(dCurrentBestScore);
      // The returned candidate carries the improved score both inside the candidate and on the
      // EvaluatedCandidate wrapper.
      return new EvaluatedCandidate<>(bestAfterHillClimbing, dCurrentBestScore);
    }
    
    LoggerFactory.getLogger(HillClimbingGod.class.getName()).debug("HillClimbing stopped after " + iIteration + " iterations. No score enhancement.");
    // The same object is returned, so its identity is preserved for the caller.
    return candidateEvaluated;
  }
  
  /**
   * @return true if score a is better than score b: lower with lowerScoreIsBetter, else higher
   */
  protected boolean isBetter(double a, double b)
  {
    // Strict comparison, so two equal scores are never better than each other. This makes the sort
    // in proofEvaluatedPopulation treat them as equal.
    return m_geneticParamOptimizer.getGeneticRunConfig().m_bLowerScoreIsBetter ? a < b : a > b;
  }
  
  /**
   * A param is numeric if every value in its space parses as a double. A parse failure, either in
   * the sort comparator or in the map, stores an empty entry and returns false. Later calls are
   * answered from the cache.
   */
  protected boolean isNumberParam(int iVectorIndex)
  {
    if (m_hsParamIndex2NumberValSpace.containsKey(iVectorIndex))
    {
      return !m_hsParamIndex2NumberValSpace.get(iVectorIndex).sortedValSpaceAsNumbers().isEmpty();
    }
    
    try
    {
      // The strings are sorted by numeric value, so "10" comes after "9" rather than before "2".
      List<String> lValSpaceSorted = m_geneticParamOptimizer.getParamName2DiscreteValSpace(iVectorIndex).discreteValSpace().stream().sorted(Comparator.comparingDouble(Double::parseDouble)).toList();
      List<Double> lValSpaceAsDouble = lValSpaceSorted.stream().map(Double::parseDouble).toList();
      m_hsParamIndex2NumberValSpace.put(iVectorIndex, new NumberValSpace(lValSpaceAsDouble, lValSpaceSorted));
      return true;
    }
    catch (Exception e)
    {
      m_hsParamIndex2NumberValSpace.put(iVectorIndex, new NumberValSpace(Collections.emptyList(), Collections.emptyList()));
      return false;
    }
  }
  
  @Override
  public List<EvaluatedCandidate<CandidateVectorWithMetadata>> proofEvaluatedPopulation(List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatedPopulation)
  {
    // If either limit is 0 or less, the input list is returned as is.
    if (m_iTopNCandidates > 0 && m_iMaxIterationsPerGeneration > 0)
    {
      // get top n candidates by score
      final Set<Integer> sTopN = evaluatedPopulation.stream()
        .sorted((candidate1, candidate2) -> isBetter(candidate1.getFitness(), candidate2.getFitness()) ? -1 : isBetter(candidate2.getFitness(), candidate1.getFitness()) ? 1 : 0) // best first
        .limit(m_iTopNCandidates)
        .map(System::identityHashCode)
        .collect(Collectors.toSet());
      
      // The result keeps the size and order of the input population. Only the top-N entries may be
      // swapped for improved clones.
      List<EvaluatedCandidate<CandidateVectorWithMetadata>> lMutatedPopulation = new ArrayList<>(evaluatedPopulation.size());
      
      for (EvaluatedCandidate<CandidateVectorWithMetadata> candidate : evaluatedPopulation)
      {
        // Top-N membership is tracked by identityHashCode, so it is checked by object identity
        // rather than equals. The sort is stable, so among equal scores the earlier entries are
        // chosen. Example: with N=2 and scores 0.9, 0.5, 0.9 (higher is better), the first and
        // third are climbed.
        if (sTopN.contains(System.identityHashCode(candidate)))
        {
          // Each climb is evaluated against the original population, not against the partly
          // replaced one.
          lMutatedPopulation.add(hillClimbing4Candidate(candidate, evaluatedPopulation));
        }
        else
        {
          lMutatedPopulation.add(candidate);
        }
      }
      
      return lMutatedPopulation;
    }
    
    return evaluatedPopulation;
  }
}
