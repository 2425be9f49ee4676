/*
 * Searches a space of discrete-valued parameters for a good value vector, using the Watchmaker
 * genetic framework around an abstract fitness function that subclasses implement. A run starts
 * with optimizeParams, which stores a GeneticRunConfig and lazily builds the ordered parameter
 * spaces in init. It then chains mutation, crossover and the registered god operators into one
 * evolution pipeline. Before evolving, an optional sweep varies one parameter at a time around the
 * first values, and the best values of parameters marked independent are written into every
 * randomly generated candidate. Fitness goes through ParamFitnessEvaluator, optionally wrapped by
 * a caching evaluator, and the winners gathered by a hall-of-fame observer supply the returned
 * candidate.
 */
package de.dfki.sds.genie.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.comparables.Number_Comparable_toStringComparator;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.math.StringHeatMap;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.genie.genetic.data.ParamName2DiscreteValSpace;
import de.dfki.sds.genie.genetic.operators.CandidateVectorWithMetadataCrossover;
import de.dfki.sds.genie.genetic.operators.HillClimbingGod;
import de.dfki.sds.genie.genetic.operators.RecoParamMutation;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uncommons.maths.random.MersenneTwisterRNG;
import org.uncommons.maths.random.Probability;
import org.uncommons.watchmaker.framework.CandidateFactory;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionEngine;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.SelectionStrategy;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.factories.AbstractCandidateFactory;
import org.uncommons.watchmaker.framework.islands.IslandEvolution;
import org.uncommons.watchmaker.framework.islands.RingMigration;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;
import org.uncommons.watchmaker.framework.selection.RouletteWheelSelection;
import org.uncommons.watchmaker.framework.selection.SigmaScaling;
import org.uncommons.watchmaker.framework.selection.StochasticUniversalSampling;
import org.uncommons.watchmaker.swing.evolutionmonitor.EvolutionMonitor;

/**
 * Subclasses supply only calculateFitness. A GeneticRunConfig must be set through one of the
 * public optimizeParams overloads before init or any accessor that calls it, or those throw
 * IllegalStateException.
 */
public abstract class GeneticParamOptimizer
{
	/**
	 * Holds the best value per parameter from the independence sweep, in vector position order,
	 * together with the formatted table that was logged.
	 */
	public record BestValues2Report(List<String> bestValues, String report){};
    /**
     * Non-static inner class, so it reads the enclosing optimizer's spaces, config and gods;
     * Watchmaker calls it to create random candidates for the first population.
     */
    public class ParamCandidateFactory extends AbstractCandidateFactory<CandidateVectorWithMetadata>
    {
        @Override
        public CandidateVectorWithMetadata generateRandomCandidate(Random rng)
        {
        	// Draws one value uniformly from each parameter's space in the map's insertion order,
        	// which is also the vector position order set up in init. An empty space makes nextInt
        	// throw IllegalArgumentException.
        	List<String> lCandidate = new ArrayList<>(m_lhsParamNames2DiscreteValSpace.size());
            for (Entry<String, List<String>> name2alphabet : m_lhsParamNames2DiscreteValSpace.entrySet())
            	lCandidate.add(name2alphabet.getValue().get(rng.nextInt(name2alphabet.getValue().size())));

			//maybe there is a better vector value alternative in lCandidateWithBestIndependentParamValues
			//but only if this param is configured as independent
			replaceIndependentParamValsWithBestOnes(lCandidate);
			
			// The candidate is wrapped only after independent values are written in, so the gods
			// below see the final vector. Each god may return a replacement candidate, and that
			// result goes to the next god in registration order.
			CandidateVectorWithMetadata candidate = new CandidateVectorWithMetadata(m_alParamNames).setCandidateVector(lCandidate);
			candidate.setParentMetadata(List.of(m_geneticRunConfig.m_firstGenerationParentMetadata));
			
			for(GeneticParamOptimizerGod god : getEvolutionaryGods())
				candidate = god.proofInitialCandidate(candidate);
			return candidate;
        }
    }

    /**
     * Delegates to calculateFitness and stores the computed score on the candidate itself, so it
     * can be read back even when the number returned to Watchmaker means something else.
     */
    public class ParamFitnessEvaluator implements FitnessEvaluator<CandidateVectorWithMetadata>
    {
    	protected boolean m_bInterruptIfException = false;
    	
        @Override
        public double getFitness(CandidateVectorWithMetadata candidate, List<? extends CandidateVectorWithMetadata> population)
        {
        	try
        	{			
				// In runtime-fitness mode Watchmaker receives the elapsed wall-clock milliseconds
				// of the calculation, and the real score is kept only on the candidate. For
				// example, a calculation taking 350 ms returns 350, whatever score it produced.
				if(m_geneticRunConfig.m_bRuntimeFitness)
				{
					long lStartTime = System.currentTimeMillis();
					double dCalculatedFitness = calculateFitness(candidate, population);
					candidate.setFitnessScore(dCalculatedFitness);
					
					return System.currentTimeMillis() - lStartTime;
				}				
				else
				{
					double dFitness = calculateFitness(candidate, population);
					candidate.setFitnessScore(dFitness);
					return dFitness;
				}
        	}
        	catch (Exception e)
        	{
        		//return the worst possible value to be able to ignore this candidate
        		if(m_bInterruptIfException)
        		{
        			// getFitness cannot declare checked exceptions, so the failure is logged and
        			// rethrown wrapped in an unchecked RuntimeException.
        			LoggerFactory.getLogger(ParamFitnessEvaluator.class).error("Error during fitness calculation", e);
        			throw new RuntimeException(e);
        		}
        		else
        		{
					// The extreme value is chosen by the isNatural direction, so the failed
					// candidate ranks at the bad end for the configured scoring sense.
					String strWorstScore = isNatural() ? "Double.MIN_VALUE" : "Double.MAX_VALUE";
        			LoggerFactory.getLogger(ParamFitnessEvaluator.class).error("Error during fitness calculation. Will return worst fitness score ("+strWorstScore+") to ignore candidate vector for now, but will not interrupt", e);
        			return isNatural() ? Double.MIN_VALUE : Double.MAX_VALUE;
        		}
        	}
        }

