/*
 * Runs lodex command line entry points end to end and checks their output. Each test builds or
 * reads small inputs, calls a main or its static worker, and then reopens the written vocabulary
 * through a NamedEntityLinker loaded from its index to check entities, attributes, log lines or
 * files. Vocabularies created with a bare -o name are read back from
 * GlobalConstants.strAppBasePath plus that name. Tests that change JVM-wide state, such as system
 * properties, System.out or a logback appender, undo it in finally blocks so later tests see it
 * unchanged.
 */
package de.dfki.sds.lodex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.inquisitor.math.InfoRetrievalGroundTruthMetrics;
import de.dfki.sds.lodex.Entity;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.LodexTestData;
import de.dfki.sds.lodex.NamedEntityLinker;
import de.dfki.sds.lodex.embeddings.Embeddings;
import de.dfki.sds.lodex.evaluation.CrossNerUtil;
import de.dfki.sds.lodex.evaluation.GroundTruth;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.NIOFSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The command line tools of lodex, each run through its main on small made-up input. Of mains with fixed paths in the
 * code, the method they call is run on temporary folders.
 */
public class LodexCliTest
{
    /**
     * The key "embeddings" maps to LodexTestData.embeddingsConf(). Any other name is resolved as a
     * test resource by LodexTestData.resource, and the path string is passed straight into the
     * command line arguments.
     */
    static String conf(String strName) throws Exception
    {
        return strName.equals("embeddings") ? LodexTestData.embeddingsConf() : LodexTestData.resource(strName);
    }


    /**
     * Callers use the linker returned by the chained loadFromIndex call, not the bare constructed
     * object.
     */
    static NamedEntityLinker linker(String strPath)
    {
        return new NamedEntityLinker(strPath).loadFromIndex();
    }


