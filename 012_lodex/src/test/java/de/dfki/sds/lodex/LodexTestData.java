package de.dfki.sds.lodex;

import de.dfki.sds.lodex.util.NamedEntityDataCreator4Json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The made-up test vocabulary: built once per test run by the JSON data creator under the base directory ~/.lodex
 * (user.home points into target during the tests).
 */
public class LodexTestData
{
    public static final String VOCABULARY = "testvocab";
    public static final Path RESOURCES = Path.of("src/test/resources").toAbsolutePath();

    protected static String s_strVocabularyPath;


    /**
     * The embeddings.conf of the test data, with its repository-relative paths made absolute.
     */
    public static String embeddingsConf() throws Exception
    {
        Path pConf = Path.of("target/test-data/embeddings.conf").toAbsolutePath();
        if (!Files.exists(pConf))
        {
            String strRepoRoot = new File("..").getCanonicalPath() + "/";
            Files.createDirectories(pConf.getParent());
            Files.writeString(pConf, Files.readString(RESOURCES.resolve("vocab/embeddings.conf")).replace("012_lodex/", strRepoRoot + "012_lodex/"));
        }
        return pConf.toString();
    }


    public static String resource(String strName)
    {
        return RESOURCES.resolve(strName).toString();
    }


    public static synchronized String vocabularyPath() throws Exception
    {
        if (s_strVocabularyPath == null)
        {
            NamedEntityDataCreator4Json.main(new String[] {"-o", VOCABULARY, "-i", resource("vocab/entities.json"), "-et", resource("vocab/entityTypes4HighFrqTerms.txt"), "-em", embeddingsConf()});
            s_strVocabularyPath = GlobalConstants.strAppBasePath + VOCABULARY;
        }
        return s_strVocabularyPath;
    }
}
