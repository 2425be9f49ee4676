/*
 * Serves several named-entity linkers, one per vocabulary, behind one facade whose query methods
 * take the vocabulary id as their first argument. init scans the application base path, loads a
 * NamedEntityLinker for each qualifying subdirectory and stores it in the id-to-linker map; init
 * must run before any query, because with an empty map every vocabulary-scoped call throws "not
 * found". Each query method looks up the linker, parses mode names into enums and delegates to it.
 * It then copies the returned domain objects into the flat nested Entity, EntityScored and
 * EntityExplained classes, returned as arrays. close and destroy release every loaded linker.
 */
package de.dfki.sds.lodex;

import de.dfki.delight.annotation.Documentation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.LoggerFactory;

/**
 * Facade keyed by vocabulary id; the shared state is the linker map, which init writes and the
 * query methods only read.
 */
public class MultiNamedEntityLinker {

    /**
     * Flat copy of the domain Entity with public fields only, built solely through the copying
     * constructor. The field initializers are replaced on construction, so they matter only if the
     * source values are themselves the defaults.
     */
    static public class Entity{
        public String id = "";
        public String label = "";
        /**
         * Maps each metadata key to its values, which are copied into a fresh ArrayList per key so
         * that this object holds its own lists.
         */
        public HashMap<String, ArrayList<String>> metadata = new HashMap<>();
        public String[] synonyms = new String[0];
        public String[] types = new String[0];

        /**
         * The source entity and its types, synonyms and metadata must be non-null, since each is
         * dereferenced here; a null id or label is carried over as null.
         */
        public Entity( de.dfki.sds.lodex.Entity complexEntity ){
            this.id = complexEntity.id;
            this.label = complexEntity.label;
            this.types = complexEntity.types.toArray( new String[0]);
            this.synonyms = complexEntity.synonyms.toArray( new String[0]);
            // Each metadata value collection is copied into a new list, so changing the result
            // later leaves the source entity's metadata untouched.
            complexEntity.metadata.internalHashMap().forEach((strKey, colVal) -> {
                this.metadata.put( strKey, new ArrayList<String>(colVal) );
            });
        }
    }//class Entity

    /**
     * Adds the single score carried to callers, always taken from the source's
     * disambiguationScore.
     */
    static public class EntityScored extends Entity{
        public float score = 0f;

        public EntityScored( de.dfki.sds.lodex.EntityScored complexEntityScored ){
            super(complexEntityScored);
            // Only disambiguationScore is read, so callers whose result ranks by another score
            // must copy it into disambiguationScore before converting; getSimilarEntities does
            // this.
            this.score = complexEntityScored.disambiguationScore;
        }
    }//class EntityScored

    /**
     * Adds where and how the entity was found in the checked text: the triggering text, its
     * part-of-speech tag, a term span and a character span, plus the kind of lookup that matched.
     */
    public static class EntityExplained extends EntityScored{
        public String textTrigger;
        public String textTriggerTermPOS;
        /**
         * Term positions, with an inclusive end; a single-term match such as "NOTAM" as the first
         * word gives startPosition 0 and endPosition 0.
         */
        public int startPosition ;
        public int endPosition;
        /**
         * Character offsets, with an exclusive end; the same five-letter match at the start of the
         * text gives startOffset 0 and endOffset 5, so endOffset minus startOffset is the trigger
         * length.
         */
        public int startOffset ;
        public int endOffset ;
        public String lookupType ;

        public EntityExplained( de.dfki.sds.lodex.EntityExplained complexEntityExplained ){
            super(complexEntityExplained);
            this.textTrigger = complexEntityExplained.textTrigger;
            this.textTriggerTermPOS = complexEntityExplained.textTriggerTermPOS;
            this.startPosition = complexEntityExplained.startPosition;
            // The source field endPositionInclusive is stored under the shorter name endPosition,
            // but it is still inclusive; callers computing a term count must add one.
            this.endPosition = complexEntityExplained.endPositionInclusive;
            this.startOffset = complexEntityExplained.startOffset;
            // endOffsetExclusive is likewise stored as endOffset and stays exclusive, so it can go
            // straight into String.substring as the end index.
            this.endOffset = complexEntityExplained.endOffsetExclusive;
            // The lookup type is turned into its string name for output; the source lookupType
            // must be non-null or this throws a NullPointerException.
            this.lookupType = complexEntityExplained.lookupType.toString();
        }

    }//class EntityExplained

