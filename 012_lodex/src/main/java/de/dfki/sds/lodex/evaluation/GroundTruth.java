/*
 * Scores the linker against an annotated token file. CrossNerUtil turns the file into plain text
 * plus tagged spans, and those spans become ground truth grouped by tag. The linker's output on
 * the same text is grouped by the same tags and compared with it. metrics4crossNerFile only reads
 * the file and delegates to metrics4crossNerText, which links either labels or full entities
 * depending on a mode string and returns the overview metrics of whichever it ran. Loaded linkers
 * are cached per vocabulary path in a static map, so repeated evaluations against one vocabulary
 * skip reloading its index.
 */
package de.dfki.sds.lodex.evaluation;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.math.InfoRetrievalGroundTruthMetrics;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.sds.lodex.EntityExplained;
import de.dfki.sds.lodex.EntityLabel;
import de.dfki.sds.lodex.NamedEntityLinker;
import de.dfki.sds.lodex.lucene.LuceneUtilz;
import de.dfki.sds.lodex.util.StandardTokenizingAnalyzer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroundTruth {

  /**
   * Tokenizes the rebuilt text and prints the original, the rebuilt text, all tokens, and the last
   * ten tokens and ground-truth spans so their offsets can be compared by eye. It needs at least
   * ten tokens and ten spans, or subList throws.
   */
  private static void checkGeneratedOffsetsAndText(String strTextOrigin, CrossNerUtil.CrossNerContent crossNerContent) {
    Analyzer analyzer = new StandardTokenizingAnalyzer();
    List<LuceneUtilz.TextToken> lTextTokens = LuceneUtilz.analyzeText("entityDescriptionTerms", crossNerContent.plainText4Offsets(), analyzer, Integer.MAX_VALUE);
    analyzer.close();
    String[] aStringTokens = lTextTokens.stream().map(LuceneUtilz.TextToken::text).toArray(String[]::new);

    System.out.println(strTextOrigin);
    System.out.println(crossNerContent.plainText4Offsets());
    System.out.println(List.of(aStringTokens));
    System.out.println(lTextTokens.subList(lTextTokens.size() - 10, lTextTokens.size()));
    System.out.println(crossNerContent.crossNerEntities().subList(crossNerContent.crossNerEntities().size() - 10, crossNerContent.crossNerEntities().size()));
  }


  /**
   * Runs a single label-extraction evaluation with fixed settings: exact lookup, embeddings mode
   * "only" with threshold 0, lookup windows of exactly one term, and person tags only.
   */
  public static void main(String[] args) throws Exception {
                  String strCrossNerText = FileUtilz.file2String("/home/user/downloads/CrossNER-main/ner_data/conll2003/test.txt");

                String strPath2LodexVocab = "/home/user/.lodex/crossNerReutersTrainFromDump";
                String strLabelOrEntityExtraction = "labelExtraction";
                boolean bFuzzy = false;
                String strEmbeddings = "only";
                float fThreshold4Embeddings = 0f;
                boolean bStopwordRemoval = false;
                boolean bIgnoreAllHighFrqTerms = false;
                boolean bOverlappingEntities = true;
                int labelLookupWindowTermsMin = 1;
                int labelLookupWindowTermsMax = 1;
                int contextMatchDisambiguationWindowLetters = 50;
                String[] entityLabels2Consider = new String[]{"I-person", "B-person"};

    metrics4crossNerText(strCrossNerText, strPath2LodexVocab, strLabelOrEntityExtraction, bFuzzy, strEmbeddings, fThreshold4Embeddings,
            bStopwordRemoval, bIgnoreAllHighFrqTerms,
            bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, contextMatchDisambiguationWindowLetters,
            entityLabels2Consider);

  }



  /**
   * Reads the whole file into a string and passes all other arguments through unchanged.
   */
  public static InfoRetrievalGroundTruthMetrics.OverviewMetrics metrics4crossNerFile(String strPath2CrossNerFile,
                                                                                     String strPath2LodexVocab,
                                                                                     String strLabelOrEntityExtraction,
                                                                                     boolean bFuzzy,
                                                                                     String strEmbeddings,
                                                                                     Float fThreshold4Embeddings,
                                                                                     boolean bStopwordRemoval,
                                                                                     boolean bIgnoreAllHighFrqTerms,
                                                                                     boolean bOverlappingEntities,
                                                                                     int labelLookupWindowTermsMin,
                                                                                     int labelLookupWindowTermsMax,
                                                                                     int contextMatchDisambiguationWindowLetters,
                                                                                     String... entityLabels2Consider) throws Exception {


    String strCrossNerText = FileUtilz.file2String(strPath2CrossNerFile);
    return metrics4crossNerText(strCrossNerText, strPath2LodexVocab, strLabelOrEntityExtraction, bFuzzy, strEmbeddings, fThreshold4Embeddings,
            bStopwordRemoval, bIgnoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax,
            contextMatchDisambiguationWindowLetters, entityLabels2Consider);

  }



  /**
   * Linkers per vocabulary path, reused across calls
   */
  protected static HashMap<String, NamedEntityLinker> m_Path2LodexVocab2NamedEntityLinker = new HashMap<>();



  /**
   * Both ground truth and results are GroundTruthOffsetMatchId values, so the metrics object
   * decides hits by that record's equality, which treats overlapping spans as the same id. Gold
   * [1,3) matches a prediction [0,5), but [1,3) and [3,5) do not match because ends are exclusive.
   */
  public static InfoRetrievalGroundTruthMetrics.OverviewMetrics metrics4crossNerText(String strTextOrigin,
                                                                                     String strPath2LodexVocab,
                                                                                     String strLabelOrEntityExtraction,
                                                                                     boolean bFuzzy,
                                                                                     String strEmbeddings,
                                                                                     Float fThreshold4Embeddings,
                                                                                     boolean bStopwordRemoval,
                                                                                     boolean bIgnoreAllHighFrqTerms,
                                                                                     boolean bOverlappingEntities,
                                                                                     int labelLookupWindowTermsMin,
                                                                                     int labelLookupWindowTermsMax,
                                                                                     int contextMatchDisambiguationWindowLetters,
                                                                                     String... entityLabels2Consider) throws Exception {

    // Enum valueOf throws IllegalArgumentException for any string that is not an exact
    // EmbeddingsMode constant name, before any other work is done.
    NamedEntityLinker.EmbeddingsMode embeddings = NamedEntityLinker.EmbeddingsMode.valueOf(strEmbeddings);


    CrossNerUtil.CrossNerContent crossNerContent = CrossNerUtil.processCrossNerText(strTextOrigin);


    // With no tags given, every distinct tag left after CrossNerUtil dropped "O" is evaluated,
    // each as its own query.
    if (entityLabels2Consider == null || entityLabels2Consider.length == 0) {
      entityLabels2Consider = crossNerContent.crossNerEntities().stream()
              .map(CrossNerUtil.OffsetMatchId::entityLabel).distinct().toArray(String[]::new);
    }

    // The set removes duplicate tags, so a tag listed twice is scored once. Iteration follows the
    // set, not the order given.
    Set<String> sEntityLabels = new HashSet<>(Arrays.asList(entityLabels2Consider));

    //ground truth
    // entity label = query, offset/text = result id
    InfoRetrievalGroundTruthMetrics<GroundTruthOffsetMatchId> metrics = new InfoRetrievalGroundTruthMetrics<>();

    // The stopwatch expects one event per distinct tag, matching the single notifyEvent call in
    // each pass of the loop below.
    StopWatch stopWatch = new StopWatch(GroundTruth.class)
            .setPrevix4report("Added ground truth entries: ")
            .setEstimatedEventCount(sEntityLabels.size());

    //ground truth for each entity label
    for (String strEntityLabel : sEntityLabels) {
      // Ground truth for one tag is every span carrying exactly that tag. With B-/I- tagging each
      // token is its own entry, so a two-token name tagged B-person and I-person adds one entry
      // under each tag.
      List<GroundTruthOffsetMatchId> llAllCorrectDocIds4EntityLabel
              = crossNerContent.crossNerEntities().stream().filter((crossNerEntity) -> {
        return crossNerEntity.entityLabel().equals(strEntityLabel);
      }).map((crossNerEntity) -> {
        return new GroundTruthOffsetMatchId(crossNerEntity.startOffset(), crossNerEntity.endOffset(),
                crossNerEntity.textTrigger(), crossNerEntity.entityLabel());
      }).toList();

      metrics.addGroundTruthEntry(strEntityLabel, llAllCorrectDocIds4EntityLabel);

      Logger log = LoggerFactory.getLogger(GroundTruth.class.getName());
      log.info("Added {} ground truth entries for {}.", llAllCorrectDocIds4EntityLabel.size(), strEntityLabel);

      stopWatch.notifyEvent();
    }

    // The cache key is only the vocabulary path. The first call loads the linker from its index,
    // and later calls with the same path reuse it whatever the other settings are.
    NamedEntityLinker linker = m_Path2LodexVocab2NamedEntityLinker.get(strPath2LodexVocab);
    if (linker == null) {
      linker = new NamedEntityLinker(strPath2LodexVocab).loadFromIndex();
      m_Path2LodexVocab2NamedEntityLinker.put(strPath2LodexVocab, linker);
    }

    long lStart = System.currentTimeMillis();
    // Any mode other than "labelExtraction" falls through to full entity linking below; this
    // branch returns early.
    if ("labelExtraction".equals(strLabelOrEntityExtraction)) {

      Logger log = LoggerFactory.getLogger(GroundTruth.class.getName());
      log.info("Will extract entity labels");

      // The label run does not take the high-frequency-term flag or the context window; those
      // settings only matter in the entity branch.
      List<EntityLabel> lLodexEntityLabels = linker.linkNamedEntityLabels(crossNerContent.plainText4Offsets(),
              bFuzzy,
              embeddings,
              fThreshold4Embeddings,
              bStopwordRemoval,
              bOverlappingEntities,
              labelLookupWindowTermsMin,
              labelLookupWindowTermsMax,
              null);

      StopWatch.stopAndLogDistance("linkNamedEntityLabels:", lStart, GroundTruth.class);

      MultiValueHashMap<String, List<GroundTruthOffsetMatchId>> mhsQuery2ResultListIds4Labels = new MultiValueHashMap<>();

      //result = extracted labels for each entity label
      for (String strEntityLabel : sEntityLabels) {
        // A found label counts for a tag when its labelFlections contain the tag string. The id
        // takes the first flection from the set's iterator as its label, which does not change
        // matching because equality looks only at offsets.
        List<GroundTruthOffsetMatchId> lExctractedLodexLabelIds4Entity
                = lLodexEntityLabels.stream()
                .filter((entityLabel) -> {
                  return entityLabel.labelFlections.contains(strEntityLabel);
                }).map(entityLabel -> {
                  return new GroundTruthOffsetMatchId(entityLabel.startOffset, entityLabel.endOffsetExclusive, entityLabel.textTrigger, entityLabel.labelFlections.iterator().next());
                }).toList();

        mhsQuery2ResultListIds4Labels.add(strEntityLabel, lExctractedLodexLabelIds4Entity);

        log = LoggerFactory.getLogger(GroundTruth.class.getName());
        log.info("Found {} labels for {}.", lExctractedLodexLabelIds4Entity.size(), strEntityLabel);
      }

      // Each tag is a query, and its extracted ids are compared with the ground truth list stored
      // under the same tag.
      InfoRetrievalGroundTruthMetrics.OverviewMetrics overviewMetrics4Labels = metrics.getOverviewMetrics(mhsQuery2ResultListIds4Labels);

      log.info("Overview metrics for Labels:\n{}", overviewMetrics4Labels);
      return overviewMetrics4Labels;
    }




    lStart = System.currentTimeMillis();

    Logger log = LoggerFactory.getLogger(GroundTruth.class.getName());
    log.info("Will extract entities");

    // Full linking uses the same text and settings as label extraction, plus the
    // high-frequency-term flag and the context window in letters.
    List<EntityExplained> lLodexEntities = linker.linkNamedEntities(crossNerContent.plainText4Offsets(),
            bFuzzy,
            embeddings,
            fThreshold4Embeddings,
            bStopwordRemoval,
            bIgnoreAllHighFrqTerms,
            bOverlappingEntities,
            labelLookupWindowTermsMin,
            labelLookupWindowTermsMax,
            contextMatchDisambiguationWindowLetters,
            null,
            Integer.MAX_VALUE);

    StopWatch.stopAndLogDistance("linkNamedEntities:", lStart, GroundTruth.class);

    MultiValueHashMap<String, List<GroundTruthOffsetMatchId>> mhsQuery2ResultListIds4Entities = new MultiValueHashMap<>();

    //result = extracted entities for each entity label
    for (String strEntityLabel : sEntityLabels) {
      // Unlike the label branch, an entity matches a tag only when its single label equals the tag
      // exactly.
      List<GroundTruthOffsetMatchId> lExtractedLodexEntitiesIds4Entity
              = lLodexEntities.stream()
              .filter(entityExplained -> entityExplained.label.equals(strEntityLabel))
              .map(entityExplained -> new GroundTruthOffsetMatchId(entityExplained.startOffset, entityExplained.endOffsetExclusive, entityExplained.textTrigger, entityExplained.label))
              .toList();

      mhsQuery2ResultListIds4Entities.add(strEntityLabel, lExtractedLodexEntitiesIds4Entity);

      log = LoggerFactory.getLogger(GroundTruth.class.getName());
      log.info("Found {} entities for {}.", lExtractedLodexEntitiesIds4Entity.size(), strEntityLabel);
    }

    // Scores are computed the same way as for labels, so both branches return comparable metrics.
    InfoRetrievalGroundTruthMetrics.OverviewMetrics overviewMetrics4Entites = metrics.getOverviewMetrics(mhsQuery2ResultListIds4Entities);

    log.info("Overview metrics for Entities:\n{}", overviewMetrics4Entites);
    return overviewMetrics4Entites;
  }

}