    /**
     * A missing path does nothing, so the method can run before a first test run.
     */
    static void deleteDir(Path path) throws IOException
    {
        if (Files.exists(path))
            try (var stream = Files.walk(path))
            {
                // Reverse order puts children before their parents, so each directory is already
                // empty when File.delete reaches it. A failed delete only returns false and is not
                // reported.
                stream.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
    }


    /**
     * Starts a child JVM from the same java.home with the test's class path and user.home, so it
     * sees the same classes and home-based paths. The args follow, starting with the main class.
     */
    static Process startJava(File workingDir, String... args) throws IOException
    {
        List<String> lCommand = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home")));
        lCommand.addAll(List.of(args));
        // The working directory must exist before start, because ProcessBuilder runs in it and
        // output.log is created inside it.
        workingDir.mkdirs();
        // Stderr is merged into stdout and both go to output.log. The process is not waited on
        // here; callers call waitFor and then read the log.
        return new ProcessBuilder(lCommand).directory(workingDir).redirectErrorStream(true).redirectOutput(new File(workingDir, "output.log")).start();
    }


    @Test
    void csvWikidataAndDbpediaCsvCreators() throws Exception
    {
        // comma-separated CSVs, one of them gzipped
        Path pAbstractsGz = Path.of("target/test-data/abstracts.csv.gz");
        Files.createDirectories(pAbstractsGz.getParent());
        // The plain CSV resource is gzipped here, so the creator's -a option gets a .csv.gz file.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(pAbstractsGz.toFile())))
        {
            out.write(Files.readAllBytes(Path.of(conf("csv/abstracts.csv"))));
        }
        NamedEntityDataCreator.main(new String[] {"-o", "csvvocab", "-a", pAbstractsGz.toString(), "-t", conf("csv/types.csv"), "-sy", conf("csv/synonyms.csv"), "-et", conf("vocab/entityTypes4HighFrqTerms.txt"), "-em",
            conf("embeddings")});
        // The creator was run with -o csvvocab, so the vocabulary is found under the app base path
        // with that name.
        NamedEntityLinker csvLinker = linker(GlobalConstants.strAppBasePath + "csvvocab");
        Entity pessoa = csvLinker.getEntity("m.02");
        assertEquals("Fernando Pessoa", pessoa.label);
        // each type once
        assertEquals(List.of("person", "poet"), pessoa.types);
        // a one-word synonym of a two-word label must look like an abbreviation
        assertEquals(List.of("F. Pessoa"), pessoa.synonyms);
        assertEquals("Fernando Pessoa was a poet, writer and translator.", csvLinker.getEntityDescriptionTerms("m.02"));
        // An id that is not in the input gives null, not an exception.
        assertEquals(null, csvLinker.getEntity("m.99"));
        // get(0) throws when nothing is linked, so an empty result also fails the test. Only the
        // id of the first link is checked.
        assertEquals("m.01", csvLinker.linkNamedEntities("We flew to Lissabon.", false, NamedEntityLinker.EmbeddingsMode.none, null, true, false, true, 1, 3, 50, null, 5).get(0).id);

        // Wikidata dump: two passes, the types resolved to their labels
        NamedEntityDataCreator4WikidataJson.main(new String[] {"-o", "wikivocab", "-i", conf("wikidata/wikidata.json"), "-et", conf("vocab/entityTypes4HighFrqTerms.txt"), "-em", conf("embeddings")});
        NamedEntityLinker wikiLinker = linker(GlobalConstants.strAppBasePath + "wikivocab");
        Entity curie = wikiLinker.getEntity("Q7186");
        assertEquals("Marie Curie", curie.label);
        assertEquals(List.of("Maria Sklodowska", "Madame Curie"), curie.synonyms);
        // The types keep the raw id, while the typeName attribute below holds the resolved label.
        assertEquals(List.of("Q5"), curie.types);
        // Called here with null as the field set, unlike the call with Set.of("image") at the end
        // of the next test.
        var hsCurieAtts = wikiLinker.getEntityAttributes("Q7186", null);
        // The attribute values come back as collections. With one value, List.copyOf gives a list
        // that can be compared regardless of the collection type.
        assertEquals(List.of("human"), List.copyOf(hsCurieAtts.get("typeName")));
        assertEquals(List.of("Marie Curie c1920.jpg"), List.copyOf(hsCurieAtts.get("image")));
        assertEquals("physicist and chemist", wikiLinker.getEntityDescriptionTerms("Q7186"));
        assertEquals(List.of("Q515"), wikiLinker.getEntity("Q90").types);
        assertEquals(null, wikiLinker.getEntity("Q999"));

        // semicolon CSVs with URL-encoded cells
        NamedEntityDataCreator4DbPediaCsv.main(new String[] {"-o", "dbpcsvvocab", "-l", conf("dbpediacsv/labels.csv"), "-a", conf("dbpediacsv/abstracts.csv"), "-t", conf("dbpediacsv/types.csv"), "-sy",
            conf("dbpediacsv/synonyms.csv"), "-et", conf("vocab/entityTypes4HighFrqTerms.txt"), "-em", conf("embeddings")});
        NamedEntityLinker dbpCsvLinker = linker(GlobalConstants.strAppBasePath + "dbpcsvvocab");
        // The label is derived from the URI: the underscore becomes a space and the non-ASCII
        // letter is kept.
        assertEquals("São Paulo", dbpCsvLinker.createEntityLabel("http://dbpedia.org/resource/São_Paulo"));
        assertEquals("São Paulo is a city in Brazil.", dbpCsvLinker.getEntityDescriptionTerms("http://dbpedia.org/resource/São_Paulo"));
        assertEquals(List.of("Amazonas"), dbpCsvLinker.getEntity("http://dbpedia.org/resource/Amazon_River").synonyms);
        // %FF is an escaped '%'
        assertEquals("100%", NamedEntityDataCreator4DbPediaCsv.decode("100%FF"));
        // A '+' decodes to a space, as in form URL encoding.
        assertEquals("50% off", NamedEntityDataCreator4DbPediaCsv.decode("50%FF+off"));
    }


    @Test
    void dbpediaCreatorQueriesALocalSparqlEndpoint(@TempDir Path pTemp) throws Exception
    {
        // exactly one batch of 1000 URIs: the known ones, an image line that is skipped, and made-up ones
        List<String> lUris = new java.util.ArrayList<>(Files.readAllLines(Path.of(conf("dbpedia/uris.txt"))));
        // Pads the list with unique filler URIs numbered by the current size up to 1001 lines. For
        // example, 4 resource lines get fillers 4 to 1000 added.
        while (lUris.size() < 1001)
            lUris.add("<http://dbpedia.org/resource/Filler_" + lUris.size() + ">");
        Path pUris = Files.write(pTemp.resolve("uris.txt"), lUris);
        // The cast to the logback Logger allows attaching a ListAppender, which keeps events in
        // memory. It is started first, because an unstarted appender drops events.
        Logger creatorLogger = (Logger) LoggerFactory.getLogger(NamedEntityDataCreator.class);
        ListAppender<ILoggingEvent> logAppender = new ListAppender<>();
        logAppender.start();
        creatorLogger.addAppender(logAppender);
        // Takes the first jar in target/fuseki; get() throws and fails the test if there is none.
        String strFusekiJar = Files.list(Path.of("target/fuseki")).filter(path -> path.toString().endsWith(".jar")).findFirst().get().toAbsolutePath().toString();
        int iPort;
        // Port 0 asks the OS for a free port. The socket is closed right away so the server can
        // bind the same port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            iPort = socket.getLocalPort();
        }
        // Serves the TriG file as dataset /ds on localhost, which the endpoint URL below addresses
        // as /ds/sparql.
        List<String> lCommand = List.of(System.getProperty("java.home") + "/bin/java", "-jar", strFusekiJar, "--localhost", "--port", String.valueOf(iPort), "--file", conf("dbpedia/dbpedia.trig"), "/ds");
        File fuskiDir = new File("target/fuseki-run");
        fuskiDir.mkdirs();
        Process fuseki = new ProcessBuilder(lCommand).directory(fuskiDir).redirectErrorStream(true).redirectOutput(new File(fuskiDir, "fuseki.log")).start();
        try
        {
            // Polls up to 300 times with 100 ms sleeps, about 30 seconds, until a TCP connect
            // succeeds. If no connect succeeds, the loop just ends and the creator runs anyway.
            for (int i = 0; i < 300; i++)
            {
                try (java.net.Socket socket = new java.net.Socket("127.0.0.1", iPort))
                {
                    // A connect only shows the port is open; try-with-resources closes the probe
                    // socket at once.
                    break;
                }
                catch (IOException e)
                {
                    Thread.sleep(100);
                }
            }

            // The property holds only for the creator run and is cleared in finally, so it does
            // not reach other tests.
            System.setProperty("lodex.dbpediaSparqlEndpoint", "http://127.0.0.1:" + iPort + "/ds/sparql");
            NamedEntityDataCreator4Dbpedia.main(new String[] {"-o", "dbpvocab", "-i", pUris.toString(), "-et", conf("vocab/entityTypes4HighFrqTerms.txt"), "-em", conf("embeddings")});
        }
        finally
        {
            // Detaching stops further collection, but the events already in logAppender.list stay
            // readable for the assertions below.
            creatorLogger.detachAppender(logAppender);
            System.clearProperty("lodex.dbpediaSparqlEndpoint");
            // Destroys the server and waits up to 10 seconds for it to exit. The boolean result of
            // waitFor is ignored.
            fuseki.destroy();
            fuseki.waitFor(10, TimeUnit.SECONDS);
        }
        // one query, counting the real URIs only
        List<String> lAdded = logAppender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(strMessage -> strMessage.startsWith("added ")).toList();
        assertEquals(1, lAdded.size(), lAdded.toString());
        // The batch counts 1000 lines, but only 3 succeed. The \d+ accepts any duration.
        assertTrue(lAdded.get(0).matches("added 1000 entities in \\d+ seconds with success 3 and fail 0"), lAdded.get(0));
        NamedEntityLinker dbpLinker = linker(GlobalConstants.strAppBasePath + "dbpvocab");
        // The match-all query with a limit of 10, above the expected count, finds exactly 3
        // documents, so the filler URIs added no entities.
        assertEquals(3, dbpLinker.searchIndex("*:*", Set.of("id"), 10).size());
        Entity lisbon = dbpLinker.getEntity("http://dbpedia.org/resource/Lisbon");
        assertEquals(List.of("http://dbpedia.org/ontology/City"), lisbon.types);
        assertEquals(List.of("Lissabon"), lisbon.synonyms);
        assertEquals(List.of("Pessoa.jpg"), List.copyOf(dbpLinker.getEntityAttributes("http://dbpedia.org/resource/Fernando_Pessoa", Set.of("image")).get("image")));
    }