    /**
     * Demo entry point, hidden from the generated documentation, that runs label lookup, full
     * linking and description-term lookup on a fixed German sample text.
     */
    @Documentation( hide = true )
    public static void main(String[] args) throws Exception {
        MultiNamedEntityLinker linker = new MultiNamedEntityLinker();
        // init has to run explicitly here, since no container calls the PostConstruct method in a
        // plain main; without it the map is empty and the first call throws "not found".
        linker.init();

        String strQueryText = "Dogma mit Kevin Smith ist einer meiner Lieblingsfilme. Genau wie Die fabelhafte Welt der Amelie. Es ist schon geil.";
        System.out.println("searching for entities inside:\n" + strQueryText );
        String strVocabulary = "ger";
        boolean bFuzzy = false;
        // The mode is passed as its enum name string, which the service methods parse back with
        // valueOf, so the same path as a web request is exercised.
        NamedEntityLinker.EmbeddingsMode embeddings = NamedEntityLinker.EmbeddingsMode.fallback;
        boolean bStopwordRemoval = false;
        boolean bIgnoreAllHighFrqTerms = false;
        boolean bOverlappingEntities = true;
        int labelLookupWindowTermsMin = 1;
        int labelLookupWindowTermsMax = 7;
        int disambiguationWindowLetters = 50;

        // A null threshold leaves the vocabulary's configured embeddings threshold in force, and
        // null entity types applies no type filter; the window spans one to seven terms.
        EntityLabel[] sEntityLabels = linker.linkNamedEntityLabels( strVocabulary, strQueryText, bFuzzy, embeddings.toString(), null, bStopwordRemoval, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, null );
        System.out.println( "\n\nEntity labels: "+Arrays.toString(sEntityLabels));

        // Both the entity type filter and the attribute set are null here, and maxResults of 1000
        // keeps the short demo text from being cut off by the result limit.
        EntityExplained[] sEntities = linker.linkNamedEntities( strVocabulary, strQueryText, bFuzzy, embeddings.toString(), null, bStopwordRemoval, bIgnoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, null, null, 1000 );
        System.out.println( "\nEntities: " );
        for( EntityExplained entity : sEntities ){
            System.out.println( "   " + entity.score + ": " + entity );
        }

        System.out.println( "\nEntities with description terms" );
        // Each linked entity's id is fed back into the description-term lookup, showing that ids
        // returned by linking are valid keys for the other getters of the same vocabulary.
        for( EntityExplained entity : sEntities ){
            System.out.println( "   " + entity + ": " + linker.getEntityDescriptionTerms( strVocabulary, entity.id ) );
        }

        // Looks up a fixed entity id directly, which only returns data if that id exists in the
        // loaded vocabulary.
        System.out.println( linker.getEntityDescriptionTerms( strVocabulary, "http://rdf.freebase.com/ns/m.059wmcm" ) );
    }


    /**
     * Vocabulary id, which is the subdirectory name, mapped to its loaded linker. A vocabulary
     * whose loading failed is absent, so queries for it fail as unknown.
     */
    protected HashMap<String,NamedEntityLinker> m_hsId2Linker = new HashMap<>();

    static {
        // Runs once when the class is loaded, so it precedes any init call, which reads
        // GlobalConstants.strAppBasePath.
        GlobalConstants.globalInit();
    }

    /**
     * Closes every loaded linker in map order. An IOException from one linker propagates at once,
     * and any linkers not yet reached stay open; the map entries themselves are kept.
     */
    @Documentation(hide = true )
    public void close()
        throws IOException
    {
        for( NamedEntityLinker reco : m_hsId2Linker.values() )
            reco.close();
    }

    /**
     * Called by the container on shutdown and wraps close with start and finish log lines. The
     * second line is only logged if close returns normally.
     */
    @PreDestroy
    public void destroy()
        throws IOException
    {
        LoggerFactory.getLogger(NamedEntityLinker.class).info("Shutting down named entity recognition service...");
        close();
        LoggerFactory.getLogger(NamedEntityLinker.class).info("...finished");
    }

    /**
     * Resolves the vocabulary, then fetches the entity by id and converts it to the flat Entity
     * form.
     */
    @Documentation("<pre>\n" +
            "Get the base attributes of an entity by a given id. (id, label, types, synonyms).\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getEntity?vocabularyId=vicky&entityId=dbee8ef4-7f1b-4430-8177-bd2de8697ae6\n" +
            "=>\n" +
            "    {\n" +
            "      \"id\": \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\n" +
            "      \"label\": \"NOTAM\",\n" +
            "      \"types\": [\n" +
            "        \"main\"\n" +
            "      ],\n" +
            "      \"synonyms\": [\n" +
            "        \"Notice To Airmen\",\n" +
            "        \"temporal\",\n" +
            "        \"Runway in use\",\n" +
            "        \"construction\",\n" +
            "        \"N_O_T_A_M\"\n" +
            "      ],\n" +
            "      \"metadata\": {}\n" +
            "    }\n" +
            "\n" +
            "</pre>")
    public Entity getEntity(String vocabularyId, String entityId ) throws IOException {
        // An unknown vocabulary id raises an unchecked RuntimeException naming the id rather than
        // returning null, so callers can tell a missing vocabulary from a missing entity.
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        de.dfki.sds.lodex.Entity complexEntity = linker.getEntity(entityId );

        // A null from the linker, meaning no entity for this id, is passed back as null rather
        // than converted, since the Entity constructor would fail on it.
        return complexEntity==null ? null : new Entity(complexEntity);
    }

