/*
 * Builds a named entity database from a CrossNER token file by embedding each tagged occurrence
 * and storing one averaged vector per entity label. main parses the command-line flags and hands
 * the four paths to createNamedEntityDB. That method copies two config files into the output
 * directory, groups the parsed occurrences by label, embeds each occurrence's trigger text and a
 * character window around it in batches, and collects the same texts per label. createHistograms
 * then plots per-label vectors and embeddings of the concatenated texts. Afterwards the trigger
 * vectors are averaged per embedding field and written through NamedEntityLinker, with the label's
 * collected text as description; when the output directory already exists, only the histograms are
 * produced.
 */
package de.dfki.sds.lodex.util;

import com.google.common.collect.Iterators;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.NamedEntityLinker;
import de.dfki.sds.lodex.embeddings.Embeddings;
import de.dfki.sds.lodex.evaluation.CrossNerUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.slf4j.LoggerFactory;

/**
 * Creates the named entity data for the dataset CrossNer: https://github.com/zliucr/CrossNER
 */
public class NamedEntityDataTrainer4CrossNer {

    /**
     * Turns per-key occurrence vectors and per-label concatenated texts into named aggregation
     * vectors and hands both to VectorAvgHistograms. The keys of hsLabel2Embeddings are used as
     * they come; the caller passes label plus "_TextTrigger", so names look like
     * "person_TextTrigger_<n>_Avg". Each concatenated text is embedded again here as a single
     * input, so each of the three StringBuilder maps costs one extra embedding call per label.
     */
    private static void createHistograms(HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings, Embeddings embeddings, HashMap<String, StringBuilder> hsLabel2SentencesText_TextTrigger, HashMap<String, StringBuilder> hsLabel2SentencesText_Window, HashMap<String, StringBuilder> hsLabel2SentencesText_ALL) {

        // merge occurrence vectors into label vectors
        HashMap<String, List<List<Double>>> hsEntityLabel2Vectors = new HashMap<>();
        hsLabel2Embeddings.forEach((strLabel, lOccurVectors4Label) -> {

            for (HashMap<String, List<Float>> hsField2Vector4Label : lOccurVectors4Label) {
                hsField2Vector4Label.forEach((strField, lVector) -> {
                    // A text without a vector (no token known to the word2vec model) is left out of the average.
                    if (lVector.isEmpty())
                        return;
                    // Vectors are grouped by key and field, with the field name reduced to the low
                    // 16 bits of its hash, so the suffix is a number from 0 to 65535 and two
                    // fields with equal low bits would share one group.
                    List<List<Double>> lVectors4LabelField = hsEntityLabel2Vectors.computeIfAbsent(strLabel + '_' + (strField.hashCode() & 0xFFFF), k -> new LinkedList<>());
                    // Floats are widened to doubles because MathUtilz.averageVector and the
                    // histogram code take double lists.
                    lVectors4LabelField.add(lVector.stream().map(f -> f.doubleValue()).toList());
                });
            }
        });

        List<VectorAvgHistograms.AggregationName2Vector> lAggregationName2Vector = new LinkedList<>();
        hsEntityLabel2Vectors.forEach((strEntityLabel, lVectors) -> {

            // One mean vector per key-field group; a group is only created when a non-empty vector
            // is added to it, so no list handed to averageVector is empty.
            List<Double> avgVector = MathUtilz.averageVector(lVectors);

            lAggregationName2Vector.add(new VectorAvgHistograms.AggregationName2Vector(strEntityLabel + "_Avg", avgVector));
        });

        hsLabel2SentencesText_TextTrigger.forEach((strLabel, sbSentences) -> {

            // The whole concatenated trigger text of the label is embedded as one input, giving
            // one vector per embedding field rather than one per occurrence.
            HashMap<String, List<Float>> hsField2Vector4Label = embeddings.createEmbeddings(sbSentences.toString());

            // just a reminder, we usually work on one embedding field only, but we don't know the
            // name...
            hsField2Vector4Label.forEach((strField, lVector) -> {
                lAggregationName2Vector.add(new VectorAvgHistograms.AggregationName2Vector(strLabel + "_textTriggerConcat_" + (strField.hashCode() & 0xFFFF), lVector.stream().mapToDouble(Float::doubleValue)
                        .boxed().toList()));
            });
        });

        hsLabel2SentencesText_Window.forEach((strLabel, sbSentences) -> {

            // Same as for triggers, but over the context windows; the "_windowConcat_" suffix
            // keeps these names apart from the other aggregations in the plot.
            HashMap<String, List<Float>> hsField2Vector4Label = embeddings.createEmbeddings(sbSentences.toString());

            hsField2Vector4Label.forEach((strField, lVector) -> {
                lAggregationName2Vector.add(new VectorAvgHistograms.AggregationName2Vector(strLabel + "_windowConcat_" + (strField.hashCode() & 0xFFFF), lVector.stream().mapToDouble(Float::doubleValue)
                        .boxed().toList()));
            });
        });

        hsLabel2SentencesText_ALL.forEach((strLabel, sbSentences) -> {

            // The ALL text is the label's trigger text followed by its window text, as built in
            // createNamedEntityDB.
            HashMap<String, List<Float>> hsField2Vector4Label = embeddings.createEmbeddings(sbSentences.toString());

            // just a reminder, we usually work on one embedding field only, but we don't know the
            // name...
            hsField2Vector4Label.forEach((strField, lVector) -> {
                lAggregationName2Vector.add(new VectorAvgHistograms.AggregationName2Vector(strLabel + "_allConcat_" + (strField.hashCode() & 0xFFFF), lVector.stream().mapToDouble(Float::doubleValue)
                        .boxed().toList()));
            });
        });

        // A concatenated text without a vector (no token known to the word2vec model) gives no aggregation.
        lAggregationName2Vector.removeIf(aggregation -> aggregation.vector().isEmpty());

        // This receives both the per-key raw vectors and the averaged and concatenated aggregation
        // vectors. The system property lodex.histogramsFile writes the image elsewhere.
        VectorAvgHistograms.createHistograms(System.getProperty("lodex.histogramsFile", "/home/user/downloads/histogramsCheck.png"), 4, hsEntityLabel2Vectors, lAggregationName2Vector);
    }

