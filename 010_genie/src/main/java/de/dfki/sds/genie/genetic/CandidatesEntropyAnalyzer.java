/*
 * Computes per-position statistics over a set of evaluated candidate vectors from a Watchmaker
 * evolution and renders them as a text report. The caller first sets the name and value-space
 * list, whose entries must be index-aligned with the candidate vectors. analyzeCandidateVectors
 * then picks the best candidate by fitness and computes fitness mean, standard deviation and
 * variance. For each vector position it builds a histogram over the allowed values and an entropy
 * impact, plus mean, variance and deviation impact for numeric positions. The returned
 * CandidateSetStats prints all of this as a table sorted by entropy impact, with one heat-map
 * histogram per row.
 */
package de.dfki.sds.genie.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.comparables.Number_Comparable_toStringComparator;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.math.StringHeatMap;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.genie.genetic.data.ParamName2DiscreteValSpace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;

public class CandidatesEntropyAnalyzer
{
    /**
     * Entry i names vector position i and lists its allowed values. It must be set before
     * analyzeCandidateVectors and hold at least as many entries as the candidate vectors are long,
     * otherwise get throws.
     */
    protected ArrayList<ParamName2DiscreteValSpace> m_alParamNames2DiscreteValSpace;

    /**
     * Result holder filled field by field by analyzeCandidateVectors; the public fields are read
     * and written directly.
     */
    public static class CandidateSetStats
    {
        public EvaluatedCandidate<CandidateVectorWithMetadata> bestCandidate;
        public int candidateSetSize;
        public int candidateVectorSize;
        public double fitnessMean;
        public double fitnessStandardDeviation;
        public double fitnessVariance;
        public String metadata = "";
        /**
         * Holds one entry per vector position, in position order. formatCandidate and the
         * highlight step in toString pair entries with vector values by this order.
         */
        List<CandidateVectorIndexValueStats> stats4VectorIndices;

        {
            stats4VectorIndices = new ArrayList<>();
        }

        /**
         * Pairs each candidate value with the name of the stats entry at the same position, giving
         * for example {a=0.5, b=3}. A candidate longer than the stats list makes next() throw
         * NoSuchElementException. If two positions share a name, only one key is kept and it holds
         * the later value.
         */
        protected String formatCandidate(List<String> candidate)
        {
            LinkedHashMap<String, String> hsParamName2Value = new LinkedHashMap<>();
            Iterator<String> itCandidate = candidate.iterator();
            Iterator<CandidateVectorIndexValueStats> itIndexValStats = stats4VectorIndices.iterator();

            while (itCandidate.hasNext())
            {
                String strParamName = itIndexValStats.next().vectorIndexName;
                String strParamValue = itCandidate.next();

                hsParamName2Value.put(strParamName, strParamValue);
            }

            return hsParamName2Value.toString();
        }

        @Override
        public String toString()
        {
            return toString(null);
        }