    /**
     * Trains a vocabulary from a CrossNER file, dumps it to JSON, parses the file directly, scores
     * it against ground truth and finally runs the genetic optimizer in a child JVM.
     */
    @Test
    void crossNerTrainingDumpEvaluationAndGeneticOptimizer(@TempDir Path pTemp) throws Exception
    {
        Path pCrossNerFile = Path.of(conf("crossner/crossner.txt"));
        Path pTrained = pTemp.resolve("crossNerTrain");
        Path pHistograms = pTemp.resolve("histogramsCheck.png");
        // Sends the histogram PNG into the temp folder; the property is cleared in finally even if
        // training fails.
        System.setProperty("lodex.histogramsFile", pHistograms.toString());
        try
        {
            NamedEntityDataTrainer4CrossNer.main(new String[] {"-o", pTrained.toString(), "-i", pCrossNerFile.toString(), "-et", conf("vocab/entityTypes4HighFrqTerms.txt"), "-em", conf("embeddings")});
        }
        finally
        {
            System.clearProperty("lodex.histogramsFile");
        }
        // Files.size throws if the file is missing, so this also checks that the PNG exists.
        assertTrue(Files.size(pHistograms) > 0);
        // one entity per CrossNER label, carrying the averaged vectors; 'Zorblax' (B-person) and 'Quux' (B-misc) are unknown to the word2vec model
        NamedEntityLinker trainedLinker = linker(pTrained.toString());
        // Four distinct labels are expected; the limit of 10 is above that count, so none is cut
        // off.
        assertEquals(Set.of("B-person", "I-person", "B-location", "B-misc"),
            Set.copyOf(trainedLinker.searchIndex("*:*", Set.of("labelAsKeyword"), 10).stream().map(score2Entity -> score2Entity.entity.get("labelAsKeyword").iterator().next()).toList()));
        // the description is the label's concatenated trigger and window texts
        assertTrue(trainedLinker.searchIndex("*:*", Set.of("entityDescriptionTerms"), 10).stream().anyMatch(score2Entity -> String.valueOf(score2Entity.entity.get("entityDescriptionTerms")).contains("in Paris")));

        // a second dump replaces the first
        NamedEntityLinkerDB2Json.convert(pTrained.toString());
        // A second conversion still giving 4 array elements shows the dump is rewritten, not
        // appended.
        NamedEntityLinkerDB2Json.convert(pTrained.toString());
        String strDump = Files.readString(pTrained.resolve("dump.json"));
        assertEquals(4, com.google.gson.JsonParser.parseString(strDump).getAsJsonArray().size());

        CrossNerUtil.CrossNerContent content = CrossNerUtil.processCrossNerText(Files.readString(pCrossNerFile));
        assertEquals(10, content.crossNerEntities().size());
        CrossNerUtil.OffsetMatchId curie = content.crossNerEntities().get(3);
        // The offsets index plainText4Offsets with an exclusive end, as substring expects. The
        // entry at index 3 must cover exactly "Curie".
        assertEquals("Curie", content.plainText4Offsets().substring(curie.startOffset(), curie.endOffset()));

        // The ground truth is limited to three labels, so B-misc is not scored.
        InfoRetrievalGroundTruthMetrics.OverviewMetrics metrics = GroundTruth.metrics4crossNerFile(pCrossNerFile.toString(), pTrained.toString(), "labelExtraction", false, "only", 0f, false, false, true, 1, 1, 50,
            "B-person", "I-person", "B-location");
        // Only loose bounds are checked: recall and precision above 0 and mean average precision
        // at most 1. The metrics text is the failure message.
        assertTrue(metrics.meanRecall > 0 && metrics.meanPrecision > 0 && metrics.meanAveragePrecision <= 1, metrics.toString());

        // the genetic search over the lodex parameters, with its configuration in the working directory
        File genieDir = new File("target/genie").getAbsoluteFile();
        genieDir.mkdirs();
        // The template's CROSSNER_FILE and VOCABULARY placeholders are replaced with this run's
        // paths before the child process reads the file.
        Files.writeString(genieDir.toPath().resolve("geneticOptimization.conf"),
            Files.readString(Path.of(conf("genie/geneticOptimization.conf"))).replace("CROSSNER_FILE", pCrossNerFile.toString()).replace("VOCABULARY", pTrained.toString()));
        Process optimizer = startJava(genieDir, "de.dfki.sds.lodex.evaluation.GeneticOptimizer");
        // Fails if the optimizer has not exited within 120 seconds.
        assertTrue(optimizer.waitFor(120, TimeUnit.SECONDS));
        String strOutput = Files.readString(genieDir.toPath().resolve("output.log"));
        // The exit code is checked first, with the whole log as the message, so a crash shows its
        // output.
        assertEquals(0, optimizer.exitValue(), strOutput);
        assertTrue(strOutput.contains("Best Vector:"), strOutput);
    }