    /**
     * Fetches selected attributes of one entity, each as a collection of strings keyed by
     * attribute name.
     */
    @Documentation("<pre>\n" +
            "Get specific attributes of an entity by a given id\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getEntityAttributes?vocabularyId=vicky&entityId=dbee8ef4-7f1b-4430-8177-bd2de8697ae6&entityAtts2Load=[\"entityDescriptionTerms\",\"id\"]\n" +
            "=>\n" +
            "    {\n" +
            "      \"entityDescriptionTerms\": [\n" +
            "        \"NOTAM, RIED V_O_R not usable. Only one NOTAM is relevant: V_O_R D_M_E RIED is out of service. NOTAM, RIED V_O_R is currently not usable, but this is not affecting our approach.\"\n" +
            "      ],\n" +
            "      \"id\": [\n" +
            "        \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\"\n" +
            "      ]\n" +
            "    }\n" +
            "\n" +
            "'entityAtts2Load' is with json string array syntax, don't forget to URLEncode ('['=%5B, ']'=%5D, '\"'=%22). An empty array means all entity types will be returned.\n" +
            "\n" +
            "</pre>" )
    public Map<String, Collection<String>> getEntityAttributes(String vocabularyId, String entityId, Set<String> entityAtts2Load ) throws IOException {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        // The linker's map is returned as is, without copying into a DTO, so the keys are whatever
        // attribute names the index holds for the requested set.
        return linker.getEntityAttributes(entityId, entityAtts2Load );
    }

    /**
     * Returns the stored description text used for text-similarity disambiguation, as one string.
     */
    @Documentation("<pre>\n" +
            "Get the terms that describe the entity as used for text similarity for disambiguation. In the index, these are the 'entityDescriptionTerms'\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getEntityDescriptionTerms?vocabularyId=vicky&entityId=dbee8ef4-7f1b-4430-8177-bd2de8697ae6\n" +
            "=>\n" +
            "    NOTAM, RIED V_O_R not usable. Only one NOTAM is relevant: V_O_R D_M_E RIED is out of service. NOTAM, RIED V_O_R is currently not usable, but this is not affecting our approach.\n" +
            "\n" +
            "</pre>")
    public String getEntityDescriptionTerms(String vocabularyId, String entityId) throws IOException {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        return linker.getEntityDescriptionTerms(entityId );
    }

    /**
     * Returns an entity's label text for display.
     */
    @Documentation("<pre>\n" +
            "Gets the label of an entity by a given id.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getEntityLabel?vocabularyId=vicky&entityId=dbee8ef4-7f1b-4430-8177-bd2de8697ae6\n" +
            "=>\n" +
            "    NOTAM\n" +
            "\n" +
            "</pre>")
    public String getEntityLabel(String vocabularyId, String entityId) throws IOException {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        // The label is built by the linker's createEntityLabel rather than read from a stored
        // field, so its form depends on that method.
        return linker.createEntityLabel(entityId );
    }

    /**
     * Finds entities near the given query entities by embedding similarity, filtered by type and
     * capped at maxResults.
     */
    @Documentation("<pre>\n" +
            "Gets entites that are similar to given entities. This is only supported if embeddings are enabled in this vocabular.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getSimilarEntities?vocabularyId=vicky&queryEntities=[\"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\"c27f13b6-7a8b-43f6-9aa1-7d21863c67cd\"]&entityTypes=[\"main\"]&maxResults=10\n" +
            "=>\n" +
            "    NOTAM\n" +
            "\n" +
            "</pre>")
    public EntityScored[] getSimilarEntities(String vocabularyId, Set<String> queryEntities, Set<String> entityTypes, int maxResults) {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        // Each query id is resolved to its entity through the linker, keeping order; an id with no
        // entity yields a null list element that is passed on unchanged. queryEntities must be
        // non-null.
        List<de.dfki.sds.lodex.Entity> sQueryEntities = queryEntities.stream().map( linker::getEntity ).collect(Collectors.toList());
        // entityTypes must be non-null, since it is turned into an array here; an empty set
        // becomes an empty array.
        List<de.dfki.sds.lodex.EntityScored> lEntityScoreds = linker.getSimilarEntities( sQueryEntities, maxResults, entityTypes.toArray( new String[0]) );
        // The similarity score lives in embeddingsLookupScore, but EntityScored copies only
        // disambiguationScore, so it is copied across first; without this every result would show
        // its disambiguation score instead. This changes the returned objects in place.
        lEntityScoreds.forEach( simEntity -> simEntity.disambiguationScore = simEntity.embeddingsLookupScore );

        // Conversion keeps the linker's result order, so any ranking the linker applied is
        // preserved in the array.
        return lEntityScoreds.stream().map(EntityScored::new).toArray(EntityScored[]::new);
    }