        /**
         *
         * @param candidate2HighlightValues the candidate whose values to highlight in the heat map
         */
        public String toString(CandidateVectorWithMetadata candidate2HighlightValues)
        {
            StringBuilder strbReport = new StringBuilder();
            StringBuilder strbHead = new StringBuilder();
            StringBuilder strbTable = new StringBuilder();

            // Highlighting happens only when the lengths match. It writes selectedHistogramValue
            // into the stats entries, so the highlight stays in effect for later toString calls.
            if (candidate2HighlightValues != null && candidate2HighlightValues.getCandidateVector().size() == bestCandidate.getCandidate().getCandidateVector().size())
            {
                IntStream.range(0, candidate2HighlightValues.getCandidateVector().size())
                        .forEach(i -> stats4VectorIndices.get(i).selectedHistogramValue = candidate2HighlightValues.getCandidateVector().get(i));
            }

            if (StringUtils.notNullOrWhitespace(metadata))
                strbReport.append(metadata).append('\n');

            strbReport.append(String.format("VectorSet size: %s, VectorCandidate length: %s\n", candidateSetSize, candidateVectorSize));
            strbReport.append(String.format("Best vector in set with fitness %.4f: %s\n%s\nMetadata: %s\n",
                    bestCandidate.getFitness(),
                    bestCandidate.getCandidate().getCandidateVector(),
                    formatCandidate(bestCandidate.getCandidate().getCandidateVector()),
                    bestCandidate.getCandidate().getMetadata()));
            strbReport.append(String.format("VectorSet fitness mean: %.4f, standardDeviation: %.4f, variance: %.4f\n",
                    fitnessMean,
                    fitnessStandardDeviation,
                    fitnessVariance));

            // Rows are ordered by entropy impact, highest first, and the row number printed in the
            // table is the rank in this order, not the vector position.
            List<CandidateVectorIndexValueStats> lStats4VectorIndicesSorted = stats4VectorIndices.stream()
                    .sorted(Comparator.comparing(CandidateVectorIndexValueStats::getEntropyImpact).reversed())
                    .collect(Collectors.toList());
            // getAsInt throws NoSuchElementException when there are no stats entries, i.e. for
            // zero-length vectors.
            int iMaxAttNameLength = stats4VectorIndices.stream().mapToInt(s -> s.vectorIndexName.length()).max().getAsInt();
            HashMap<Number, String> hsEntropyLabels = StringHeatMap.numberColorLabels(stats4VectorIndices.stream().map(s -> s.entropyImpact).collect(Collectors.toList()), null, 2);
            HashMap<Number, String> hsDeviImpactLabels = StringHeatMap.numberColorLabels(stats4VectorIndices.stream().map(s -> s.deviationImpact).collect(Collectors.toList()), null, 2);
            // Width and maximum count are taken over all rows so that every row's heat map uses
            // the same column width and colour scale.
            int iMaxColumnWidth = lStats4VectorIndicesSorted.stream()
                    .map(stats4VectorIndex -> StringHeatMap.determineColumnWidth(stats4VectorIndex.hsHistogram_Value2Count, 2))
                    .max(Comparator.naturalOrder())
                    .get();
            Integer iMaxHeatmapValue = lStats4VectorIndicesSorted.stream()
                    .map(stats4VectorIndex -> CollectionUtilz.getMaxValueEntry(stats4VectorIndex.hsHistogram_Value2Count).getValue())
                    .max(Comparator.naturalOrder())
                    .get();
            // Header cells are appended only while the first sorted row is written, so the header
            // shows that row's column set.
            boolean bFirst = true;

            for (int i = 0; i < lStats4VectorIndicesSorted.size(); i++)
            {
                CandidateVectorIndexValueStats stats4VectorIndex = lStats4VectorIndicesSorted.get(i);

                if (bFirst) strbHead.append(String.format("     | %" + iMaxAttNameLength + "s | ", "Name"));
                strbTable.append(String.format("%4s | %" + iMaxAttNameLength + "s | ", i, stats4VectorIndex.vectorIndexName));

                if (bFirst) strbHead.append("EntropyImpact | ");
                {
                    String strEntropyLabel = hsEntropyLabels.get(stats4VectorIndex.entropyImpact);
                    // ANSI tags add invisible characters, so their count is added to the visible
                    // width of 13. Example: a label of 14 chars with 5 visible gives 9 + 13 = 22,
                    // and padding to 22 leaves 8 spaces plus 5 visible chars, 13 columns on
                    // screen.
                    int iPadLength = strEntropyLabel.length() - StringHeatMap.stripAnsiTags(strEntropyLabel).length() + 13;

                    strbTable.append(String.format("%" + iPadLength + "s | ", strEntropyLabel));
                }

                if (stats4VectorIndex.numericVectorIndex)
                {
                    if (bFirst) strbHead.append("ValuesMean | ");
                    strbTable.append(String.format("%10s | ", MathUtilz.round(stats4VectorIndex.mean, 2)));

                    if (bFirst) strbHead.append("DeviationImpact | ");
                    {
                        String strDevImpactLabel = hsDeviImpactLabels.get(stats4VectorIndex.deviationImpact);
                        // Same padding as for the entropy label, with 15 visible columns.
                        int iPadLength = strDevImpactLabel.length() - StringHeatMap.stripAnsiTags(strDevImpactLabel).length() + 15;

                        strbTable.append(String.format("%" + iPadLength + "s | ", strDevImpactLabel));
                    }

                    if (bFirst) strbHead.append("StdDeviation | ");
                    strbTable.append(String.format("%12s | ", MathUtilz.round(stats4VectorIndex.standardDeviation, 2)));

                    if (bFirst) strbHead.append("Variance | ");
                    strbTable.append(String.format("%8s | ", MathUtilz.round(stats4VectorIndex.variance, 2)));
                }

                LinkedHashMap<String, Integer> hsHistogramSorted = new LinkedHashMap<>();
                stats4VectorIndex.hsHistogram_Value2Count.entrySet().stream()
                                   .sorted(Map.Entry.comparingByKey(new Number_Comparable_toStringComparator()))
                                   .toList();
                // Histogram entries are copied into a LinkedHashMap in the order of
                // Number_Comparable_toStringComparator, so the heat map lists values in that
                // order.
                stats4VectorIndex.hsHistogram_Value2Count.entrySet().stream()
                                   .sorted(Map.Entry.comparingByKey(new Number_Comparable_toStringComparator()))
                                   .forEach(e -> hsHistogramSorted.put(e.getKey(), e.getValue()));
                // Scaling by the largest count across all rows makes colours comparable between
                // rows. The selected value, if one was set, is highlighted.
                String strHeatMap = StringHeatMap.heatMap(hsHistogramSorted, CollectionUtilz.createHashSet(stats4VectorIndex.selectedHistogramValue), 2, null, null, iMaxHeatmapValue.doubleValue(), false, false, iMaxColumnWidth);
                if (bFirst) strbHead.append("Histogram heatmap (value:count)");
                strbTable.append(String.format("%17s \n", strHeatMap));

                bFirst = false;
            }

            strbReport.append(strbHead).append('\n').append(strbTable);

            return strbReport.toString();
        }

    }