        /**
         * Watchmaker reads this to decide whether larger fitness values win. It mirrors the
         * lower-is-better flag of the run config and reads it on every call.
         */
        @Override
        public boolean isNatural()
        {
            return !m_geneticRunConfig.m_bLowerScoreIsBetter; //higher is better
        }
        
        public ParamFitnessEvaluator setInterruptIfException(boolean bInterruptIfException)
        {
			m_bInterruptIfException = bInterruptIfException;
			return this;
		}

    }
    
    protected static Logger log = LoggerFactory.getLogger(GeneticParamOptimizer.class);
    
    /**
     * Holds the parameter names in vector position order. Every new CandidateVectorWithMetadata
     * receives this list so its values can be named.
     */
    protected List<String> m_alParamNames;
    
    /**
     * Holds the same entries as m_lhsParamNames2DiscreteValSpace, but indexable by vector
     * position.
     */
    protected ArrayList<ParamName2DiscreteValSpace> m_alParamNames2DiscreteValSpace;
    /**
     * Set by the first init pass. After that the spaces, the observer and the added god are not
     * rebuilt, even if the config field is replaced later.
     */
    protected boolean m_bInitialized = false;
    /**
     * The evaluator chosen in optimizeParams: either the plain evaluator or a caching wrapper
     * around it. It stays null until optimizeParams reaches that step.
     */
    protected FitnessEvaluator<CandidateVectorWithMetadata> m_cachedFitnessEvaluator;
    protected ConfigurableFitnessEvaluationWorker m_fitnessEvaluationWorker;
    protected GeneticRunConfig m_geneticRunConfig = null;
    protected HallOfFameEvolutionObserver m_hallOfFameObserver;
    /**
     * Reverse of m_alParamNames: maps a parameter name to its index in every candidate vector.
     */
    protected HashMap<String, Integer> m_hsParamName2VectorPosition = new HashMap<>();
    
    /**
     * Independent parameters with their best values. These values can be used during genetic optimization of
     * the other, non independent parameters.
     */
    protected List<String> m_lCandidateWithBestIndependentParamValues = new ArrayList<>();
    /**
     * Operators that also observe evolution. init appends a HillClimbingGod, so after init the
     * list holds at least one god, placed after any god added earlier.
     */
    protected List<GeneticParamOptimizerGod> m_lGods = new LinkedList<>();
    
    /**
     * String = parameter name. List = the discrete values of this parameter
     */
    protected LinkedHashMap<String, List<String>> m_lhsParamNames2DiscreteValSpace;

	
    /**
     * For genetic extensions
     * @param evolutionGod
     * @return this
     */
    public GeneticParamOptimizer addEvolutionGod(GeneticParamOptimizerGod evolutionGod)
    {
        m_lGods.add(evolutionGod);
        return this;
    }
    
    /**
     * Implement this to return the fitness score of a given candidate vector.
     */
    protected abstract double calculateFitness(CandidateVectorWithMetadata candidate, List<? extends CandidateVectorWithMetadata> population) throws Exception;
	
	/**
	 * Reads the nested configuration under paramNames2DiscreteValSpaces and splits each value at
	 * commas. The entry order of that configuration becomes the vector position order, and the
	 * first listed value of each parameter serves as its default.
	 */
	protected LinkedHashMap<String, List<String>> createParamNames2DiscreteValSpaces()
	{
		if(m_geneticRunConfig == null)
			throw new IllegalStateException("Config is not set.");
		
		LinkedHashMap<String, List<String>> hsParamNames2DiscreteValSpace = new LinkedHashMap<>();
		
		MultiValueConfiguration paramNames2ValSpaces = m_geneticRunConfig.m_geneticConfig.getUniqueAsConfiguration("paramNames2DiscreteValSpaces");
		for(Entry<String, ConfigurationValue> paramName2ValSpace : paramNames2ValSpaces.entryList())
		{
			String strParamName = paramName2ValSpace.getKey();
			List<String> lValues = paramName2ValSpace.getValue().getAsParsedEnumString(",");
			hsParamNames2DiscreteValSpace.put(strParamName, lValues);
		}				

		return hsParamNames2DiscreteValSpace;
	}
	