    /**
     * Lists the ids of the vocabularies loaded successfully.
     */
    @Documentation("<pre>\n" +
            "List available ontologies.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/getVocabularyIds\n" +
            "=>\n" +
            "    [\n" +
            "      \"vicky\"\n" +
            "    ]\n" +
            "\n" +
            "</pre>")
    public String[] getVocabularyIds(){
        // The order follows the HashMap's key set and is not sorted; only the init log line sorts
        // the ids.
        return m_hsId2Linker.keySet().toArray(new String[0]);
    }

    /**
     * Called by the container after construction, or by hand as in main. It returns this so that
     * creation and loading can be chained in one expression.
     */
    @PostConstruct
    public MultiNamedEntityLinker init(){
        File fNerDir = new File(GlobalConstants.strAppBasePath);

        // listFiles returns null when the base path is not a readable directory; requireNonNull
        // turns that into a NullPointerException, so init fails outright instead of loading
        // nothing.
        for( File fSubDir : Objects.requireNonNull(fNerDir.listFiles()) ){
            // Only subdirectories with an entry named "index" count as vocabularies; other files
            // and directories under the base path are ignored.
            if( fSubDir.isDirectory() && Arrays.asList(Objects.requireNonNull(fSubDir.list())).contains("index") ){
                try {
                    LoggerFactory.getLogger(MultiNamedEntityLinker.class).info("Will load entity linker '" + fSubDir.getName() + "'");
                    // The directory name becomes the vocabulary id used by every query method, so
                    // renaming the directory changes the id clients must send.
                    m_hsId2Linker.put( fSubDir.getName(), new NamedEntityLinker(fSubDir.getAbsolutePath()) );
                }
                catch (Exception e) {
                    // A vocabulary that fails to load is logged and skipped, so the scan goes on
                    // and the other vocabularies still become available.
                    LoggerFactory.getLogger(MultiNamedEntityLinker.class).error("Error", e);
                }
            }
        }

        // Logs the ids in sorted order so the list of loaded vocabularies is easy to read.
        LoggerFactory.getLogger(MultiNamedEntityLinker.class).info("..finished loading entity linkers: " + m_hsId2Linker.keySet().stream().sorted().collect(Collectors.joining(", ")));
        return this;
    }

    /**
     * Full linking of entities in text with disambiguation, returning each hit with its text
     * positions.
     */
    @Documentation("<pre>\n" +
            "Extract entites out of your text. The entities will be returned disambiguated and filtered according the given criterias, together with their positions in the given text.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkNamedEntities?vocabularyId=vicky&text2Check=NOTAMS&fuzzy=true&embeddings=only&embeddingsThresholdOverwrite=0.4&stopwordRemoval=true&ignoreAllHighFrqTerms=false&overlappingEntities=false&labelLookupWindowTermsMin=1&labelLookupWindowTermsMax=7&disambiguationWindowLetters=50&entityTypes=[\"main\"]&entityAtts2Load=[\"id\",\"labelAsKeyword\"]&maxResults=5\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"textTrigger\": \"NOTAMS\",\n" +
            "        \"textTriggerTermPOS\": \"NNS\",\n" +
            "        \"startPosition\": 0,\n" +
            "        \"endPosition\": 0,\n" +
            "        \"startOffset\": 0,\n" +
            "        \"endOffset\": 6,\n" +
            "        \"lookupType\": \"fuzzy\",\n" +
            "        \"score\": 4.1153064,\n" +
            "        \"id\": \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\n" +
            "        \"label\": \"NOTAM\",\n" +
            "        \"types\": [],\n" +
            "        \"synonyms\": [\n" +
            "          \"Notice To Airmen\",\n" +
            "          \"temporal\",\n" +
            "          \"Runway in use\",\n" +
            "          \"construction\",\n" +
            "          \"N_O_T_A_M\"\n" +
            "        ],\n" +
            "        \"metadata\": {}\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* 'entityTypes' and 'entityAtts2Load' is with json string array syntax, don't forget to URLEncode ('['=%5B, ']'=%5D, '\"'=%22). An empty array means all entity types or just the default attributes will be returned.\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "* embeddingsThresholdOverwrite: null or <0: the threshold configured in the embeddings.conf config file for this vocabulary will be used. Overwrite it with a value [0..1]\n" +
            "* labelLookupWindowTermsMin, labelLookupWindowTermsMax the minimum and maximum amount of terms that will be considered for label lookup\n" +
            "* disambiguationWindowLetters  the amount of letters for the window around a match used for disambiguation\n" +
            "</pre>")
    public EntityExplained[] linkNamedEntities(String vocabularyId,
                                               String text2Check,
                                               boolean fuzzy,
                                               String embeddings,
                                               Float embeddingsThresholdOverwrite,
                                               boolean stopwordRemoval,
                                               boolean ignoreAllHighFrqTerms,
                                               boolean overlappingEntities,
                                               int labelLookupWindowTermsMin,
                                               int labelLookupWindowTermsMax,
                                               int disambiguationWindowLetters,
                                               Set<String> entityTypes,
                                               Set<String> entityAtts2Load,
                                               int maxResults )
            throws Exception
    {
        // Looks up the vocabulary first, so an unknown id fails before any mode parsing or text
        // processing.
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        // unknown mode names fall back to 'none'
        NamedEntityLinker.EmbeddingsMode embeddingsMode = NamedEntityLinker.EmbeddingsMode.none;
        // valueOf is case-sensitive, so "Fallback" also falls back to none; a null name throws a
        // NullPointerException, which is not caught because only IllegalArgumentException is.
        try {embeddingsMode = NamedEntityLinker.EmbeddingsMode.valueOf( embeddings );}catch(IllegalArgumentException e){}

        // Every caller setting is forwarded unchanged, including a null threshold and null or
        // empty type and attribute sets; how these are read is decided by the linker.
        List<de.dfki.sds.lodex.EntityExplained> lEntityExplaineds = linker.linkNamedEntities( text2Check, fuzzy, embeddingsMode, embeddingsThresholdOverwrite, stopwordRemoval, ignoreAllHighFrqTerms, overlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes, entityAtts2Load, maxResults );

        // Each result is converted to EntityExplained in the linker's order, so positions and
        // scores go out together in one flat object.
        return lEntityExplaineds.stream().map(EntityExplained::new).toArray(EntityExplained[]::new);
    }