    @Test
    void postprocessorAddsEntityFieldsToAnIndex() throws Exception
    {
        LodexTestData.vocabularyPath();
        Path pSource = Path.of("target/test-data/postprocessor/source").toAbsolutePath();
        Path pTarget = Path.of("target/test-data/postprocessor/target").toAbsolutePath();
        // Clears the whole postprocessor folder, including target and noLabels from earlier runs,
        // so each run starts from a fresh two-document index.
        deleteDir(pSource.getParent());
        // Closing the writer commits, so the readers below see both documents.
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(pSource), new IndexWriterConfig()))
        {
            for (String strBody : List.of("Alan Turing studied computation.", "The Seine flows through Paris."))
            {
                Document doc = new Document();
                doc.add(new TextField("body", strBody, Field.Store.YES));
                writer.addDocument(doc);
            }
        }
        // These arguments are shared by the runs with -o and without it: the source field body,
        // the target field names, the vocabulary and four positional flags.
        String[] aAtts = {"-a", "body", "conceptIds", "conceptLabels", "conceptTypes", LodexTestData.VOCABULARY, "false", "none", "true", "false"};

        LuceneIndexNerPostprocessor.main(concat(new String[] {"-i", pSource.toString(), "-o", pTarget.toString()}, aAtts));
        try (DirectoryReader reader = DirectoryReader.open(new NIOFSDirectory(pTarget)))
        {
            assertEquals(2, reader.numDocs());
            // Document 1 is the second body added, the one about the Seine and Paris.
            Document doc = reader.storedFields().document(1);
            // Comparing as sets ignores the order of the stored values.
            assertEquals(Set.of("E9", "E2"), Set.of(doc.getValues("conceptIds")));
            assertEquals(Set.of("river", "city"), Set.of(doc.getValues("conceptTypes")));
            assertTrue(Set.of(doc.getValues("conceptLabels")).contains("City of Light"));
        }

        // a target attribute named 'false' is not generated
        Path pNoLabels = pSource.resolveSibling("noLabels");
        LuceneIndexNerPostprocessor.main(new String[] {"-i", pSource.toString(), "-o", pNoLabels.toString(), "-a", "body", "conceptIds", "false", "false", LodexTestData.VOCABULARY, "false", "none", "true", "false"});
        try (DirectoryReader reader = DirectoryReader.open(new NIOFSDirectory(pNoLabels)))
        {
            Document doc = reader.storedFields().document(1);
            assertEquals(Set.of("E9", "E2"), Set.of(doc.getValues("conceptIds")));
            // getValues gives an empty array for an absent field, so length 0 shows nothing was
            // stored under that name.
            assertEquals(0, doc.getValues("false").length);
        }

        // without -o the source index gets the entity fields, each document once
        LuceneIndexNerPostprocessor.main(concat(new String[] {"-i", pSource.toString()}, aAtts));
        try (DirectoryReader reader = DirectoryReader.open(new NIOFSDirectory(pSource)))
        {
            assertEquals(2, reader.numDocs());
            // Document 0, the Turing sentence, must hold only E6.
            assertEquals(List.of("E6"), List.of(reader.storedFields().document(0).getValues("conceptIds")));
        }
    }


    /**
     * Returns a new array with the elements of a followed by those of b; neither input is changed.
     */
    static String[] concat(String[] a, String[] b)
    {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }


    @Test
    void functionalityCheckEmbeddingsAndWindowSlicer() throws Exception
    {
        String strVocabulary = LodexTestData.vocabularyPath();
        // The original stream is kept so finally can restore it even when a main throws. Output is
        // captured as UTF-8 with autoflush on.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            FunctionalityCheck.main(new String[] {strVocabulary});
            Embeddings.main(new String[] {"2", conf("embeddings")});
        }
        finally
        {
            System.setOut(stdout);
        }
        // the entities of the check's text are marked in it, and the example sentence has a word2vec vector
        String strOutput = out.toString(StandardCharsets.UTF_8);
        assertTrue(strOutput.contains("{Frankfurt__Frankfurt,") && strOutput.contains("{Cologne__Cologne,"), strOutput);
        // The pattern needs a vector opening with an optional minus and a digit, so an empty
        // vector fails.
        assertTrue(Pattern.compile("\\{word2vecVector=\\[-?\\d").matcher(strOutput).find(), strOutput);
        // The arguments 3, 2, 3 must give exactly these three slices in this order, since
        // List.equals compares element by element.
        assertEquals(List.of(new WindowSlicer.WindowSlice(0, 2), new WindowSlicer.WindowSlice(0, 3), new WindowSlicer.WindowSlice(1, 3)), WindowSlicer.createWindowSliceIndices(3, 2, 3));
    }


    @Test
    void vectorHistograms() throws Exception
    {
        Path pPng = Path.of("target/test-data/histograms.png");
        Files.createDirectories(pPng.getParent());
        HashMap<String, List<List<Double>>> hsLabel2Vectors = new HashMap<>();
        // Label a has three 2-dimensional vectors and label b has two.
        hsLabel2Vectors.put("a", List.of(List.of(1.0, 0.0), List.of(0.9, 0.1), List.of(0.8, 0.3)));
        hsLabel2Vectors.put("b", List.of(List.of(0.0, 1.0), List.of(0.2, 0.9)));
        VectorAvgHistograms.createHistograms(pPng.toString(), 2, hsLabel2Vectors);
        assertTrue(Files.size(pPng) > 0);
        // aggregations of two embedding fields with different dimensions, as the CrossNER trainer passes them
        Files.delete(pPng);
        // The two aggregations have 2 and 3 dimensions, so vectors of different lengths are passed
        // in one call.
        VectorAvgHistograms.createHistograms(pPng.toString(), 2, hsLabel2Vectors,
            List.of(new VectorAvgHistograms.AggregationName2Vector("a_Avg", List.of(0.9, 0.1)), new VectorAvgHistograms.AggregationName2Vector("c_Avg", List.of(0.1, 0.2, 0.9))));
        assertTrue(Files.size(pPng) > 0);
    }
}
