package de.dfki.sds.genie.genetic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics of the values that one candidate vector position takes in a set of candidates.
 */
public class CandidateVectorIndexValueStats
{
    public String vectorIndexName;
    /**
     * the value to highlight in the histogram heat map
     */
    public String selectedHistogramValue;
    public List<String> lVectorIndexValuesInSetString;
    /**
     * null if a value of this position is no number
     */
    public List<Double> lVectorIndexValuesInSetNumeric;
    public boolean numericVectorIndex;
    public Map<String, Integer> hsHistogram_Value2Count = new HashMap<>();
    public double entropyImpact;
    public double deviationImpact;
    public double mean;
    public double variance;
    public double standardDeviation;


    public CandidateVectorIndexValueStats(String vectorIndexName)
    {
        this.vectorIndexName = vectorIndexName;
    }


    public double getEntropyImpact()
    {
        return entropyImpact;
    }
}
