/*
 * Rebuilds plain text from a token-per-line annotated file and records the character span and tag
 * of every token whose tag is not "O". processCrossNerText does this in one stream pass: it
 * appends each token to a shared buffer while computing its offsets, then returns both the text
 * and the spans. main only reads a fixed file and runs the conversion.
 */
package de.dfki.sds.lodex.evaluation;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossNerUtil {



  public static record CrossNerContent(String plainText4Offsets, List<OffsetMatchId> crossNerEntities) {

  }



  public static record OffsetMatchId(int startOffset, int endOffset, String textTrigger, String entityLabel) {

  }



  public static void main(String[] args) {
    String strTextOrigin = FileUtilz.file2String("/home/user/downloads/CrossNER-main/ner_data/conll2003/test.txt");
    Logger log = LoggerFactory.getLogger(CrossNerUtil.class.getName());
    log.info("huhuuuu");

    processCrossNerText(strTextOrigin);
  }



  public static CrossNerContent processCrossNerText(String strTextOrigin) {
    final StringBuilder strbText = new StringBuilder();
    final String strSigns = ";,.!?";

    //we now recreate the text from the terms and add single whitespaces where appropriate
    List<OffsetMatchId> lCrossNerlEntities = strTextOrigin.lines()
            .map((String strLine) -> {

              //documents in CrossNER are separated by an empty line -> line break in the text, the placeholder is filtered out below
              if (StringUtils.nullOrWhitespace(strLine)) {
                strbText.append('\n');
                return new OffsetMatchId(-1, -1, "", "");
              }

              // The first whitespace-separated field is the token and the second is its tag.
              // Tokens other than the listed punctuation get a leading space. So lines "EU B-ORG",
              // "rejects O", ". O" give " EU rejects.", with EU at [1,3), rejects at [4,11) and
              // the period at [11,12). Only EU survives the filter.
              String[] aTerm2Entity = strLine.split("\\s+");

              if (!strSigns.contains(aTerm2Entity[0])) {
                strbText.append(" ");
              }

              // Offsets are read from the shared buffer inside the stream, so the stream must stay
              // sequential for the spans to line up with the text.
              int iStartOffset = strbText.length();
              strbText.append(aTerm2Entity[0]);
              int iEndOffset = iStartOffset + aTerm2Entity[0].length();
              return new OffsetMatchId(iStartOffset, iEndOffset, aTerm2Entity[0], aTerm2Entity[1]);
            }).filter((OffsetMatchId offset2Entity) -> {
              return offset2Entity.startOffset != -1 && !offset2Entity.entityLabel.equals("O");
            }).toList();

    return new CrossNerContent(strbText.toString(), lCrossNerlEntities);
  }

}
