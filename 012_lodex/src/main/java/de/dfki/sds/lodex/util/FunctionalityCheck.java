/*
 * Runs an end-to-end check of a NamedEntityLinker loaded from the index path given as the first
 * argument. One fixed text is run through label linking, then top-entity linking once for each of
 * the max, average and sum aggregation types, then full entity linking, and each result list is
 * printed. The final entity list is also printed inline, with each span wrapped in braces and
 * tagged with its label and two scores. The linker is loaded before the first linking call and
 * closed after the last one, and every call reads its options from the same local variables.
 */
package de.dfki.sds.lodex.util;

import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.sds.lodex.EntityExplained;
import de.dfki.sds.lodex.EntityLabel;
import de.dfki.sds.lodex.EntityScored;
import de.dfki.sds.lodex.NamedEntityLinker;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class FunctionalityCheck {

    public static void main(String[] args) throws Exception {
        // Only args[0] is read, so any further arguments are ignored.
        if (args.length == 0)
            throw new IllegalStateException("Missing path to an entity DB as an invocation argument");

        new FunctionalityCheck().checkoutEmbeddings(args);
    }

    public void checkoutEmbeddings(String[] args) throws Exception {
        String strPath = args[0];

        // The loaded linker is returned from loadFromIndex and kept, and all later calls go
        // through that instance.
        NamedEntityLinker linker = new NamedEntityLinker(strPath).loadFromIndex();

        // The input mixes aviation-style sections, each headed by a marker line such as #_W_#,
        // with unrelated verse passages, so one run sees both domain text and filler text.
        String strQueryText = "Humpty Dumpty sat on a wall,\n" +
                "Humpty Dumpty had a great fall.\n" +
                "All the king's horses and all the king's men\n" +
                "Couldn't put Humpty together again.\n" +
                "\n" +
                "\n" +
                "\n" +
                "\"#_T_#\"\n" +
                "Technical status is OK, nothing on the HIL.\n" +
                "\n" +
                "#_N_#\n" +
                "NOTAMS RIED V_O_R is unservicable.\n" +
                "\n" +
                "#_W_#\n" +
                "We have winds from the west with up to fifteen knots, so it will be an uncritical landing eleven" +
                " degree centigrade.\n" +
                "\n" +
                "#_F_#\n" +
                "we have seven hundred extra at Frankfurt, which is enough for one radio vectored" +
                " go around.\n" +
                "\n" +
                "#_D_#\n" +
                "We expect an I_L_S on runway two five left. Right now we are one hundred nautical miles south of " +
                "airport. We expect vectors to final and no transition. The\n" +
                "grids are four three in the north, the Taunus and in the main sector we have three five and the " +
                "grids are five six, so we will be save at six.\n" +
                "\n" +
                "\n" +
                "One Ring to rule them all,\n" +
                "One Ring to find them,\n" +
                "One Ring to bring them all\n" +
                "and in the darkness bind them\n" +
                "\n" +
                "\n" +
                "#_H_#\n" +
                "The Approach situation is fine so there are no holdings to be expected.\n" +
                "\n" +
                "#_A_#\n" +
                "Type of approach is a I_L_S two five left in Frankfurt. Our final descent point will be LEDKI at " +
                "four thousand. Glide path, the degree standard glide. Minima\n" +
                "[UM]we have CAT one delta minima five hundred seventy feet. Missed approach procedure climb straight" +
                " ahead until five decimal five D_M_E Frankfurt, then left\n" +
                "turn to intercept radial two four two Frankfurt. At eight D_M_E Frankfurt or five thousand feet " +
                "whichever is later turn left inbound CHARLIE and climb and\n" +
                "maintain five thousand.\n" +
                "\n" +
                "#_A_#\n" +
                "To the west there are Cologne and Düsseldorf available for a diversion.\n" +
                "\n" +
                "#_L_#\n" +
                "We have four thousand meters in Frankfurt and There is no longer runway in the vicinity. Runway width" +
                " is fourty five meters. Landing distance available is\n" +
                "four kilometers we need only one thousand eight hundred meters so the our landing will be uncritical." +
                " We will use autobrake low and only idle reversers.\n" +
                "After landing we will vacate the runway to the right via MIKE one seven.\n" +
                "\n" +
                "\n" +
                "Space, the final frontier\n" +
                "These are the voyages of the Starship Enterprise\n" +
                "Its five year mission\n" +
                "To explore strange new worlds\n" +
                "To seek out new life\n" +
                "And new civilizations\n" +
                "To boldly go where no man has gone before\n";

        System.out.println("Searching for entities inside:\n" + strQueryText);

        boolean bFuzzy = true;
        // The fallback mode and the 0.4 threshold overwrite are passed to every linking call
        // below.
        NamedEntityLinker.EmbeddingsMode embeddings = NamedEntityLinker.EmbeddingsMode.fallback;
        Float embeddingsThresholdOverwrite = 0.4f;
        boolean bStopwordRemoval = true;
        boolean bIgnoreAllHighFrqTerms = false;
        boolean bOverlappingEntities = true;
        int labelLookupWindowTermsMin = 1;
        // Label lookup windows span from 1 to 7 terms.
        int labelLookupWindowTermsMax = 7;
        int disambiguationWindowLetters = 50;
        // Set.of() gives an empty, immutable set, so the linker cannot add types to it.
        Set<String> entityTypes = Set.of();
        // The watch starts here, and its report is logged after all the linking calls and the
        // output.
        StopWatch stopWatch = new StopWatch();


        // This call takes bOverlappingEntities but neither bIgnoreAllHighFrqTerms nor the
        // disambiguation window.
        List<EntityLabel> lEntityLabels = linker.linkNamedEntityLabels(strQueryText,
                bFuzzy, embeddings, embeddingsThresholdOverwrite,
                bStopwordRemoval,
                bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, entityTypes);

        System.out.println("\n\nEntity labels: ");
        // An AtomicInteger serves as the counter because a lambda cannot reassign a captured local
        // int.
        AtomicInteger labelIndex = new AtomicInteger();
        lEntityLabels.forEach(entityLabel -> System.out.println(labelIndex.getAndIncrement() + ": " + entityLabel));


        // The three top-entity calls differ only in the AggregationType they pass.
        List<EntityScored> sEntities = linker.linkTopNamedEntities(strQueryText,
                bFuzzy, embeddings, embeddingsThresholdOverwrite,
                bStopwordRemoval,
                bIgnoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes,
                NamedEntityLinker.AggregationType.max, Integer.MAX_VALUE);

        System.out.println("\nTopEntities MAX: ");
        sEntities.forEach(System.out::println);

        sEntities = linker.linkTopNamedEntities(strQueryText,
                bFuzzy, embeddings, embeddingsThresholdOverwrite,
                bStopwordRemoval,
                bIgnoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes,
                NamedEntityLinker.AggregationType.average, Integer.MAX_VALUE);

        System.out.println("\nTopEntities AVG: ");
        sEntities.forEach(System.out::println);

        sEntities = linker.linkTopNamedEntities(strQueryText,
                bFuzzy, embeddings, embeddingsThresholdOverwrite,
                bStopwordRemoval,
                bIgnoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes,
                NamedEntityLinker.AggregationType.sum, Integer.MAX_VALUE);

        System.out.println("\nTopEntities SUM: ");
        sEntities.forEach(System.out::println);


        // This call takes both bIgnoreAllHighFrqTerms and bOverlappingEntities, together with the
        // disambiguation window.
        List<EntityExplained> lEntities = linker.linkNamedEntities(strQueryText,
                bFuzzy, embeddings, embeddingsThresholdOverwrite,
                bStopwordRemoval,
                bIgnoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax,
                disambiguationWindowLetters, entityTypes, Integer.MAX_VALUE);


        System.out.println("\n\nEntities: ");
        AtomicInteger entityIndex = new AtomicInteger();
        // The substring reads strQueryText at the entity's startOffset up to its
        // endOffsetExclusive, so the printed span is the matched text and out-of-range offsets
        // would throw.
        lEntities.forEach(entity -> System.out.printf("%s: %s  '%s'%n", entityIndex.getAndIncrement(), entity,
                strQueryText.substring(entity.startOffset, entity.endOffsetExclusive)));

        StringBuilder str2Show = new StringBuilder(strQueryText);
        // The list is walked from the end, so text inserted at a later offset does not shift
        // offsets that are still to be used, as long as earlier-listed entities lie earlier in the
        // text.
        for (int i = lEntities.size()-1; i >= 0; i--) {
            EntityExplained entity = lEntities.get(i);
            // The end marker goes in before the start brace, so startOffset still points at the
            // right place. For example, label X with scores 0.8123 and 0.5 gives "__X,0.81/0.50}",
            // with the decimal separator set by the default locale.
            str2Show.insert(entity.endOffsetExclusive, String.format("__%s,%.2f/%.2f}", entity.label, entity.disambiguationScore, entity.embeddingsLookupScore));
            str2Show.insert(entity.startOffset, "{");
        }
        System.out.println();
        System.out.println();
        System.out.println(str2Show);

        stopWatch.logReport();

        // Closing the linker ends this check run.
        linker.close();
    }
    
}