    /**
     * Short linking overload that fixes every option except the vocabulary, text, embeddings mode
     * and result limit.
     */
    @Documentation("<pre>\n" +
            "Extract entites out of your text. The entities will be returned disambiguated and filtered according the given criterias, together with their positions in the given text.\n" +
            "The named entity recognition will be performed with default config fuzzy=false, embeddingsThresholdOverwrite as in the vocabulary config, stopwordRemoval=false,\n" +
            "ignoreAllHighFrqTerms=false, overlappingEntities=true, labelLookupWindowTermsMin=1, labelLookupWindowTermsMax=7, disambiguationWindowLetters=50 and no entityType filtering.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkNamedEntities?vocabularyId=vicky&text2Check=NOTAM&embeddings=fallback&maxResults=5\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"textTrigger\": \"NOTAM\",\n" +
            "        \"textTriggerTermPOS\": \"NN\",\n" +
            "        \"startPosition\": 0,\n" +
            "        \"endPosition\": 0,\n" +
            "        \"startOffset\": 0,\n" +
            "        \"endOffset\": 5,\n" +
            "        \"lookupType\": \"asIs\",\n" +
            "        \"score\": 3.963094,\n" +
            "        \"id\": \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\n" +
            "        \"label\": \"NOTAM\",\n" +
            "        \"types\": [\n" +
            "          \"main\"\n" +
            "        ],\n" +
            "        \"synonyms\": [\n" +
            "          \"Notice To Airmen\",\n" +
            "          \"temporal\",\n" +
            "          \"Runway in use\",\n" +
            "          \"construction\",\n" +
            "          \"N_O_T_A_M\"\n" +
            "        ],\n" +
            "        \"metadata\": {}\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "\n" +
            "</pre>")
    public EntityExplained[] linkNamedEntities(String vocabularyId,
                                               String text2Check,
                                               String embeddings,
                                               int maxResults )
            throws Exception
    {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        NamedEntityLinker.EmbeddingsMode embeddingsMode = NamedEntityLinker.EmbeddingsMode.none;
        // Same mode parsing as the full overload: unknown names become none, and a null name
        // throws.
        try {embeddingsMode = NamedEntityLinker.EmbeddingsMode.valueOf( embeddings );}catch(IllegalArgumentException e){}

        // Calls the linker's overload that takes no attribute set. The fixed values are: no fuzzy
        // matching, the configured threshold, no stopword removal, high-frequency terms kept,
        // overlaps allowed, 1 to 7 terms, 50 letters and no type filter; the documentation text
        // above lists them and must be kept in step.
        List<de.dfki.sds.lodex.EntityExplained> lEntityExplaineds =
                linker.linkNamedEntities( text2Check, false, embeddingsMode, null, false, false, true, 1, 7, 50, null, maxResults );

        return lEntityExplaineds.stream().map(EntityExplained::new).toArray(EntityExplained[]::new);
    }//linkNamedEntities

