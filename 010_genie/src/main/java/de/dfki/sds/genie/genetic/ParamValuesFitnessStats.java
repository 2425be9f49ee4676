package de.dfki.sds.genie.genetic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fitness figures of one parameter from the parameter independence check: each value evaluated with all other
 * parameters at their default values.
 */
public class ParamValuesFitnessStats
{
    public String paramName;
    public String defaultValue;
    public String bestValue;
    public Double bestFitness;
    /**
     * parameter value => fitness, in the order of the configured values
     */
    public Map<String, Double> paramValue2FitnessTreeMap = new LinkedHashMap<>();
    public double fitnessEntropyImpact;
    public double fitnessStandardDeviation;
    public double fitnessDeviationImpact;
}
