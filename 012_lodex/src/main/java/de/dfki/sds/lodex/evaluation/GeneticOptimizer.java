/*
 * Searches for the best linker settings with the GenIe genetic optimizer. Each candidate is a list
 * of strings that the fitness function parses into evaluation parameters and passes to
 * GroundTruth.metrics4crossNerFile, and the candidate is scored by mean average precision. The
 * optimizer is configured from geneticOptimization.conf, and the best candidate found is logged.
 */
package de.dfki.sds.lodex.evaluation;

import de.dfki.inquisitor.math.InfoRetrievalGroundTruthMetrics;
import de.dfki.sds.genie.GenIe;
import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneticOptimizer {

  public static void main(String[] args) {
    optimize();
  }

  public static void optimize() {
    CandidateVectorWithMetadata bestVector = new GenIe()
            .setFitnessCalculator((CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> {

              // The position of each value is fixed. Index 0 is the annotated file path and 1 the
              // vocabulary path; 3, 6, 7 and 8 are parsed as booleans, 5 as a float and 9 to 11 as
              // ints. The candidate vector must therefore supply at least twelve entries in this
              // order.
              List<String> lCandidateVector = candidate.getCandidateVector();
              String strPath2CrossNerFile = lCandidateVector.get(0);
              String strPath2LodexVocab = lCandidateVector.get(1);
              String strLabelOrEntityExtraction = lCandidateVector.get(2);
              boolean bFuzzy = Boolean.parseBoolean(lCandidateVector.get(3));
              String strEmbeddings = lCandidateVector.get(4);
              float fThreshold4Embeddings = Float.parseFloat(lCandidateVector.get(5));
              boolean bStopwordRemoval = Boolean.parseBoolean(lCandidateVector.get(6));
              boolean bIgnoreAllHighFrqTerms = Boolean.parseBoolean(lCandidateVector.get(7));
              boolean bOverlappingEntities = Boolean.parseBoolean(lCandidateVector.get(8));
              int labelLookupWindowTermsMin = Integer.parseInt(lCandidateVector.get(9));
              int labelLookupWindowTermsMax = Integer.parseInt(lCandidateVector.get(10));
              int contextMatchDisambiguationWindowLetters = Integer.parseInt(lCandidateVector.get(11));
              // Only the two person tags are scored, whatever the candidate holds.
              String[] entityLabels2Consider = new String[]{"I-person", "B-person"};

              InfoRetrievalGroundTruthMetrics.OverviewMetrics overviewMetrics = GroundTruth.metrics4crossNerFile(strPath2CrossNerFile, strPath2LodexVocab, strLabelOrEntityExtraction, bFuzzy, strEmbeddings, fThreshold4Embeddings,
                      bStopwordRemoval, bIgnoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, contextMatchDisambiguationWindowLetters, entityLabels2Consider);

              // Precision and recall are kept in the candidate's metadata for reporting, while
              // only mean average precision is returned as fitness.
              candidate.getMetadata().put("precision", String.valueOf(overviewMetrics.meanPrecision));
              candidate.getMetadata().put("recall", String.valueOf(overviewMetrics.meanRecall));

              return overviewMetrics.meanAveragePrecision;
            })
            .optimizeParams("geneticOptimization.conf");

    Logger log = LoggerFactory.getLogger(GeneticOptimizer.class.getName());
    log.info("Best Vector: " + bestVector);
  }

}