    /**
     * Finds the label occurrences in the text without disambiguation, so one span may match
     * several entities' labels.
     */
    @Documentation("<pre>\n" +
            "Look for all entity labels in a given text (without disambiguation).\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkNamedEntityLabels?vocabularyId=vicky&text2Check=NOTAM&fuzzy=false&embeddings=fallback&embeddingsThresholdOverwrite=0.4&stopwordRemoval=false&overlappingEntities=false&labelLookupWindowTermsMin=1&labelLookupWindowTermsMax=7&entityTypes=[\"main\"]\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"labelFlections\": [\"NOTAM\"],\n" +
            "        \"textTrigger\": \"NOTAM\",\n" +
            "        \"textTriggerTermPOS\": \"NN\",\n" +
            "        \"startPosition\": 0,\n" +
            "        \"endPositionInclusive\": 0,\n" +
            "        \"startOffset\": 0,\n" +
            "        \"endOffsetExclusive\": 5,\n" +
            "        \"lookupType\": \"asIs\"\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* 'entityTypes' is with json string array syntax, don't forget to URLEncode ('['=%5B, ']'=%5D, '\"'=%22). An empty array means all entity types or just the default attributes will be returned.\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "* embeddingsThresholdOverwrite: null or <0: the threshold configured in the embeddings.conf config file for this vocabulary will be used. Overwrite it with a value [0..1]\n" +
            "* labelLookupWindowTermsMin, labelLookupWindowTermsMax the minimum and maximum amount of terms that will be considered for label lookup\n" +
            "</pre>")
    public EntityLabel[] linkNamedEntityLabels( String vocabularyId,
                                                String text2Check,
                                                boolean fuzzy,
                                                String embeddings,
                                                Float embeddingsThresholdOverwrite,
                                                boolean stopwordRemoval,
                                                boolean overlappingEntities,
                                                int labelLookupWindowTermsMin,
                                                int labelLookupWindowTermsMax,
                                                Set<String> entityTypes )
            throws Exception
    {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        NamedEntityLinker.EmbeddingsMode embeddingsMode = NamedEntityLinker.EmbeddingsMode.none;
        // Unknown mode names fall back to none, as in the other methods; a null name throws a
        // NullPointerException.
        try {embeddingsMode = NamedEntityLinker.EmbeddingsMode.valueOf( embeddings );}catch(IllegalArgumentException e){}

        // The linker's EntityLabel objects are returned directly rather than converted, which is
        // why their output fields keep the names endPositionInclusive and endOffsetExclusive,
        // unlike EntityExplained.
        return linker.linkNamedEntityLabels( text2Check, fuzzy, embeddingsMode, embeddingsThresholdOverwrite, stopwordRemoval, overlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, entityTypes ).toArray(new EntityLabel[0]);
    }//linkNamedEntityLabels

    /**
     * Short label-lookup overload with fixed defaults for everything except the embeddings mode.
     */
    @Documentation("<pre>\n" +
            "Look for all entity labels in a given text (without disambiguation).\n" +
            "The named entity recognition will be performed with default config fuzzy=false, embeddingsThresholdOverwrite as in the vocabulary config, stopwordRemoval=false,\n" +
            "overlappingEntities=true, labelLookupWindowTermsMin=1, labelLookupWindowTermsMax=7. All entity types will be returned.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkNamedEntityLabels?vocabularyId=vicky&text2Check=NOTAM&embeddings=only\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"labelFlections\": [\"NOTAM\"],\n" +
            "        \"textTrigger\": \"NOTAM\",\n" +
            "        \"textTriggerTermPOS\": \"NN\",\n" +
            "        \"startPosition\": 0,\n" +
            "        \"endPositionInclusive\": 0,\n" +
            "        \"startOffset\": 0,\n" +
            "        \"endOffsetExclusive\": 5,\n" +
            "        \"lookupType\": \"asIs\"\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "\n" +
            "</pre>")
    public EntityLabel[] linkNamedEntityLabels( String vocabularyId,
                                                String text2Check,
                                                String embeddings )
            throws Exception
    {
        // Delegates to the full overload, so the vocabulary check and mode parsing are shared. The
        // defaults are: no fuzzy matching, the configured threshold, no stopword removal, overlaps
        // allowed, a window of 1 to 7 terms and null entity types.
        return linkNamedEntityLabels( vocabularyId, text2Check, false, embeddings, null, false, true, 1, 7, null );
    }//linkNamedEntityLabels


