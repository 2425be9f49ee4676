/*
 * Links spans of free text to entities stored in a Lucene index, and builds and queries that
 * index. Static setup loads per-language high-frequency term lists and POS taggers, a language
 * detector and per-field analyzers that indexing and lookup share. Writing needs startWriting,
 * then addEntity2Index calls, then stopWriting or close; each add marks the reader stale, so the
 * next read method reopens it through loadFromIndex. Linking runs in stages: linkNamedEntityLabels
 * slides term windows over the text and looks each one up as a label (as is, fuzzy or by
 * embeddings). linkNamedEntities then disambiguates each found label to one entity using its
 * context, and linkTopNamedEntities groups and ranks those per entity id.
 */
package de.dfki.sds.lodex;

import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import de.dfki.delight.annotation.Documentation;
import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.embeddings.Embeddings;
import de.dfki.sds.lodex.lucene.LuceneUtilz;
import de.dfki.sds.lodex.lucene.LuceneUtilz.TextToken;
import de.dfki.sds.lodex.lucene.TextWithTermVectorOffsetsField;
import de.dfki.sds.lodex.util.StandardTokenizingAnalyzer;
import de.dfki.sds.lodex.util.WindowSlicer;
import de.dfki.sds.lodex.util.WindowSlicer.WindowSlice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnVectorField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.spell.DirectSpellChecker;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.search.spell.SuggestWord;
import org.apache.lucene.store.NIOFSDirectory;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class NamedEntityLinker
{
	/**
	 * Per-field analyzer used both to configure the IndexWriter and to analyze lookup text, so
	 * query terms are produced the same way as indexed terms; fields without an entry fall back to
	 * the StandardAnalyzer default.
	 */
	public static final PerFieldAnalyzerWrapper indexAnalyzer;

	/**
	 * none skips all vector work; fallback tries vectors for a window only when the as-is and
	 * fuzzy label lookups found nothing; only skips both term lookups and matches windows by
	 * vectors alone, and linkNamedEntityLabels throws if a batch yields no vectors at all.
	 */
	public enum EmbeddingsMode
	{
		none,
		fallback,
		only
	};

	/**
	 * How linkTopNamedEntities merges several mentions of one entity id: max keeps the mention
	 * with the highest disambiguation score, average and sum combine both scores over all
	 * mentions.
	 */
	public enum AggregationType
	{
		max,
		average,
		sum
	};

	/**
	 * Outcome of looking up one text window: labelFlections holds the stored, unanalyzed labels
	 * found, and embeddingsLookupScoreAvg is non-null only for embeddings results, where it is the
	 * top KNN score divided by the number of vector fields.
	 */
	public record LookupResult (TermLookupResultType resultType, Float embeddingsLookupScoreAvg, Set<String> labelFlections)
	{
	}

	/**
	 * Pairs a linked entity with the outcome of its POS check, so linkNamedEntities can first
	 * count POS hits over all entities and only then decide whether to filter by POS; getTemplate
	 * hands back the wrapped original, and that object, not the wrapper, goes into the final
	 * result list.
	 */
	private static class EntityExplainedWithPosCheck extends EntityExplained
	{
		private static final long serialVersionUID = 8106919127527433207L;

		protected boolean m_bPosFineFlag;
		protected EntityExplained m_templateEntity;

		public EntityExplainedWithPosCheck(EntityExplained templateEntity,
			boolean bPosFineFlag)
		{
			super(templateEntity);
			m_templateEntity = templateEntity;
			m_bPosFineFlag = bPosFineFlag;
		}

		public EntityExplained getTemplate()
		{
			return m_templateEntity;
		}

		public boolean posFine()
		{
			return m_bPosFineFlag;
		}
	}

	/**
	 * Index field names shared by writing, label lookup and disambiguation; each has its analyzer
	 * registered in the static block, so a renamed field must stay consistent across all of them.
	 */
	public static class IndexAtts
	{
		public static final String dbPediaId = "dbPediaId";
		public static final String entityDescriptionTerms = "entityDescriptionTerms";
		public static final String freebaseId = "freebaseId";
		public static final String id = "id";
		/**
		 * labelAnalyzed and labelAnalyzedRemovedStopwords hold the same label and synonym text,
		 * analyzed without and with the indexing stopword list; textWindow2EntityLabelLookup picks
		 * one of them by its stopword flag.
		 */
		public static final String labelAnalyzed = "labelAnalyzed";
		public static final String labelAnalyzedRemovedStopwords = "labelAnalyzedRemovedStopwords";
		/**
		 * Stored untouched, one value per label and synonym; the first stored value is read back
		 * as the entity's main label.
		 */
		public static final String labelAsKeyword = "labelAsKeyword";
		public static final String type = "type";
	}

	/**
	 * A precomputed vector for one KNN vector field, passed to addEntity2Index instead of
	 * computing embeddings from the entity's text.
	 */
	public record Field2Vector(String field, List<Float> vector)
	{
	}

	/**
	 * One searchIndex hit: the Lucene score plus the loaded stored fields, as field name to all of
	 * its values.
	 */
	public static class Score2Entity implements Serializable
	{
		private static final long serialVersionUID = -4139835903838744628L;
		public Map<String, Collection<String>> entity;
		public Float score;

		public Score2Entity()
		{
		}

		public Score2Entity(Float score, Map<String, Collection<String>> entity)
		{
			this.score = score;
			this.entity = entity;
		}
	}

	/**
	 * Field name to analyzer; feeds the per-field wrapper and is also read directly, to decide
	 * whether custom attributes become keyword fields and to get the stopword-removing label
	 * analyzer.
	 */
	protected static final HashMap<String, Analyzer> m_hsField2Analyzer = new HashMap<String, Analyzer>();
	/**
	 * Language code to the set of high-frequency terms read from the nlp folder; linkNamedEntities
	 * uses it to flag labels made only of common words.
	 */
	protected static final HashMap<String, HashSet<String>> m_hsLang2HighFrqTerms = new HashMap<>();
	/**
	 * Language code to OpenNLP POS tagger, used to tag every token of the checked text.
	 */
	protected static final HashMap<String, POSTaggerME> m_hsLang2PosTagger = new HashMap<>();
	/**
	 * Universal POS tags that count as plausible entity tokens in the POS check.
	 */
	protected static final Set<String> m_sPosTags4Entities = Set.of("NOUN", "PROPN");
	protected static final Analyzer m_defaultAnalyzer;
	protected static final QueryParser m_queryParser;
	/**
	 * Text cleaner for the language detector, suited to short inputs.
	 */
	protected static final TextObjectFactory m_langDetectorTextProcessor = CommonTextObjectFactories.forDetectingShortCleanText();
	protected static final LanguageDetector m_languageDetector;
	/**
	 * Runs once when the class loads; any failure, including a missing resource file, is rethrown
	 * as RuntimeException, so the class fails to initialize and can't be used.
	 */
	static
	{
		GlobalConstants.globalInit();

		try
		{
			// For each of the five languages, the first file under the nlp folder whose name
			// starts with the expected prefix is taken; if none is found, get() throws and class
			// setup fails.
			List<String> lLangCodes = Arrays.asList("en", "de", "fr", "it", "es");
			for (String strLangCode : lLangCodes)
			{
				Path pHighTerms;
				try (Stream<Path> walk = Files.walk(Paths.get(GlobalConstants.strAppBasePath + "nlp/"), FileVisitOption.FOLLOW_LINKS))
				{
					pHighTerms = walk.filter(path -> path.getFileName().toString().startsWith("highFrqTerms_" + strLangCode))
						.findFirst().get();
				}
				// One term per line; a HashSet gives constant-time membership tests during
				// linking.
				HashSet<String> sHighFrqTerms = new HashSet<>(Files.readAllLines(pHighTerms, StandardCharsets.UTF_8));
				m_hsLang2HighFrqTerms.put(strLangCode, sHighFrqTerms);

				Path pPosModel;
				try (Stream<Path> walk = Files.walk(Paths.get(GlobalConstants.strAppBasePath + "nlp/"), FileVisitOption.FOLLOW_LINKS))
				{
					pPosModel = walk.filter(path -> path.getFileName().toString().startsWith("opennlp-" + strLangCode))
						.findFirst().get();
				}
				POSModel model;
				try (FileInputStream modelStream4Pos = new FileInputStream(pPosModel.toFile()))
				{
					model = new POSModel(modelStream4Pos);
				}
				m_hsLang2PosTagger.put(strLangCode, new POSTaggerME(model));
			}

			// The detector knows only these five profiles, so a detected language always has a
			// loaded high-frequency list and POS tagger; an undetected one falls back to English
			// at the call sites.
			List<LdLocale> lLangs = Stream.of("de", "en", "fr", "it", "es").map(LdLocale::fromString).toList();
			List<LanguageProfile> lLangProfiles = new LanguageProfileReader().readBuiltIn(lLangs);
			m_languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(lLangProfiles).build();

			// One stopword list for all five languages, matched case-insensitively because of the
			// true flag.
			CharArraySet stopwords4indexing = new CharArraySet(Files.readAllLines(Paths.get(GlobalConstants.strAppBasePath + "nlp/stopwords4Indexing_en_de_fr_it_es.txt"), StandardCharsets.UTF_8), true);

			m_hsField2Analyzer.put(IndexAtts.entityDescriptionTerms, new StandardAnalyzer());
			// Keyword analyzers keep ids, types and raw labels as one token, so exact term queries
			// and lookups by id match the whole value.
			m_hsField2Analyzer.put(IndexAtts.labelAsKeyword, new KeywordAnalyzer());
			m_hsField2Analyzer.put(IndexAtts.id, new KeywordAnalyzer());
			m_hsField2Analyzer.put(IndexAtts.dbPediaId, new KeywordAnalyzer());
			m_hsField2Analyzer.put(IndexAtts.freebaseId, new KeywordAnalyzer());
			m_hsField2Analyzer.put(IndexAtts.type, new KeywordAnalyzer());

			// Both label fields use the same analyzer class, once without and once with the
			// stopword list, so lookups can ignore stopwords inside labels.
			NamedEntityAnalyzer analyzer4EntityRecognitionLabel = new NamedEntityAnalyzer(null);
			m_hsField2Analyzer.put(IndexAtts.labelAnalyzed, analyzer4EntityRecognitionLabel);
			NamedEntityAnalyzer analyzer4EntityRecognitionLabelRemovedStopwords = new NamedEntityAnalyzer(stopwords4indexing);
			m_hsField2Analyzer.put(IndexAtts.labelAnalyzedRemovedStopwords, analyzer4EntityRecognitionLabelRemovedStopwords);

			m_defaultAnalyzer = new StandardAnalyzer();
			indexAnalyzer = new PerFieldAnalyzerWrapper(m_defaultAnalyzer, m_hsField2Analyzer);

			// Queries without a field prefix search the description terms; the parser is shared
			// and guarded by parseQuery.
			m_queryParser = new QueryParser(IndexAtts.entityDescriptionTerms, indexAnalyzer);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds an EntityLabel for a matched window: positions are token indexes with an inclusive
	 * end, offsets are character offsets with an exclusive end, and the POS string joins the tags
	 * of the covered tokens. Example: a window over tokens 4..5 tagged PROPN and NOUN yields
	 * 'PROPN NOUN'.
	 */
	@NotNull
	private static EntityLabel createEntityLabel(LookupResult termLookupResult, int iStartPosition, int iStartOffset, int iEndPosition, int iEndOffset, String strConcatTokens, String[] aTextTokenPosTags)
	{
		EntityLabel entityLabelFound = new EntityLabel(termLookupResult.labelFlections, strConcatTokens);
		entityLabelFound.startPosition = iStartPosition;
		entityLabelFound.endPositionInclusive = iEndPosition;
		entityLabelFound.startOffset = iStartOffset;
		entityLabelFound.endOffsetExclusive = iEndOffset;
		StringBuilder strbTriggerTextPos = new StringBuilder();
		for (int z = entityLabelFound.startPosition; z <= entityLabelFound.endPositionInclusive; z++)
			strbTriggerTextPos.append(aTextTokenPosTags[z]).append(' ');
		entityLabelFound.textTriggerTermPOS = strbTriggerTextPos.toString().trim();
		entityLabelFound.lookupType = termLookupResult.resultType;
		entityLabelFound.embeddingsLookupScoreAvg = termLookupResult.embeddingsLookupScoreAvg;
		return entityLabelFound;
	}

	/**
	 * Demo run against a local entity index: prints the raw labels, the linked entities and the
	 * top entities with their description terms, then closes the linker.
	 */
	@Documentation(hide = true)
	public static void main(String[] args) throws Exception
	{
		NamedEntityLinker linker = new NamedEntityLinker("/home/jdoe/projectz/lodex/lodex-ner/wikidata_small").loadFromIndex();

		String strQueryText = "Unser alter Sauron ist ein ganz schön böser Zeitgenosse. Der Sauron macht schlimme Dinge. Der Gorthaur 'auch'";

		System.out.println("Searching for entities inside:\n" + strQueryText);

		boolean bFuzzy = false;
		EmbeddingsMode embeddings = EmbeddingsMode.only;
		boolean bStopwordRemoval = true;
		boolean bIgnoreAllHighFrqTerms = false;
		boolean bOverlappingEntities = true;
		int labelLookupWindowTermsMin = 1;
		int labelLookupWindowTermsMax = 7;
		int disambiguationWindowLetters = 50;
		List<EntityLabel> lEntityLabels = linker.linkNamedEntityLabels(strQueryText, bFuzzy, embeddings, null, bStopwordRemoval, false, labelLookupWindowTermsMin, labelLookupWindowTermsMax, null);
		System.out.println("\n\nEntity labels: ");
		lEntityLabels.forEach(System.out::println);
		List<EntityExplained> lEntities = linker.linkNamedEntities(strQueryText, bFuzzy, embeddings, null, bStopwordRemoval, bIgnoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, null, 13);
		System.out.println("\n\nEntities: ");
		lEntities.forEach(System.out::println);
		List<EntityScored> sEntities = linker.linkTopNamedEntities(strQueryText, bFuzzy, embeddings, null, bStopwordRemoval, bIgnoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, null, AggregationType.max, 13);
		System.out.println("\nTopEntities: ");
		sEntities.forEach(System.out::println);
		System.out.println("\nTopEntities with description terms");
		for (EntityScored entity : sEntities)
			System.out.println("   " + entity + ":\n     >>>>  " + linker.getEntityDescriptionTerms(entity.id));

		System.out.println(linker.getEntityDescriptionTerms("http://rdf.freebase.com/ns/m.059wmcm"));
		linker.close();
	}

	protected boolean m_bInitialized = false;
	/**
	 * False after any index write; every read method then reopens the reader through loadFromIndex
	 * before searching.
	 */
	protected boolean m_bNewestIndexLoaded = false;
	protected Embeddings m_embeddings;
	/**
	 * Default similarity threshold for embeddings matches; replaced in init by the 'threshold'
	 * value of embeddings.conf, and overridable per call with a non-negative value.
	 */
	protected float m_fEmbeddingsConfiguredThreshold = 1.0f;
	protected IndexReader m_indexReader;
	protected IndexSearcher m_indexSearcher;
	protected IndexWriter m_indexWriter;
	protected MoreLikeThis m_moreLikeThis;
	/**
	 * Types allowed for labels made only of high-frequency terms; an empty set lets any type pass.
	 */
	protected Set<String> m_sEntityTypes4HighFrqTerms;
	protected DirectSpellChecker m_spellChecker;
	/**
	 * Base folder of this linker's data, always ending with '/'; holds the index folder,
	 * embeddings.conf and entityTypes4HighFrqTerms.txt.
	 */
	protected String m_strNerDBPath;

	public NamedEntityLinker(String strNamedEntityRecDataPath)
	{
		// A relative path is resolved under the application base path. Example: 'wikidata_small'
		// becomes base + '/wikidata_small/'.
		if (new File(strNamedEntityRecDataPath).isAbsolute())
			m_strNerDBPath = strNamedEntityRecDataPath + "/";
		else
			m_strNerDBPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityRecDataPath + "/";

		init();
	}

	/**
	 * Indexes an already linked entity; its types go in as 'type' attribute values, which the
	 * keyword analyzer for that field turns into stored string fields, the same result as the
	 * colTypes path.
	 */
	@Documentation(hide = true)
	public synchronized void addEntity2Index(EntityExplained entity)
	{
		MultiValueHashMap<String, String> hsAttValuePairs = new MultiValueHashMap<>();
		for (String strType : entity.types)
			hsAttValuePairs.add(IndexAtts.type, strType);
		addEntity2Index(entity.id, entity.label, entity.synonyms, entity.textTrigger, null, hsAttValuePairs);
	}

	/**
	 * Values of the multi value hash map are added as keyword fields if the analyzer of their field is a keyword analyzer,
	 * otherwise as analyzed text fields. All of them are stored.
	 */
	@Documentation(hide = true)
	public synchronized void addEntity2Index(String strId, String strLabel, Collection<String> colSynonyms, String strDescription, Collection<String> colTypes, MultiValueHashMap<String, String> hsAttValuePairs)
	{
		addEntity2Index(strId, strLabel, colSynonyms, strDescription, colTypes, hsAttValuePairs, null);
	}

	/**
	 * As above, but with precomputed vectors per index field instead of embeddings computed from the entity's text.
	 */
	@Documentation(hide = true)
	public synchronized void addEntity2Index(String strId, String strLabel, Collection<String> colSynonyms, String strDescription, Collection<String> colTypes, MultiValueHashMap<String, String> hsAttValuePairs, Field2Vector[] aField2Vectors)
	{
		// Writes need the IndexWriter opened by startWriting; this check only fails fast with a
		// clear message.
		if (m_indexWriter == null)
			throw new IllegalStateException("IndexWriter not found. Did you invoke startWriting?");

		// Null inputs become empty values, so the field loops and the embeddings text below need
		// no null checks.
		if (strLabel == null)
			strLabel = "";

		if (colSynonyms == null)
			colSynonyms = Collections.EMPTY_LIST;

		if (strDescription == null)
			strDescription = "";

		if (colTypes == null)
			colTypes = Collections.EMPTY_LIST;

		if (hsAttValuePairs == null)
			hsAttValuePairs = new MultiValueHashMap<String, String>();

		Document doc = new Document();

		// A missing or blank id gets a random UUID, so every document can still be found by id.
		if (StringUtils.notNullOrWhitespace(strId))
			doc.add(new StringField(IndexAtts.id, strId, Field.Store.YES));
		else
			doc.add(new StringField(IndexAtts.id, UUID.randomUUID().toString(), Field.Store.YES));

		// The label is added before the synonyms, so the first stored labelAsKeyword value is the
		// label; getEntity, disambiguate and getSimilarEntities rely on that order.
		doc.add(new StringField(IndexAtts.labelAsKeyword, strLabel, Field.Store.YES));
		// The analyzed label fields are not stored; they only serve term and docFreq lookups.
		doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzed, strLabel, Field.Store.NO));
		doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzedRemovedStopwords, strLabel, Field.Store.NO));
		for (String strSynonym : colSynonyms)
		{
			doc.add(new StringField(IndexAtts.labelAsKeyword, strSynonym, Field.Store.YES));
			doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzed, strSynonym, Field.Store.NO));
			doc.add(new TextWithTermVectorOffsetsField(IndexAtts.labelAnalyzedRemovedStopwords, strSynonym, Field.Store.NO));
		}
		for (String strType : colTypes)
			doc.add(new StringField(IndexAtts.type, strType, Field.Store.YES));
		// The description is stored so getEntityDescriptionTerms and getSimilarEntities can read
		// it back.
		if (!StringUtils.nullOrWhitespace(strDescription))
			doc.add(new TextWithTermVectorOffsetsField(IndexAtts.entityDescriptionTerms, strDescription, Field.Store.YES));
		// Label, synonyms and description joined with spaces form the text to embed when no
		// vectors are given. Example: 'Sauron', ['Gorthaur'], 'Dark lord' gives 'Sauron Gorthaur
		// Dark lord'.
		String str4Embeddings = strLabel + " " + String.join(" ", colSynonyms) + " " + strDescription;
		HashMap<String, List<Float>> hsField2Vector = new HashMap<>();
		if (aField2Vectors == null)
			hsField2Vector = m_embeddings.createEmbeddings(str4Embeddings);
		else
			for (Field2Vector field2Vector : aField2Vectors)
				hsField2Vector.put(field2Vector.field(), field2Vector.vector());
		// Lucene rejects empty vectors, which the word2vec backend gives for a text without known terms.
		hsField2Vector.forEach((strField, lVector) -> {
			if (!lVector.isEmpty())
				doc.add(new KnnVectorField(strField, CollectionUtilz.toSimpleFloat(lVector)));
		});

		// A custom attribute value becomes an untokenized StringField when its field's analyzer,
		// or the default analyzer for an unknown field, is a KeywordAnalyzer; otherwise it is
		// analyzed text. With the StandardAnalyzer default, unknown fields are always analyzed.
		for (Map.Entry<String, String> attName2Value : hsAttValuePairs.entryList())
		{
			boolean bKeywordField = false;
			if (m_hsField2Analyzer.get(attName2Value.getKey()) == null)
			{
				if (m_defaultAnalyzer instanceof KeywordAnalyzer)
					bKeywordField = true;
			}
			else if (m_hsField2Analyzer.get(attName2Value.getKey()) instanceof KeywordAnalyzer)
				bKeywordField = true;

			if (bKeywordField)
				doc.add(new StringField(attName2Value.getKey(), attName2Value.getValue(), Field.Store.YES));
			else
				doc.add(new TextWithTermVectorOffsetsField(attName2Value.getKey(), attName2Value.getValue(), Field.Store.YES));
		}

		try
		{
			// Marking the reader stale makes the next read reopen the index; a reader opened on
			// the directory sees the documents only after a commit, which stopWriting does.
			m_indexWriter.addDocument(doc);
			m_bNewestIndexLoaded = false;
		}
		catch (Exception e)
		{
			// A failed document is logged and skipped, so one bad entity doesn't stop a bulk
			// import.
			LoggerFactory.getLogger(NamedEntityLinker.class).warn("Error while adding a document to the index. " + doc, e);
		}
	}

	/**
	 * Adds a found label to the pending list, which stays sorted by start position, after settling
	 * conflicts with overlapping pending labels. Two spans count as overlapping here when the new
	 * start or the new end lies inside an existing span. With overlaps allowed, labels with
	 * different flection sets both stay; two term lookups keep the longer trigger; two embeddings
	 * results compare score, then first flection length, then trigger length; a term lookup beats
	 * an embeddings result.
	 */
	private void addEntityLabelResultPrioritized(EntityLabel entityLabelFound, LinkedList<EntityLabel> llLastResultsNotFinal, boolean bOverlappingAllowed)
	{
		if (entityLabelFound.lookupType == TermLookupResultType.notFound)
			return;

		Iterator<EntityLabel> itLastResultsNotFinal = llLastResultsNotFinal.iterator();
		while (itLastResultsNotFinal.hasNext()) // innerer Loop für Fälle, in denen neuestes Resultat mehrere andere überlappt
		{
			EntityLabel lastResultNotFinal = itLastResultsNotFinal.next();
			if ( // overlapping check: is the beginning or the end of the new result inside the existing result?
			(entityLabelFound.startPosition >= lastResultNotFinal.startPosition && entityLabelFound.startPosition <= lastResultNotFinal.endPositionInclusive)
				|| (entityLabelFound.endPositionInclusive >= lastResultNotFinal.startPosition && entityLabelFound.endPositionInclusive <= lastResultNotFinal.endPositionInclusive))
			{
				// Lengths are end minus start, so a one-token trigger has length 0. Example: a
				// pending asIs label over tokens 3..4 (length 1) and a new asIs label over 3..5
				// (length 2): the pending one is removed and the new one added.
				int iLastResultTextTriggerLength = lastResultNotFinal.endPositionInclusive - lastResultNotFinal.startPosition;
				int iEntityLabelFoundTextTriggerLength = entityLabelFound.endPositionInclusive - entityLabelFound.startPosition;

				String strLastResultFirstLabelFlection = lastResultNotFinal.labelFlections.iterator().next();
				String strEntityLabelFoundFirstLabelFlection = entityLabelFound.labelFlections.iterator().next();

				// When overlapping is allowed, only identical flection sets compete; labels of
				// different entities may share tokens.
				if (bOverlappingAllowed && !lastResultNotFinal.labelFlections.equals(entityLabelFound.labelFlections))
				{
					continue;
				}
				// both are term lookups ('as is' or 'fuzzy'): the longer text trigger wins
				else if ((lastResultNotFinal.lookupType == TermLookupResultType.asIs || lastResultNotFinal.lookupType == TermLookupResultType.fuzzy)
					&& (entityLabelFound.lookupType == TermLookupResultType.asIs || entityLabelFound.lookupType == TermLookupResultType.fuzzy))
				{
					// Of equal trigger lengths the pending result stays.
					if (iLastResultTextTriggerLength > iEntityLabelFoundTextTriggerLength)
						return;
					else if (iLastResultTextTriggerLength < iEntityLabelFoundTextTriggerLength)
						// remove result
						itLastResultsNotFinal.remove();
					else
						return;
				}
				else if (lastResultNotFinal.lookupType == TermLookupResultType.embeddings && entityLabelFound.lookupType == TermLookupResultType.embeddings)
				{
					// Example: a pending score of 0.82 against a new 0.79 keeps the pending label
					// and drops the new one.
					if (lastResultNotFinal.embeddingsLookupScoreAvg > entityLabelFound.embeddingsLookupScoreAvg)
						return;
					else if (lastResultNotFinal.embeddingsLookupScoreAvg < entityLabelFound.embeddingsLookupScoreAvg)
						itLastResultsNotFinal.remove();

					else
					{ // same score: the longer label flection wins
						if (strLastResultFirstLabelFlection.length() > strEntityLabelFoundFirstLabelFlection.length())
							return;
						else if (strLastResultFirstLabelFlection.length() < strEntityLabelFoundFirstLabelFlection.length())
							itLastResultsNotFinal.remove();

						else
						{ // same flection length: the shorter text trigger wins
							if (iLastResultTextTriggerLength < iEntityLabelFoundTextTriggerLength)
								return;
							else if (iLastResultTextTriggerLength > iEntityLabelFoundTextTriggerLength)
								itLastResultsNotFinal.remove();

							else
							{
								// With equal scores and lengths but different first flections, no
								// branch returns, so both labels end up in the list.
								if (strLastResultFirstLabelFlection.equals(strEntityLabelFoundFirstLabelFlection))
									return;
							}
						}
					}
				}
				else if (lastResultNotFinal.lookupType == TermLookupResultType.embeddings)
					itLastResultsNotFinal.remove();

				else
					return; // a term lookup result is preferred over an embeddings result
			}
		}

		// if it hasn't returned by here, it should be added
		int iIndex4Insert = -1;
		// Inserts before the first pending label that starts later, keeping the order by start
		// position, or appends if there is none. Example: starts [2, 5, 9] and a new start of 5
		// give [2, 5, new, 9].
		for (int i = 0; i < llLastResultsNotFinal.size(); i++)
			if (llLastResultsNotFinal.get(i).startPosition > entityLabelFound.startPosition)
			{
				iIndex4Insert = i;
				break;
			}
		if (iIndex4Insert != -1)
			llLastResultsNotFinal.add(iIndex4Insert, entityLabelFound);
		else
			llLastResultsNotFinal.add(entityLabelFound);
	}

	/**
	 * Same scheme as addEntityLabelResultPrioritized, but for entities: only overlapping results
	 * with the same entity id compete, and embeddings results compare the disambiguation score
	 * first, then the embeddings lookup score, then prefer the shorter trigger. Overlapping
	 * results of different entities always stay side by side.
	 */
	private void addEntityNoOverlaps4Same(EntityExplained newEntityFound, LinkedList<EntityExplained> llFormerResultsSoFar)
	{
		if (newEntityFound.lookupType == TermLookupResultType.notFound)
			return;

		Iterator<EntityExplained> itResultsSoFar = llFormerResultsSoFar.iterator();
		for (; itResultsSoFar.hasNext();) // innerer Loop für Fälle, in denen neuestes Resultat mehrere andere überlappt
		{
			EntityExplained formerResult = itResultsSoFar.next();
			if ( // overlapping check: is the beginning or the end of the new result inside the existing result?
			(newEntityFound.startPosition >= formerResult.startPosition && newEntityFound.startPosition <= formerResult.endPositionInclusive)
				|| (newEntityFound.endPositionInclusive >= formerResult.startPosition && newEntityFound.endPositionInclusive <= formerResult.endPositionInclusive))
			{
				int iFormerResultTextTriggerLength = formerResult.endPositionInclusive - formerResult.startPosition;
				int iNewEntityFoundTextTriggerLength = newEntityFound.endPositionInclusive - newEntityFound.startPosition;

				if (!formerResult.id.equals(newEntityFound.id))
				{
					continue;
				}
				// both are term lookups ('as is' or 'fuzzy'): the longer text trigger wins
				else if ((formerResult.lookupType == TermLookupResultType.asIs || formerResult.lookupType == TermLookupResultType.fuzzy)
					&& (newEntityFound.lookupType == TermLookupResultType.asIs || newEntityFound.lookupType == TermLookupResultType.fuzzy))
				{
					if (iFormerResultTextTriggerLength > iNewEntityFoundTextTriggerLength)
						return;
					else if (iFormerResultTextTriggerLength < iNewEntityFoundTextTriggerLength)
						// remove result
						itResultsSoFar.remove();
					else
						return;
				}
				else if (formerResult.lookupType == TermLookupResultType.embeddings && newEntityFound.lookupType == TermLookupResultType.embeddings)
				{
					// Example: the same entity at tokens 2..3 with score 0.7 and at 3..3 with 0.9:
					// the earlier one is removed and the later one inserted.
					if (formerResult.disambiguationScore > newEntityFound.disambiguationScore)
						return;
					else if (formerResult.disambiguationScore < newEntityFound.disambiguationScore)
						itResultsSoFar.remove();

					else if (formerResult.embeddingsLookupScore > newEntityFound.embeddingsLookupScore)
						return;

					else if (formerResult.embeddingsLookupScore < newEntityFound.embeddingsLookupScore)
						itResultsSoFar.remove();

					else
					{ // same scores: the shorter text trigger wins
						if (iFormerResultTextTriggerLength < iNewEntityFoundTextTriggerLength)
							return;
						else if (iFormerResultTextTriggerLength > iNewEntityFoundTextTriggerLength)
							itResultsSoFar.remove();
						else
							return;
					}
				}
				else if (formerResult.lookupType == TermLookupResultType.embeddings)
					itResultsSoFar.remove();

				else
					return; // a term lookup result is preferred over an embeddings result
			}
		}

		// if it hasn't returned by here, it should be added
		int iIndex4Insert = -1;
		for (int i = 0; i < llFormerResultsSoFar.size(); i++)
			if (llFormerResultsSoFar.get(i).startPosition > newEntityFound.startPosition)
			{
				iIndex4Insert = i;
				break;
			}
		if (iIndex4Insert != -1)
			llFormerResultsSoFar.add(iIndex4Insert, newEntityFound);
		else
			llFormerResultsSoFar.add(newEntityFound);
	}

	/**
	 * Closes the reader first, then commits and closes any open writer through stopWriting; both
	 * steps are skipped when nothing is open, so close can be called repeatedly.
	 */
	@Documentation(hide = true)
	public void close() throws IOException
	{
		if (m_indexReader != null)
		{
			m_indexReader.close();
			m_indexReader = null;
		}

		stopWriting();
	}

	/**
	 * Returns the first stored labelAsKeyword value of the entity, or an empty string if the entity wasn't found.
	 */
	public synchronized String createEntityLabel(String entityID)
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		// The entity is found by its id keyword term and only the label field is loaded; its first
		// value is the main label because addEntity2Index stores the label before the synonyms.
		TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, Collections.singleton(IndexAtts.labelAsKeyword));
		if (docWithTerm == null)
			return "";

		return docWithTerm.getFirst().get(IndexAtts.labelAsKeyword);
	}

	/**
	 * Ranks index entities carrying one of the given labels against a context: by KNN similarity
	 * when context vectors exist, otherwise by MoreLikeThis terms of the context matched against
	 * entity descriptions. Hits come best first and scanning stops at the first one under the
	 * embeddings threshold, since later hits score no higher. At most maxResults entities are
	 * returned, with id, types, labels and the other requested attributes as metadata.
	 */
	protected synchronized Set<EntityScored> disambiguate(Set<String> entityLabel, Float embeddingsLookupScoreAvg, String contextSentence, HashMap<String, List<Float>> embeddings, Float embeddingsThresholdOverwrite, Set<String> entityTypes, Set<String> entityAtts2Load, int maxResults) throws IOException, ParseException
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		// A context whose vector is empty (no term known to the word2vec backend) is disambiguated
		// like one without embeddings.
		if (embeddings != null && embeddings.values().stream().anyMatch(List::isEmpty))
			embeddings = null;

		HashSet<EntityScored> hsResultEntities = new LinkedHashSet<>();
		BooleanQuery.Builder disambiguationQueryBuilder = new BooleanQuery.Builder();

		// first, filter for the labels from the trigger
		String strLabelQuery = entityLabel.stream().map(QueryParserBase::escape).map(label -> IndexAtts.labelAsKeyword + ":\"" + label + "\" ").collect(Collectors.joining(" "));
		disambiguationQueryBuilder.add(parseQuery(strLabelQuery), Occur.FILTER);

		StringBuilder strbTypeQuery = new StringBuilder();
		// Types work like labels: any listed type admits an entity, and a trailing '*' matches by
		// prefix.
		if (CollectionUtilz.notNullOrEmpty(entityTypes))
		{
			for (String strType : entityTypes)
				strbTypeQuery.append(' ').append(typeClause(strType));

			disambiguationQueryBuilder.add(parseQuery(strbTypeQuery.toString()), Occur.FILTER);
		}

		// no embeddings, use context sentence window for disambiguation, if embeddings is used, we can jump this one here
		if ((embeddings == null || embeddings.isEmpty()))
		{
			// The MoreLikeThis instance belongs to the whole linker and is reconfigured on each
			// call; the method being synchronized keeps callers from changing it concurrently.
			m_moreLikeThis.setFieldNames(CollectionUtilz.createArray(IndexAtts.entityDescriptionTerms));
			m_moreLikeThis.setMinDocFreq(2);
			m_moreLikeThis.setMinTermFreq(1);
			m_moreLikeThis.setMinWordLen(2);
			m_moreLikeThis.setMaxQueryTerms(25);

			// First pass: up to 25 description-field terms of the context that occur in at least
			// two entity descriptions.
			String[] aInterestingTerms = m_moreLikeThis.retrieveInterestingTerms(new StringReader(contextSentence), IndexAtts.entityDescriptionTerms);
			HashSet<String> hsInterestingTerms = new HashSet<>(Arrays.asList(aInterestingTerms));

			// With too few terms, a second pass that also admits terms found in a single
			// description tops the set up to 25. Example: 10 terms from the first pass, then new
			// ones are added in order until 25 distinct terms are reached.
			if (hsInterestingTerms.size() < 25)
			{
				// more terms needed for fallback
				m_moreLikeThis.setMinDocFreq(1);
				aInterestingTerms = m_moreLikeThis.retrieveInterestingTerms(new StringReader(contextSentence), IndexAtts.entityDescriptionTerms);

				for (int i = 0; hsInterestingTerms.size() < 25 && i < aInterestingTerms.length; i++)
					hsInterestingTerms.add(aInterestingTerms[i]);
			}

			StringBuilder strbBuzzwords = new StringBuilder();
			for (String strBuzzword : hsInterestingTerms)
				strbBuzzwords.append(" ").append(strBuzzword);

			if (hsInterestingTerms.size() > 0)
			{
				// The terms are joined, escaped and parsed against the default description field;
				// as SHOULD clauses they rank the label-filtered entities by how much their
				// descriptions overlap with the context.
				String strEscapedBuzzwords = QueryParser.escape(strbBuzzwords.toString());
				disambiguationQueryBuilder.add(parseQuery(strEscapedBuzzwords), Occur.SHOULD);
			}
		}

		// main disambiguation: embeddings, if given
		if (embeddings != null && !embeddings.isEmpty())
			embeddings.forEach((strField, lVector) -> disambiguationQueryBuilder.add(new KnnVectorQuery(strField, CollectionUtilz.toSimpleFloat(lVector), 123), Occur.SHOULD));

		// now, search the index

		float embeddingsThreshold;
		// A negative override, like null, selects the configured threshold; zero is a valid
		// override.
		if (embeddingsThresholdOverwrite != null && !(embeddingsThresholdOverwrite < 0))
			embeddingsThreshold = embeddingsThresholdOverwrite;
		else
			embeddingsThreshold = m_fEmbeddingsConfiguredThreshold;

		Query disambiguationQuery = disambiguationQueryBuilder.build();
		// Hits arrive in descending score order, which the early return below depends on.
		TopDocs topDocs = m_indexSearcher.search(disambiguationQuery, maxResults);
		if (topDocs.totalHits.value < 1)
			return hsResultEntities;

		// A copy is made so adding the required fields below leaves the caller's set untouched.
		if (entityAtts2Load == null)
			entityAtts2Load = new HashSet<>();
		else
			entityAtts2Load = new HashSet<>(entityAtts2Load);

		entityAtts2Load.add(IndexAtts.id);
		entityAtts2Load.add(IndexAtts.type);
		entityAtts2Load.add(IndexAtts.labelAsKeyword);
		for (int i = 0; hsResultEntities.size() < maxResults && i < topDocs.scoreDocs.length; i++)
		{
			float fEntityDisambiguationScore = topDocs.scoreDocs[i].score;
			// with embeddings, the score is averaged over the vector fields and checked against the threshold, weighted together with
			// the label lookup score if there is one
			if (embeddings != null && !embeddings.isEmpty())
			{
				// Example: a summed score of 1.6 over two vector fields gives 0.8; with a label
				// lookup score of 0.5, the value checked is (0.8 + 0.8 + 0.5) / 3 = 0.7, so
				// against a threshold of 0.75 this hit and all after it are dropped.
				fEntityDisambiguationScore = fEntityDisambiguationScore / embeddings.size();

				float fScore4Threshold = fEntityDisambiguationScore;
				if (embeddingsLookupScoreAvg != null)
					fScore4Threshold = (fEntityDisambiguationScore + fEntityDisambiguationScore + embeddingsLookupScoreAvg) / 3;

				if (fScore4Threshold < embeddingsThreshold)
				{
					if (embeddingsLookupScoreAvg == null)
						LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug(
							"Disambiguation: Filtered entity with label '{}': embeddings similarity score of '{}' against the given contextSentenceWindow is under configured threshold '{}'. Given contextSentenceWindow: '{}'.",
							entityLabel,
							fEntityDisambiguationScore,
							embeddingsThreshold,
							contextSentence.replace("\n", "<br>"));
					else
						LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug(
							"Disambiguation: Filtered entity with label '{}': Weighted sum ((contextSentenceWindowSimScore*2+entityMatchScore)/3) with contextSentenceWindowSimScore '{}' and entityMatchScore '{}' is under configured threshold '{}'. Given contextSentenceWindow: '{}'.",
							entityLabel,
							fEntityDisambiguationScore,
							embeddingsLookupScoreAvg,
							embeddingsThreshold,
							contextSentence.replace("\n", "<br>"));

					return hsResultEntities;
				}
			}

			Document resultDoc = m_indexSearcher.doc(topDocs.scoreDocs[i].doc, entityAtts2Load);
			EntityScored entity = new EntityScored();
			if (entityAtts2Load.contains(IndexAtts.id))
				entity.id = resultDoc.get(IndexAtts.id);
			entity.disambiguationScore = fEntityDisambiguationScore;
			if (embeddingsLookupScoreAvg != null)
				entity.embeddingsLookupScore = embeddingsLookupScoreAvg;
			if (entityAtts2Load.contains(IndexAtts.type))
				entity.types = Arrays.asList(resultDoc.getValues(IndexAtts.type));
			if (entityAtts2Load.contains(IndexAtts.labelAsKeyword))
			{
				// The first stored label value is the main label and the rest are synonyms,
				// matching the order addEntity2Index writes them in.
				int z = 0;
				for (String strLabelOrSynonym : resultDoc.getValues(IndexAtts.labelAsKeyword))
				{
					if (z++ == 0)
						entity.label = strLabelOrSynonym;
					else
						entity.synonyms.add(strLabelOrSynonym);
				}
			}
			MultiValueHashMap<String, String> hsMetadata = new MultiValueHashMap<>();
			// Every other requested field with at least one stored value ends up in the entity's
			// metadata.
			for (String strAttName : entityAtts2Load)
			{
				if (IndexAtts.id.equals(strAttName) || IndexAtts.type.equals(strAttName) || IndexAtts.labelAsKeyword.equals(strAttName))
					continue;
				String[] straValues = resultDoc.getValues(strAttName);
				if (straValues.length == 0)
					continue;
				for (String strValue : straValues)
					hsMetadata.add(strAttName, strValue);
			}
			entity.setMetadata(hsMetadata);
			hsResultEntities.add(entity);
		}

		return hsResultEntities;
	}

	/**
	 * Returns the entity with id, types, label and synonyms, or null if no document has this id;
	 * no scores or metadata are filled in.
	 */
	public synchronized Entity getEntity(String entityID)
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		TwoValuesBox<Document, Integer> docWithTermBox = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, CollectionUtilz.createHashSet(IndexAtts.id, IndexAtts.labelAsKeyword, IndexAtts.type));
		if (docWithTermBox == null)
			return null;

		Document docWithTerm = docWithTermBox.getFirst();
		Entity entity = new Entity();
		entity.id = docWithTerm.get(IndexAtts.id);
		entity.types = Arrays.asList(docWithTerm.getValues(IndexAtts.type));
		int z = 0;
		for (String strLabelOrSynonym : docWithTerm.getValues(IndexAtts.labelAsKeyword))
		{
			if (z++ == 0)
				entity.label = strLabelOrSynonym;
			else
				entity.synonyms.add(strLabelOrSynonym);
		}

		return entity;
	}

	/**
	 * Returns the requested stored fields as field name to values, or an empty map when the id
	 * isn't found.
	 */
	public synchronized Map<String, Collection<String>> getEntityAttributes(String entityID, Set<String> entityAtts2Load)
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, entityAtts2Load);
		MultiValueHashMap<String, String> hsDocAtts = new MultiValueHashMap<String, String>();
		if (docWithTerm == null)
			return hsDocAtts.internalHashMap();

		for (IndexableField field : docWithTerm.getFirst().getFields())
			hsDocAtts.add(field.name(), field.stringValue());

		return hsDocAtts.internalHashMap();
	}

	/**
	 * Returns the stored description text, or an empty string both when the entity doesn't exist
	 * and when it has no description.
	 */
	public synchronized String getEntityDescriptionTerms(String entityID)
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		TwoValuesBox<Document, Integer> docWithTerm = LuceneUtilz.getUniqueDocWithTerm(new Term(IndexAtts.id, entityID), m_indexSearcher, Collections.singleton(IndexAtts.entityDescriptionTerms));
		if (docWithTerm == null)
			return "";

		String strDescTerms = docWithTerm.getFirst().get(IndexAtts.entityDescriptionTerms);

		if (strDescTerms == null)
			return "";

		return strDescTerms;
	}

	/**
	 * The query parser clause for one entity type. The type is escaped, its spaces too, so a type of
	 * several words stays one term. A trailing '*' stays unescaped so the clause becomes a prefix
	 * query.
	 */
	private static String typeClause(String strType)
	{
		String strTypeEsc;
		if (strType.endsWith("*"))
			strTypeEsc = QueryParser.escape(strType.substring(0, strType.length() - 1)) + "*";
		else
			strTypeEsc = QueryParser.escape(strType);

		// Example: 'human settlement*' gives type:human\ settlement*, a prefix query on the whole
		// escaped phrase.
		return IndexAtts.type + ":" + strTypeEsc.replace(" ", "\\ ");
	}

	/**
	 * Parses with the shared query parser, one caller at a time across all instances.
	 */
	private static Query parseQuery(String strQuery) throws ParseException
	{
		// The parser is static and shared by all linker instances, whose synchronized methods
		// don't exclude one another, so calls are serialized on the parser itself.
		synchronized (m_queryParser)
		{
			return m_queryParser.parse(strQuery);
		}
	}


	/**
	 * Finds entities whose vectors are close to those of the given entities: for every given
	 * entity found in the index and every configured vector field one KNN clause is added, the
	 * given entities themselves are excluded, and every listed type must be present. Failures,
	 * including a missing embeddings setup, surface as RuntimeException.
	 */
	public synchronized List<EntityScored> getSimilarEntities(List<? extends Entity> entities, int maxResults, String... entityTypes)
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		try
		{
			BooleanQuery.Builder idQueryBuilder = new BooleanQuery.Builder();
			for (Entity entity : entities)
				idQueryBuilder.add(new TermQuery(new Term(IndexAtts.id, entity.id)), Occur.SHOULD);
			BooleanQuery idQuery = idQueryBuilder.build();

			// At most one hit per given entity, in index order; ids missing from the index are
			// simply absent from the hits.
			TopFieldDocs docs = m_indexSearcher.search(idQuery, entities.size(), Sort.INDEXORDER);
			if (docs.totalHits.value < 1)
				return new LinkedList<>();

			HashSet<String> hsEmbeddingAtts = new HashSet<>();
			// The vector field names come from the targetIndexAttribute of each configured
			// embedding backend section.
			m_embeddings.getConfig().getAllAsConfiguration("tensorflowHubModel").forEach(config -> hsEmbeddingAtts.add(config.getUniqueAsString("targetIndexAttribute")));
			m_embeddings.getConfig().getAllAsConfiguration("embeddingHttpService").forEach(config -> hsEmbeddingAtts.add(config.getUniqueAsString("targetIndexAttribute")));
			m_embeddings.getConfig().getAllAsConfiguration("word2vecMedallia").forEach(config -> hsEmbeddingAtts.add(config.getUniqueAsString("targetIndexAttribute")));
			// the label and description are loaded to compute the embeddings if a vector field isn't available
			HashSet<String> hsAtts2load = new HashSet<>(hsEmbeddingAtts);
			hsAtts2load.add(IndexAtts.labelAsKeyword);
			hsAtts2load.add(IndexAtts.entityDescriptionTerms);

			BooleanQuery.Builder simQueryBuilder = new BooleanQuery.Builder();
			for (int i = 0; i < docs.scoreDocs.length; i++)
			{
				Document queryDoc = m_indexSearcher.doc(docs.scoreDocs[i].doc, hsAtts2load);
				String str4Embeddings = String.join(" ", queryDoc.getValues(IndexAtts.labelAsKeyword)) + " " + String.join(" ", queryDoc.getValues(IndexAtts.entityDescriptionTerms));
				HashMap<String, List<Float>> hsAtt2Embeddings = m_embeddings.createEmbeddings(str4Embeddings);
				if (hsAtt2Embeddings == null || hsAtt2Embeddings.isEmpty())
					throw new IllegalStateException("Entity similarity is only supported with pre-calculated text embeddings inside the entity datagbase.");
				for (String strEmbeddingAtt : hsEmbeddingAtts)
				{
					// A vector field in the loaded document is used as is; otherwise the vector
					// computed from the stored label and description text is used.
					KnnVectorField knnVectorField = (KnnVectorField) queryDoc.getField(strEmbeddingAtt);
					float[] aVector;
					if (knnVectorField == null)
						aVector = CollectionUtilz.toSimpleFloat(hsAtt2Embeddings.get(strEmbeddingAtt));
					else
						aVector = knnVectorField.vectorValue();

					simQueryBuilder.add(new KnnVectorQuery(strEmbeddingAtt, aVector, 123), Occur.SHOULD);
				}
			}
			// The given entities must not show up among their own similar entities.
			simQueryBuilder.add(idQuery, Occur.MUST_NOT);

			Arrays.stream(entityTypes).forEach(strType -> simQueryBuilder.add(new TermQuery(new Term(IndexAtts.type, strType)), Occur.FILTER));
			Query simQuery = simQueryBuilder.build();
			TopDocs topDocs = m_indexSearcher.search(simQuery, maxResults);
			if (topDocs.totalHits.value < 1)
				return new LinkedList<>();

			HashSet<String> hsEntityAtts2Load = new HashSet<>(List.of(IndexAtts.id, IndexAtts.type, IndexAtts.labelAsKeyword));
			LinkedList<EntityScored> lResult = new LinkedList<>();
			for (int i = 0; lResult.size() < maxResults && i < topDocs.scoreDocs.length; i++)
			{
				EntityScored resultEntity = new EntityScored();
				float fEntityScore = topDocs.scoreDocs[i].score;
				// average over the embedding fields and the query entities
				fEntityScore = fEntityScore / hsEmbeddingAtts.size();
				fEntityScore = fEntityScore / entities.size();
				resultEntity.embeddingsLookupScore = fEntityScore;

				Document resultDoc = m_indexSearcher.doc(topDocs.scoreDocs[i].doc, hsEntityAtts2Load);
				resultEntity.id = resultDoc.get(IndexAtts.id);
				resultEntity.types = Arrays.asList(resultDoc.getValues(IndexAtts.type));

				int z = 0;
				for (String strLabelOrSynonym : resultDoc.getValues(IndexAtts.labelAsKeyword))
				{
					if (z++ == 0)
						resultEntity.label = strLabelOrSynonym;
					else
						resultEntity.synonyms.add(strLabelOrSynonym);
				}

				lResult.add(resultEntity);
			}
			return lResult;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the type whitelist for high-frequency labels, skipping '#' comment lines, and builds
	 * the embeddings backend from embeddings.conf together with its threshold; errors are logged
	 * and rethrown, so a linker whose config files are missing can't be constructed.
	 */
	@PostConstruct
	public void init()
	{
		if (m_bInitialized)
			return;
		m_bInitialized = true;

		try
		{
			try (Stream<String> lines = Files.lines(Paths.get(m_strNerDBPath + "entityTypes4HighFrqTerms.txt"), StandardCharsets.UTF_8))
			{
				m_sEntityTypes4HighFrqTerms = lines.filter(strLine -> !strLine.startsWith("#")).collect(Collectors.toSet());
			}

			m_embeddings = new Embeddings(new MultiValueConfiguration().fromFile(m_strNerDBPath + "embeddings.conf"));
			m_fEmbeddingsConfiguredThreshold = m_embeddings.getConfig().getUniqueAsFloat("threshold");
			LoggerFactory.getLogger(NamedEntityLinker.class).info("Initialized named entity linking service '" + m_strNerDBPath + "'");
		}
		catch (Exception e)
		{
			LoggerFactory.getLogger(NamedEntityLinker.class).error("Error", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as the full overload, without extra attributes to load.
	 */
	public List<EntityExplained> linkNamedEntities(String text2Check, boolean fuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, boolean overlappingEntities, int labelLookupWindowTermsMin, int labelLookupWindowTermsMax, int disambiguationWindowLetters, Set<String> entityTypes, int maxResults) throws Exception
	{
		return linkNamedEntities(text2Check, fuzzyFallback, embeddings, embeddingsThresholdOverwrite, stopwordRemoval, ignoreAllHighFrqTerms, overlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes, null, maxResults);
	}

	/**
	 * Turns found labels into linked entities: each label is disambiguated against a character
	 * window of the text around it, after high-frequency and POS checks. A label made only of
	 * common words must yield an entity with a whitelisted type, or is dropped at once when
	 * ignoreAllHighFrqTerms is set. Entities whose triggers lack a noun or proper noun tag are
	 * dropped, unless POS-fine labels number under 30% of the linked entities, which is taken as
	 * failed tagging.
	 */
	public List<EntityExplained> linkNamedEntities(String text2Check, boolean fuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, boolean overlappingEntities, int labelLookupWindowTermsMin, int labelLookupWindowTermsMax, int disambiguationWindowLetters, Set<String> entityTypes, Set<String> entityAtts2Load, int maxResults) throws Exception
	{
		record LabelContextWindowEmbedding(String strContextWindow, HashMap<String, List<Float>> hsEmbedding)
		{
		}

		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		if (embeddings == null)
			embeddings = EmbeddingsMode.none;

		List<EntityLabel> lEntityLabels = linkNamedEntityLabels(text2Check, fuzzyFallback, embeddings, embeddingsThresholdOverwrite, stopwordRemoval, overlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, entityTypes);

		// The language picks the high-frequency list; an undetected language counts as English.
		LdLocale lang = m_languageDetector.detect(m_langDetectorTextProcessor.forText(text2Check)).orNull();
		String strLangCode = lang == null ? "en" : lang.getLanguage();
		HashSet<String> sHighFrqTerms4Lang = m_hsLang2HighFrqTerms.get(strLangCode);

		ArrayList<EntityExplainedWithPosCheck> lEntitiesProcessed = new ArrayList<>(lEntityLabels.size());
		StandardTokenizingAnalyzer standardTokenizingAnalyzer = new StandardTokenizingAnalyzer();
		int iFinePosCount = 0;
		HashMap<EntityLabel, LabelContextWindowEmbedding> hsEntityLabel2WindowEmbedding = new HashMap<>();
		while (!lEntityLabels.isEmpty())
		{
			// Context windows are embedded in batches of up to 500 labels; a new batch starts once
			// every label of the previous one has been used, since each used label's entry is
			// removed from the map.
			if (hsEntityLabel2WindowEmbedding.isEmpty())
			{
				// for each context window (+/- disambiguationWindowLetters/2 characters of the label) create a embeddings vector
				int iPreCalculatedWindowsCount = 500; // limit the count of windows embedded at once
				LinkedHashSet<String> lhsTextWindows4Disambiguation = new LinkedHashSet<>();
				for (int i = 0; i < Math.min(iPreCalculatedWindowsCount, lEntityLabels.size()); i++)
				{
					EntityLabel entityLabel = lEntityLabels.get(i);

					// Example: a label at offsets 100..106 with disambiguationWindowLetters 50
					// gets the window 75..131, clipped to the text bounds; identical windows are
					// embedded only once thanks to the set.
					int iStart = Math.max(0, entityLabel.startOffset - disambiguationWindowLetters / 2);
					int iEnd = Math.min(text2Check.length(), entityLabel.endOffsetExclusive + disambiguationWindowLetters / 2);
					String strContextWindow = text2Check.substring(iStart, iEnd);
					lhsTextWindows4Disambiguation.add(strContextWindow);
					hsEntityLabel2WindowEmbedding.put(entityLabel, new LabelContextWindowEmbedding(strContextWindow, null));
				}

				if (embeddings != EmbeddingsMode.none)
				{
					// A window missing from the result maps to null, which disambiguate treats as
					// having no embeddings.
					LinkedHashMap<String, HashMap<String, List<Float>>> lhsWindow2Embedding = m_embeddings.createEmbeddings(lhsTextWindows4Disambiguation);
					for (EntityLabel entityLabel : hsEntityLabel2WindowEmbedding.keySet())
					{
						String strWindow = hsEntityLabel2WindowEmbedding.get(entityLabel).strContextWindow;
						hsEntityLabel2WindowEmbedding.put(entityLabel, new LabelContextWindowEmbedding(strWindow, lhsWindow2Embedding.get(strWindow)));
					}
				}
			}

			EntityLabel entityLabel = lEntityLabels.remove(0);
			LabelContextWindowEmbedding labelWindowEmbedding = hsEntityLabel2WindowEmbedding.remove(entityLabel);

			boolean bCheckTypeAfterDisambiguation = false;

			StringBuilder strbTextTriggerNoStopwords = new StringBuilder();
			StringBuilder strbTextPosNoStopwords = new StringBuilder();
			// The trigger is tokenized with the same analyzer class that tokenized the whole text
			// in linkNamedEntityLabels, so token i lines up with POS tag i.
			List<TextToken> lTextTriggerTokens = LuceneUtilz.analyzeText("", entityLabel.textTrigger, standardTokenizingAnalyzer, 1000);
			String[] aTextTriggerPosTokens = entityLabel.textTriggerTermPOS.split("\\s");
			int i = 0;
			for (TextToken textTriggerToken : lTextTriggerTokens)
			{
				String strTextTriggerToken = textTriggerToken.text();
				// A token that the stopword-removing label analyzer turns into nothing counts as a
				// stopword and is left out together with its POS tag.
				List<TextToken> lAnalyzedTextTriggerToken = LuceneUtilz.analyzeText("", strTextTriggerToken, m_hsField2Analyzer.get(IndexAtts.labelAnalyzedRemovedStopwords), 1);
				if (lAnalyzedTextTriggerToken == null || lAnalyzedTextTriggerToken.isEmpty())
				{
					i++;
					continue;
				}

				strbTextTriggerNoStopwords.append(strTextTriggerToken).append(" ");
				strbTextPosNoStopwords.append(aTextTriggerPosTokens[i]).append(" ");
				i++;
			}
			String strTextTriggerNoStopwords = strbTextTriggerNoStopwords.toString().trim().toLowerCase();
			String strTextPosNoStopwords = strbTextPosNoStopwords.toString().trim();

			boolean bPosFine = false;
			// A space in the remaining POS string means at least two non-stopword tokens, so the
			// multi-term rules apply.
			if (strTextPosNoStopwords.contains(" "))
			{
				boolean bAllHighFrq = true;
				String[] aTextTriggerSplit = strTextTriggerNoStopwords.split("\\s+");
				for (String strLabelSplitTerm : aTextTriggerSplit)
				{
					if (!sHighFrqTerms4Lang.contains(strLabelSplitTerm))
					{
						bAllHighFrq = false;
						break;
					}
				}
				// Example: if 'der' is a stopword and both 'alte' and 'mann' are high-frequency,
				// 'der alte Mann' has 2 < 5 remaining terms and is type-checked after
				// disambiguation.
				if (bAllHighFrq && aTextTriggerSplit.length < 5)
					bCheckTypeAfterDisambiguation = true;
				if (ignoreAllHighFrqTerms && bCheckTypeAfterDisambiguation)
				{
					LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("Filtered high frequent multi term label '{}': All terms high frequent, term count < 5, ignoreAllHighFrqTerms=true.", strTextTriggerNoStopwords);
					continue;
				}

				// For several terms the POS test passes if any tag of the full trigger, stopwords
				// included, is NOUN or PROPN.
				for (String strPos : entityLabel.textTriggerTermPOS.split(" "))
					if (m_sPosTags4Entities.contains(strPos))
					{
						bPosFine = true;
						iFinePosCount++;
						break;
					}
			}
			else
			{
				// A single term that is empty after stopword removal, or is itself high-frequency,
				// gets the same type check.
				if (StringUtils.nullOrWhitespace(strTextTriggerNoStopwords) || sHighFrqTerms4Lang.contains(strTextTriggerNoStopwords))
				{
					bCheckTypeAfterDisambiguation = true;
					if (ignoreAllHighFrqTerms)
					{
						LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("Filtered high frequent label '{}': ignoreAllHighFrqTerms = true", strTextTriggerNoStopwords);
						continue;
					}
				}

				// The single remaining tag, or the trigger's only tag, must be NOUN or PROPN.
				if (m_sPosTags4Entities.contains(strTextPosNoStopwords) || m_sPosTags4Entities.contains(entityLabel.textTriggerTermPOS))
				{
					bPosFine = true;
					iFinePosCount++;
				}
			}

			// Only the best-scoring entity per label is requested.
			Set<EntityScored> hsEntities4Current = disambiguate(entityLabel.labelFlections, entityLabel.embeddingsLookupScoreAvg, labelWindowEmbedding.strContextWindow, labelWindowEmbedding.hsEmbedding, embeddingsThresholdOverwrite, entityTypes, entityAtts2Load, 1);

			// high frequent terms: keep only entities with a type from the configured whitelist
			if (bCheckTypeAfterDisambiguation)
			{
				Iterator<EntityScored> itEntites4Current = hsEntities4Current.iterator();
				while (itEntites4Current.hasNext())
				{
					EntityScored entity = itEntites4Current.next();
					boolean bRemove = true;
					// An entity survives when any of its types is whitelisted, or when the
					// whitelist is empty.
					for (String strEntityType : entity.types)
						if (m_sEntityTypes4HighFrqTerms.isEmpty() || m_sEntityTypes4HighFrqTerms.contains(strEntityType))
						{
							bRemove = false;
							break;
						}

					if (bRemove)
					{
						itEntites4Current.remove();
						LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("Filtered entity '{}': All texttrigger terms '{}' high frequent, texttrigger term count < 5, no valid entity type '{}' in configured whitelist.", entity, entityLabel.textTrigger, entity.types);
					}
				}
			}

			if (!hsEntities4Current.isEmpty())
			{
				EntityScored entityScored = hsEntities4Current.iterator().next();
				// The label's trigger text, POS tags, token positions, offsets and lookup type are
				// combined with the scored entity and its metadata.
				EntityExplained entityExplained = new EntityExplained(entityScored, entityLabel.textTrigger, entityLabel.textTriggerTermPOS, entityLabel.startPosition, entityLabel.endPositionInclusive, entityLabel.startOffset, entityLabel.endOffsetExclusive, entityLabel.lookupType);
				entityExplained.setMetadata(entityScored.metadata);
				EntityExplainedWithPosCheck entityPos = new EntityExplainedWithPosCheck(entityExplained, bPosFine);
				lEntitiesProcessed.add(entityPos);
			}
		}

		boolean bPosBroken = false;
		// Example: 2 POS-fine labels against 10 linked entities gives 0.2, so POS filtering is
		// switched off for this text; with no linked entities the division yields NaN, the check
		// is false, and the loop below has nothing to do.
		if (((float) iFinePosCount / (float) lEntitiesProcessed.size()) < 0.3)
		{
			LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("POS tagging seems to be broken in this case, it filtered out >70% of the entites. Will ignore POS based filtering in this case.");
			bPosBroken = true;
		}

		LinkedList<EntityExplained> lEntitiesFinal = new LinkedList<>();
		for (EntityExplainedWithPosCheck entityProcessed : lEntitiesProcessed)
		{
			if (!bPosBroken && !entityProcessed.posFine())
			{
				LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("Filtered entity '{}': POS tag not in configured entity POS type whitelist {}.", entityProcessed, m_sPosTags4Entities);
				continue;
			}

			// With overlappingEntities set, overlapping mentions of the same entity are merged by
			// addEntityNoOverlaps4Same; otherwise every mention is kept as is.
			if (overlappingEntities)
				addEntityNoOverlaps4Same(entityProcessed.getTemplate(), lEntitiesFinal);
			else
				lEntitiesFinal.add(entityProcessed.getTemplate());

			// maxResults counts final entities, after merging.
			if (lEntitiesFinal.size() == maxResults)
				break;
		}

		return lEntitiesFinal;
	}

	/**
	 * Finds label candidates in the text: it tokenizes and POS-tags the text, builds term windows
	 * of labelLookupWindowTermsMin to labelLookupWindowTermsMax tokens, looks every window up in
	 * parallel and settles overlaps in window order. Results carry token positions, character
	 * offsets, POS tags and lookup type, and are trimmed of leading and trailing stopwords when
	 * stopwordRemoval is set.
	 */
	public synchronized List<EntityLabel> linkNamedEntityLabels(String text2Check, boolean fuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean stopwordRemoval, boolean overlappingEntities, int labelLookupWindowTermsMin, int labelLookupWindowTermsMax, Set<String> entityTypes) throws Exception
	{
		record SliceWithTextEmbeddings(WindowSlice windowSlice, String strWindowText, HashMap<String, List<Float>> hsField2Embedding)
		{
		}

		record SliceAndLookup(SliceWithTextEmbeddings currentSlice, LookupResult termLookupResult)
		{
		}

		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		if (embeddings == null)
			embeddings = EmbeddingsMode.none;

		LinkedList<EntityLabel> lCurrentResultsNotFinal = new LinkedList<>();
		LinkedList<EntityLabel> lFinalEntityLabels = new LinkedList<>();

		// into tokens from the text
		Analyzer analyzer = new StandardTokenizingAnalyzer();
		// Tokens keep their character offsets, which later become the label offsets.
		List<TextToken> lTextTokens = LuceneUtilz.analyzeText(IndexAtts.entityDescriptionTerms, text2Check, analyzer, 10000);
		analyzer.close();

		String[] aStringTokens = lTextTokens.stream().map(TextToken::text).toArray(String[]::new);
		LdLocale lang = m_languageDetector.detect(m_langDetectorTextProcessor.forText(text2Check)).orNull();
		String strLangCode = lang == null ? "en" : lang.getLanguage();
		// One POS tag per token, aligned by index with lTextTokens.
		String[] aTextTokenPosTags = m_hsLang2PosTagger.get(strLangCode).tag(aStringTokens);

		// all term windows of the text, each one is looked up as a possible entity label
		LinkedList<WindowSlice> lWindowIndices = WindowSlicer.createWindowSliceIndices(aStringTokens.length, labelLookupWindowTermsMin, labelLookupWindowTermsMax);
		while (!lWindowIndices.isEmpty()) // iterate over sentence windows of the complete input text
		{
			// for each window (=sentence of word/n-gram context) create an embeddings vector
			int iPreCalculatedWindowsCount = 500; // limit the count of windows embedded at once
			LinkedHashSet<String> lhsSentences = new LinkedHashSet<>(iPreCalculatedWindowsCount);
			ArrayList<SliceWithTextEmbeddings> lSlicesWithEmbeddings = new ArrayList<>(iPreCalculatedWindowsCount);
			int iRemainingWindowCount = lWindowIndices.size();
			// Up to 500 windows per batch are taken off the queue and joined into text; the set
			// embeds each distinct window text once.
			for (int i = 0; i < Math.min(iPreCalculatedWindowsCount, iRemainingWindowCount); i++)
			{
				WindowSlice currentWindow = lWindowIndices.removeFirst();
				String strWindow = lTextTokens.subList(currentWindow.startIndex(), currentWindow.endIndexExclusive()).stream().map(TextToken::text).collect(Collectors.joining(" "));
				lhsSentences.add(strWindow);
				lSlicesWithEmbeddings.add(new SliceWithTextEmbeddings(currentWindow, strWindow, null));
			}

			// use all configured attributes for embeddings document - if the sum of embedding scores meets the threshold, we consider it as equalently similar to each indexed value - and we make it simple and have one
			// global threshold
			if (embeddings != EmbeddingsMode.none)
			{
				LinkedHashMap<String, HashMap<String, List<Float>>> lhsSentence2Embedding = m_embeddings.createEmbeddings(lhsSentences);

				boolean bEmbeddings = false;
				for (int i = 0; i < lSlicesWithEmbeddings.size(); i++)
				{
					SliceWithTextEmbeddings sliceNoEmb = lSlicesWithEmbeddings.get(i);
					HashMap<String, List<Float>> hsIndexAtt2Embedding = lhsSentence2Embedding.get(sliceNoEmb.strWindowText);
					if (hsIndexAtt2Embedding != null && !hsIndexAtt2Embedding.isEmpty())
						bEmbeddings = true;

					lSlicesWithEmbeddings.set(i, new SliceWithTextEmbeddings(sliceNoEmb.windowSlice, sliceNoEmb.strWindowText, hsIndexAtt2Embedding));
				}
				// When no window of a batch got a vector, 'only' can't work and throws, while
				// 'fallback' switches to term lookups for this and every later batch, since
				// embeddings stays reassigned.
				if (!bEmbeddings)
				{
					if (embeddings == EmbeddingsMode.only)
						throw new IllegalStateException("This vocabulary doesn't support embeddings. Use the value 'none' at invocation. 'fallback' will have no effect but will not throw an error.");
					else // switch off here, we are already in this context
						embeddings = EmbeddingsMode.none;
				}
			}
			// Effectively final copies for the lambda below.
			EmbeddingsMode finalEmbeddings = embeddings;

			// The type filter is parsed per batch and passed to every lookup of that batch.
			Query typesQuery4Filter = null;
			if (CollectionUtilz.notNullOrEmpty(entityTypes))
			{
				StringBuilder strbTypeQuery = new StringBuilder();
				for (String strType : entityTypes)
					strbTypeQuery.append(' ').append(typeClause(strType));

				typesQuery4Filter = parseQuery(strbTypeQuery.toString());
			}
			Query finalTypesQuery4Filter = typesQuery4Filter;

			// look up the entity labels for all windows in parallel
			List<SliceAndLookup> lSlicesAndLookups = lSlicesWithEmbeddings.stream().parallel().map(currentSlice -> new SliceAndLookup(currentSlice, textWindow2EntityLabelLookup(currentSlice.strWindowText, fuzzyFallback, finalEmbeddings, embeddingsThresholdOverwrite, stopwordRemoval, finalTypesQuery4Filter, currentSlice.hsField2Embedding))).toList();

			// The lookups run in parallel, but toList keeps the window order, and this loop
			// settles overlaps in that order.
			for (SliceAndLookup sliceAndLookup : lSlicesAndLookups)
			{
				SliceWithTextEmbeddings currentSlice = sliceAndLookup.currentSlice;

				LookupResult termLookupResult = sliceAndLookup.termLookupResult;

				if (termLookupResult.resultType != TermLookupResultType.notFound)
				{
					// The window's first and last tokens give the label's token positions and
					// character offsets; its text is the tokens joined by spaces.
					EntityLabel entityLabelFound = createEntityLabel(termLookupResult, currentSlice.windowSlice.startIndex(), lTextTokens.get(currentSlice.windowSlice.startIndex()).startOffset(), currentSlice.windowSlice.endIndexExclusive() - 1, lTextTokens.get(currentSlice.windowSlice.endIndexExclusive() - 1).endOffset(), currentSlice.strWindowText, aTextTokenPosTags);
					addEntityLabelResultPrioritized(entityLabelFound, lCurrentResultsNotFinal, overlappingEntities);
				}

				// entity labels ending left of the start of the current window can't overlap with the following windows, so they are final
				Iterator<EntityLabel> itCurrentResultsNotFinal = lCurrentResultsNotFinal.iterator();
				while (itCurrentResultsNotFinal.hasNext())
				{
					EntityLabel formerResult = itCurrentResultsNotFinal.next();
					if (formerResult.endPositionInclusive < currentSlice.windowSlice.startIndex())
					{
						lFinalEntityLabels.add(formerResult);
						itCurrentResultsNotFinal.remove();
					}
				}
			}
		}
		// Labels still pending after the last window are final too.
		lFinalEntityLabels.addAll(lCurrentResultsNotFinal);

		// Labels may be matched ignoring stopwords, so their spans can start or end with one;
		// trimStopwords cuts those off.
		if (stopwordRemoval)
			trimStopwords(lFinalEntityLabels, text2Check);

		return lFinalEntityLabels;
	}

	/**
	 * Same as the full overload, without extra attributes to load.
	 */
	public List<EntityScored> linkTopNamedEntities(String text2Check, boolean fuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, int labelLookupWindowTermsMin, int labelLookupWindowTermsMax, int disambiguationWindowLetters, Set<String> entityTypes, AggregationType aggregationType, int maxResults) throws Exception
	{
		return linkTopNamedEntities(text2Check, fuzzyFallback, embeddings, embeddingsThresholdOverwrite, stopwordRemoval, ignoreAllHighFrqTerms, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes, null, aggregationType, maxResults);
	}

	/**
	 * Ranks distinct entities of the text: all mentions are linked with no result limit, grouped
	 * by entity id, merged per aggregationType, and the first maxResults are taken in the natural
	 * ordering of EntityScored. Example for two mentions scoring 0.6 and 0.9: max keeps the 0.9
	 * mention, average gives 0.75, sum gives 1.5.
	 */
	public List<EntityScored> linkTopNamedEntities(String text2Check, boolean fuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean stopwordRemoval, boolean ignoreAllHighFrqTerms, int labelLookupWindowTermsMin, int labelLookupWindowTermsMax, int disambiguationWindowLetters, Set<String> entityTypes, Set<String> entityAtts2Load, AggregationType aggregationType, int maxResults) throws Exception
	{
		boolean bOverlappingEntities = true;

		if (embeddings == null)
			embeddings = EmbeddingsMode.none;

		// that is to ensure that we get *all* entities back, even change scores for all entities, remove or add them, before restricting to the Top N (desired) result
		List<EntityExplained> lEntitiesAll = linkNamedEntities(text2Check, fuzzyFallback, embeddings, embeddingsThresholdOverwrite, stopwordRemoval, ignoreAllHighFrqTerms, bOverlappingEntities, labelLookupWindowTermsMin, labelLookupWindowTermsMax, disambiguationWindowLetters, entityTypes, entityAtts2Load, Integer.MAX_VALUE);

		MultiValueHashMap<String, EntityExplained> hsId2Entities = new MultiValueHashMap<>();
		lEntitiesAll.forEach(entity -> hsId2Entities.add(entity.id, entity));

		List<EntityScored> lAggregatedEntities = hsId2Entities.internalHashMap().values().stream().map(colEntities -> {
			// A single mention needs no aggregation.
			if (colEntities.size() == 1)
				return colEntities.iterator().next();

			else
			{
				double dAggDisambigScore = -1;
				double dAggEmbeddingsScore = -1;
				if (AggregationType.average.equals(aggregationType))
				{
					dAggDisambigScore = colEntities.stream().mapToDouble(entityItem -> entityItem.disambiguationScore).summaryStatistics().getAverage();
					dAggEmbeddingsScore = colEntities.stream().mapToDouble(entityItem -> entityItem.embeddingsLookupScore).summaryStatistics().getAverage();
				}
				else if (AggregationType.sum.equals(aggregationType))
				{
					dAggDisambigScore = colEntities.stream().mapToDouble(entityItem -> entityItem.disambiguationScore).summaryStatistics().getSum();
					dAggEmbeddingsScore = colEntities.stream().mapToDouble(entityItem -> entityItem.embeddingsLookupScore).summaryStatistics().getSum();
				}
				else
				{ // max is default
					EntityExplained maxEntity = null;
					// Ties keep the earlier mention, as only a strictly higher score replaces it.
					for (EntityExplained entity : colEntities)
						if (maxEntity == null || maxEntity.disambiguationScore < entity.disambiguationScore)
							maxEntity = entity;

					return maxEntity;
				}

				// Average and sum copy the first mention (with its metadata) and overwrite only its two scores.
				EntityScored entityScored = new EntityScored(colEntities.iterator().next());
				entityScored.setMetadata(colEntities.iterator().next().metadata);
				entityScored.embeddingsLookupScore = Double.valueOf(dAggEmbeddingsScore).floatValue();
				entityScored.disambiguationScore = Double.valueOf(dAggDisambigScore).floatValue();

				return entityScored;
			}
		}).toList();

		// The queue orders by the compareTo of EntityScored; polling yields entities in that order
		// until maxResults have been taken.
		PriorityQueue<EntityScored> pqTopEntities = new PriorityQueue<>(lAggregatedEntities);
		LinkedList<EntityScored> lTopEntities = new LinkedList<>();
		while (!pqTopEntities.isEmpty())
		{
			lTopEntities.add(pqTopEntities.poll());
			if (lTopEntities.size() == maxResults)
				break;
		}

		return lTopEntities;
	}

	/**
	 * Reopens the reader on the data path's index folder and rebuilds everything tied to it:
	 * searcher, MoreLikeThis and spell checker. Returns this so construction and loading can be
	 * chained; read methods call it whenever a write has made the loaded reader stale.
	 */
	@Documentation(hide = true)
	public synchronized NamedEntityLinker loadFromIndex()
	{
		try
		{
			if (m_indexReader != null)
				m_indexReader.close();

			m_indexReader = DirectoryReader.open(new NIOFSDirectory(new File(m_strNerDBPath + "index").toPath()));
			m_indexSearcher = new IndexSearcher(m_indexReader);
			m_moreLikeThis = new MoreLikeThis(m_indexReader);
			// the interesting terms are analyzed like the indexed description terms, so "München" stays "münchen"
			m_moreLikeThis.setAnalyzer(m_hsField2Analyzer.get(IndexAtts.entityDescriptionTerms));

			m_spellChecker = new DirectSpellChecker();
			// only one edit
			m_spellChecker.setMaxEdits(1);

			m_bNewestIndexLoaded = true;
			return this;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs a query in classic query parser syntax, with entityDescriptionTerms as the default
	 * field, and returns up to maxNumberOfResults hits with their stored fields; a null attribute
	 * set loads all stored fields.
	 */
	public synchronized List<Score2Entity> searchIndex(String query, Set<String> entityAtts2Load, int maxNumberOfResults) throws Exception
	{
		if (!m_bNewestIndexLoaded)
			loadFromIndex();

		Query oQuery = parseQuery(query);
		TopDocs topDocs = m_indexSearcher.search(oQuery, maxNumberOfResults);
		List<Score2Entity> lResult = new ArrayList<Score2Entity>(topDocs.scoreDocs.length);
		if (topDocs.totalHits.value == 0)
			return lResult;

		for (ScoreDoc scoreDoc : topDocs.scoreDocs)
		{
			Document document;
			if (entityAtts2Load == null)
				document = m_indexSearcher.doc(scoreDoc.doc);
			else
				document = m_indexSearcher.doc(scoreDoc.doc, entityAtts2Load);

			if (document == null)
				continue;

			MultiValueHashMap<String, String> hsDocAtts = new MultiValueHashMap<String, String>(ArrayList.class);
			for (IndexableField field : document.getFields())
				hsDocAtts.add(field.name(), field.stringValue());

			lResult.add(new Score2Entity(scoreDoc.score, hsDocAtts.internalHashMap()));
		}

		return lResult;
	}

	/**
	 * Opens the single IndexWriter. Without bOverwrite an existing index is refused; CREATE mode
	 * replaces any existing index, so writing always starts from an empty one.
	 */
	@Documentation(hide = true)
	public void startWriting(boolean bOverwrite) throws IOException
	{
		if (m_indexWriter != null)
			throw new IllegalStateException("An open IndexWriter exists yet.");

		if (!bOverwrite && DirectoryReader.indexExists(new NIOFSDirectory(new File(m_strNerDBPath + "index").toPath())))
			throw new IllegalStateException("Found existing index under " + m_strNerDBPath + "index");

		// The writer uses the same per-field analyzer as the lookups.
		IndexWriterConfig config = new IndexWriterConfig(indexAnalyzer);
		config.setOpenMode(OpenMode.CREATE);
		m_indexWriter = new IndexWriter(new NIOFSDirectory(new File(m_strNerDBPath + "index").toPath()), config);
	}

	/**
	 * Commits so readers can see the documents, closes the writer and marks the reader stale.
	 */
	@Documentation(hide = true)
	public void stopWriting() throws IOException
	{
		if (m_indexWriter != null)
		{
			m_indexWriter.commit();
			m_indexWriter.close();
			m_indexWriter = null;
			m_bNewestIndexLoaded = false;
		}
	}

	/**
	 * Looks up one window text as an entity label: first as its analyzed term itself, then through
	 * one-edit spelling suggestions if fuzzy fallback is on, then by KNN on the window's vectors
	 * as the embeddings mode allows. Analyzed hits are mapped back to the stored, unanalyzed label
	 * or synonym they came from. It is run in parallel from linkNamedEntityLabels.
	 */
	protected LookupResult textWindow2EntityLabelLookup(String strTextWindow, boolean bFuzzyFallback, EmbeddingsMode embeddings, Float embeddingsThresholdOverwrite, boolean bStopwordRemoval, Query typesQuery4Filter, HashMap<String, List<Float>> hsField2Embedding4TextWindow)
	{
		try
		{
			if (embeddings == null)
				embeddings = EmbeddingsMode.none;

			String strLabelField4Lookup = IndexAtts.labelAnalyzed;
			if (bStopwordRemoval)
				strLabelField4Lookup = IndexAtts.labelAnalyzedRemovedStopwords;

			// Only the first token the label field's analyzer emits is taken as the lookup term; a
			// window that analyzes to nothing, for example only stopwords, is not found.
			List<TextToken> llAnalyzedText = LuceneUtilz.analyzeText(strLabelField4Lookup, strTextWindow, indexAnalyzer, 1);
			if (llAnalyzedText.size() == 0)
				return new LookupResult(TermLookupResultType.notFound, null, Collections.emptySet());
			Term term2SearchAnalyzed = new Term(strLabelField4Lookup, llAnalyzedText.get(0).text());
			LinkedList<String> llAnalyzedTerms = new LinkedList<>(); // possibly fuzzy
			HashSet<String> sNonAnalyzedResultTerms = new HashSet<>(); // possibly embeddings
			TermLookupResultType resultType = TermLookupResultType.notFound;
			Float fScoreAvg = null;

			// asIs
			if (embeddings != EmbeddingsMode.only && m_indexReader.docFreq(term2SearchAnalyzed) > 0)
			{
				llAnalyzedTerms.add(term2SearchAnalyzed.text());
				resultType = TermLookupResultType.asIs;
			}
			else
			{
				// fuzzy
				if (embeddings != EmbeddingsMode.only && bFuzzyFallback)
				{
					// Up to 13 suggestions within one edit, and only when the term itself isn't in
					// the index.
					SuggestWord[] suggestWords = m_spellChecker.suggestSimilar(term2SearchAnalyzed, 13, m_indexReader, SuggestMode.SUGGEST_WHEN_NOT_IN_INDEX);
					// may return null
					if (suggestWords == null)
						suggestWords = new SuggestWord[0];

					for (SuggestWord suggestWord : suggestWords)
						llAnalyzedTerms.add(suggestWord.string);

					if (llAnalyzedTerms.size() > 0)
						resultType = TermLookupResultType.fuzzy;
				}

				// embeddings
				// A window with an empty vector (no term known to the word2vec backend) has no
				// embeddings match.
				if ((embeddings == EmbeddingsMode.only || (embeddings == EmbeddingsMode.fallback && llAnalyzedTerms.size() == 0))
					&& hsField2Embedding4TextWindow.values().stream().noneMatch(List::isEmpty))
				{
					// With 'only' the KNN search always runs, with 'fallback' only when the fuzzy
					// step found nothing; every vector field must match (MUST), so the top hit's
					// score is summed over all fields.
					BooleanQuery.Builder knnQueryBuilder = new BooleanQuery.Builder();
					hsField2Embedding4TextWindow.forEach((strField, lVector) -> knnQueryBuilder.add(new KnnVectorQuery(strField, CollectionUtilz.toSimpleFloat(lVector), 123), Occur.MUST));
					if (typesQuery4Filter != null)
						knnQueryBuilder.add(typesQuery4Filter, Occur.FILTER);
					// Only the single best hit is needed.
					TopDocs results = m_indexSearcher.search(knnQueryBuilder.build(), 1);
					if (results.scoreDocs.length > 0)
					{
						ScoreDoc topScoreDoc = results.scoreDocs[0];
						// Example: a summed score of 2.4 over three fields gives 0.8, which passes
						// a threshold of 0.75.
						fScoreAvg = topScoreDoc.score / (float) hsField2Embedding4TextWindow.size();

						float embeddingsThreshold;
						if (embeddingsThresholdOverwrite != null && !(embeddingsThresholdOverwrite < 0))
							embeddingsThreshold = embeddingsThresholdOverwrite;
						else
							embeddingsThreshold = m_fEmbeddingsConfiguredThreshold;

						// Below the threshold no label is added; the stored label is read only for
						// the debug message.
						if (fScoreAvg >= embeddingsThreshold)
						{
							Document topDoc = m_indexReader.document(topScoreDoc.doc, Collections.singleton(IndexAtts.labelAsKeyword));
							sNonAnalyzedResultTerms.add(topDoc.get(IndexAtts.labelAsKeyword));
						}
						else if (LoggerFactory.getLogger(NamedEntityLinker.class.getName()).isDebugEnabled())
						{
							Document topDoc = m_indexReader.document(topScoreDoc.doc, Collections.singleton(IndexAtts.labelAsKeyword));
							LoggerFactory.getLogger(NamedEntityLinker.class.getName()).debug("TextWindow->Label lookup: Filtered entity '{}' for text window '{}': embeddings similarity score of '{}' is under configured threshold '{}'.", topDoc.get(IndexAtts.labelAsKeyword), strTextWindow, fScoreAvg, embeddingsThreshold);
						}
						// there is only one returned, if any
					}
					if (sNonAnalyzedResultTerms.size() > 0)
						resultType = TermLookupResultType.embeddings;
				}

			}

			// from the analyzed terms we can now get to the labels (also non-analyzed terms, synonyms)
			for (String strAnalyzedTerm : llAnalyzedTerms)
			{
				// Up to 13 documents with this analyzed term, narrowed by the type filter if one
				// is given.
				List<Document> docsWithTerm = LuceneUtilz.getDocsWithTerm(new Term(strLabelField4Lookup, strAnalyzedTerm), typesQuery4Filter, 13, m_indexSearcher, Collections.singleton(IndexAtts.labelAsKeyword));
				for (Document docWithTerm : docsWithTerm)
				{
					// find the stored label whose analyzed form is the looked up term, otherwise take the first label
					boolean bUnanalyzedFound = false;
					for (String strUnAnalyzedLabel : docWithTerm.getValues(IndexAtts.labelAsKeyword))
					{
						List<TextToken> llAnalyzedLabel = LuceneUtilz.analyzeText(strLabelField4Lookup, strUnAnalyzedLabel, indexAnalyzer, 1);
						// labels can analyze to nothing, e.g. with stopword removal
						if (llAnalyzedLabel.size() == 0)
							continue;
						if (strAnalyzedTerm.equals(llAnalyzedLabel.get(0).text()))
						{
							sNonAnalyzedResultTerms.add(strUnAnalyzedLabel);
							bUnanalyzedFound = true;
							break;
						}
					}

					if (!bUnanalyzedFound)
						sNonAnalyzedResultTerms.add(docWithTerm.get(IndexAtts.labelAsKeyword));
				}
			}

			// An empty label set means not found, whichever path ran, so a found result always has
			// at least one label flection.
			if (sNonAnalyzedResultTerms.size() == 0)
				return new LookupResult(TermLookupResultType.notFound, null, Collections.emptySet());
			else
				return new LookupResult(resultType, fScoreAvg, sNonAnalyzedResultTerms);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Cuts leading and trailing stopwords off each label's trigger, shifting positions and offsets
	 * to match, and removes labels made only of stopwords; inner stopwords stay. Example: snippet
	 * 'der Sauron' at offsets 20..30, with 'der' a stopword: the first and last kept token is 1,
	 * the start position moves up by one, and the offsets become 24..30.
	 */
	protected void trimStopwords(LinkedList<EntityLabel> lFinalEntityLabels, String text2check)
	{
		StandardTokenizingAnalyzer standardTokenizingAnalyzer = new StandardTokenizingAnalyzer();
		Iterator<EntityLabel> itFinalResults = lFinalEntityLabels.iterator();
		while (itFinalResults.hasNext())
		{
			EntityLabel resultEntityLabel = itFinalResults.next();
			int iIndexFirstNonStop = -1;
			int iStartOffsetFirstNonStop = -1;
			int iEndOffsetLastNonStop = -1;
			// Starts at 0 but is only used once a non-stopword has been found.
			int iIndexLastNonStop = 0;
			// The trigger is re-read from the original text, so token offsets are relative to the
			// label's start offset.
			String strOriginTextSnippet = text2check.substring(resultEntityLabel.startOffset, resultEntityLabel.endOffsetExclusive);

			// find the first and the last token of the original snippet that are no stopwords
			List<TextToken> lTextTriggerTokens = LuceneUtilz.analyzeText("", strOriginTextSnippet, standardTokenizingAnalyzer, 1000);
			String[] aTextTriggerPosTokens = resultEntityLabel.textTriggerTermPOS.split("\\s");
			int i = 0;
			for (TextToken textTriggerToken : lTextTriggerTokens)
			{
				String strTextTriggerToken = textTriggerToken.text();
				List<TextToken> lAnalyzedTextTriggerToken = LuceneUtilz.analyzeText("", strTextTriggerToken, m_hsField2Analyzer.get(IndexAtts.labelAnalyzedRemovedStopwords), 1);

				if (!lAnalyzedTextTriggerToken.isEmpty())
				{
					if (iIndexFirstNonStop == -1)
					{
						iIndexFirstNonStop = i;
						iStartOffsetFirstNonStop = textTriggerToken.startOffset();
					}

					iIndexLastNonStop = i;
					iEndOffsetLastNonStop = textTriggerToken.endOffset();
				}

				i++;
			}

			// only remove leading and ending stop words
			if (iIndexFirstNonStop == -1)
				itFinalResults.remove();
			else if ((iIndexFirstNonStop > 0 || iIndexLastNonStop + 1 < lTextTriggerTokens.size()))
			{
				// Tokens and tags from the first to the last kept token are rejoined with single
				// spaces.
				StringBuilder strbNewTextTrigger = new StringBuilder();
				StringBuilder strbNewTextTriggerPos = new StringBuilder();
				for (int z = iIndexFirstNonStop; z <= iIndexLastNonStop; z++)
				{
					strbNewTextTrigger.append(lTextTriggerTokens.get(z).text()).append(' ');
					strbNewTextTriggerPos.append(aTextTriggerPosTokens[z]).append(' ');
				}
				resultEntityLabel.textTrigger = strbNewTextTrigger.toString().trim();
				resultEntityLabel.textTriggerTermPOS = strbNewTextTriggerPos.toString().trim();
				resultEntityLabel.startPosition += iIndexFirstNonStop;
				// The end position moves back by the number of trailing stopwords, and the end
				// offset by the characters after the last kept token.
				resultEntityLabel.endPositionInclusive -= lTextTriggerTokens.size() - iIndexLastNonStop - 1;
				resultEntityLabel.startOffset += iStartOffsetFirstNonStop;
				resultEntityLabel.endOffsetExclusive -= strOriginTextSnippet.length() - iEndOffsetLastNonStop;
			}
		}
	}
}
