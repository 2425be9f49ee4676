/*
 * Builds a named-entity index for entity linking from a Wikidata JSON dump by reading the same
 * dump twice. main parses the command-line flags and calls the file-based createNamedEntityDB,
 * which opens the input twice (decompressing when the name ends in ".gz"), reads the two config
 * files into strings, then runs preprocess on the first stream and the stream-based
 * createNamedEntityDB on the second. preprocess creates a temporary on-disk MapDB and fills its
 * "id2names" tree map with each item's English label values followed by its alias values. The
 * second pass reads that map through the static db field, so preprocess must run first; it writes
 * one index entry per named item with label, synonyms, description, P31 type ids, resolved type
 * names and images.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.LoggerFactory;

public class NamedEntityDataCreator4WikidataJson {
	/**
	 * Shared state between the two passes: preprocess assigns it and the stream-based
	 * createNamedEntityDB reads "id2names" from it and closes it, so calling that method before
	 * preprocess fails at getTreeMap with a NullPointerException.
	 */
	private static DB db;

	/**
	 * Creates the 'named entity DB' (all nescessary indexes and other metadata for the
	 * immediate entity linking) from a Wikidata JSON dump. The id-to-names map filled by
	 * {@link #preprocess(String, InputStream)} must be available.
	 * <p>
	 * 
	 * @param strNamedEntityDBPath
	 * @param jsonInputStream
	 * @param strEntityTypes4HighFrqTerms
	 * @param strEmbeddingsConf
	 * @throws Exception
	 */
	public static void createNamedEntityDB(String strNamedEntityDBPath, InputStream jsonInputStream, String strEntityTypes4HighFrqTerms, String strEmbeddingsConf) throws Exception {
		long lStartTime = System.currentTimeMillis();

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDBPath);

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("copy file contents to disk");
		// The config contents are written into the output directory before the linker is created
		// on that directory.
		new File(strNamedEntityDBPath).mkdirs();
		FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
		FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDBPath + "/embeddings.conf");

		NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDBPath);

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity types (reading and writing)");

		// A mutable box is used because the parser callback is a lambda and cannot reassign a
		// local counter.
		ValueBox<Integer> iBox = new ValueBox<>(0);

		Map<String, Collection<String>> hsId2Names = db.getTreeMap("id2names");

		// The nested finally blocks make stopWriting run even if parsing throws, and close run
		// even if stopWriting throws.
		try {
		entityLinker.startWriting(true);

		// With attribute paths enabled, the callback's map is keyed by full JSON paths such as the
		// "$[0]..." keys read below, and each key can hold several values.
		new JsonObjectParser().setShowHandledMetadata(false).setSkipValuesBeyondExtractPathHops(5).setAttPathsInsteadOfAttNames(true).parse(jsonInputStream, hsAttName2Value -> {
			// 1 wikidata id
			String id = hsAttName2Value.getFirst("$[0].id");

			if (id == null)
				return;

			// 2 concept label and 3 synonyms, taken from the preprocessed id-to-names map
			Collection<String> colNames = hsId2Names.get(id);
			// Items that preprocess did not store, because they had neither label nor alias
			// values, are not indexed.
			if (colNames == null) {
				return;
			}
			// The label is removed below from a copy, so the map keeps the names for resolving
			// this item as the type of later items.
			colNames = new LinkedList<>(colNames);

			// 4 category (=type): P31
			Collection<String> colTypes = new LinkedList<>();
			// Each numeric id gets a "Q" prefix, so 5 becomes "Q5", matching the id keys of the
			// preprocessed map so the type lookup below can find it.
			LinkedList<String> l = (LinkedList<String>) hsAttName2Value.remove("$[0].claims.P31[0].mainsnak.datavalue.value.numeric-id");
			if (l != null) {
				int size = l.size();
				for (int i = 0; i < size; i++) {
					colTypes.add("Q" + l.removeFirst());
				}
			}
			// 5 image: P18
			Collection<String> colImages = hsAttName2Value.remove("$[0].claims.P18[0].mainsnak.datavalue.value");

			// 6 description
			Collection<String> colDescriptions = hsAttName2Value.remove("$[0].descriptions.en.value");

			MultiValueHashMap<String, String> hashMap = new MultiValueHashMap<>();

			// resolve the type ids to their names
			Collection<String> colTypeNames = new LinkedList<>();

			if (!colTypes.isEmpty()) {
				for (String typeId : colTypes) {
					// A type id missing from the map adds no names; a found type adds its label
					// and all its aliases.
					Collection<String> n = hsId2Names.get(typeId);

					if (n != null) {
						colTypeNames.addAll(n);
					}
				}
			}

			// add all the names
			for (String str : colNames) {
				// All names, the label included, go into "labelTokenized", because the label is
				// only removed from colNames afterwards.
				hashMap.add("labelTokenized", str);
			}

			if (!colTypeNames.isEmpty()) {
				for (String str : colTypeNames) {
					hashMap.add("typeName", str);
				}
			}

			if (colImages != null) {
				for (String str : colImages) {
					hashMap.add("image", str);
				}
			}

			// the first name is the label, the remaining ones are synonyms
			Iterator<String> ite = colNames.iterator();
			// The label comes first because preprocess appended aliases after the label values;
			// for an item with only aliases, the first alias serves as label, and after the
			// removal colNames holds only the synonyms.
			String strLabel = ite.next();
			ite.remove();

			String strDescription = "";

			if (colDescriptions != null) {
				// Only the first description value is used; without one the description stays the
				// empty string.
				strDescription = colDescriptions.iterator().next();
			}

			System.out.println("\nhobba: " + strLabel + " - " + id + " - " + colTypes + " - " + strDescription + " - " + colNames
					+ "\nhash map: " + hashMap);

			entityLinker.addEntity2Index(id, strLabel, colNames, strDescription, colTypes, hashMap);

			// Counts only the items that reached the index, not every parsed object.
			iBox.setValue(iBox.getValue() + 1);

			if (iBox.getValue() % 10000 == 0)
				LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");
		});

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");

		} finally {
			try {
				entityLinker.stopWriting();
			} finally {
				entityLinker.close();
			}
		}

		// Closing the DB also removes its temporary files, since preprocess created it with
		// deleteFilesAfterClose.
		db.close();

		StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator4WikidataJson.class);
		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("finished");
	}

	/**
	 * Handles all the necessary input/output stuff of
	 * {@link #createNamedEntityDB(String, InputStream, String, String)}.
	 * @param strNamedEntityDataPath
	 * @param strJsonInputFileName
	 * @param strEntityTypes4HighFrqTermsFileName
	 * @param strEmbeddingsConfFileName
	 * @throws Exception
	 */
	public static void createNamedEntityDB(String strNamedEntityDataPath, String strJsonInputFileName, String strEntityTypes4HighFrqTermsFileName, String strEmbeddingsConfFileName) throws Exception {

		// A missing argument is reported on stderr and the method returns without throwing, so
		// main ends normally.
		if (strNamedEntityDataPath == null || strJsonInputFileName == null || strEntityTypes4HighFrqTermsFileName == null || strEmbeddingsConfFileName == null) {
			System.err.println("Error: You have to specify all input files");
			return;
		}

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Output file path: \n" + strNamedEntityDataPath);
		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Input file path:\n" + strJsonInputFileName + "\n" + strEntityTypes4HighFrqTermsFileName + "\n" + strEmbeddingsConfFileName + "\n");

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Current working path: " + new File(".").getAbsolutePath());

		// the input is read twice: once for preprocessing, once for indexing
		InputStream jsonInputStream;
		InputStream jsonInputStream2;

		// Two separate streams are opened because the parser consumes its stream, and the second
		// pass must read the dump again from the start.
		if (strJsonInputFileName.endsWith(".gz")) {
			jsonInputStream = new GZIPInputStream(new FileInputStream(strJsonInputFileName));
			jsonInputStream2 = new GZIPInputStream(new FileInputStream(strJsonInputFileName));
		} else {
			jsonInputStream = new FileInputStream(strJsonInputFileName);
			jsonInputStream2 = new FileInputStream(strJsonInputFileName);
		}

		try {
			String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
			String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);
			// preprocess must finish before the second call, which looks up names in the map it
			// fills.
			preprocess(strNamedEntityDataPath, jsonInputStream);
			createNamedEntityDB(strNamedEntityDataPath, jsonInputStream2, strEntityTypes4HighFrqTerms, strEmbeddingsConf);
		} finally {
			jsonInputStream.close();
			jsonInputStream2.close();
		}
	}

	// a short single-word synonym of a multi-word label is only accepted if it looks like an abbreviation
	protected static boolean isNiceSynonym(String strLabel, String strSynonym) {
		// Only a single-word synonym of a multi-word label whose length is at most 40% of the
		// label's goes to the stricter check, for example label "Bundesrepublik Deutschland" (26
		// chars) and synonym "BRD" (3/26 ≈ 0.12); all other pairs are accepted.
		boolean bMultiLabel = strLabel.contains(" ");
		boolean bMultiSynonym = strSynonym.contains(" ");
		boolean bSmallSynonym = ((float) strSynonym.length() / strLabel.length()) <= 0.4f;

		if (!bMultiLabel || bMultiSynonym || !bSmallSynonym) {
			return true;
		} else {
			// Synonyms shorter than three characters fail the stricter check outright.
			if (strSynonym.length() < 3)
				return false;

			boolean bSynonymIsAbbrevation = false;

			// Positions 1 to 4 are examined (the first character is ignored): "BRD" passes because
			// 'R' is uppercase, while "brd" has no uppercase letter or dot there and is rejected.
			for (int i = 1; i < 5 && strSynonym.length() > i; i++) {
				bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
			}

			return bSynonymIsAbbrevation;
		}
	}

	public static void main(String[] args) throws Exception {
		String strHelpText = "NamedEntityDataCreator4WikidataJson -o <outputDirPath> -i <inputFilePath> -et <entityTypes4HighFrqTermsFileName> -em <embeddingsConfFileName>\n" +
				"Options:\n" +
				"  -h/--help: this text\n" +
				"  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be 'GlobalConstants.strAppBasePath'\n" +
				"                     plus the given, relative parameter path\n" +
				"  -i <inputFilePath> the file with the json entities to import\n" +
				"  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t\n" +
				"  -em <embeddingsConfFileName> the path to the text embeddings configuration\n\n" +
				"Example entity json file:\n\n" +
				"[\n" +
				"{\n" +
				"    \"id\":\"bla\",\n" +
				"    \"label\":\"Kanne\",\n" +
				"    \"synonyms\":[\"Teekanne\", \"Kaffeekanne\", \"Gießkanne\", \"Ölkanne\"],\n" +
				"    \"description\":\"Eine Kanne ist ein Gefäß in dem in der Regel Flüssigkeiten ausgegossen werden. In der Regel ist diese nicht zu verschließen, weshalb die Aufbewahrung darin nicht so günstig ist.\",\n" +
				"    \"material\":\"ein bleliebiges Material\",\n" +
				"    \"durchsichtig\": \"kommt drauf an\"\n" +
				"},\n" +
				"\n" +
				"{\n" +
				"    \"id\":\"bla1\",\n" +
				"    \"label\":\"Fenster\",\n" +
				"    \"synonyms\":[\"Guckloch\"],\n" +
				"    \"description\":\"Ein Fenster ist in einer Wand zum raus - aber weniger zum reinschauen.\",\n" +
				"    \"material\":\"Glas\",\n" +
				"\n" +
				"    \"durchsichtig\": \"immer\"\n" +
				"}\n" +
				"]\n";

		// Four flags with one value each make eight arguments, the most accepted.
		if (args.length < 1 || args.length > 8) {
			System.out.println(strHelpText);
			return;
		}

		String strNamedEntityDataOutputPath = null;
		String strJsonInputFileName = null;
		String strEntityTypes4HighFrqTermsFileName = null;
		String strEmbeddingsConf = null;

		System.out.println("before loop");
		for (int i = 0; i < args.length; i++) {

			if ("-h".equals(args[i]) || "--help".equals(args[i])) {
				System.out.println(strHelpText);
				return;
			} else if ("-o".equals(args[i])) {
				// Each value flag requires a following argument, otherwise the help text is
				// printed and the program stops.
				if (args.length < i + 1 + 1) {
					System.out.println("you must specify a path for parameter '-o'" + strHelpText);
					return;
				}
				strNamedEntityDataOutputPath = args[i + 1];
				// A relative output path is resolved against GlobalConstants.strAppBasePath rather
				// than the working directory.
				if (!new File(strNamedEntityDataOutputPath).isAbsolute())
					strNamedEntityDataOutputPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataOutputPath;
			} else if ("-i".equals(args[i])) {
				if (args.length < i + 1 + 1) {
					System.out.println("you must specify a file name for parameter '-i'" + strHelpText);
					return;
				}
				strJsonInputFileName = args[i + 1];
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

		// Flags that were not given stay null, and the called method then prints an error instead
		// of building anything.
		createNamedEntityDB(strNamedEntityDataOutputPath, strJsonInputFileName, strEntityTypes4HighFrqTermsFileName, strEmbeddingsConf);
	}

	protected static void preprocess(String strNamedEntityDBPath, InputStream jsonInputStream) throws Exception {
		long lStartTime = System.currentTimeMillis();

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("Named entity data path: " + strNamedEntityDBPath);

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("copy file contents to disk");
		new File(strNamedEntityDBPath).mkdirs();

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("\nstart loading named entity types (reading and writing)");

		ValueBox<Integer> iBox = new ValueBox<>(0);

		// The temporary map lives in a file inside the output directory, with transactions off and
		// asynchronous writes; it is closed on JVM shutdown and its files are deleted once closed.
		db = DBMaker.newFileDB(new File(strNamedEntityDBPath + "/tempMapDbRemoveMeIfYouSeeMe"))
				.closeOnJvmShutdown()
				.asyncWriteEnable()
				.deleteFilesAfterClose()
				.transactionDisable()
				.mmapFileEnableIfSupported()
				.make();
		Map<String, Collection<String>> hsId2Names = db.getTreeMap("id2names");

		new JsonObjectParser().setShowHandledMetadata(false).setSkipValuesBeyondExtractPathHops(3).setAttPathsInsteadOfAttNames(true).parse(jsonInputStream, hsAttName2Value -> {
			String id = hsAttName2Value.getFirst("$[0].id");

			if (id == null)
				return;

			// 2 concept label and 3 synonyms
			Collection<String> colAliases = hsAttName2Value.remove("$[0].aliases.en[0].value");
			Collection<String> colLabels = hsAttName2Value.remove("$[0].labels.en.value");

			// Label values come first with alias values appended to that same collection; without
			// labels the aliases alone are used, and with neither the item is skipped.
			Collection<String> names = colLabels == null ? colAliases : colLabels;
			if (colAliases != null && colLabels != null)
				names.addAll(colAliases);

			if (names == null) {
				return;
			}

			// Items are keyed by their Wikidata id, which the second pass uses both to find an
			// item's own names and to resolve its P31 types.
			hsId2Names.put(id, names);

			iBox.setValue(iBox.getValue() + 1);

			if (iBox.getValue() % 10000 == 0)
				LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue())
						+ " entities");
		});

		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("added " + StringUtils.beautifyNumber(iBox.getValue()) + " entities");

		StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator4WikidataJson.class);
		LoggerFactory.getLogger(NamedEntityDataCreator.class).info("finished");
	}
}
