package de.dfki.inquisitor.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;

/**
 * Static statistics helpers.
 */
public class MathUtilz
{
    /**
     * Shannon entropy (base 2) of a distribution given by weights: p_i = |w_i| / sum |w|.
     *
     * @param normalize divides by log2(binCount), so the result lies in [0,1]
     * @return 0 for fewer than two bins or a zero sum
     */
    public static double entropy4Bins(Collection<Double> bins, boolean normalize)
    {
        return entropy(bins, normalize, bins.size());
    }


    /**
     * Shannon entropy (base 2) of a histogram given by its counts.
     *
     * @param normalize          divides by log2(distinctValueCount), so the result lies in [0,1]
     * @param distinctValueCount the number of possible values (bins with count 0 included)
     */
    public static double entropy4HistogramValues(boolean normalize, Collection<Integer> histogramValues, int distinctValueCount)
    {
        return entropy(histogramValues, normalize, distinctValueCount);
    }


    protected static double entropy(Collection<? extends Number> weights, boolean normalize, int binCount)
    {
        double dSum = weights.stream().mapToDouble(n -> Math.abs(n.doubleValue())).sum();
        if (dSum == 0)
            return 0;
        double dEntropy = 0;
        for (Number weight : weights)
        {
            double p = Math.abs(weight.doubleValue()) / dSum;
            if (p > 0)
                dEntropy -= p * Math.log(p) / Math.log(2);
        }
        if (!normalize)
            return dEntropy;
        return binCount < 2 ? 0 : dEntropy / (Math.log(binCount) / Math.log(2));
    }


    /**
     * @return the arithmetic mean, NaN for no values
     */
    public static double average(Collection<Double> values)
    {
        return values.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN);
    }


    /**
     * @return the population variance (mean of the squared distances to the mean)
     */
    public static double variance(Collection<Double> values)
    {
        double dMean = average(values);
        return values.stream().mapToDouble(d -> (d - dMean) * (d - dMean)).average().orElse(Double.NaN);
    }


    public static double standardDeviation(Collection<Double> values)
    {
        return Math.sqrt(variance(values));
    }


    /**
     * The standard deviation relative to the range of the values themselves.
     */
    public static double deviationImpact(Collection<Double> values)
    {
        double dMin = values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
        double dMax = values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
        return deviationImpact(values, dMin, dMax);
    }


    /**
     * The standard deviation relative to the range [lower, higher]: 0 when all values are equal, 0.5 when they split
     * evenly between both ends. 0 for an empty range.
     */
    public static double deviationImpact(Collection<Double> values, double lower, double higher)
    {
        if (higher - lower == 0 || values.isEmpty())
            return 0;
        return standardDeviation(values) / (higher - lower);
    }


    /**
     * Rounds half up to the given number of decimals.
     */
    public static double round(double value, int decimals)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }


    /**
     * The element-wise average of vectors of equal length.
     */
    public static List<Double> averageVector(List<List<Double>> vectors)
    {
        double[] aSum = new double[vectors.get(0).size()];
        for (List<Double> vector : vectors)
            for (int i = 0; i < aSum.length; i++)
                aSum[i] += vector.get(i);
        List<Double> lAverage = new ArrayList<>(aSum.length);
        for (double dSum : aSum)
            lAverage.add(dSum / vectors.size());
        return lAverage;
    }


    /**
     * The element-wise median of vectors of equal length; for an even count the mean of the two middle values.
     */
    public static List<Double> medianVector(List<List<Double>> vectors)
    {
        int iDimensions = vectors.get(0).size();
        List<Double> lMedian = new ArrayList<>(iDimensions);
        double[] aColumn = new double[vectors.size()];
        for (int i = 0; i < iDimensions; i++)
        {
            for (int v = 0; v < aColumn.length; v++)
                aColumn[v] = vectors.get(v).get(i);
            java.util.Arrays.sort(aColumn);
            int iMiddle = aColumn.length / 2;
            lMedian.add(aColumn.length % 2 == 1 ? aColumn[iMiddle] : (aColumn[iMiddle - 1] + aColumn[iMiddle]) / 2);
        }
        return lMedian;
    }
}