    /**
     * Links entities, then ranks them per entity instead of per occurrence, so results carry a
     * score but no positions.
     */
    @Documentation("<pre>\n" +
            "Extract entites out of your text. The entities will be returned disambiguated and filtered according the given criterias. The entities will be sorted against relevancy,\n" +
            "thus they doesn't have offset information.\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkTopNamedEntities?vocabularyId=vicky&text2Check=NOTAMS&fuzzy=true&embeddings=fallback&embeddingsThresholdOverwrite=0.4&stopwordRemoval=true&ignoreAllHighFrqTerms=false&labelLookupWindowTermsMin=1&labelLookupWindowTermsMax=7&disambiguationWindowLetters=50&entityTypes=%5B%22main%22%5D&entityAtts2Load=[\"id\",\"labelAsKeyword\"]&aggregationType=max&maxResults=5\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"score\": 4.1153064,\n" +
            "        \"id\": \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\n" +
            "        \"label\": \"NOTAM\",\n" +
            "        \"types\": [\n" +
            "          \"main\"\n" +
            "        ],\n" +
            "        \"synonyms\": [\n" +
            "          \"Notice To Airmen\",\n" +
            "          \"temporal\",\n" +
            "          \"Runway in use\",\n" +
            "          \"construction\",\n" +
            "          \"N_O_T_A_M\"\n" +
            "        ],\n" +
            "        \"metadata\": {}\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* 'entityTypes' and 'entityAtts2Load' is with json string array syntax, don't forget to URLEncode ('['=%5B, ']'=%5D, '\"'=%22). An empty array means all entity types or just the default attributes will be returned.\n" +
            "* If an entity occurs multiple times in the text, their scores are aggregated with possibilities as follows, specified with 'aggregationType': 'max', 'sum', 'average'\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "* embeddingsThresholdOverwrite: null or <0: the threshold configured in the embeddings.conf config file for this vocabulary will be used. Overwrite it with a value [0..1]\n" +
            "* labelLookupWindowTermsMin, labelLookupWindowTermsMax the minimum and maximum amount of terms that will be considered for label lookup\n" +
            "* disambiguationWindowLetters  the amount of letters for the window around a match used for disambiguation\n" +
            "\n" +
            "</pre>")
    public EntityScored[] linkTopNamedEntities( String vocabularyId,
                                                String text2Check,
                                                boolean fuzzy,
                                                String embeddings,
                                                Float embeddingsThresholdOverwrite,
                                                boolean stopwordRemoval,
                                                boolean ignoreAllHighFrqTerms,
                                                int labelLookupWindowTermsMin,
                                                int labelLookupWindowTermsMax,
                                                int disambiguationWindowLetters,
                                                Set<String> entityTypes,
                                                Set<String> entityAtts2Load,
                                                String aggregationType,
                                                int maxResults )
            throws Exception
    {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        NamedEntityLinker.AggregationType aggType = NamedEntityLinker.AggregationType.max;
        // Unknown aggregation names fall back to max; a null name throws a NullPointerException
        // from valueOf, since only IllegalArgumentException is caught.
        try {aggType = NamedEntityLinker.AggregationType.valueOf( aggregationType );}catch(IllegalArgumentException e){}

        NamedEntityLinker.EmbeddingsMode embeddingsMode = NamedEntityLinker.EmbeddingsMode.none;
        // The embeddings name is parsed the same way. Its parse order relative to the aggregation
        // parse has no effect, since the two are independent.
        try {embeddingsMode = NamedEntityLinker.EmbeddingsMode.valueOf( embeddings );}catch(IllegalArgumentException e){}

        // No overlap setting is passed here, unlike linkNamedEntities, since results are merged
        // per entity and no text spans are returned.
        List<de.dfki.sds.lodex.EntityScored> lEntityScoreds = linker.linkTopNamedEntities( text2Check, fuzzy, embeddingsMode, embeddingsThresholdOverwrite, stopwordRemoval, ignoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes, entityAtts2Load, aggType, maxResults );
        // Converted only to EntityScored, because the aggregated results have no single trigger
        // span to copy into EntityExplained.
        return lEntityScoreds.stream().map(EntityScored::new).toArray(EntityScored[]::new);
    }//linkTopNamedEntities

