/*
 * Builds an on-disk named-entity store from three CSV sources and two settings texts. The
 * file-name overload opens the abstracts, types and synonyms files as UTF-8 readers, decompressing
 * gzip when the name ends in ".gz". It also reads the two settings files into strings and hands
 * everything to the reader overload. That overload writes the settings into the output directory
 * and merges CSV rows per id into a temporary MapDB tree map: types first, then abstracts and
 * synonyms, which only enrich ids already seen. It then feeds each labelled entity to a
 * NamedEntityLinker between startWriting and stopWriting.
 */
package de.dfki.sds.lodex.util;

import au.com.bytecode.opencsv.CSVReader;

import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.EntityExplained;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.NamedEntityLinker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.LoggerFactory;

public class NamedEntityDataCreator {

    /**
     * Reader overload. It closes the three readers, the linker and the temporary database in its
     * finally block, whether or not loading succeeds. The two String parameters are file contents,
     * not paths.
     */
    public static void createNamedEntityDB(String strNamedEntityDBPath,
                                           Reader abstractsReader,
                                           Reader typesReader,
                                           Reader synonymsReader,
                                           String strEntityTypes4HighFrqTerms,
                                           String strEmbeddingsConf) throws Exception {
        long lStartTime = System.currentTimeMillis();
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDBPath);
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("copy file contents to disk");
        // The output directory is created first so the two settings texts can be written into it
        // under fixed file names.
        new File(strNamedEntityDBPath).mkdirs();
        FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
        FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDBPath + "/embeddings.conf");

        // Created before the try so the finally block can close it; it only receives entities
        // after all three CSV passes have finished.
        NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDBPath);
        DB db = null;
        try {

        // Scratch store that merges rows by id in a memory-mapped file rather than on the heap.
        // Its files are deleted when the database closes, and closeOnJvmShutdown closes it if the
        // JVM exits early. Transactions are off and writes are asynchronous, so nothing here is
        // meant to outlive the run.
        db = DBMaker
                .newFileDB(new File(strNamedEntityDBPath + "/tempMapDbRemoveMeIfYouSeeMe"))
                .closeOnJvmShutdown()
                .asyncWriteEnable()
                .deleteFilesAfterClose()
                .transactionDisable()
                .mmapFileEnableIfSupported()
                .make();
        // A tree map keyed by id, so the writing loop below visits entities in sorted id order.
        Map<String, EntityExplained> hsId2Entity = db.getTreeMap("id2entity");

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity types");
        CSVReader csvReader = new CSVReader(typesReader);
        // The first row is always skipped. On an empty input readNext returns null and the loop
        // body never runs.
        csvReader.readNext(); //ignore header
        String[] straLine;
        int i = 0;
        while ((straLine = csvReader.readNext()) != null) {
            // Type rows hold id, type and label in columns 0 to 2. Shorter rows are skipped and
            // not counted.
            if (straLine.length < 3) {
                continue;
            }
            String strFreeBaseId = straLine[0];
            String strType = straLine[1];
            String strLabel = straLine[2];

            // One id may appear on several rows; each row adds one type to the same entity, and
            // the last row's label wins. For example, rows (m1, person, A) and (m1, artist, B)
            // give one entity with both types and label B.
            EntityExplained entityExplained = hsId2Entity.get(strFreeBaseId);
            if (entityExplained == null) {
                entityExplained = new EntityExplained(strFreeBaseId);
            } else {
                // A stored entry is passed to the EntityExplained constructor, and the type is
                // added to the resulting object.
                entityExplained = new EntityExplained(entityExplained);
            }
            entityExplained.types.add(strType);
            entityExplained.label = strLabel;
            // The entity is put back after every change so the map entry holds the updated state;
            // the later passes do the same.
            hsId2Entity.put(strFreeBaseId, entityExplained);

            ++i;
            // Progress is logged every 10,000 accepted rows; the line after the loop reports the
            // final total, including any remainder.
            if (i % 10000 == 0) {
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");
            }
        }
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity abstracts");
        // The same CSVReader variable is reused for each source, so the previous reader is closed
        // before it is reassigned.
        csvReader.close();
        csvReader = new CSVReader(abstractsReader);
        csvReader.readNext(); //ignore header
        i = 0;
        while ((straLine = csvReader.readNext()) != null) {
            // Abstract rows hold label in column 0, id in column 1 and description terms in column
            // 3; column 2 is not read. Rows with fewer than four columns are skipped.
            if (straLine.length < 4) {
                continue;
            }
            String strLabel = straLine[0];
            String strFreeBaseId = straLine[1];
            String strDescTerms = straLine[3];

            EntityExplained entityExplained = hsId2Entity.get(strFreeBaseId);
            // Abstracts only enrich entities created by the types pass; unknown ids are dropped
            // and not counted. This is why types must be loaded first.
            if (entityExplained == null) {
                continue;
            }
            // The abstract's label replaces the one from the types file. A later abstract row for
            // the same id overwrites both the label and textTrigger.
            entityExplained.label = strLabel;
            entityExplained.textTrigger = strDescTerms;
            hsId2Entity.put(strFreeBaseId, entityExplained);

            ++i;
            if (i % 10000 == 0) {
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");
            }
        }
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading synonyms");
        csvReader.close();
        csvReader = new CSVReader(synonymsReader);
        csvReader.readNext(); //ignore header
        i = 0;
        while ((straLine = csvReader.readNext()) != null) {
            // Same column layout as the abstracts, with the synonym in column 3.
            if (straLine.length < 4) {
                continue;
            }
            String strLabel = straLine[0];
            String strFreeBaseId = straLine[1];
            String strSynonym = straLine[3];

            EntityExplained entityExplained = hsId2Entity.get(strFreeBaseId);
            if (entityExplained == null) {
                continue;
            }
            // The label is overwritten even when the synonym is rejected, because the put below
            // runs either way. The last synonym row for an id therefore sets the final label.
            entityExplained.label = strLabel;
            if (isNiceSynonym(strLabel, strSynonym)) {
                entityExplained.synonyms.add(strSynonym);
            }
            hsId2Entity.put(strFreeBaseId, entityExplained);

            ++i;
            if (i % 10000 == 0) {
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");
            }
        }
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");
        csvReader.close();

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("start writing");
        // Index writing happens only between startWriting and stopWriting; every addEntity2Index
        // call below falls inside that window.
        entityLinker.startWriting(true);
        i = 0;
        for (EntityExplained entity : hsId2Entity.values()) {
            // An entity needs a non-blank label and id to be indexed. A label can end up blank if
            // the last row seen for that id had an empty label column. Only added entities are
            // counted.
            if (StringUtils.nullOrWhitespace(entity.label) || StringUtils.nullOrWhitespace(entity.id)) {
                continue;
            }
            entityLinker.addEntity2Index(entity);

            ++i;
            if (i % 10000 == 0) {
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(i) + " entities");
            }
        }
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(i) + " entities");
        // stopWriting sits inside the try, so an exception while adding entities skips it and goes
        // straight to the closing steps.
        entityLinker.stopWriting();

        } finally {
        //close
        try {
            // The inner try/finally makes sure the database is closed, and its temporary files
            // removed, even if closing a reader or the linker throws.
            typesReader.close();
            abstractsReader.close();
            synonymsReader.close();
            entityLinker.close();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        }

        // Reached only when loading succeeds; any exception propagates past the finally blocks and
        // skips this logging.
        StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator.class);
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("finished");
    }

    /**
     * File-name overload. If any of the six arguments is null, it prints a message to stderr and
     * returns without throwing.
     */
    public static void createNamedEntityDB(
            String strNamedEntityDataPath,
            String strAbstractsFileName,
            String strTypesFileName,
            String strSynonymsFileName,
            String strEntityTypes4HighFrqTermsFileName,
            String strEmbeddingsConfFileName) throws Exception {

        if (strNamedEntityDataPath == null || strAbstractsFileName == null || strTypesFileName == null || strSynonymsFileName == null || strEntityTypes4HighFrqTermsFileName == null || strEmbeddingsConfFileName == null) {
            System.err.println("Error: You have to specify all input files");
            return;
        }

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Output file path: \n" + strNamedEntityDataPath);
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Input file paths:\n"
                + strAbstractsFileName + "\n"
                + strTypesFileName + "\n"
                + strSynonymsFileName + "\n"
                + strEntityTypes4HighFrqTermsFileName + "\n"
                + strEmbeddingsConfFileName + "\n");
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Current working path: " + new File(".").getAbsolutePath());

        Reader abstractsReader = null;
        Reader typesReader = null;
        Reader synonymsReader = null;
        try {
        // The ".gz" suffix test is case-sensitive: "abstracts.csv.gz" is decompressed, while
        // "abstracts.csv.GZ" is read as plain text. Both are decoded as UTF-8.
        if (strAbstractsFileName.endsWith(".gz")) {
            abstractsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strAbstractsFileName)), StandardCharsets.UTF_8);
        } else {
            abstractsReader = new InputStreamReader(new FileInputStream(strAbstractsFileName), StandardCharsets.UTF_8);
        }

        if (strTypesFileName.endsWith(".gz")) {
            typesReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strTypesFileName)), StandardCharsets.UTF_8);
        } else {
            typesReader = new InputStreamReader(new FileInputStream(strTypesFileName), StandardCharsets.UTF_8);
        }

        if (strSynonymsFileName.endsWith(".gz")) {
            synonymsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strSynonymsFileName)), StandardCharsets.UTF_8);
        } else {
            synonymsReader = new InputStreamReader(new FileInputStream(strSynonymsFileName), StandardCharsets.UTF_8);
        }

        // Both settings files are read whole into strings. The reader overload then writes them
        // into the output directory under fixed names.
        String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
        String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);

        createNamedEntityDB(strNamedEntityDataPath, abstractsReader, typesReader, synonymsReader, strEntityTypes4HighFrqTerms, strEmbeddingsConf);
        } finally {
            // The null checks cover a failure part way through opening, when later readers were
            // never created.
            if (abstractsReader != null) {
                abstractsReader.close();
            }
            if (typesReader != null) {
                typesReader.close();
            }
            if (synonymsReader != null) {
                synonymsReader.close();
            }
        }
    }

    /**
     * Returns false only for a single-word synonym of a multi-word label, at most 40% of the
     * label's length, that is under three characters or has no uppercase letter or dot among
     * characters 2 to 5. Every other pair returns true. Example: label "Central Processing Unit"
     * (23 chars) with "CPU" gives 3/23 ≈ 0.13, and 'P' is uppercase, so it is kept; "cpu" is
     * rejected.
     */
    protected static boolean isNiceSynonym(String strLabel, String strSynonym) {
        boolean bMultiLabel = strLabel.contains(" ");
        boolean bMultiSynonym = strSynonym.contains(" ");
        // Float division is used so the ratio is not truncated. An empty label contains no space,
        // so bMultiLabel is false and the method returns true before the ratio matters.
        boolean bSmallSynonym = (float) strSynonym.length() / (float) strLabel.length() <= 0.4f;

        if (bMultiLabel && !bMultiSynonym && bSmallSynonym) {
            //remove very small synonym
            if (strSynonym.length() < 3) {
                return false;
            }

            //Synonym has to have an uppercase character or a dot within its characters 2 to 5, indicating an abbreviation
            boolean bSynonymIsAbbrevation = false;
            // i runs over indices 1 to 4 (characters 2 to 5) and stops early for short synonyms.
            // For example, "a.b" passes because index 1 is a dot.
            for (int i = 1; i < 5 && strSynonym.length() > i; i++) {
                bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
            }
            return bSynonymIsAbbrevation;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        String strHelpText
                = "NamedEntityDataCreator -o <outputDirPath> -a <abstractsFileName> -t <typesFileName> -sy <synonymsFileName> -si <stopwords4IndexingFileName>\n"
                + "    -hft <highFrqTermsFileName> -pm <openNLPPosModelFileName> -pt <posTags4EntitiesFileName> -et <entityTypes4HighFrqTermsFileName>\n"
                + "    -em <embeddingsConfFileName>\n"
                + "Options:\n \" +\n"
                + "\" -h/--help: this text\n"
                + "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be 'GlobalConstants.strAppBasePath'\n"
                + "                     plus the given, relative parameter path\n"
                + "  -a <abstractsFileName> the file with the entity abstracts\n"
                + "  -t <typesFileName> the file with the entity types\n"
                + "  -sy <synonymsFileName> the file with the synonyms\n"
                + "  -si <stopwords4IndexingFileName> the file with the stopwords that should be used for indexing\n"
                + "  -hft <highFrqTermsFileName> the file with the terms (normally language-specific high frequent terms) that should be used for filtering\n"
                + "  -pm <openNLPPosModelFileName> the file with the trained openNLP pos model. Download at http://opennlp.sourceforge.net/models-1.5/\n"
                + "  -pt <posTags4EntitiesFileName> the file with the pos tags that indicates an entity (e.g. NE, NN for german language)\n"
                + "  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t\n"
                + "  -em <embeddingsConfFileName> the path to the text embeddings configuration\n";

        // With no arguments, or more than 20, only the help text is printed.
        if (args.length < 1 || args.length > 20) {
            System.out.println(strHelpText);
            return;
        }

        String strNamedEntityDataPath = null;
        String strAbstractsFileName = null;
        String strTypesFileName = null;
        String strSynonymsFileName = null;
        String strStopwords4IndexingFileName = null;
        String strHighFrqTermsFileName = null;
        String strOpenNLPPosModelFileName = null;
        String strPosTags4EntitiesFileName = null;
        String strEntityTypes4HighFrqTermsFileName = null;
        String strEmbeddingsConf = null;
        // Unrecognized tokens are skipped silently, and a repeated flag overrides its earlier
        // value.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                System.out.println(strHelpText);
                return;
            } else if ("-o".equals(args[i])) {
                // A value must follow the flag. For args {"-a"}: length 1, i = 0, and 1 < 0 + 2,
                // so the message is printed and main returns.
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-o'" + strHelpText);
                    return;
                }
                strNamedEntityDataPath = args[i + 1];
                // A relative path is appended to GlobalConstants.strAppBasePath with "/"; an
                // absolute path is used unchanged.
                if (!new File(strNamedEntityDataPath).isAbsolute()) {
                    strNamedEntityDataPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataPath;
                }
            } else if ("-a".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a file name for parameter '-a'" + strHelpText);
                    return;
                }
                strAbstractsFileName = args[i + 1];
                i++;
            } else if ("-t".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-t'" + strHelpText);
                    return;
                }
                strTypesFileName = args[i + 1];
                i++;
            } else if ("-sy".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-sy'" + strHelpText);
                    return;
                }
                strSynonymsFileName = args[i + 1];
                i++;
            } else if ("-si".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-si'" + strHelpText);
                    return;
                }
                strStopwords4IndexingFileName = args[i + 1];
                i++;
            } else if ("-hft".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-hft'" + strHelpText);
                    return;
                }
                strHighFrqTermsFileName = args[i + 1];
                i++;
            } else if ("-pm".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-pm'" + strHelpText);
                    return;
                }
                strOpenNLPPosModelFileName = args[i + 1];
                i++;
            } else if ("-pt".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-pt'" + strHelpText);
                    return;
                }
                strPosTags4EntitiesFileName = args[i + 1];
                i++;
            } else if ("-et".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-et'" + strHelpText);
                    return;
                }
                strEntityTypes4HighFrqTermsFileName = args[i + 1];
                i++;
            } else if ("-em".equals(args[i])) {
                if (args.length < i + 1 + 1) {//+1 for the zero-based index, +1 for the required value
                    System.out.println("you must specify a path for parameter '-em'" + strHelpText);
                    return;
                }
                strEmbeddingsConf = args[i + 1];
                i++;
            }
        }

        // Flags that were not given stay null, in which case the overload prints its error and
        // returns.
        createNamedEntityDB(
                strNamedEntityDataPath, strAbstractsFileName, strTypesFileName,
                strSynonymsFileName,
                strEntityTypes4HighFrqTermsFileName,
                strEmbeddingsConf);
    }
}
