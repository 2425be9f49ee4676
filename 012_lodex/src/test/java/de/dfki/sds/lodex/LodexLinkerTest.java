/*
 * Runs NamedEntityLinker, Embeddings, NamedEntityDataCreator4Json and MultiNamedEntityLinker end
 * to end on vocabularies built from JSON entity data. Most tests use the shared vocabulary from
 * LodexTestData, loaded once into the static linker; the temp-directory tests build a small
 * vocabulary of their own through linkedIds and close their linker afterwards. One test runs a
 * local HTTP server standing in for an embedding service and checks the text that reaches it.
 */
package de.dfki.sds.lodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.sds.lodex.NamedEntityLinker.AggregationType;
import de.dfki.sds.lodex.NamedEntityLinker.EmbeddingsMode;
import de.dfki.sds.lodex.embeddings.Embeddings;
import de.dfki.sds.lodex.util.NamedEntityDataCreator4Json;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A vocabulary built by NamedEntityDataCreator4Json, used through the library classes.
 */
public class LodexLinkerTest
{
    /**
     * Shared input for the linker tests; the assertions below depend on its exact wording and
     * offsets.
     */
    static final String TEXT = "Ada Lovelace wrote a program for the analytical engine while Marie Curie lived in Paris.";
    static NamedEntityLinker linker;


    @BeforeAll
    static void setUp() throws Exception
    {
        // The index is loaded once up front, unlike the linker in the word2vec test, which loads
        // on its first call.
        linker = new NamedEntityLinker(LodexTestData.vocabularyPath()).loadFromIndex();
    }


    @Test
    void linksAndLooksUpEntities() throws Exception
    {
        List<EntityExplained> lEntities = linker.linkNamedEntities(TEXT, false, EmbeddingsMode.none, null, true, false, true, 1, 4, 50, null, 10);
        assertEquals(List.of("E5", "E11", "E7", "E2"), lEntities.stream().map(entity -> entity.id).toList());
        EntityExplained ada = lEntities.get(0);
        assertEquals("Ada Lovelace", ada.textTrigger);
        assertEquals(0, ada.startOffset);
        // Offsets count characters with the end exclusive: "Ada Lovelace" spans 0 to 12.
        assertEquals(12, ada.endOffsetExclusive);
        // two tokens: the last one is at position 1 and has its own POS tag
        assertEquals(1, ada.endPositionInclusive);
        assertEquals(2, ada.textTriggerTermPOS.split(" ").length);

        // The type filter person leaves Ada Lovelace (E5) and Marie Curie (E7); comparing as sets
        // ignores ranking order.
        List<EntityScored> lTop = linker.linkTopNamedEntities(TEXT + " Paris is nice.", false, EmbeddingsMode.none, null, true, false, 1, 4, 50, Set.of("person"), AggregationType.max, 10);
        assertEquals(Set.of("E5", "E7"), Set.copyOf(lTop.stream().map(entity -> entity.id).toList()));
        // of two overlapping triggers of one entity the longer one stays
        assertEquals(List.of("Berlin City"), linker.linkNamedEntities("We visited Berlin City last year.", false, EmbeddingsMode.none, null, true, false, true, 1, 4, 50, null, 10).stream().map(entity -> entity.textTrigger).toList());
        // windows of equal length ("the City of Light", "City of Light then") give one label, not two at the same place
        String strTwice = "We love the City of Light, then Rome. Paris again.";
        // Three mentions: the City of Light window and Paris both resolve to E2, with Rome as E3
        // between them.
        assertEquals(List.of("E2", "E3", "E2"), linker.linkNamedEntities(strTwice, false, EmbeddingsMode.none, null, true, false, false, 1, 4, 50, null, 10).stream().map(entity -> entity.id).toList());

        // requested attributes come with the entities; sum adds the scores of the mentions
        List<EntityExplained> lCities = linker.linkNamedEntities(strTwice, false, EmbeddingsMode.none, null, true, false, true, 1, 4, 50, Set.of("city"), Set.of("country"), 10);
        // The attribute set passed last asks for country, which then appears in the entity
        // metadata.
        assertEquals(List.of("France"), List.copyOf(lCities.get(0).metadata.get("country")));
        EntityScored paris = linker.linkTopNamedEntities(strTwice, false, EmbeddingsMode.none, null, true, false, 1, 4, 50, Set.of("city"), Set.of("country"), AggregationType.sum, 1).get(0);
        // With sum aggregation the top Paris score equals the scores of its two mentions, at
        // indexes 0 and 2, added together, within 1e-4.
        assertEquals(lCities.get(0).disambiguationScore + lCities.get(2).disambiguationScore, paris.disambiguationScore, 1e-4);
        assertEquals(List.of("France"), List.copyOf(paris.metadata.get("country")));

        // fuzzy lookup allows one edit per label
        List<EntityLabel> lLabels = linker.linkNamedEntityLabels("Alan Turink visited Pariss", true, EmbeddingsMode.none, null, true, true, 1, 4, null);
        // "Turink" and "Pariss" are each one edit away from a label, so the fuzzy lookup still
        // finds them.
        assertEquals(List.of(Set.of("Alan Turing"), Set.of("Paris")), lLabels.stream().map(label -> label.labelFlections).toList());
        assertEquals(TermLookupResultType.fuzzy, lLabels.get(0).lookupType);

        Entity ada2 = linker.getEntity("E5");
        assertEquals(List.of("Augusta Ada King"), ada2.synonyms);
        assertEquals("Ada Lovelace", linker.createEntityLabel("E5"));
        assertTrue(linker.getEntityDescriptionTerms("E5").startsWith("Ada Lovelace was a mathematician"));
        assertEquals(List.of("Germany"), List.copyOf(linker.getEntityAttributes("E1", null).get("country")));
        // An unknown id yields null rather than an exception.
        assertEquals(null, linker.getEntity("nope"));
        // The query uses Lucene syntax field:term; three entities have "flows" in their
        // description terms.
        assertEquals(3, linker.searchIndex("entityDescriptionTerms:flows", Set.of("id"), 10).size());
    }


