/*
 * Builds a named-entity index directory from a JSON array of entity objects. main collects the -o,
 * -i, -et and -em options. The file-name overload reads the two config files and opens the JSON
 * input, gunzipping it when the name ends in .gz. The stream overload writes both config strings
 * into the target directory and then streams each parsed object into a NamedEntityLinker in write
 * mode. Objects without a non-blank label are skipped. id, label, synonyms, types and description
 * are pulled out of each attribute map, and what remains is stored as extra metadata.
 * isNiceSynonym is a separate rule for judging label and synonym pairs.
 */
package de.dfki.sds.lodex.util;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.json.JsonObjectParser;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.NamedEntityLinker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

import org.slf4j.LoggerFactory;

public class NamedEntityDataCreator4Json {

    /**
     * Creates the named entity DB for named entity linking
     * @param strNamedEntityDBPath the path where to write/find the indices
     * @param jsonInputStream the json input
     * @param strEntityTypes4HighFrqTerms entity types which are interpreted as high frequent terms
     * @param strEmbeddingsConf the embeddings calculation config string
     * @throws Exception in case of an error
     */
    public static void createNamedEntityDB(String strNamedEntityDBPath, InputStream jsonInputStream,
                                           String strEntityTypes4HighFrqTerms, String strEmbeddingsConf
                                           ) throws Exception {
        // The start time is taken before the directory is created, so the logged duration covers
        // the whole build.
        long lStartTime = System.currentTimeMillis();

        // Every message from this class is logged through the NamedEntityDataCreator logger, not
        // one named after this class.
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDBPath);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("copy file contents to disk");
        // mkdirs also creates missing parent directories, and its result is not checked, so an
        // existing directory is fine.
        new File(strNamedEntityDBPath).mkdirs();
        // Both config strings are written verbatim under fixed file names before the linker is
        // constructed on the same path.
        FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
        FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDBPath + "/embeddings.conf");

        NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDBPath);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity types (reading and writing)");

        try {
        // Writing starts with rewrite set to true, and the finally block below always pairs it
        // with stopWriting and close.
        entityLinker.startWriting(/*bRewrite=*/true);

        // A ValueBox holds the count because the callback lambda cannot reassign a captured local.
        ValueBox<Integer> iBox = new ValueBox<>(0);
        // The parser calls this callback once per JSON object, passing a multi-value map from
        // attribute name to its values.
        new JsonObjectParser().setShowHandledMetadata(false).parse(jsonInputStream, hsAttName2Value -> {
            // Each reserved attribute is read with getFirst before it is removed, so its value is
            // kept while its key is kept out of the metadata map built below.
            String strId = hsAttName2Value.getFirst("id");
            hsAttName2Value.remove("id");
            String strLabel = hsAttName2Value.getFirst("label");
            hsAttName2Value.remove("label");
            // For synonyms and types, remove itself returns the removed values, which are used
            // directly as collections.
            Collection<String> colSynonyms = hsAttName2Value.remove("synonyms");
            Collection<String> colTypes = hsAttName2Value.remove("types");
            String strDescription = hsAttName2Value.getFirst("description");
            hsAttName2Value.remove("description");

            // A blank or missing label ends this callback, so the object is neither indexed nor
            // counted. A missing id does not stop indexing.
            if (StringUtils.nullOrWhitespace(strLabel))
                return;

            // The remaining attributes are copied into a new map whose value collections are
            // LinkedLists and are passed on as metadata.
            MultiValueHashMap<String, String> map = new MultiValueHashMap<>(hsAttName2Value, LinkedList.class);
            entityLinker.addEntity2Index(strId, strLabel, colSynonyms, strDescription, colTypes, map);

            iBox.setValue(iBox.getValue()+1);

            // Progress is logged at every multiple of 10000 added entities, for example after the
            // 10000th and the 20000th.
            if (iBox.getValue() % 10000 == 0)
                LoggerFactory.getLogger(NamedEntityDataCreator.class).info(
                        "added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
        });

        // The final total is logged whether or not it is a multiple of 10000.
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info(
                "added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");

        } finally {
            // The nested finally makes close run even if stopWriting throws, and both run even if
            // parsing fails.
            try {
                entityLinker.stopWriting();
            } finally {
                entityLinker.close();
            }
        }

        StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator4Json.class);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("finished");
    }

    public static void createNamedEntityDB(String strNamedEntityDataPath, String strJsonInputFileName,
                                           String strEntityTypes4HighFrqTermsFileName,
                                           String strEmbeddingsConfFileName) throws Exception {

        // Any missing name prints an error and returns without an exception. main reaches this
        // point with null for each option it was not given.
        if (strNamedEntityDataPath == null || strJsonInputFileName == null || strEntityTypes4HighFrqTermsFileName == null ||
                strEmbeddingsConfFileName == null) {
            System.err.println("Error: You have to specify all input files");
            return;
        }

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Output file path: \n" + strNamedEntityDataPath);
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Input file path:\n" + strJsonInputFileName + "\n" +
                strEntityTypes4HighFrqTermsFileName + "\n" + strEmbeddingsConfFileName + "\n");

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Current working path: " +
                new File(".").getAbsolutePath());

        // Both config files are read whole into strings, which are written back out by the stream
        // overload.
        String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
        String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);

        InputStream jsonInputStream;
        // The suffix check is case-sensitive, so "entities.json.gz" is gunzipped but
        // "entities.JSON.GZ" is read as plain JSON.
        if (strJsonInputFileName.endsWith(".gz"))
            jsonInputStream = new GZIPInputStream(new FileInputStream(strJsonInputFileName));
        else
            jsonInputStream = new FileInputStream(strJsonInputFileName);

        createNamedEntityDB(strNamedEntityDataPath, jsonInputStream, strEntityTypes4HighFrqTerms, strEmbeddingsConf);
    }

    /**
     * Checks the given relation of label and synonym for a nice fitting.
     * @param strLabel the entity label
     * @param strSynonym the entity synonym (maybe should be added to this label)
     * @return false, when this synonym will bring additional term noise; true in other cases
     */
    protected static boolean isNiceSynonym(String strLabel, String strSynonym) {
        // nice is in all cases when the label is a single word
        boolean bMultiLabel = strLabel.contains(" ");
        // the synonym should not be longer than the label in relation to their lengths
        boolean bMultiSynonym = strSynonym.contains(" ");
        // The ratio uses float division. For example, the synonym "UAT" against the 28-character
        // label "Universal Access Transceiver" gives 3/28 ≈ 0.11, which counts as small. An empty
        // label has no space, so the result for it comes from the final true.
        boolean bSmallSynonym = ((float) strSynonym.length()) / strLabel.length() <= 0.4f;

        // Only a multi-word label paired with a short single-word synonym is examined further, and
        // every other combination is accepted.
        if (bMultiLabel && !bMultiSynonym && bSmallSynonym) {
            // e.g., UAT should be added as synonym
            if (strSynonym.length() < 3)
                return false;

            // The check starts as false, so a synonym with no uppercase letter or dot among the
            // checked characters is rejected.
            boolean bSynonymIsAbbrevation = false;
            // At most characters 1 to 4 are checked, stopping early for shorter synonyms. "UAT"
            // passes on 'A', and "Foo." passes on '.'. "Cable" against a long multi-word label
            // fails, because 'a', 'b', 'l' and 'e' are all lowercase.
            for (int i = 1; i < 5 && strSynonym.length() > i; i++) // check the letters after the first one
                bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) ||
                        strSynonym.charAt(i) == '.';

            return bSynonymIsAbbrevation;
        }

        return true;
    }

    public static void main(String[] args) throws Exception {
        String strHelpText = "NamedEntityDataCreator4Json -o <outputDirPath> -i <inputFilePath> -et <entityTypes4HighFrqTermsFileName> -em <embeddingsConfFileName>\n" +
                "Options:\n" +
                "  -h/--help: this text\n" +
                "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be " +
                "'GlobalConstants.strAppBasePath'\n" +
                "                     plus the given, relative parameter path\n" +
                "  -i <inputFilePath> the file with the json entities to import\n" +
                "  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term.\n" +
                "  -em <embeddingsConfFileName> the path to the text embeddings configuration\n\n" +
                " Following an example entity json file. 'label' is mandatory, other attributes are optional but enhances functionality (id, synonyms, description, types). Further,\n" +
                " you can add arbitrary, additional attribute value pair metadata to your entities, in order to query or simply store them.\n\n [\n" +
                " {\n" +
                "     \"id\":\"bla\",\n" +
                "     \"label\":\"Kanne\",\n" +
                "     \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gießkanne\", \"Ölkanne\"],\n" +
                "     \"types\":[\"Utensil\", \"Gefäß\"],\n" +
                "     \"description\":\"Eine Kanne ist ein Gefäß in dem in der Regel Flüssigkeiten ausgegossen werden. " +
                "In der Regel ist diese nicht zu verschließen, weshalb die Aufbewahrung darin nicht so günstig ist.\",\n" +
                "     \"material\":\"ein bleliebiges Material\",\n" +
                "     \"durchsichtig\": \"kommt drauf an\"\n" +
                " },\n" +
                " {\n" +
                "     \"id\":\"bla1\",\n" +
                "     \"label\":\"Fenster\",\n" +
                "     \"synonyms\":[\"Guckloch\"],\n" +
                "     \"types\":[\"Gewerk\", \"Bauteil\"],\n" +
                "     \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n" +
                "     \"material\":\"Glas\",\n" +
                "     \"durchsichtig\": \"immer\"\n" +
                " }\n" +
                " ]\n";

        // No arguments or more than 16 arguments print the help text and stop.
        if (args.length < 1 || args.length > 16) {
            System.out.println(strHelpText);
            return;
        }

        String strNamedEntityDataOutputPath = null;
        String strJsonInputFileName = null;
        String strEntityTypes4HighFrqTermsFileName = null;
        String strEmbeddingsConf = null;

        // Unrecognized arguments are skipped without a message.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                System.out.println(strHelpText);
                return;

            } else if ("-o".equals(args[i])) {
                // The option needs one more argument after it, meaning i+1 must be a valid index,
                // otherwise the help is printed.
                if (args.length < i+1 + 1) {
                    System.out.println("you must specify a path for parameter '-o'" + strHelpText);
                    return;
                }
                strNamedEntityDataOutputPath = args[i + 1];
                // A relative path such as "data/db" becomes GlobalConstants.strAppBasePath +
                // "/data/db".
                if (!new File(strNamedEntityDataOutputPath).isAbsolute()) {
                    strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
                }

            } else if ("-i".equals(args[i])) {
                if (args.length < i+1 + 1) {
                    System.out.println("you must specify a file name for parameter '-i'" + strHelpText);
                    return;
                }
                strJsonInputFileName = args[i + 1];
                // Advancing i consumes the option's value, so it is not read as an option itself.
                ++i;

            } else if ("-et".equals(args[i])) {
                if (args.length < i+1 + 1) {
                    System.out.println("you must specify a path for parameter '-et'" + strHelpText);
                    return;
                }
                strEntityTypes4HighFrqTermsFileName = args[i + 1];
                ++i;

            } else if ("-em".equals(args[i])) {
                if (args.length < i+1 + 1) {
                    System.out.println("you must specify a path for parameter '-em'" + strHelpText);
                    return;
                }
                strEmbeddingsConf = args[i + 1];
                ++i;
            }
        }

        // Any option that was not given is passed as null and rejected by the null check in the
        // file-name overload.
        createNamedEntityDB(strNamedEntityDataOutputPath, strJsonInputFileName, strEntityTypes4HighFrqTermsFileName,
                strEmbeddingsConf);
    }
    
}