    /**
     * Short top-entities overload: only the embeddings mode, aggregation type and result limit are
     * chosen by the caller.
     */
    @Documentation("<pre>\n" +
            "Extract entites out of your text. The entities will be returned disambiguated and filtered according the given criterias. The entities will be sorted against relevancy,\n" +
            "thus they doesn't have offset information.\n" +
            "The named entity recognition will be performed with fuzzy=false, embeddingsThresholdOverwrite as in the vocabulary config, stopwordRemoval=false,\n" +
            "ignoreAllHighFrqTerms=false, labelLookupWindowTermsMin=1, labelLookupWindowTermsMax=7 and disambiguationWindowLetters=50. All entity types will be returned.\n" +
            "\n" +
            "\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/linkTopNamedEntities?vocabularyId=vicky&text2Check=NOTAM&embeddings=fallback&aggregationType=max&maxResults=5\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"score\": 3.963094,\n" +
            "        \"id\": \"dbee8ef4-7f1b-4430-8177-bd2de8697ae6\",\n" +
            "        \"label\": \"NOTAM\",\n" +
            "        \"types\": [\n" +
            "          \"main\"\n" +
            "        ],\n" +
            "        \"synonyms\": [\n" +
            "          \"Notice To Airmen\",\n" +
            "          \"temporal\",\n" +
            "          \"Runway in use\",\n" +
            "          \"construction\",\n" +
            "          \"N_O_T_A_M\"\n" +
            "        ],\n" +
            "        \"metadata\": {}\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "* If an entity occurs multiple times in the text, their scores are aggregated with possibilities as follows, specified with 'aggregationType': 'max', 'sum', 'average'\n" +
            "* 'embeddings': none:     No embeddings based match or disambiguation.\n" +
            "                fallback: If no exact or fuzzy match, the method will look for semantically similar terms. Similar means a term is over a configured threshold accorrding to a cosinus kNN match, against the entity labels and description text. Disambiguation with embeddings only.\n" +
            "                only:     There will be NO term label match, only a pure classification text window <vs> entity labels+description embeddings will be performed. Disambiguation with embeddings only.\n" +
            "\n" +
            "</pre>")
    public EntityScored[] linkTopNamedEntities( String vocabularyId,
                                                String text2Check,
                                                String embeddings,
                                                String aggregationType,
                                                int maxResults )
            throws Exception
    {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        NamedEntityLinker.EmbeddingsMode embeddingsMode = NamedEntityLinker.EmbeddingsMode.none;
        try {embeddingsMode = NamedEntityLinker.EmbeddingsMode.valueOf( embeddings );}catch(IllegalArgumentException e){}
        NamedEntityLinker.AggregationType aggType = NamedEntityLinker.AggregationType.max;
        // The aggregation type falls back to max just as in the full overload, so both overloads
        // treat unknown names the same.
        try {aggType = NamedEntityLinker.AggregationType.valueOf( aggregationType );}catch(IllegalArgumentException e){}

        // Calls the linker overload without an attribute set. The fixed values are: no fuzzy
        // matching, the configured threshold, no stopword removal, high-frequency terms kept, 1 to
        // 7 terms, 50 letters and no type filter.
        List<de.dfki.sds.lodex.EntityScored> lEntityScoreds = linker.linkTopNamedEntities( text2Check, false, embeddingsMode, null, false, false, 1, 7, 50, null, aggType, maxResults );
        return lEntityScoreds.stream().map(EntityScored::new).toArray(EntityScored[]::new);
    }//linkTopNamedEntities


    /**
     * Runs a raw index query for one vocabulary, returning scored entities that hold only the
     * requested attributes.
     */
    @Documentation("<pre>\n" +
            "Search arbitrary inside the index (Lucene query syntax).\n" +
            "\n" +
            "Example:\n" +
            "    http://localhost:8080/lodex/ner/searchIndex?vocabularyId=vicky&query=entityDescriptionTerms:alternate&entityAtts2Load=[\"labelAsKeyword\"]&maxNumberOfResults=42\n" +
            "=>\n" +
            "    [\n" +
            "      {\n" +
            "        \"score\": 1.3669536,\n" +
            "        \"entity\": {\n" +
            "          \"labelAsKeyword\": [\n" +
            "            \"Alternate considerations\",\n" +
            "            \"alternate\",\n" +
            "            \"Alternate consideration\",\n" +
            "            \"diversion\"\n" +
            "          ]\n" +
            "        }\n" +
            "      },\n" +
            "      {\n" +
            "        \"score\": 0.70570105,\n" +
            "        \"entity\": {\n" +
            "          \"labelAsKeyword\": [\n" +
            "            \"Fuel\",\n" +
            "            \"extra fuel\",\n" +
            "            \"kilogram\",\n" +
            "            \"ton\",\n" +
            "            \"tons\",\n" +
            "            \"fuel prediction\",\n" +
            "            \"PRED page\",\n" +
            "            \"PRED\",\n" +
            "            \"P_R_E_D\",\n" +
            "            \"prediction\",\n" +
            "            \"prediction page\",\n" +
            "            \"fuel prediction page\"\n" +
            "          ]\n" +
            "        }\n" +
            "      }\n" +
            "    ]\n" +
            "\n" +
            "</pre>")
    public List<NamedEntityLinker.Score2Entity> searchIndex( String vocabularyId, String query, Set<String> entityAtts2Load, int maxNumberOfResults )
            throws Exception
    {
        NamedEntityLinker linker = m_hsId2Linker.get(vocabularyId);
        if( linker==null )
            throw new RuntimeException("vocabulary '" + vocabularyId + "' not found");

        // The query string goes to the linker unchanged and its Score2Entity list is returned
        // without conversion, so the output shape is the linker's own.
        return linker.searchIndex( query, entityAtts2Load, maxNumberOfResults );
    }

}//class MultiNamedEntityLinker