    /**
     * candidatesWithScore must not be empty, because min or max .get() throws
     * NoSuchElementException. All vectors must be at least as long as the best one.
     * lowerScoreBetter chooses the minimum fitness as best instead of the maximum.
     */
    public CandidateSetStats analyzeCandidateVectors(
            List<EvaluatedCandidate<CandidateVectorWithMetadata>> candidatesWithScore,
            String metadata2show, boolean lowerScoreBetter)
    {
        CandidateSetStats candidateSetStats = new CandidateSetStats();
        candidateSetStats.metadata = metadata2show;

        //best
        {
            if (lowerScoreBetter)
                candidateSetStats.bestCandidate = candidatesWithScore.stream().min(Comparator.comparing(EvaluatedCandidate::getFitness)).get();
            else
                candidateSetStats.bestCandidate = candidatesWithScore.stream().max(Comparator.comparing(EvaluatedCandidate::getFitness)).get();
        }

        //desc fitness
        {
            List<Double> lFitnesses = candidatesWithScore.stream().map(EvaluatedCandidate::getFitness).collect(Collectors.toList());
            // DescriptiveStatistics gives the sample (n-1) variance and standard deviation.
            DescriptiveStatistics statistics = new DescriptiveStatistics(CollectionUtilz.toSimpleDouble(lFitnesses));
            candidateSetStats.fitnessStandardDeviation = statistics.getStandardDeviation();
            candidateSetStats.fitnessMean = statistics.getMean();
            candidateSetStats.fitnessVariance = statistics.getVariance();
        }

        //calculate metrics
        {
            candidateSetStats.candidateSetSize = candidatesWithScore.size();
            // The vector length comes from the best candidate. A shorter candidate makes get fail
            // in the stream below.
            candidateSetStats.candidateVectorSize = candidateSetStats.bestCandidate.getCandidate().getCandidateVector().size();

            for (int iCurrentVectorIndex = 0; iCurrentVectorIndex < candidateSetStats.candidateVectorSize; iCurrentVectorIndex++)
            {
                String strVectorIndexParamName = m_alParamNames2DiscreteValSpace.get(iCurrentVectorIndex).paramName();
                List<String> lDiscreteValSpace4Param = m_alParamNames2DiscreteValSpace.get(iCurrentVectorIndex).discreteValSpace();
                CandidateVectorIndexValueStats stats4Index = new CandidateVectorIndexValueStats(strVectorIndexParamName);
                candidateSetStats.stats4VectorIndices.add(stats4Index);

                // Effectively final copy of the loop index for use in the lambda.
                final int finalICurrentVectorIndex = iCurrentVectorIndex;
                stats4Index.lVectorIndexValuesInSetString = candidatesWithScore.stream()
                        .map(EvaluatedCandidate::getCandidate)
                        .map(candidate -> candidate.getCandidateVector().get(finalICurrentVectorIndex))
                        .collect(Collectors.toList());
                // Any conversion failure, in the set or in the value space, marks the whole position
                // as non-numeric. Such positions get no mean, variance or deviation impact.
                try
                {
                    // The converted value space is discarded. This call only checks that the
                    // allowed values parse as numbers too, since their min and max are needed
                    // later.
                    CollectionUtilz.valuesToDouble(lDiscreteValSpace4Param);
                    stats4Index.lVectorIndexValuesInSetNumeric = CollectionUtilz.valuesToDouble(stats4Index.lVectorIndexValuesInSetString);
                    stats4Index.numericVectorIndex = true;
                }
                catch (Exception e)
                {
                    stats4Index.lVectorIndexValuesInSetNumeric = null;
                    stats4Index.numericVectorIndex = false;
                }

                List<String> lValspace4Param = m_alParamNames2DiscreteValSpace.get(iCurrentVectorIndex).discreteValSpace();

                if (stats4Index.numericVectorIndex)
                {
                    stats4Index.mean = MathUtilz.average(stats4Index.lVectorIndexValuesInSetNumeric);
                    stats4Index.variance = MathUtilz.variance(stats4Index.lVectorIndexValuesInSetNumeric);
                    stats4Index.standardDeviation = MathUtilz.standardDeviation(stats4Index.lVectorIndexValuesInSetNumeric);

                    // Deviation bounds are the smallest and largest allowed values, not the
                    // observed ones. The result is scaled by 100.
                    double dLower = CollectionUtilz.getMinNumberEntry(lValspace4Param);
                    double dHigher = CollectionUtilz.getMaxNumberEntry(lValspace4Param);
                    stats4Index.deviationImpact = MathUtilz.deviationImpact(stats4Index.lVectorIndexValuesInSetNumeric, dLower, dHigher) * 100;
                }

                // Counts each observed string value. Observed values outside the value space still
                // get their own keys.
                stats4Index.lVectorIndexValuesInSetString.forEach(val -> CollectionUtilz.addKey2Histogram(val, stats4Index.hsHistogram_Value2Count));

                // Allowed values that no candidate uses are added with count 0. They then appear
                // in the heat map and are part of the counts passed to the entropy.
                for (String strPossibleValue : lDiscreteValSpace4Param)
                {
                    if (stats4Index.hsHistogram_Value2Count.containsKey(strPossibleValue) == false)
                        stats4Index.hsHistogram_Value2Count.put(strPossibleValue, 0);
                }

                int iNumberOfDistinctValuesIfNotHistogramLength = lValspace4Param.size();
                // entropyImpact is 100 times one minus the entropy of the counts, so higher means
                // candidates are concentrated on fewer values. Example: if every candidate has the
                // same value, only one count is non-zero, the entropy is 0 and entropyImpact is
                // 100.
                stats4Index.entropyImpact = (1.0 - MathUtilz.entropy4HistogramValues(true, stats4Index.hsHistogram_Value2Count.values(), iNumberOfDistinctValuesIfNotHistogramLength)) * 100;
            }
        }

        return candidateSetStats;
    }

    /**
     * Keeps the given list itself rather than a copy. Returns this so calls can be chained before
     * analyzeCandidateVectors.
     */
    public CandidatesEntropyAnalyzer setParamNames2DiscreteValSpace(ArrayList<ParamName2DiscreteValSpace> paramNames2DiscreteValSpace)
    {
        m_alParamNames2DiscreteValSpace = paramNames2DiscreteValSpace;
        return this;
    }

}
