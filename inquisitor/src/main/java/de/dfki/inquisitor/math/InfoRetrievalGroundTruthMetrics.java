package de.dfki.inquisitor.math;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Precision, recall and average precision of ranked result lists against a ground truth of relevant results per query.
 * Results match relevant entries by {@link Object#equals(Object)} (no hashing), and each relevant entry counts for one
 * result at most.
 */
public class InfoRetrievalGroundTruthMetrics<T>
{
    public static class OverviewMetrics
    {
        public double meanPrecision;
        public double meanRecall;
        public double meanAveragePrecision;


        @Override
        public String toString()
        {
            return String.format("mean precision: %.4f%nmean recall: %.4f%nmean average precision (MAP): %.4f", meanPrecision, meanRecall, meanAveragePrecision);
        }
    }

    protected final Map<String, List<T>> m_hsQuery2Relevant = new LinkedHashMap<>();


    public void addGroundTruthEntry(String query, Collection<T> relevantResults)
    {
        m_hsQuery2Relevant.computeIfAbsent(query, k -> new ArrayList<>()).addAll(relevantResults);
    }


    /**
     * Averages over the queries of the ground truth; a query without results counts with precision, recall and average
     * precision 0 (1 each if it has no relevant entries either). The result lists of one query are taken in order, one
     * after the other.
     */
    public OverviewMetrics getOverviewMetrics(MultiValueHashMap<String, List<T>> query2ResultLists)
    {
        OverviewMetrics metrics = new OverviewMetrics();
        if (m_hsQuery2Relevant.isEmpty())
            return metrics;

        for (Map.Entry<String, List<T>> query2Relevant : m_hsQuery2Relevant.entrySet())
        {
            List<T> lRelevant = query2Relevant.getValue();
            List<T> lResults = new ArrayList<>();
            for (List<T> lResultList : query2ResultLists.get(query2Relevant.getKey()))
                lResults.addAll(lResultList);

            if (lResults.isEmpty() || lRelevant.isEmpty())
            {
                double dValue = lResults.isEmpty() && lRelevant.isEmpty() ? 1 : 0;
                metrics.meanPrecision += dValue;
                metrics.meanRecall += dValue;
                metrics.meanAveragePrecision += dValue;
                continue;
            }

            boolean[] aRelevantMatched = new boolean[lRelevant.size()];
            int iHits = 0;
            double dPrecisionSum = 0;
            for (int iRank = 0; iRank < lResults.size(); iRank++)
            {
                T result = lResults.get(iRank);
                for (int i = 0; i < aRelevantMatched.length; i++)
                {
                    if (!aRelevantMatched[i] && result.equals(lRelevant.get(i)))
                    {
                        aRelevantMatched[i] = true;
                        iHits++;
                        dPrecisionSum += (double) iHits / (iRank + 1);
                        break;
                    }
                }
            }
            metrics.meanPrecision += (double) iHits / lResults.size();
            metrics.meanRecall += (double) iHits / lRelevant.size();
            metrics.meanAveragePrecision += dPrecisionSum / lRelevant.size();
        }

        int iQueries = m_hsQuery2Relevant.size();
        metrics.meanPrecision /= iQueries;
        metrics.meanRecall /= iQueries;
        metrics.meanAveragePrecision /= iQueries;
        return metrics;
    }
}
