package de.dfki.sds.lodex.util;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.sparql.engine.http.QueryEngineHTTP;
import com.hp.hpl.jena.sparql.engine.http.QueryExceptionHTTP;

import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.sds.lodex.GlobalConstants;
import de.dfki.sds.lodex.NamedEntityLinker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.LoggerFactory;

/**
 * Creates the Data for the Named Entity Recognition from the DBpedia
 *
 */
public class NamedEntityDataCreator4Dbpedia {

    /**
     * Creates the named entity data. Is predicated for using the lodex software
     *
     * @param strNamedEntityDataPath the directory, where to create the data
     * @param subjectsInputStream the input stream with the DBpedia entity
     * URIs, one per line in angle brackets
     * @param strEntityTypes4HighFrqTerms the contents of the
     * entityTypes4HighFrqTerms file; each entry describes the DBpedia entity
     * label with the entity type of this label. Sometimes a lot of entities in
     * the dbpedia have the same label. If only this name is occurring in the
     * current context it does not always mean that the user describes with that
     * label this entity, sometimes he mean a different entity type (e.g.
     * 'Property' in DBpedia indicates another meaning than 'Java' itself). ->
     * That is, the recognition should check if this 1. a multi entity word and
     * 2. if the current context indicates this entity type
     * @param strEmbeddingsConf the contents of the embeddings configuration,
     * written to embeddings.conf in the data directory
     * @throws Exception if reading the input or writing the index fails
     */
    public static void createNamedEntityDB(String strNamedEntityDataPath, InputStream subjectsInputStream, String strEntityTypes4HighFrqTerms, String strEmbeddingsConf) throws Exception {
        final long lStartTime = System.currentTimeMillis();

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDataPath);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("copy file contents to disk");

        // The directory must exist before the two configuration files are written into it.
        new File(strNamedEntityDataPath).mkdirs();

        FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDataPath + "/entityTypes4HighFrqTerms.txt");
        FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDataPath + "/embeddings.conf");

        NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDataPath);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity types (reading and writing)");

        //Read File Line By Line
        BufferedReader br = new BufferedReader(new InputStreamReader(subjectsInputStream));

        // '%%' is replaced by the VALUES list of the current batch of URIs
        String queryString = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> PREFIX dbo: <http://dbpedia.org/ontology/> PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> PREFIX onto: <http://dbpedia.org/ontology/> PREFIX owl: <http://www.w3.org/2002/07/owl#> PREFIX dul: <http://www.loa-cnr.it/ontologies/DUL.owl#> PREFIX schema: <http://schema.org/> PREFIX yago: <http://yago-knowledge.org/resource/> PREFIX dbp: <http://dbpedia.org/property/> PREFIX dct: <http://purl.org/dc/terms/> "
                + "SELECT (str(?uri) as ?URI) (GROUP_CONCAT( distinct ?name; SEPARATOR = '-- ') as ?Name) (GROUP_CONCAT( distinct ?rdfsType; SEPARATOR = '-- ') as ?Type) (GROUP_CONCAT( distinct ?realType; SEPARATOR = '-- ') as ?TypeURI) (GROUP_CONCAT( distinct ?des; SEPARATOR = '-- ') as ?Description)"
                + " (GROUP_CONCAT( distinct ?img; SEPARATOR = '-- ') as ?Img)"
                + " FROM <http://dbpedia.org> "
                + "WHERE {"
                + " VALUES (?uri) { %% }. "
                + "?uri rdfs:label ?name. "
                + "FILTER ( lang(?name) = 'en' || lang(?name) = 'de' ). "
                + "OPTIONAL { ?uri rdf:type ?realType. "
                + "OPTIONAL { ?realType rdfs:label ?rdfsType. FILTER ( lang(?rdfsType) = 'en' || lang(?rdfsType) = 'de' ). } "
                + "} "
                + "OPTIONAL { ?uri dbo:abstract ?des . FILTER ( lang(?des) = 'en' || lang(?des) = 'de' ). } "
                + "OPTIONAL { ?uri dbp:image ?img . } "
                + "} GROUP BY ?uri";

        String sCurrentLine;
        StringBuilder strbUriList = new StringBuilder();
        sCurrentLine = "";
        // The system property lodex.dbpediaSparqlEndpoint points the queries at another endpoint.
        String baseSparqlURL = System.getProperty("lodex.dbpediaSparqlEndpoint", "http://sparql-endpoint.example:8890/sparql");
        int c = 0;
        int err = 0;
        int resultCount = 0;
        MultiValueHashMap<String, String> hashMap = new MultiValueHashMap<>();

        long startTime = System.currentTimeMillis();
        entityLinker.startWriting(true);
        boolean bInputEnd = false;
        while (!bInputEnd) {
            sCurrentLine = br.readLine();
            // At the end of the input the marker '<>' closes the last, incomplete batch, so that it
            // is queried too; the marker itself is neither counted nor queried.
            bInputEnd = sCurrentLine == null;
            if (bInputEnd)
                sCurrentLine = "<>";
            // Lines that mention image files or ':filepath' are skipped before any other check, so
            // they never count toward c.
            if (!(sCurrentLine.toLowerCase().contains(".jpg") || sCurrentLine.toLowerCase().contains(":filepath") || sCurrentLine.toLowerCase().contains(".png"))) {
                // Keeps only lines that are wrapped in angle brackets and have no further '<',
                // '>', backslash, backtick or caret. SPARQL does not allow these characters inside
                // an IRI, so one such line would make the whole batch query fail.
                if (sCurrentLine.startsWith("<") && sCurrentLine.endsWith(">")
                        && !sCurrentLine.substring(1, sCurrentLine.length() - 1).contains("<") && !sCurrentLine.substring(1, sCurrentLine.length() - 1).contains(">") && !sCurrentLine.contains("\\") && !sCurrentLine.contains("`") && !sCurrentLine.contains("^")
                ) {
                    if (!bInputEnd) {
                        strbUriList.append("(").append(sCurrentLine).append(") ");
                        c++;
                    }
                    // query the endpoint in batches of 1000 URIs
                    if (strbUriList.length() > 0 && (c % 1000 == 0 || bInputEnd)) {
                        // Each URI is added as "(<uri>) ", the row form of a single-variable
                        // VALUES block.
                        String queryString2 = queryString.replace("%%", strbUriList.toString());
                        // The builder is reset before the request, so a failed batch is not resent
                        // with the next one.
                        strbUriList = new StringBuilder();
                        try (QueryExecution qexec = new QueryEngineHTTP(baseSparqlURL, queryString2)) {
                            ResultSet results = qexec.execSelect();
                            while (results.hasNext()) {
                                resultCount++;
                                QuerySolution soln = results.nextSolution();
                                
                                Literal uri = soln.getLiteral("URI");
                                Literal desc = soln.getLiteral("Description");
                                Literal instType = soln.getLiteral("TypeURI");
                                Literal typeName = soln.getLiteral("Type");
                                Literal dboAlias = soln.getLiteral("Name");
                                Literal image = soln.getLiteral("Img");
                                // A row without a URI or a Name ends the reading of this whole
                                // batch, not just this row, and any later rows of the same result
                                // set are not indexed. resultCount has already counted this row.
                                if (uri == null || dboAlias == null) {
                                    break;
                                }
                                // A fresh map for each row keeps the type names and images of one
                                // entity from piling up in the map passed for the next entity.
                                hashMap = new MultiValueHashMap<>();
                                String uriStr = uri.toString();
                                String strLabel = "";
                                Collection<String> colNames = new LinkedList<>();
                                String dboAliasVal = dboAlias.toString();
                                // An empty Name leaves the label empty and adds no synonyms.
                                if (!dboAliasVal.equals("")) {
                                    // The separator must match the GROUP_CONCAT SEPARATOR in the
                                    // query. A name that itself contains "-- " is split into extra
                                    // aliases. The first name becomes the label and the rest
                                    // become synonyms, and all of them go to "labelTokenized".
                                    String[] aliasArr = dboAliasVal.split("-- ");
                                    strLabel = aliasArr[0];
                                    hashMap.add("labelTokenized", aliasArr[0]);
                                    for (int i = 1; i < aliasArr.length; i++) {
                                        colNames.add(aliasArr[i]);
                                        hashMap.add("labelTokenized", aliasArr[i]);
                                    }
                                }

                                // A missing abstract is indexed as an empty description.
                                String descValue = "";
                                if (desc != null) {
                                    descValue = desc.toString();
                                }
                                Collection<String> colTypes = new LinkedList<>();
                                if (instType != null) {
                                    String instTypeVal = instType.toString();
                                    if (!instTypeVal.equals("")) {
                                        String[] typeArr = instTypeVal.split("-- ");
                                        Collections.addAll(colTypes, typeArr);
                                    }
                                }
                                if (typeName != null) {
                                    String typeNameVal = typeName.toString();
                                    if (!typeNameVal.equals("")) {
                                        String[] typeNameArr = typeNameVal.split("-- ");
                                        for (String typeNameArr1 : typeNameArr) {
                                            hashMap.add("typeName", typeNameArr1);
                                        }
                                    }
                                }
                                if (image != null) {
                                    String imageVal = image.toString();
                                    if (!imageVal.equals("")) {
                                        String[] imageArr = imageVal.split("-- ");
                                        for (String uri1 : imageArr) {
                                            hashMap.add("image", uri1);
                                        }
                                    }
                                }

                                entityLinker.addEntity2Index(uriStr, strLabel, colNames, descValue, colTypes, hashMap);

                            }
                        } catch (QueryExceptionHTTP e) {
                            System.out.println("\nQueryExceptionHTTP occurred" + e.getMessage() + "\nfor query " + queryString2);
                            err++;
                        } catch (Exception e) {
                            System.out.println("\nException occurred " + e.getMessage() + "\nfor query " + queryString2);
                            err++;
                        }

                        // c counts URIs sent, while resultCount counts returned rows. The two can
                        // differ because an unknown URI returns no row.
                        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + c + " entities in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) + " seconds with success " + resultCount + " and fail " + err);
                    }
                }

            }
        }

        // The input is closed and writing is stopped before the linker itself is closed.
        br.close();
        entityLinker.stopWriting();

        entityLinker.close();

        StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator4Dbpedia.class);

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("finished");

    }

    /**
     * Creates the named entity data. Is predicated for using the lodex software
     *
     * @param strNamedEntityDataPath the directory, where to create the data
     * @param strSubjectsFileName the file with the DBpedia entity URIs, one per
     * line; a name ending with '.gz' is read as gzip
     * @param strEntityTypes4HighFrqTermsFileName entityTypes4HighFrqTerms each
     * entry describes the DBpedia entity label with the entity type of this
     * label. Sometimes a lot of entities in the dbpedia have the same label. If
     * only this name is occurring in the current context it does not always
     * mean that the user describes with that label this entity, sometimes he
     * mean a different entity type (e.g. 'Property' in DBpedia indicates
     * another meaning than 'Java' itself). -> That is, the recognition should
     * check if this 1. a multi entity entry and 2. if the current context
     * indicates this entity type
     * @param strEmbeddingsConfFileName the embeddings configuration file
     * @throws Exception if reading the input files or creating the data fails
     */
    public static void createNamedEntityDB(String strNamedEntityDataPath, String strSubjectsFileName, String strEntityTypes4HighFrqTermsFileName, String strEmbeddingsConfFileName) throws Exception {
        // The output path and all three input files are required, and the method returns without
        // creating anything if one is null.
        if (strNamedEntityDataPath == null || strSubjectsFileName == null || strEntityTypes4HighFrqTermsFileName == null || strEmbeddingsConfFileName == null) {
            System.err.println("Error: You have to specify the output path and all input files");
            return;
        }

        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Output file path: \n" + strNamedEntityDataPath);
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Input file path:\n" + strSubjectsFileName + "\n" + strEntityTypes4HighFrqTermsFileName + "\n" + strEmbeddingsConfFileName + "\n");
        LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Current working path: " + new File(".").getAbsolutePath());

        // Both files are read fully into memory and passed on as strings. The stream overload
        // writes them back into the data directory.
        final String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
        final String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);

        InputStream subjectsInputStream;
        // Only the ".gz" suffix decides decompression, and the file content is not checked.
        if (strSubjectsFileName.endsWith(".gz")) {
            subjectsInputStream = new GZIPInputStream(new FileInputStream(strSubjectsFileName));
        } else {
            subjectsInputStream = new FileInputStream(strSubjectsFileName);
        }

        // The subjects stream is closed by the stream overload when it finishes reading.
        createNamedEntityDB(strNamedEntityDataPath, subjectsInputStream, strEntityTypes4HighFrqTerms, strEmbeddingsConf);

        return;
    }

    /**
     * returns true, if the synonym is nice. A short single word synonym of a
     * multi word label is only nice if it looks like an abbreviation
     *
     * @param strLabel the entity label
     * @param strSynonym the synonym to check
     * @return true, if the synonym is nice
     */
    protected static boolean isNiceSynonym(String strLabel, String strSynonym) {
        // An empty label has no space, so the method returns true before the ratio is ever used.
        boolean bMultiLabel = strLabel.contains(" ");

        boolean bMultiSynonym = strSynonym.contains(" ");

        // Length ratio of the synonym to the label. For example, "IBM" against "International
        // Business Machines" is 3/31, about 0.1, which is at most 0.4.
        boolean bSmallSynonym = (((float) strSynonym.length()) / strLabel.length() <= 0.4f);

        // Only a short single-word synonym of a multi-word label gets the abbreviation test. Every
        // other pair returns true.
        if (bMultiLabel && !bMultiSynonym && bSmallSynonym) {

            // Synonyms of one or two characters are always rejected in this case.
            if (strSynonym.length() < 3) {
                return false;
            }

            boolean bSynonymIsAbbrevation = false;

            // Looks at characters 1 to 4 only, not the first one, so a capitalised normal word
            // like "Paris" does not pass. "IBM" passes because 'B' is upper case, and "e.V."
            // passes because of the '.'.
            for (int i = 1; i < 5; i++) {

                if (strSynonym.length() > i) {
                    bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
                }

            }

            return bSynonymIsAbbrevation;

        }

        return true;
    }

    /**
     * the data creation main operation. Parameters: [-o] [-i] [-et] [-em]
     *
     * @param args [-o] the output data directory [-i] the file with the
     * DBpedia entity URIs [-et] the file with the entity type information for
     * the high frequent words [-em] the embeddings configuration file
     * @throws Exception if creating the data fails
     */
    public static void main(String[] args) throws Exception {
        final String strHelpText = "NamedEntityDataCreator4Dbpedia -o <outputDirPath> -i <inputFilePath> -et <entityTypes4HighFrqTermsFileName> -em <embeddingsConfFileName>\n"
                + " Options:\n"
                + "  -h/--help: this text\n"
                + "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be 'GlobalConstants.strAppBasePath'\n"
                + "                     plus the given, relative parameter path\n"
                + "  -i <inputFilePath> the file with the json entities to import\n"
                + "  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t\n"
                + "  -em <embeddingsConfFileName> the path to the text embeddings configuration\n\n"
                + " Example entity json file:\n\n"
                + " [\n"
                + " {\n"
                + "     \"id\":\"bla\",\n"
                + "     \"label\":\"Kanne\",\n"
                + "     \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gießkanne\", \"Ölkanne\"],\n"
                + "     \"description\":\"Eine Kanne ist ein Gefäß in dem in der Regel Flüssigkeiten ausgegossen werden. In der Regel ist diese nicht zu verschließen, weshalb die Aufbewahrung darin nicht so günstig ist.\",\n"
                + "     \"material\":\"ein bleliebiges Material\",\n"
                + "     \"durchsichtig\": \"kommt drauf an\"\n"
                + " },\n"
                + " {\n"
                + "     \"id\":\"bla1\",\n"
                + "     \"label\":\"Fenster\",\n"
                + "     \"synonyms\":[\"Guckloch\"],\n"
                + "     \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n"
                + "     \"material\":\"Glas\",\n"
                + "     \"durchsichtig\": \"immer\"\n"
                + " }\n"
                + " ]\n";

        // Eight arguments are four options, each with one value.
        if (args.length < 1 | args.length > 8) {
            System.out.println(strHelpText);

            return;
        }

        String strNamedEntityDataOutputPath = null;
        String strSubjectsInputFileName = null;
        String strEntityTypes4HighFrqTermsFileName = null;
        String strEmbeddingsConf = null;
        System.out.println("before loop");
        // Unknown arguments are ignored. An option that is not given stays null, and the
        // file-based overload then rejects the call.
        for (int i = 0; i < args.length; i++) {
            if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                System.out.println(strHelpText);

                return;
            }

            if ("-o".equals(args[i])) {
                // The option at i needs a value at i + 1, so args must be at least i + 2 long.
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-o'" + strHelpText);

                    return;
                }

                strNamedEntityDataOutputPath = args[i + 1];

                // A relative output path is resolved against GlobalConstants.strAppBasePath and
                // not against the working directory.
                if (!new File(strNamedEntityDataOutputPath).isAbsolute()) {
                    strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
                }
            } else if ("-i".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a file name for parameter '-i'" + strHelpText);

                    return;
                }

                strSubjectsInputFileName = args[i + 1];
                // Skips the value so it is not read as an option.
                i++;
            } else if ("-et".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-et'" + strHelpText);

                    return;
                }

                strEntityTypes4HighFrqTermsFileName = args[i + 1];
                i++;
            } else if ("-em".equals(args[i])) {
                if (args.length < i + 1 + 1) {
                    System.out.println("you must specify a path for parameter '-em'" + strHelpText);

                    return;
                }

                strEmbeddingsConf = args[i + 1];
                i++;
            }
        }

        createNamedEntityDB(strNamedEntityDataOutputPath, strSubjectsInputFileName, strEntityTypes4HighFrqTermsFileName, strEmbeddingsConf);

    }

}