    /**
     *
     * @param strNamedEntityDBPath the directory of the named entity DB database to create
     * @param strCrossNerInputFileName the text file of the CrossNER dataset that has to be imported
     * @param strEntityTypes4HighFrqTermsFileName a list of entity types that indicate an
     *            frequently occured term to be handled like an entity
     * @param strEmbeddingsConfFileName the path to the configuration of text embedding generation
     * @throws Exception
     */
    public static void createNamedEntityDB(String strNamedEntityDBPath, String strCrossNerInputFileName, String strEntityTypes4HighFrqTermsFileName, String strEmbeddingsConfFileName) throws Exception {

        // If an input file or the output path is missing, an error is printed and nothing is
        // created, not even the output directory.
        if (strNamedEntityDBPath == null || strCrossNerInputFileName == null || strEntityTypes4HighFrqTermsFileName == null || strEmbeddingsConfFileName == null) {
            System.err.println("Error: You have to specify all input files");
            return;
        }

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Output file path: \n" + strNamedEntityDBPath);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Input file paths:\n\t" + strCrossNerInputFileName + "\n\t" + strEntityTypes4HighFrqTermsFileName + "\n\t" + strEmbeddingsConfFileName + "\n");

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Current working path: " + new File(".").getAbsolutePath());

        long lStartTime = System.currentTimeMillis();