    @Test
    void similarEntitiesAndEmbeddingsLookupWithWord2vec() throws Exception
    {
        // a new linker loads its index on the first call
        List<EntityScored> lSimilar = new NamedEntityLinker(LodexTestData.vocabularyPath()).getSimilarEntities(List.of(new Entity("E1")), 3, "city");
        assertEquals(3, lSimilar.size());
        // Every similar entity has the requested type, and the query entity itself is excluded.
        assertTrue(lSimilar.stream().allMatch(entity -> entity.types.contains("city") && !entity.id.equals("E1")));

        // windows made of stopwords only get an empty word2vec vector: they find nothing instead of failing
        List<EntityLabel> lLabels = linker.linkNamedEntityLabels("the Berlin of it", false, EmbeddingsMode.fallback, 0.0f, false, true, 1, 3, null);
        // With threshold 0.0 the plain label Berlin is still found as is, next to the stopword
        // windows.
        assertTrue(lLabels.stream().anyMatch(label -> label.labelFlections.contains("Berlin") && label.lookupType == TermLookupResultType.asIs));
        assertFalse(linker.linkNamedEntities("the Berlin of it", false, EmbeddingsMode.fallback, 0.0f, false, false, true, 1, 3, 50, null, 10).isEmpty());
    }


    @Test
    void httpEmbeddingServiceGetsTheTextOfAPostUnchanged(@TempDir Path pTemp) throws Exception
    {
        // the service decodes the form body in the charset that the request names and answers one vector per sentence
        List<String> lReceived = new ArrayList<>();
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/embed", exchange -> {
            String strContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The charset comes from the text after "charset=" in the Content-Type header.
            Charset charset = Charset.forName(strContentType.replaceAll(".*charset=", ""));
            // The form body is percent-encoded, so ASCII reads it; the real charset matters only
            // when decoding the parameter.
            String strBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            // substring(10) skips "sentences=", which is 10 characters, leaving the encoded JSON
            // array of sentences.
            for (String strParam : strBody.split("&"))
                if (strParam.startsWith("sentences="))
                    JsonParser.parseString(URLDecoder.decode(strParam.substring(10), charset)).getAsJsonArray().forEach(sentence -> lReceived.add(sentence.getAsString()));
            // Eight bytes per sentence: two little-endian floats, 1 and 2.
            ByteBuffer vectors = ByteBuffer.allocate(8 * lReceived.size()).order(ByteOrder.LITTLE_ENDIAN);
            lReceived.forEach(sentence -> vectors.putFloat(1f).putFloat(2f));
            exchange.sendResponseHeaders(200, vectors.capacity());
            exchange.getResponseBody().write(vectors.array());
            exchange.close();
        });
        server.start();
        try
        {
            // The configuration points the service block at the local server, posting the text in
            // the sentences parameter and storing the vector under httpVector.
            Path pConf = Files.writeString(pTemp.resolve("embeddings.conf"), "threshold = 0.5\nembeddingHttpService {\n    targetIndexAttribute = httpVector\n    url = http://127.0.0.1:"
                + server.getAddress().getPort() + "/embed\n    param4inputText = sentences\n    httpCallType = post\n}\n");
            try (Embeddings embeddings = new Embeddings(new MultiValueConfiguration().fromFile(pConf.toString())))
            {
                // The vector is returned under the configured targetIndexAttribute.
                assertEquals(List.of(1f, 2f), embeddings.createEmbeddings("Köln ✓ 日本").get("httpVector"));
            }
            // The whole text arrives as one sentence, with umlaut, check mark and CJK characters
            // intact.
            assertEquals(List.of("Köln ✓ 日本"), lReceived);
        }
        finally
        {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }


    /**
     * Builds a vocabulary from the JSON entities in pTemp and returns the ids linked in the text.
     */
    static List<String> linkedIds(Path pTemp, String strJson, String strText, Set<String> sEntityTypes) throws Exception
    {
        // Builds the vocabulary into pTemp from the JSON given as a UTF-8 stream, with a
        // configuration that only sets the threshold.
        NamedEntityDataCreator4Json.createNamedEntityDB(pTemp.toString(), new ByteArrayInputStream(strJson.getBytes(StandardCharsets.UTF_8)), "", "threshold = 0.5\n");
        NamedEntityLinker linker = new NamedEntityLinker(pTemp.toString());
        try
        {
            return linker.linkNamedEntities(strText, false, EmbeddingsMode.none, null, false, false, true, 1, 4, 50, sEntityTypes, 10)
                .stream().map(entity -> entity.id).toList();
        }
        finally
        {
            // The linker is closed even when linking throws.
            linker.close();
        }
    }


    @Test
    void anEntityTypeWithASpaceFiltersByTheWholeType(@TempDir Path pTemp) throws Exception
    {
        String strJson = "[{\"id\":\"c1\",\"label\":\"Berlin\",\"types\":[\"capital city\"],\"description\":\"Berlin is the capital city of Germany.\"},"
            + "{\"id\":\"c2\",\"label\":\"Hamburg\",\"types\":[\"port\"],\"description\":\"Hamburg is a large city with a port.\"}]";
        // The filter compares the whole type "capital city", so Hamburg, typed port, is left out.
        assertEquals(List.of("c1"), linkedIds(pTemp, strJson, "Berlin and Hamburg lie in the north.", Set.of("capital city")));
    }


    @Test
    void contextWordsWithDiacriticsDisambiguate(@TempDir Path pTemp) throws Exception
    {
        // two entities with the same label: only the context word "München" tells them apart
        String strJson = "[{\"id\":\"j1\",\"label\":\"Jörg\",\"types\":[\"person\"],\"description\":\"Jörg ist Lehrer in Berlin.\"},"
            + "{\"id\":\"j2\",\"label\":\"Jörg\",\"types\":[\"person\"],\"description\":\"Jörg ist Bäcker in München.\"}]";
        // Both entities share the label Jörg; only München, with its umlaut, from the description
        // of j2 decides.
        assertEquals(List.of("j2"), linkedIds(pTemp, strJson, "Heute wohnt Jörg in München.", null));
    }


    @Test
    void multiLinkerAsPlainObject() throws Exception
    {
        // Called only to build the vocabulary, so that init finds it among the vocabulary ids.
        LodexTestData.vocabularyPath();
        MultiNamedEntityLinker multiLinker = new MultiNamedEntityLinker().init();
        assertTrue(Arrays.asList(multiLinker.getVocabularyIds()).contains(LodexTestData.VOCABULARY));
        // The string form takes the modes by name, "none" and "max", and returns at most 2
        // entities.
        MultiNamedEntityLinker.EntityScored[] aTop = multiLinker.linkTopNamedEntities(LodexTestData.VOCABULARY, TEXT, false, "none", null, true, false, 1, 4, 50, null, null, "max", 2);
        assertEquals(2, aTop.length);
        assertEquals("Marie Curie", multiLinker.getEntityLabel(LodexTestData.VOCABULARY, "E7"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> multiLinker.getEntity("unknownVocabulary", "E1"));
        // An unknown vocabulary id fails with this exact message.
        assertEquals("vocabulary 'unknownVocabulary' not found", e.getMessage());
        // destroy releases what init set up.
        multiLinker.destroy();
    }
}