	/**
	 * 
	 * @param sortByAttName Pass true to sort the entries according to the parameter name
	 * @param sortByVectorValue Pass true to sort the entries according to the parameter value (descending)
	 */
	public String formatCandidate(CandidateVectorWithMetadata candidate, boolean sortByAttName, boolean sortByVectorValue)
	{
		// Setting both sort flags at once is rejected, because only one ordering can be applied.
		if(sortByAttName && sortByVectorValue)
			throw new IllegalStateException("You can not sort according to criterias");
		
		// init is needed because the name lookup below uses m_alParamNames2DiscreteValSpace.
		init();
		LinkedHashMap<String, String> hsParamName2Value = new LinkedHashMap<String, String>();
		
		Iterator<String> itCandidate = candidate.getCandidateVector().iterator();
		Iterator<ParamName2DiscreteValSpace> itParamNames2DiscreteValSpace = m_alParamNames2DiscreteValSpace.iterator();
		// Pairs values with names by position, driven by the candidate's length. The vector must
		// be no longer than the parameter list, or the name iterator throws
		// NoSuchElementException.
		while(itCandidate.hasNext())
		{
			String strParamName = itParamNames2DiscreteValSpace.next().paramName();
			String strParamValue = itCandidate.next();
			hsParamName2Value.put(strParamName, strParamValue);
		}
		

		LinkedHashMap<String, String> hsParamName2ValueSorted = new LinkedHashMap<String, String>();	
		// Sorting copies the entries into a fresh LinkedHashMap, so that its toString keeps the
		// sorted order.
		if(sortByAttName)
		{
			hsParamName2Value.entrySet().stream()
			    .sorted(Entry.comparingByKey(new Number_Comparable_toStringComparator()))
			    .forEach(x -> hsParamName2ValueSorted.put(x.getKey(), x.getValue()));		    
			return hsParamName2ValueSorted.toString();
		}
		else if(sortByVectorValue)
		{
			hsParamName2Value.entrySet().stream()
			    .sorted(Entry.comparingByValue(new Number_Comparable_toStringComparator(false)))
			    .forEach(x -> hsParamName2ValueSorted.put(x.getKey(), x.getValue()));
			return hsParamName2ValueSorted.toString();
		}
		else
			return hsParamName2Value.toString();

	}

	public FitnessEvaluator<CandidateVectorWithMetadata> getCachedFitnessEvaluator()
	{
		return m_cachedFitnessEvaluator;
	}

	/**
	 * The first value of a parameter's space counts as its default, both here and in the
	 * independence sweep. An empty space makes get(0) throw IndexOutOfBoundsException.
	 */
	public String getDefaultParamValue(int paramVectorPosition)
	{
		return getParamName2DiscreteValSpace(paramVectorPosition).discreteValSpace().get(0);
	}

	public List<GeneticParamOptimizerGod> getEvolutionaryGods()
	{
		// Returns a read-only view over the live list, so gods added later are also visible
		// through a view returned earlier.
		return Collections.unmodifiableList(m_lGods);
	}
	
	public GeneticRunConfig getGeneticRunConfig()
	{
		return m_geneticRunConfig;
	}

	protected List<String> getIndependentParamNames()
	{
		if(m_geneticRunConfig == null)
			throw new IllegalStateException("Config is not set.");
		
		return m_geneticRunConfig.m_lIndependentParamNames;
	}
	
	/**
	 * Multiplies the space sizes of all parameters not marked independent, because those
	 * parameters are held at their best value. For example, spaces of 3 and 4 plus an independent
	 * 5 give 3 x 4 = 12; with no such parameters the result is 1. It reads the map directly, so
	 * init must have run first.
	 */
	public BigInteger getNonIndependentPermutationCount()
	{
        BigInteger biPermutations = BigInteger.valueOf(1);
        for(Entry<String, List<String>> strAtt2Vals : m_lhsParamNames2DiscreteValSpace.entrySet())
        {
        	if(m_geneticRunConfig.m_lIndependentParamNames.contains(strAtt2Vals.getKey()))
        		continue;
        	
        	biPermutations = biPermutations.multiply(BigInteger.valueOf(strAtt2Vals.getValue().size()));
        }
        return biPermutations;
	}
	
	public String getParamName(int paramVectorPosition)
	{
		return getParamName2DiscreteValSpace(paramVectorPosition).paramName();
	}
	
	public ParamName2DiscreteValSpace getParamName2DiscreteValSpace(int paramVectorPosition)
	{
		init();
		return m_alParamNames2DiscreteValSpace.get(paramVectorPosition);
	}
	
	/**
	 * 
	 * @return String = parameter name. List = the discrete values of this parameter
	 */
	public LinkedHashMap<String, List<String>> getParamNames2DiscreteValSpaces()
	{
		init();
		return m_lhsParamNames2DiscreteValSpace;
	}

	public List<String> getParamValues(int paramVectorPosition)
	{
		return getParamName2DiscreteValSpace(paramVectorPosition).discreteValSpace();
	}
	
	/**
	 * Returns null for an unknown name, which fails on unboxing wherever the result is used as an
	 * int index.
	 */
	public Integer getVectorIndex4Param(String paramName)
	{
		init();
		return m_hsParamName2VectorPosition.get(paramName);
	}
	
