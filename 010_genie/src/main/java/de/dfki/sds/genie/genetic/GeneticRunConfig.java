/*
 * Turns a MultiValueConfiguration into the settings of a genetic run, held in public fields with
 * Lombok getters and chained setters. createFromFile reads a configuration file and hands it to
 * load, which copies each key into its field, logs which cache mode applies, lets
 * runtimePerformanceCheck override several flags, and builds the Watchmaker termination
 * conditions. load returns this, so a fresh instance can be created and filled in one expression.
 * The field initializers are only defaults until load overwrites them.
 */
package de.dfki.sds.genie.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.text.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.termination.ElapsedTime;
import org.uncommons.watchmaker.framework.termination.Stagnation;
import org.uncommons.watchmaker.framework.termination.TargetFitness;

/**
 * Settings of a genetic run, loaded from a {@link MultiValueConfiguration}.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Accessors(chain = true, prefix = {"m_b", "m_i", "m_str", "m_l", "m_"})
public class GeneticRunConfig {

    public boolean m_bConstantRandomSeed = true;
    public boolean m_bLowerScoreIsBetter = false;
    public boolean m_bRuntimeFitness = false;
    public int m_iThreadCount = 1;
    public boolean m_bSkipGeneticRun = false;
    public boolean m_bSkipParameterValuesLoop = false;
    public boolean m_bVerbose = false;
    public boolean m_bDisableCache = false;
    public int m_eliteCount;
    public int m_eliteMetadataCount4Metadata;
    public int m_epochLength;
    public int m_firstPopulationSize;
    public String m_selectionStrategy;
    public float m_mutationProbability;
    public MultiValueConfiguration m_geneticConfig;
    public int m_iEvaluateLastWinnersCount;
    public int m_islandCount;
    public List<String> m_lIndependentParamNames;
    public List<TerminationCondition> m_lTerminationConditions = new LinkedList<>();
    public int m_migrationCount;
    public int m_populationSize;
    public boolean m_showMonitorGui;
    public boolean m_bInterruptIfException;
    public boolean m_bRestoreOnly;
    public String m_strPath2PersistentResultCache;
    public HashMap<String, String> m_firstGenerationParentMetadata = new HashMap<>();
    public List<String> m_lParentMetadataAtts4cacheLookup;
    public List<String> m_lEliteMetadataAtts4cacheLookup;
    public List<String> m_lSelectedEliteMetadataAtts4cacheLookup;

    // Wraps the IOException from reading the file in a RuntimeException, so callers handle no
    // checked exception.
    public static GeneticRunConfig createFromFile(String path2config) {
        try {
            return new GeneticRunConfig().load(new MultiValueConfiguration().fromFile(path2config));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public GeneticRunConfig load(MultiValueConfiguration geneticConfig) {
        // Kept so later steps, and callers through the getter, can read keys that have no field of
        // their own.
        m_geneticConfig = geneticConfig;

        boolean bRuntimePerformanceCheck = geneticConfig.getUniqueAsBoolean("runtimePerformanceCheck");
        m_strPath2PersistentResultCache = geneticConfig.getUniqueAsString("persistentCacheDir");
        boolean bNoCacheDir = StringUtils.nullOrWhitespace(m_strPath2PersistentResultCache);
        m_bDisableCache = geneticConfig.getUniqueAsBoolean("disableCache");
        m_bRestoreOnly = geneticConfig.getUniqueAsBoolean("restoreOnly");
        // Picks one of three log messages. Disabled wins over everything, so a set
        // persistentCacheDir is ignored in that message when disableCache or
        // runtimePerformanceCheck is true. Otherwise a path for which nullOrWhitespace holds means
        // in-memory, and any other path means persistent.
        if (bRuntimePerformanceCheck || m_bDisableCache) {
            LoggerFactory.getLogger(getClass()).info("Start with cache disabled...." + (bRuntimePerformanceCheck ? "(pure runtime check, runtimePerformanceCheck=true)" : ""));
        } else if (bNoCacheDir) {
            LoggerFactory.getLogger(getClass()).info("Start with in-memory cache");
        } else {
            LoggerFactory.getLogger(getClass()).info("Start with persistent cache '{}'{}....", m_strPath2PersistentResultCache, m_bRestoreOnly ? ", restore only" : "");
        }

        m_bLowerScoreIsBetter = geneticConfig.getUniqueAsBoolean("lowerScoreIsBetter");
        m_bVerbose = geneticConfig.getUniqueAsBoolean("verbose");
        m_bInterruptIfException = geneticConfig.getUniqueAsBoolean("interruptIfException");
        m_iEvaluateLastWinnersCount = geneticConfig.getUniqueAsInteger("evaluateLastWinnersCount");
        m_showMonitorGui = geneticConfig.getUniqueAsBoolean("showMonitorGui");
        m_iThreadCount = geneticConfig.getUniqueAsInteger("threadCount");
        m_bConstantRandomSeed = geneticConfig.getUniqueAsBoolean("constantRandomSeed");
        m_bSkipGeneticRun = geneticConfig.getUniqueAsBoolean("skipGeneticRun");
        m_bSkipParameterValuesLoop = geneticConfig.getUniqueAsBoolean("skipParameterValuesLoop");

        //runtime performance evaluation case
        if (bRuntimePerformanceCheck) {
            m_bRuntimeFitness = true;
            m_bSkipGeneticRun = true;
            m_bSkipParameterValuesLoop = false;
            m_bLowerScoreIsBetter = true;
        }

        m_selectionStrategy = m_geneticConfig.getUniqueAsString("selectionStrategy");
        m_mutationProbability = geneticConfig.getUniqueAsFloat("mutationProbability");
        m_firstPopulationSize = geneticConfig.getUniqueAsInteger("firstPopulationSize");
        m_populationSize = geneticConfig.getUniqueAsInteger("populationSize");
        m_eliteCount = geneticConfig.getUniqueAsInteger("eliteCount");
        m_islandCount = geneticConfig.getUniqueAsInteger("islandCount");
        m_epochLength = geneticConfig.getUniqueAsInteger("epochLength");
        m_migrationCount = geneticConfig.getUniqueAsInteger("migrationCount");

        // Reads lowerScoreIsBetter from the configuration again, so the runtimePerformanceCheck
        // override of m_bLowerScoreIsBetter does not change the direction used by Stagnation and
        // TargetFitness.
        boolean bBiggerScoreIsBetter = !geneticConfig.getUniqueAsBoolean("lowerScoreIsBetter");
        // Replaces the list from the field initializer with three conditions. Stagnation gets the
        // number of generations without improvement. ElapsedTime gets milliseconds, e.g.
        // maxDurationSecondsBreak=60 gives 60 * 1000 = 60000. TargetFitness gets the score to
        // reach. For both Stagnation and TargetFitness, the second argument is true when bigger
        // scores are better.
        m_lTerminationConditions =
                CollectionUtilz.createArrayList(new TerminationCondition[]{
                                new Stagnation(geneticConfig.getUniqueAsInteger("maxNumImprovementGenerationsBreak"), bBiggerScoreIsBetter),
                                new ElapsedTime(geneticConfig.getUniqueAsLong("maxDurationSecondsBreak") * 1000L),
                                new TargetFitness(geneticConfig.getUniqueAsDouble("targetFitnessBreak"), bBiggerScoreIsBetter)
                        });

        // Splits the value at commas into a list of names.
        m_lIndependentParamNames = m_geneticConfig.getUniqueAsParsedEnumString("independentParamNames", ",");

        // Puts entries into the map created by the field initializer, so a second load on the same
        // instance adds to the earlier entries instead of replacing them.
        m_geneticConfig.getUniqueAsConfiguration("firstGenerationParentMetadata").entryList().forEach(entry -> m_firstGenerationParentMetadata.put(entry.getKey(), entry.getValue().getAsString()));

        m_eliteMetadataCount4Metadata = geneticConfig.getUniqueAsInteger("eliteMetadataCount");

        // Unlike the getUnique reads, these three lookups use getFirstAsParsedEnumString with a
        // null second argument.
        m_lParentMetadataAtts4cacheLookup = geneticConfig.getFirstAsParsedEnumString("parentMetadataAtts4cacheLookup", null);

        m_lEliteMetadataAtts4cacheLookup = geneticConfig.getFirstAsParsedEnumString("eliteMetadataAtts4cacheLookup", null);

        m_lSelectedEliteMetadataAtts4cacheLookup = geneticConfig.getFirstAsParsedEnumString("selectedEliteMetadataAtts4cacheLookup", null);

        return this;
    }

}