        // check output path
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDBPath);

        // Set when the output directory already exists: the config files are not copied,
        // embeddings and histograms are still computed, and the method returns before any entity
        // is written.
        boolean bBreakAfterHistograms = false;
        if (Files.exists(Path.of(strNamedEntityDBPath))) {
            LoggerFactory.getLogger(NamedEntityDataTrainer4CrossNer.class.getName()).error("'{}' exists, will not overwrite. Remove it in front of the training. The histograms will still be generated.", strNamedEntityDBPath);
            bBreakAfterHistograms = true;
        } else {
            LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Copy file contents to disk");
            // mkdirs also creates missing parent directories; the two copies below put
            // entityTypes4HighFrqTerms.txt and embeddings.conf into this directory.
            new File(strNamedEntityDBPath).mkdirs();

            String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
            FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");

            String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);
            FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDBPath + "/embeddings.conf");
        }

        // The embedding model is configured from the given config path, not from the copy in the
        // output directory.
        Embeddings embeddings = new Embeddings(new MultiValueConfiguration().fromFile(strEmbeddingsConfFileName));

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nStart training by generating average embedding vectors");

        // The counter sits in a ValueBox because the lambda that writes entities cannot assign a
        // local variable; it counts written entities for progress logging.
        ValueBox<Integer> iBox = new ValueBox<>(0);

        // process text
        CrossNerUtil.CrossNerContent crossNerContent = CrossNerUtil.processCrossNerText(FileUtilz.file2String(strCrossNerInputFileName));

        // <NamedEntityLabel, List< OffsetMatchId >
        MultiValueHashMap<String, CrossNerUtil.OffsetMatchId> hsLabel2Occurs = new MultiValueHashMap<>();
        // Groups each occurrence by its entity label; these per-label lists drive all later
        // embedding and writing.
        crossNerContent.crossNerEntities().forEach(occur -> {
            hsLabel2Occurs.add(occur.entityLabel(), occur);
        });

        // embed sentences
        HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings_All = new HashMap<>();
        HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings_TextTrigger = new HashMap<>();
        HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings_Window = new HashMap<>();
        HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings_Label = new HashMap<>();

        HashMap<String, StringBuilder> hsLabel2SentencesText_ALL = new HashMap<>();
        HashMap<String, StringBuilder> hsLabel2SentencesText_TextTrigger = new HashMap<>();
        HashMap<String, StringBuilder> hsLabel2SentencesText_Window = new HashMap<>();

        hsLabel2Occurs.internalHashMap().forEach((strLabel, lOccurs4Label) -> {

            // embed sentences:
            List<List<CrossNerUtil.OffsetMatchId>> lBatches4Label = new LinkedList<>();
            // Splits the label's occurrences into batches of at most 512 so each createEmbeddings
            // call gets a bounded input; 1030 occurrences give batches of 512, 512 and 6.
            Iterators.partition(lOccurs4Label.iterator(), /* limit4LanguageModelEncoding */512).forEachRemaining(lBatches4Label::add);

            // Two events per batch are expected because each batch is passed twice, once for
            // triggers and once for windows; 3 batches give an estimate of 6.
            StopWatch stopwatch = new StopWatch().setPrevix4report(String.format("Embedding batch trigger for '%s': ", strLabel)).setEstimatedEventCount(lBatches4Label.size() * 2);
            List<HashMap<String, List<Float>>> lEmbeddings4Label_All = new LinkedList<>();
            List<HashMap<String, List<Float>>> lEmbeddings4Label_TextTrigger = new LinkedList<>();
            List<HashMap<String, List<Float>>> lEmbeddings4Label_Window = new LinkedList<>();
            List<HashMap<String, List<Float>>> lEmbeddings4Label_Label = new LinkedList<>();

            // embedding trigger
            lBatches4Label.stream().map(lBatch -> {
                stopwatch.notifyEvent();

                // The trigger text of each occurrence in batch order, which is also the order of
                // the embedding maps returned for the batch.
                List<String> lTextTrigger4Batch = lBatch.stream().map(CrossNerUtil.OffsetMatchId::textTrigger).toList();

                // collect text trigger for the given entity label
                StringBuilder strbTextTrigger4Label = hsLabel2SentencesText_TextTrigger.computeIfAbsent(strLabel, k -> new StringBuilder());
                lTextTrigger4Batch.forEach(strSentence -> {
                    // Five spaces follow each trigger, separating them inside the concatenated
                    // text that createHistograms embeds later.
                    strbTextTrigger4Label.append(strSentence).append("     ");
                });

                // createEmbeddings on a list returns one field-to-vector map per input; flatMap
                // joins the batch results so the label's list ends up with one map per occurrence,
                // in occurrence order.
                return embeddings.createEmbeddings(lTextTrigger4Batch);
            }).flatMap(Collection::stream).forEach(lEmbeddings4Label_TextTrigger::add);

            // embedding windows
            lBatches4Label.stream().map(lBatch -> {
                stopwatch.notifyEvent();

                int iWinLength = 12; // 6 characters left context, the same right context
                // Offsets index plainText4Offsets; the window runs from start minus 6 to end plus
                // 6, clipped to the text. With start 3, end 8 and a text of length 10,
                // substring(max(0, -3), min(10, 14)) yields characters 0 to 10.
                List<String> lWindows4Batch = lBatch.stream().map(occur -> crossNerContent.plainText4Offsets().substring(Math.max(0, occur.startOffset() - iWinLength / 2), Math
                        .min(crossNerContent.plainText4Offsets().length(), occur.endOffset() + iWinLength / 2))).toList();

                // collect windows for the given entity label
                StringBuilder strbWindows4Label = hsLabel2SentencesText_Window.computeIfAbsent(strLabel, k -> new StringBuilder());
                lWindows4Batch.forEach(strSentence -> {
                    // Windows are joined with the same five-space gap as the triggers.
                    strbWindows4Label.append(strSentence).append("     ");
                });

                return embeddings.createEmbeddings(lWindows4Batch);
            }).flatMap(Collection::stream).forEach(lEmbeddings4Label_Window::add);

            // embedding label
            lEmbeddings4Label_Label = List.of(embeddings.createEmbeddings(strLabel));

            // The All list holds the trigger maps, then the window maps, then the single label
            // map, in that order.
            lEmbeddings4Label_All.addAll(lEmbeddings4Label_TextTrigger);
            lEmbeddings4Label_All.addAll(lEmbeddings4Label_Window);
            lEmbeddings4Label_All.addAll(lEmbeddings4Label_Label);

            hsLabel2Embeddings_All.put(strLabel, lEmbeddings4Label_All);
            hsLabel2Embeddings_TextTrigger.put(strLabel, lEmbeddings4Label_TextTrigger);
            hsLabel2Embeddings_Window.put(strLabel, lEmbeddings4Label_Window);
            hsLabel2Embeddings_Label.put(strLabel, lEmbeddings4Label_Label);
            // Trigger text directly followed by window text; the only gap between the two parts is
            // the five spaces trailing the last trigger.
            hsLabel2SentencesText_ALL.put(strLabel, new StringBuilder(hsLabel2SentencesText_TextTrigger.get(strLabel)).append(hsLabel2SentencesText_Window.get(strLabel)));
        });

        HashMap<String, List<HashMap<String, List<Float>>>> hsLabel2Embeddings_combined = new HashMap<>();
        // Only the trigger embeddings go into the histograms; the "_TextTrigger" suffix added here
        // becomes part of every averaged name in createHistograms.
        hsLabel2Embeddings_TextTrigger.forEach((strLabel, lEmbeddings4Label) -> {
            hsLabel2Embeddings_combined.put(strLabel + "_TextTrigger", lEmbeddings4Label);
        });

        createHistograms(hsLabel2Embeddings_combined, embeddings, hsLabel2SentencesText_TextTrigger, hsLabel2SentencesText_Window, hsLabel2SentencesText_ALL);

        if (bBreakAfterHistograms) {
            LoggerFactory.getLogger(NamedEntityDataTrainer4CrossNer.class.getName()).info("Histograms created. Will break now because of existing DB directory");
            return;
        }

        // write the aggregated entity vectors
        NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDBPath);
        entityLinker.startWriting(true);

        // One entity per label, built only from the trigger embeddings; window and label
        // embeddings do not enter the stored vector.
        hsLabel2Embeddings_TextTrigger.forEach((strLabel, lOccurVectors4Label) -> {

            HashMap<String, ArrayRealVector> hsField2VectorAvg4Label = new HashMap<>();
            // per field, the number of occurrences with a vector
            HashMap<String, Integer> hsField2Count4Label = new HashMap<>();
            // Counts, per field, the occurrences with a non-empty vector; empty vectors add 0, so
            // a field seen only with empty vectors has count 0, but it is never used as a divisor
            // because those vectors are skipped below.
            lOccurVectors4Label.forEach(hsVectors -> hsVectors.forEach((strField, lVector) -> hsField2Count4Label.merge(strField, lVector.isEmpty() ? 0 : 1, Integer::sum)));

            for (HashMap<String, List<Float>> hsField2Vector4Label : lOccurVectors4Label) {
                hsField2Vector4Label.forEach((strField, lVector) -> {
                    // A text without a vector (no token known to the word2vec model) is left out of the average.
                    if (lVector.isEmpty())
                        return;
                    ArrayRealVector vector = new ArrayRealVector(CollectionUtilz.toSimpleDouble(lVector));
                    // Each vector is divided by the count before summing, so the sum ends up as
                    // the mean. For example, with n = 4 and values 2, 4, 6, 8, the result is 0.5 +
                    // 1 + 1.5 + 2 = 5. The divisor is the number of occurrences with a vector in this field.
                    vector.mapDivideToSelf(hsField2Count4Label.get(strField));

                    ArrayRealVector vectorAvg = hsField2VectorAvg4Label.get(strField);
                    // The first vector of a field starts the sum; later ones are added, and
                    // ArrayRealVector.add returns a new vector rather than changing vectorAvg,
                    // hence the put afterwards.
                    if (vectorAvg == null) {
                        vectorAvg = vector;
                    } else {
                        vectorAvg = vectorAvg.add(vector);
                    }

                    hsField2VectorAvg4Label.put(strField, vectorAvg);
                });
            }

            // convert field2vectors
            List<NamedEntityLinker.Field2Vector> lField2VectorAvg4LabelFinal = new LinkedList<>();
            hsField2VectorAvg4Label.forEach((strField, vectorAvg) -> {

                // getDataRef exposes the backing array without a copy; each double is narrowed to
                // float to match Field2Vector.
                List<Float> converted = Arrays.stream(vectorAvg.getDataRef()).mapToObj(doubleNum -> Double.valueOf(doubleNum).floatValue()).toList();

                lField2VectorAvg4LabelFinal.add(new NamedEntityLinker.Field2Vector(strField, converted));
            });

            // The description is the label's trigger and window text; computeIfAbsent yields an
            // empty description when nothing was collected for the label.
            String strDescription = hsLabel2SentencesText_ALL.computeIfAbsent(strLabel, str -> new StringBuilder()).toString();
            // A fresh random UUID is the entity id, so each run assigns new ids to the same
            // labels.
            entityLinker.addEntity2Index(UUID.randomUUID().toString(), strLabel, null, strDescription, null, null, lField2VectorAvg4LabelFinal.toArray(NamedEntityLinker.Field2Vector[]::new));

            iBox.setValue(iBox.getValue() + 1);
            // Progress is logged every 10000 entities, and once more after the loop with the final
            // total.
            if (iBox.getValue() % 10000 == 0) {
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
            }
        });

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");

        // Writing is stopped before the linker is closed, pairing with the startWriting call
        // above.
        entityLinker.stopWriting();
        entityLinker.close();

        StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataTrainer4CrossNer.class);

        LoggerFactory.getLogger(NamedEntityDataTrainer4CrossNer.class).info("finished");
    }

    public static void main(String[] args) throws Exception {

        String strHelpText = """
                NamedEntityDataTrainer4CrossNer -o <outputDirPath> -i <inputFilePath> -et <entityTypes4HighFrqTermsFileName> -em <embeddingsConfFileName>
                Options:
                  -h/--help: this text
                  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be 'GlobalConstants.strAppBasePath'
                                     plus the given, relative parameter path
                  -i <inputFilePath> the file with the json entities to import
                  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term.
                  -em <embeddingsConfFileName> the path to the text embeddings configuration

                 As follows you can see an example CrossNer file that can be used as input. Download official CrossNer files at https://github.com/zliucr/CrossNER

                SOCCER  O
                -       O
                JAPAN   B-location
                GET     O
                LUCKY   O
                WIN     O
                ,       O
                CHINA   B-person
                IN      O
                SURPRISE        O
                DEFEAT  O
                .       O
                """;

        String strNamedEntityDataOutputPath = null;
        String strCrossNerInputFileName = null;
        String strEntityTypes4HighFrqTermsFileName = null;
        String strEmbeddingsConf = null;

        // No arguments or more than 16 print the help; the four flags with their values need 8.
        if (args.length < 1 || args.length > 16) {
            System.out.println(strHelpText);
            return;
        }

        // Unknown arguments are passed over; a flag left out of the command line keeps its path
        // null, which createNamedEntityDB reports as an error without creating anything.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                System.out.println(strHelpText);
                return;
            } else if ("-o".equals(args[i])) {
                // args.length < i + 2 means no value follows the flag; with 3 arguments and "-o"
                // at index 2, 3 < 4 and the help is printed.
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-o'" + strHelpText);
                    return;
                }

                strNamedEntityDataOutputPath = args[i + 1];

                // A relative output path is placed under GlobalConstants.strAppBasePath; an
                // absolute one is used as given.
                if (!new File(strNamedEntityDataOutputPath).isAbsolute()) {
                    strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
                }

            } else if ("-i".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a file name for parameter '-i'" + strHelpText);
                    return;
                }

                // ++i consumes the value so it is not read as a flag on the next pass.
                strCrossNerInputFileName = args[++i];
            } else if ("-et".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-et'" + strHelpText);
                    return;
                }

                strEntityTypes4HighFrqTermsFileName = args[++i];
            } else if ("-em".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-em'" + strHelpText);
                    return;
                }

                strEmbeddingsConf = args[++i];
            }
        }

        createNamedEntityDB(strNamedEntityDataOutputPath, strCrossNerInputFileName, strEntityTypes4HighFrqTermsFileName, strEmbeddingsConf);
    }
}