	/**
	 * One-at-a-time sweep: starting from a vector holding every parameter's default, each
	 * parameter in turn takes each of its values while all the others stay at default, and every
	 * such vector is scored. Besides returning the best value per parameter, it fills
	 * m_lCandidateWithBestIndependentParamValues, which ParamCandidateFactory later uses to fix
	 * the values of independent parameters.
	 */
	protected BestValues2Report independenceCheck()
	{
		init();
		
        // The sweep costs the sum of the space sizes, not their product; spaces of 3, 4 and 5 give
        // 12 evaluations. The caching wrapper gets this count for this phase, and optimizeParams
        // resets it before the genetic run.
        int iValueCount = m_alParamNames2DiscreteValSpace.stream()
    			.mapToInt(entry -> entry.discreteValSpace().size())
    			.sum();
        if(m_cachedFitnessEvaluator instanceof CachingFitnessEvaluatorWrapper)
        	((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).setPermutationCount(iValueCount);
        
		log.info("Will loop over {} parameter values, treating them as independent.", iValueCount);
		
		if(!m_geneticRunConfig.m_lIndependentParamNames.isEmpty())
			log.info("CAUTION: The best values of these parameters (marked as independent) will be used during the genetic run: {}", m_geneticRunConfig.m_lIndependentParamNames);
		
		
		// checked before the defaults below take the first value of every parameter
		for(String strParamName : m_lhsParamNames2DiscreteValSpace.keySet())
			if(getParamNames2DiscreteValSpaces().get(strParamName).isEmpty())
				throw new IllegalStateException(strParamName+" has no associated values configured.");

		// Baseline vector. toList returns an unmodifiable list, so each parameter below works on
		// its own ArrayList copy.
		List<String> lCandidateWithDefaults = m_alParamNames2DiscreteValSpace.stream()
				.map(paramName2ValSpace -> paramName2ValSpace.discreteValSpace().get(0))
				.toList();

		//fill with dummy values
		m_lCandidateWithBestIndependentParamValues.clear();
		// A null at a position means no fixed value, and replaceIndependentParamValsWithBestOnes
		// skips nulls. Matching the vector length is what lets that method act at all.
		m_alParamNames2DiscreteValSpace.forEach(entry -> {
			m_lCandidateWithBestIndependentParamValues.add(null);
		});
		List<String> lBestValues = new LinkedList<>();
		List<ParamValuesFitnessStats> lStats = new LinkedList<>();
		for(String strParamName : m_lhsParamNames2DiscreteValSpace.keySet())
		{
			var stats4param = new ParamValuesFitnessStats();
			lStats.add(stats4param);
			stats4param.paramName = strParamName;

			// A fresh copy per parameter keeps the value set for the previous parameter from
			// leaking into this one. Inside the value loop, the same slot is overwritten for each
			// value.
			List<String> lCandidate4Param = new ArrayList<>(lCandidateWithDefaults);
			List<String> lValues4Param = getParamNames2DiscreteValSpaces().get(strParamName);
			
			stats4param.defaultValue = getDefaultParamValue(getVectorIndex4Param(strParamName));

			log.info("Check '{}' as independent. {} values: {}", strParamName, lValues4Param.size(), lValues4Param);
			
			for(String strParamValue : lValues4Param)
			{
				try
				{
					lCandidate4Param.set(getVectorIndex4Param(strParamName), strParamValue);
					
					CandidateVectorWithMetadata candidate = new CandidateVectorWithMetadata(m_alParamNames).setCandidateVector(lCandidate4Param);
					candidate.setParentMetadata(List.of(m_geneticRunConfig.m_firstGenerationParentMetadata));
					
					// Gods may alter the vector, so the scored candidate can differ from the plain
					// one-parameter variation.
					for(GeneticParamOptimizerGod god : getEvolutionaryGods())
						candidate = god.proofInitialCandidate(candidate);
					
					// A deep clone is scored instead of the candidate itself. The population
					// argument is null because this phase has no population.
					CandidateVectorWithMetadata clone = candidate.cloneDeep();
					double dFitness = m_cachedFitnessEvaluator.getFitness(clone, null);
					log.debug("Calculated fitness {} for candidate: {}", dFitness, formatCandidate(candidate, false, false));
					
					// NaN and infinite scores are left out of the per-value map, so they take no
					// part in the statistics or the choice of best value.
					if(Double.isNaN(dFitness) || Double.isInfinite(dFitness))
					{
						log.warn("CAUTION: Calculated fitness {} for candidate: {}. Will ignore this parameter value in succeeding calculations", dFitness, formatCandidate(candidate, false, false));
						continue;
					}
					
					stats4param.paramValue2FitnessTreeMap.put(strParamValue, dFitness);
				}
				catch(Exception e)
				{
					// A failed value is logged and skipped unless the config asks to interrupt, in
					// which case the exception propagates out of the sweep.
					log.error("Error", e);
					if(m_geneticRunConfig.m_bInterruptIfException)
						throw e;
				}
			}
			
			// All three statistics are computed over the surviving fitness values only, meaning
			// values that neither threw nor scored NaN or infinity.
			stats4param.fitnessEntropyImpact = 1.0F - MathUtilz.entropy4Bins(stats4param.paramValue2FitnessTreeMap.values(), true);
			stats4param.fitnessStandardDeviation = MathUtilz.standardDeviation(stats4param.paramValue2FitnessTreeMap.values());
			stats4param.fitnessDeviationImpact = MathUtilz.deviationImpact(stats4param.paramValue2FitnessTreeMap.values());

			// The best is the minimum when lower scores are better, otherwise the maximum. With
			// scores {a=0.4, b=0.7} and higher-is-better, bestFitness is 0.7 and bestValue is b.
			// An empty map, where every value failed or was skipped, makes Collections.min or max
			// throw NoSuchElementException.
			stats4param.bestFitness = m_geneticRunConfig.m_bLowerScoreIsBetter ? Collections.min(stats4param.paramValue2FitnessTreeMap.values()) : Collections.max(stats4param.paramValue2FitnessTreeMap.values());
			stats4param.bestValue = m_geneticRunConfig.m_bLowerScoreIsBetter ? stats4param.paramValue2FitnessTreeMap.entrySet().stream().min(Entry.comparingByValue()).get().getKey() : stats4param.paramValue2FitnessTreeMap.entrySet().stream().max(Entry.comparingByValue()).get().getKey(); //extract the first one		    
			
			String strLog = String.format("Best value for independent parameter %s: %s => fitness %.2f.\n", strParamName, stats4param.bestValue, stats4param.bestFitness);
			strLog += String.format("All fitness values for '%s': %s", strParamName, stats4param.paramValue2FitnessTreeMap.toString());
			log.info(strLog);
			
			// Only parameters marked independent get a fixed value for the genetic run; all others
			// keep null and stay free.
			if(m_geneticRunConfig.m_lIndependentParamNames.contains(strParamName))
				m_lCandidateWithBestIndependentParamValues.set(getVectorIndex4Param(strParamName), stats4param.bestValue);
			
			// Values are collected in key order, which matches vector positions, so the list forms
			// a complete candidate vector.
			lBestValues.add(stats4param.bestValue);
		}
		
		
		List<ParamValuesFitnessStats> lStats4VectorIndicesSorted;
		// Rows are ordered best first: ascending best fitness when lower is better, descending
		// otherwise. The row number printed in the table is this rank, not the vector position.
		if(m_geneticRunConfig.m_bLowerScoreIsBetter)
			lStats4VectorIndicesSorted = lStats.stream()
				    .sorted(Comparator.comparing(stats -> stats.bestFitness))
				    .collect(Collectors.toList());
		else
			lStats4VectorIndicesSorted = lStats.stream()
				    .sorted(Comparator.comparing((ParamValuesFitnessStats stats)  -> stats.bestFitness).reversed())
				    .collect(Collectors.toList());
		
		
		StringBuilder strbReport = new StringBuilder(">>Parameter independence fitness analysis. For each checked attribute value, all other attribute values were set to their default value.<<\n");
		StringBuilder strbHead = new StringBuilder();
		StringBuilder strbTable = new StringBuilder();
		
		// The name width keeps the Name column aligned. getAsInt here and get below throw
		// NoSuchElementException when there are no parameters.
		int iMaxAttNameLength = lStats4VectorIndicesSorted.stream().mapToInt(s -> s.paramName.length()).max().getAsInt();

		HashMap<Number, String> hsBestFitLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream().map(s -> s.bestFitness).collect(Collectors.toList()), null, 4);
		HashMap<Number, String> hsEntropyLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream().map(s -> s.fitnessEntropyImpact).collect(Collectors.toList()), null, 4);
		HashMap<Number, String> hsDevImpactLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream().map(s -> s.fitnessDeviationImpact).collect(Collectors.toList()), null, 4);
		
		int iMaxColumnWidth = lStats4VectorIndicesSorted.stream()
			.map(stats1 -> StringHeatMap.determineColumnWidth(stats1.paramValue2FitnessTreeMap, 4))
			.max(Comparator.naturalOrder()).get(); 

		// The largest fitness over all parameters' values is passed to every row's heatmap, so all
		// rows share the same reference value.
		Double dMaxHeatmapValue = lStats4VectorIndicesSorted.stream()
				.map(stats1 -> CollectionUtilz.getMaxValueEntry(stats1.paramValue2FitnessTreeMap).getValue())
				.max(Comparator.naturalOrder()).get();
		
		boolean bFirst = true;
		for(int i = 0; i < lStats4VectorIndicesSorted.size(); i++)
		{
			ParamValuesFitnessStats stats = lStats4VectorIndicesSorted.get(i);
			
			
			// Header text is appended only while the first row is built, so each column label is
			// written exactly once.
			if(bFirst)
				strbHead.append(String.format("     | %"+iMaxAttNameLength+"s | ", "Name"));
			strbTable.append(String.format("%4s | %"+iMaxAttNameLength+"s | ", i, stats.paramName));
			
			if(bFirst)
				strbHead.append("BestFitness | ");
			String strLabel = hsBestFitLabels.get(stats.bestFitness);
			// The width passed to fixAnsiPad matches the header label length: 11 for BestFitness,
			// 13 for EntropyImpact and 15 for DeviationImpact below.
			strbTable.append(String.format("%"+StringHeatMap.fixAnsiPad(strLabel, 11)+"s | ", strLabel));

			if(bFirst)
				strbHead.append("EntropyImpact | ");
			strLabel = hsEntropyLabels.get(stats.fitnessEntropyImpact);
			strbTable.append(String.format("%"+StringHeatMap.fixAnsiPad(strLabel, 13)+"s | ", strLabel));

			if(bFirst)
				strbHead.append("StdDeviation | ");
			strbTable.append(String.format("%12.2f | ", stats.fitnessStandardDeviation));

			if(bFirst)
				strbHead.append("DeviationImpact | ");
			strLabel = hsDevImpactLabels.get(stats.fitnessDeviationImpact);
			strbTable.append(String.format("%"+StringHeatMap.fixAnsiPad(strLabel, 15)+"s | ", strLabel));

			if(bFirst)
				strbHead.append("DefaultValue | ");
			strLabel = stats.defaultValue;
			strbTable.append(String.format("%12s | ", strLabel));

			
			if(bFirst)
				strbHead.append("Value fitness heatmap");
			// The best value is passed as the set of entries to highlight in this row's heatmap.
			String strHeatMap = StringHeatMap.heatMap(stats.paramValue2FitnessTreeMap, CollectionUtilz.createHashSet(stats.bestValue), 4, null, null, dMaxHeatmapValue, false, false, iMaxColumnWidth);
			strbTable.append(String.format("%21s \n", strHeatMap));
			
			bFirst = false;
		}
		

		strbReport.append(strbHead)
			.append('\n')
			.append(strbTable);
		
		log.info(strbReport.toString());
		
		return new BestValues2Report(lBestValues, strbReport.toString());
	}

	/**
	 * Builds four structures in one pass: the name-ordered map, its indexable copy, the
	 * name-to-position map and the names list, so all four agree on positions. It also creates the
	 * hall-of-fame observer and registers the HillClimbingGod. Later calls return at once.
	 */
	protected GeneticParamOptimizer init()
	{
		if(m_bInitialized)
			return this;
		if(m_geneticRunConfig == null)
			throw new IllegalStateException("Config is not set.");
		m_bInitialized = true;
		
		m_lhsParamNames2DiscreteValSpace = createParamNames2DiscreteValSpaces();
		

		m_alParamNames2DiscreteValSpace = new ArrayList<>(m_lhsParamNames2DiscreteValSpace.size());
		m_alParamNames = new ArrayList<>(m_lhsParamNames2DiscreteValSpace.size());
		

		int i = 0;
        for (Entry<String, List<String>> paramName2ValSpace : m_lhsParamNames2DiscreteValSpace.entrySet())
		{
			m_alParamNames2DiscreteValSpace.add(new ParamName2DiscreteValSpace(paramName2ValSpace.getKey(), paramName2ValSpace.getValue()));
			m_hsParamName2VectorPosition.put(paramName2ValSpace.getKey(), i++);
			m_alParamNames.add(paramName2ValSpace.getKey());
		}

        m_hallOfFameObserver = new HallOfFameEvolutionObserver(this);
        addEvolutionGod(new HillClimbingGod(this));
        
        System.getProperty("logback.configurationFile");
        return this;
	}
	
	/**
	 * Requires m_geneticRunConfig to be set, which the public overloads do. Steps run in a fixed
	 * order: init, operator pipeline, evaluator choice, random source, optional independence
	 * sweep, then evolution. The sweep must come before evolution because it fills the fixed
	 * values that the candidate factory applies.
	 */
	protected CandidateVectorWithMetadata optimizeParams()
	{
		try
		{
			long lStartTime = System.currentTimeMillis();
			
			init();
			
	        ParamCandidateFactory factory = new ParamCandidateFactory();
	        List<EvolutionaryOperator<CandidateVectorWithMetadata>> lEvolutionaryOperators = new LinkedList<>();
	        
	        // The pipeline applies mutation, then crossover, then every god in order, so gods see
	        // the offspring of the two built-in operators.
	        lEvolutionaryOperators.add(new RecoParamMutation(this, new Probability(m_geneticRunConfig.m_mutationProbability)) );
	        lEvolutionaryOperators.add(new CandidateVectorWithMetadataCrossover());
	        
	        
	        lEvolutionaryOperators.addAll(getEvolutionaryGods());

	        EvolutionPipeline pipeline = new EvolutionPipeline(lEvolutionaryOperators);
			
	        //fall back to 10^9 if the permutation count exceeds the long range
	        BigInteger biPermutations = getNonIndependentPermutationCount();
	        long lPermutations;
	        try
	        {
	        	// longValueExact throws ArithmeticException beyond the long range. For example, 40
	        	// parameters of 10 values give 10^40, so 1,000,000,000 is used as the permutation
	        	// count instead.
	        	lPermutations = biPermutations.longValueExact();
	        }
	        catch(Exception ignore)
	        {
	        	lPermutations = Double.valueOf(Math.pow(10, 9)).longValue();
	        }
	        
	        
			// Caching is left out when fitness measures runtime or when the config disables the
			// cache.
			if(m_geneticRunConfig.m_bRuntimeFitness || m_geneticRunConfig.m_bDisableCache)
				m_cachedFitnessEvaluator = new ParamFitnessEvaluator().setInterruptIfException(m_geneticRunConfig.m_bInterruptIfException);
			else
			{
				// The inner evaluator always throws, so a failure reaches the wrapper, which neither caches nor persists it
				m_cachedFitnessEvaluator = new CachingFitnessEvaluatorWrapper(new ParamFitnessEvaluator().setInterruptIfException(true))
					.setPersist(m_geneticRunConfig.m_strPath2PersistentResultCache, true, m_geneticRunConfig.m_bRestoreOnly)
					.setLogMessageString("'"+getClass().getSimpleName() + "' ")
					.setPermutationCount(lPermutations)
					.setInterruptIfException(m_geneticRunConfig.m_bInterruptIfException)
					.setMetadataAtts4cacheLookup(m_geneticRunConfig.getParentMetadataAtts4cacheLookup(), m_geneticRunConfig.getEliteMetadataAtts4cacheLookup(), m_geneticRunConfig.getSelectedEliteMetadataAtts4cacheLookup());
				
				// The CSV of results is written only when a persistence path is given, and its
				// columns follow vector order.
				if(StringUtils.notNullOrWhitespace(m_geneticRunConfig.m_strPath2PersistentResultCache))
				{
					((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator)
						.setCreateCsv4Results(m_geneticRunConfig.m_strPath2PersistentResultCache+"/cachedResults.csv", new LinkedList<>(m_lhsParamNames2DiscreteValSpace.keySet()));
				}
			}

	        
	        
	
	        MersenneTwisterRNG rng;
	        // A constant seed makes random candidate generation and the operators, which draw from
	        // this generator, repeatable across runs; otherwise the generator seeds itself.
	        if(m_geneticRunConfig.m_bConstantRandomSeed)
	        	rng = new MersenneTwisterRNG("1234567812345678".getBytes(StandardCharsets.UTF_8));
	        else
	        	rng = new MersenneTwisterRNG();
	        	
	
			//parameter independence check
	        BestValues2Report independenceCheckResult = null;
			// When the genetic run is skipped, the sweep's best value for every parameter, passed
			// through the gods, is logged and returned directly.
			if(!m_geneticRunConfig.m_bSkipParameterValuesLoop)
			{
				independenceCheckResult = independenceCheck();
				List<String> lBestCandidate4Check = independenceCheckResult.bestValues();
		        CandidateVectorWithMetadata bestCandidate4Check = new CandidateVectorWithMetadata(m_alParamNames).setCandidateVector(lBestCandidate4Check);
		        bestCandidate4Check.setParentMetadata(List.of(m_geneticRunConfig.m_firstGenerationParentMetadata));
		        if(m_geneticRunConfig.m_bSkipGeneticRun)
		        {
		        	for(GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
						bestCandidate4Check = godObserver.proofInitialCandidate(bestCandidate4Check);
		        	
			        log.info(independenceCheckResult.report() + "\n\n");
			        String strWinnerVector = String.format("\n\n>>Best candidate according to independence treatment loop:\n%s"
							+ "\nSorted by attribute: %s"
							+ "\nSorted by value(descending): %s\n",
					        formatCandidate(bestCandidate4Check, false, false),
					        formatCandidate(bestCandidate4Check, true, false),
					        formatCandidate(bestCandidate4Check, false, true));
			        log.info(strWinnerVector);    

			        log.info("...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis()-lStartTime));
			        
			        return bestCandidate4Check;
		        }
			}				
			
			//reset the permutation count and the stopwatch for the genetic run
			if(m_cachedFitnessEvaluator instanceof CachingFitnessEvaluatorWrapper)
			{
				((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).setPermutationCount(lPermutations);
				((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).resetStopwatch();
			}
	        
			
	        //just log output
	        HashMap<String, Integer> hsNonIndependenParamsWithMultipleVals = new LinkedHashMap<String, Integer>(); 
	        // Counts only the parameters that can actually vary in the genetic run: those not
	        // marked independent and with more than one value.
	        m_lhsParamNames2DiscreteValSpace.forEach((strParamName, lParamVals) -> {
	        	if(lParamVals.size() > 1 && !m_geneticRunConfig.m_lIndependentParamNames.contains(strParamName))
	        		hsNonIndependenParamsWithMultipleVals.put(strParamName, lParamVals.size());
	        });
	        
	        log.info("Start genetic optimization of {} possible vector permutations (without vector uniforming/cleaning steps) from {} different nonindependent parameters.\nParameterName => valueCount: {}", StringUtils.beautifyNumber(biPermutations), hsNonIndependenParamsWithMultipleVals.size(), hsNonIndependenParamsWithMultipleVals);


			
	        Object selectionStrategy;
			// Unknown or missing strategy names fall back to SigmaScaling.
			if("RouletteWheelSelection".equals(m_geneticRunConfig.m_selectionStrategy))
				selectionStrategy = new RouletteWheelSelection();
			else if("StochasticUniversalSampling".equals(m_geneticRunConfig.m_selectionStrategy))
				selectionStrategy = new StochasticUniversalSampling();
			else if("SigmaScaling".equals(m_geneticRunConfig.m_selectionStrategy))
				selectionStrategy = new SigmaScaling();
			else
				selectionStrategy = new SigmaScaling();

			//values smaller 1 = automatically utilize all cores
			int iThreadCount = m_geneticRunConfig.getThreadCount();
			if(iThreadCount < 1)
				iThreadCount = Runtime.getRuntime().availableProcessors();
			m_fitnessEvaluationWorker = new ConfigurableFitnessEvaluationWorker(iThreadCount);

			
			// With more than one island, each island gets its own engine sharing the factory,
			// pipeline, evaluator and random source. RingMigration moves migrationCount
			// individuals to the neighbouring island after every epochLength generations.
			if(m_geneticRunConfig.m_islandCount > 1)
			{
		        LinkedList<EvolutionEngine<CandidateVectorWithMetadata>> llIslandEvolutions = new LinkedList<>();
		        for(int i = 0; i < m_geneticRunConfig.m_islandCount; i++)
		        	llIslandEvolutions.add(new NonShrinkingGenerationalEvolutionEngine(factory, pipeline, m_cachedFitnessEvaluator, (SelectionStrategy) selectionStrategy, rng, m_geneticRunConfig.m_populationSize, this));
		        
		        IslandEvolution<CandidateVectorWithMetadata> engine = new IslandEvolution<>(llIslandEvolutions, new RingMigration(), !m_geneticRunConfig.m_bLowerScoreIsBetter, rng);

		        
		        // The hall-of-fame observer is registered first, then each god, then optionally
		        // the monitor. The result is taken from the hall of fame, not from the value
		        // evolve returns.
		        engine.addEvolutionObserver(m_hallOfFameObserver);
				for(GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
					engine.addEvolutionObserver(godObserver);	        

				if(m_geneticRunConfig.m_showMonitorGui)
				{
			        EvolutionMonitor<CandidateVectorWithMetadata> evolutionMonitor = new EvolutionMonitor<CandidateVectorWithMetadata>(true);
					engine.addEvolutionObserver(evolutionMonitor);
					evolutionMonitor.showInFrame("Genetic optimization", false);
				}
				
				
				CandidateVectorWithMetadata lLastGenerationWinnerParamSet = engine.evolve(m_geneticRunConfig.m_firstPopulationSize, m_geneticRunConfig.m_eliteCount, m_geneticRunConfig.m_epochLength, m_geneticRunConfig.m_migrationCount, m_geneticRunConfig.m_lTerminationConditions.toArray(new TerminationCondition[0]));
				log.info("Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
			}
			else
			{
	        	NonShrinkingGenerationalEvolutionEngine engine = new NonShrinkingGenerationalEvolutionEngine(factory, pipeline, m_cachedFitnessEvaluator, (SelectionStrategy) selectionStrategy, rng, m_geneticRunConfig.m_populationSize, this);
		        engine.addEvolutionObserver(m_hallOfFameObserver);

	
				for(GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
					engine.addEvolutionObserver(godObserver);
				
				if(m_geneticRunConfig.m_showMonitorGui)
				{
					EvolutionMonitor<CandidateVectorWithMetadata> evolutionMonitor = new EvolutionMonitor<CandidateVectorWithMetadata>(false);
					engine.addEvolutionObserver(evolutionMonitor);
					evolutionMonitor.showInFrame("Genetic optimization", false);
				}
				
				CandidateVectorWithMetadata lLastGenerationWinnerParamSet = engine.evolve(m_geneticRunConfig.m_firstPopulationSize, m_geneticRunConfig.m_eliteCount, m_geneticRunConfig.m_lTerminationConditions.toArray(new TerminationCondition[0]));
				log.info("Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
			}
			
			// Returns the last recorded overall winner; the best-of-all winner from the reduce
			// only highlights a row in the entropy analysis. An empty winner list makes getLast
			// throw NoSuchElementException. In the reduce, equal fitness keeps the later entry:
			// two winners at 0.8 keep the second.
			EvaluatedCandidate<CandidateVectorWithMetadata> lastWinner = m_hallOfFameObserver.m_lOverallWinnerCandidates.getLast();
			EvaluatedCandidate<CandidateVectorWithMetadata> bestWinner = m_hallOfFameObserver.m_lOverallWinnerCandidates.stream().reduce((a,b)->
			{
				if(m_geneticRunConfig.m_bLowerScoreIsBetter)
					return a.getFitness() < b.getFitness() ? a : b;
				else
					return a.getFitness() > b.getFitness() ? a : b;
			}).get();

			if(independenceCheckResult != null)
				log.info("\n\n\n" + independenceCheckResult.report());
			
			// The heading reports the smaller of the collected winner count and the configured
			// number to evaluate; 7 winners with a setting of 10 prints 7.
			String strMetadata = String.format("\n\n>>Winners of last %s generations.<< The best winner is highlighted.", Math.min(m_hallOfFameObserver.m_lOverallWinnerCandidates.size(), m_geneticRunConfig.m_iEvaluateLastWinnersCount));
			var candidateSetStats = new CandidatesEntropyAnalyzer().setParamNames2DiscreteValSpace(m_alParamNames2DiscreteValSpace).analyzeCandidateVectors(m_hallOfFameObserver.m_lOverallWinnerCandidates, strMetadata, m_geneticRunConfig.m_bLowerScoreIsBetter);
			log.info(candidateSetStats.toString(bestWinner.getCandidate()));
			
			
			String strWinnerVector = String.format("\n\n>>Hopefully a super parameter set.<< Last generation winner with fitness %.4f:\n%s"
					+ "\n%s"
					+ "\nSorted by attribute: %s"
					+ "\nSorted by value(descending): %s"
					+ "\nMetadata: %s\n",
			        lastWinner.getFitness(), lastWinner.getCandidate().getCandidateVector(),
			        formatCandidate(lastWinner.getCandidate(), false, false),
			        formatCandidate(lastWinner.getCandidate(), true, false),
			        formatCandidate(lastWinner.getCandidate(), false, true),
			        lastWinner.getCandidate().getMetadata()
			        );
			log.info(strWinnerVector);

			
			log.info("...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis()-lStartTime));
			return lastWinner.getCandidate();
		}
		catch(Throwable t)
		{
			// Any throwable, errors included, is logged and rethrown wrapped in a
			// RuntimeException, so callers of the public overloads see one unchecked type.
			log.error("Error", t);
			throw new RuntimeException(t);
		}
	}
    
    /**
     * Builds a run config from the raw configuration and starts a run. The parameter spaces come
     * from this config only if init has not yet run on this instance.
     */
    public CandidateVectorWithMetadata optimizeParams(MultiValueConfiguration geneticConfig)
    {
    	m_geneticRunConfig = new GeneticRunConfig().load(geneticConfig);
    	
    	return optimizeParams();
    }
    
    /**
     * Stores the passed config object by reference, without copying it, then starts a run.
     */
    public CandidateVectorWithMetadata optimizeParams(GeneticRunConfig geneticConfig)
    {
    	m_geneticRunConfig = geneticConfig;
    	
    	return optimizeParams();
    }	
    
	/**
	 * Maybe there is a better vector value alternative in lCandidateWithBestIndependentParamValues<br>
	 * but only if this param is configured as independent.<br> 
	 * The list candidate will be changed!
	 * 
	 * @param candidate The candidate that will get changed if there is a known value for an independent param
	 */
	public void replaceIndependentParamValsWithBestOnes(List<String> candidate)
	{
		// A length mismatch, as when no independence sweep has filled the list, makes this a
		// no-op. Otherwise each non-null entry overwrites the value at its position; fixed values
		// [null, 5, null] turn [a, b, c] into [a, 5, c].
		if(m_lCandidateWithBestIndependentParamValues.size() != candidate.size())
			return;
		
		for(int i = 0; i < candidate.size(); i++)
		{
			String strBestValue = m_lCandidateWithBestIndependentParamValues.get(i);
			if(strBestValue != null)
				candidate.set(i, strBestValue);
		}
	}

}
