/*
 * Builds a named-entity index from four semicolon-separated DBpedia CSV inputs (types, labels,
 * abstracts, synonyms), each with a header row that is skipped. Entities are merged by id in a
 * temporary disk-backed MapDB tree map. The types file is read first and is the only one that
 * creates entries; labels, abstracts and synonyms only enrich ids already present. Afterwards
 * every merged entity with a non-blank label and id is handed to NamedEntityLinker. main turns
 * command-line options into file names, and the file-name overload opens the readers and delegates
 * to the Reader overload.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.LoggerFactory;

public class NamedEntityDataCreator4DbPediaCsv {

	/**
	 * Callers hand over the four readers, and this method closes all of them in its finally block
	 * whether or not loading succeeds. The two string parameters are file contents, not file
	 * names, and are written into the output directory.
	 */
	public static void createNamedEntityDB(String strNamedEntityDBPath, Reader labelsReader,
			Reader abstractsReader, Reader typesReader, Reader synonymsReader,
			String strEntityTypes4HighFrqTerms, String strEmbeddingsConf) throws Exception
	{
		long lStartTime = System.currentTimeMillis();
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("Named entity data path: " + strNamedEntityDBPath);
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("copy file contents to disk");
		// The output directory must exist before the two configuration files and the MapDB file
		// are created inside it.
		new File(strNamedEntityDBPath).mkdirs();
		FileUtilz.string2File(strEntityTypes4HighFrqTerms, strNamedEntityDBPath + "/entityTypes4HighFrqTerms.txt");
		FileUtilz.string2File(strEmbeddingsConf, strNamedEntityDBPath + "/embeddings.conf");
		NamedEntityLinker entityLinker = new NamedEntityLinker(strNamedEntityDBPath);
		DB db = null;
		try
		{

		// The staging map lives in a temporary file under the output directory and is removed when
		// the DB closes (deleteFilesAfterClose). Transactions are off, so an aborted run leaves no
		// recoverable state; it simply starts over.
		db = DBMaker.newFileDB(new File(strNamedEntityDBPath + "/tempMapDbRemoveMeIfYouSeeMe")).
				closeOnJvmShutdown().
				asyncWriteEnable().
				deleteFilesAfterClose().
				transactionDisable().
				mmapFileEnableIfSupported().
				make();
		// A tree map keeps keys sorted, so the final indexing loop visits entities in id order.
		Map<String, EntityExplained> hsId2Entity = db.getTreeMap("id2entity");

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("\nstart loading named entity types");

		// load TYPES
		CSVReader csvReader = new CSVReader(typesReader, ';');
		// The first row is a header and is discarded; the same skip is repeated for each of the
		// other three files.
		csvReader.readNext();
		String[] straLine;
		// FORMAT: id;type
		int i = 0;
		while ((straLine = csvReader.readNext()) != null) {
			// Rows with fewer than two cells are ignored, and cells beyond the second are never
			// read.
			if (straLine.length < 2)
				continue;

			String strId = decode(straLine[0]);
			String strType = decode(straLine[1]);
			EntityExplained entityExplained = hsId2Entity.get(strId);
			// A type row for an unseen id creates the entry, which is why types must be loaded
			// before the other files. Several rows for one id add several types to the same entry.
			if(entityExplained == null)
				entityExplained = new EntityExplained(strId);
			else
				entityExplained = new EntityExplained(entityExplained);
			entityExplained.types.add(strType);
			// The updated object is stored again with put so the map holds the added type; the
			// later loops write back their changes the same way.
			hsId2Entity.put(strId, entityExplained);

			i++;
			// Progress is logged every 10,000 rows, so a file of 25,000 rows logs at 10,000 and
			// 20,000, and the log after the loop reports the final 25,000.
			if(i % 10000 == 0)
			{
				LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");
			}
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity types for " + StringUtils.beautifyNumber(hsId2Entity.size()) + " entities");

		// load LABELS
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("\nstart loading named entity labels");
		csvReader.close();
		csvReader = new CSVReader(labelsReader, ';');
		csvReader.readNext();
		i = 0;
		while ((straLine = csvReader.readNext()) != null) {
			if (straLine.length < 2)
				continue;

			String strId = decode(straLine[0]);
			String strLabel = decode(straLine[1]);
			EntityExplained entityExplained = hsId2Entity.get(strId);
			// Labels for ids that never appeared in the types file are dropped and not counted.
			if(entityExplained == null)	// entity without type
				continue;

			// If an id has several label rows, the last one read wins.
			entityExplained.label = strLabel;
			hsId2Entity.put(strId, entityExplained);

			i++;
			if(i % 10000 == 0)
			{
				LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity labels");
			}
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity labels");

		// load ABSTRACTS
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("\nstart loading named entity abstracts");
		csvReader.close();
		csvReader = new CSVReader(abstractsReader, ';');
		csvReader.readNext();
		i = 0;
		while ((straLine = csvReader.readNext()) != null) {
			if (straLine.length < 2)
				continue;

			String strId = decode(straLine[0]);
			String strDescTerms = decode(straLine[1]);
			EntityExplained entityExplained = hsId2Entity.get(strId);
			if(entityExplained == null)	// entity without type
				continue;

			// The decoded second cell becomes the entity's textTrigger; later rows for the same id
			// overwrite earlier ones.
			entityExplained.textTrigger = strDescTerms;
			hsId2Entity.put(strId, entityExplained);

			i++;
			if(i % 10000 == 0)
			{
				LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");
			}
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " entity abstracts");

		// load SYNONYM
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("\nstart loading synonyms");
		csvReader.close();
		csvReader = new CSVReader(synonymsReader, ';');
		csvReader.readNext();
		i = 0;
		while ((straLine = csvReader.readNext()) != null) {
			if (straLine.length < 2)
				continue;

			String strFreeBaseId = decode(straLine[0]);
			String strSynonym = decode(straLine[1]);
			// The synonym file's first cell is looked up in the same id map, so only typed
			// entities receive synonyms.
			EntityExplained entityExplained = hsId2Entity.get(strFreeBaseId);
			if(entityExplained == null)	// entity without type
				continue;

			String strLabel = entityExplained.label;

			// Unlike label and abstract, synonyms accumulate, but only those isNiceSynonym accepts
			// against the label loaded earlier.
			if(isNiceSynonym(strLabel, strSynonym)) {
				entityExplained.synonyms.add(strSynonym);
			}
			// The entry is written back even when the synonym was rejected, and the row still
			// counts toward the logged total.
			hsId2Entity.put(strFreeBaseId, entityExplained);

			i++;
			if(i % 10000 == 0)
			{
				LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");
			}
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("loaded " + StringUtils.beautifyNumber(i) + " synonyms");

		csvReader.close();

		// write index
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("start writing");
		entityLinker.startWriting(true);
		i = 0;
		for (EntityExplained entity : hsId2Entity.values())
		{

			// Entities that got no label row, or whose id is blank, are left out of the index.
			if(StringUtils.nullOrWhitespace(entity.label) || StringUtils.nullOrWhitespace(entity.id))
				continue;

			entityLinker.addEntity2Index(entity);
			i++;
			if(i % 10000 == 0)
			{
				LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("added " + StringUtils.beautifyNumber(i) + " entities");
			}
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("added " + StringUtils.beautifyNumber(i) + " entities");

		// stopWriting runs only on the success path; on an exception the finally block still
		// closes the linker.
		entityLinker.stopWriting();
		}
		finally
		{
			try
			{
				labelsReader.close();
				abstractsReader.close();
				typesReader.close();
				synonymsReader.close();
				entityLinker.close();
			}
			finally
			{
				// This sits in a nested finally so the MapDB file is closed, and therefore
				// deleted, even if closing a reader or the linker throws.
				if (db != null)
					db.close();
			}
		}

		// The elapsed time is logged only when the whole build completed without an exception.
		StopWatch.stopAndLogDistance(lStartTime, NamedEntityDataCreator4DbPediaCsv.class);
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("finished");
	}

	/**
	 *
	 * @param strNamedEntityDataPath the path where to write the named entity data
	 * @param strLabelsFileName filename of the DBpedia labels data
	 * @param strAbstractsFileName filename of the DBpedia abstracts data
	 * @param strTypesFileName filename of the DBpedia types, CSV data
	 * @param strSynonymsFileName filename of the synonyms data
	 * @param strEntityTypes4HighFrqTermsFileName filename of the entity types for the high frequent terms file
	 * @param strEmbeddingsConfFileName filename of the embeddings configuration file
	 */
	public static void createNamedEntityDB(String strNamedEntityDataPath, String strLabelsFileName,
			String strAbstractsFileName, String strTypesFileName, String strSynonymsFileName,
			String strEntityTypes4HighFrqTermsFileName, String strEmbeddingsConfFileName) throws Exception
	{
		// The output path and all six input files are required.
		if (strNamedEntityDataPath == null || strLabelsFileName == null || strAbstractsFileName == null || strTypesFileName == null || strSynonymsFileName == null
				|| strEntityTypes4HighFrqTermsFileName == null || strEmbeddingsConfFileName == null) {
			// A missing argument is reported on stderr and the method returns normally rather than
			// throwing, so callers get no exception for it.
			System.err.println("Error: You have to specify all input files");
			return;
		}

		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("Output file path: \n" + strNamedEntityDataPath);
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("Input file paths:\n"
				+ strLabelsFileName + "\n" + strAbstractsFileName + "\n" + strTypesFileName + "\n" + strSynonymsFileName
				+ "\n" + strEntityTypes4HighFrqTermsFileName + "\n");
		// Relative input file names are opened against this working directory; only the output
		// path gets the base-path treatment, and that happens in main.
		LoggerFactory.getLogger(NamedEntityDataCreator4DbPediaCsv.class).info("Current working path: " + new File(".").getAbsolutePath());
		Reader labelsReader = null;
		Reader abstractsReader = null;
		Reader typesReader = null;
		Reader synonymsReader = null;
		try
		{
		// A ".gz" suffix selects gzip decompression, and every input, compressed or not, is
		// decoded as UTF-8.
		if(strLabelsFileName.endsWith(".gz"))
		{
			labelsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strLabelsFileName)), StandardCharsets.UTF_8);
		} else {
			labelsReader = new InputStreamReader(new FileInputStream(strLabelsFileName), StandardCharsets.UTF_8);
		}
		if(strAbstractsFileName.endsWith(".gz"))
		{
			abstractsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strAbstractsFileName)), StandardCharsets.UTF_8);
		} else {
			abstractsReader = new InputStreamReader(new FileInputStream(strAbstractsFileName), StandardCharsets.UTF_8);
		}
		if(strTypesFileName.endsWith(".gz"))
		{
			typesReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strTypesFileName)), StandardCharsets.UTF_8);
		} else {
			typesReader = new InputStreamReader(new FileInputStream(strTypesFileName), StandardCharsets.UTF_8);
		}
		if(strSynonymsFileName.endsWith(".gz"))
		{
			synonymsReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(strSynonymsFileName)), StandardCharsets.UTF_8);
		} else {
			synonymsReader = new InputStreamReader(new FileInputStream(strSynonymsFileName), StandardCharsets.UTF_8);
		}
		// These two files are read whole into strings, which the Reader overload writes into the
		// output directory.
		String strEntityTypes4HighFrqTerms = FileUtilz.file2String(strEntityTypes4HighFrqTermsFileName);
		String strEmbeddingsConf = FileUtilz.file2String(strEmbeddingsConfFileName);

		createNamedEntityDB(strNamedEntityDataPath, labelsReader, abstractsReader, typesReader, synonymsReader, strEntityTypes4HighFrqTerms, strEmbeddingsConf);
		}
		finally
		{
			// Each reader is checked for null because an open may have failed partway, leaving
			// later readers unset.
			if (labelsReader != null)
				labelsReader.close();
			if (abstractsReader != null)
				abstractsReader.close();
			if (typesReader != null)
				typesReader.close();
			if (synonymsReader != null)
				synonymsReader.close();
		}
	}

	/**
	 * Blank or null cells are returned unchanged. Otherwise every "%FF" becomes "%25" first, which
	 * decodes to a literal '%', then the cell is URL-decoded as UTF-8, so "Caf%C3%A9" gives "Café"
	 * and a literal '+' becomes a space.
	 */
	public static String decode(String strCsvCellValue) {
		if(StringUtils.nullOrWhitespace(strCsvCellValue))
			return strCsvCellValue;

		// %FF stands for an escaped '%'
		strCsvCellValue = strCsvCellValue.replace("%FF", "%25");

		// A cell with a malformed escape makes URLDecoder throw IllegalArgumentException, which
		// propagates out and aborts the whole load.
		return URLDecoder.decode(strCsvCellValue, StandardCharsets.UTF_8);
	}

	/**
	 * Returns true at once unless the label has a space, the synonym has none, and the synonym is
	 * at most 40% of the label's length. Only such short single-word synonyms of multi-word labels
	 * are filtered further. An empty label has no space, so it is accepted before the float
	 * division's result matters.
	 */
	protected static boolean isNiceSynonym(String strLabel, String strSynonym) {

		boolean bMultiLabel = strLabel.contains(" ");
		boolean bMultiSynonym = strSynonym.contains(" ");
		boolean bSmallSynonym = (float) strSynonym.length() / strLabel.length() <= 0.4f;

		if (!bMultiLabel || bMultiSynonym || !bSmallSynonym)
			return true;

		// Short synonyms of one or two characters are rejected once they reach this stricter
		// check.
		if(strSynonym.length() < 3) {
			return false;
		}

		/**
		 * label: "International Alliance of Theatrical Stage Employees"
		 * not like:
		 *   "Stage Employees",
		 *   "Employees",
		 *   "Theatrical Stage Employees"
		 * but like:
		 *   "IATSE",
		 *   "I.A.T.S.E."
		 */
		boolean bSynonymIsAbbrevation = false;
		// The check covers characters 1 to 4, skipping the first. Against the 52-character label
		// in the comment above, "IATSE" (5/52 ≈ 0.10) passes because 'A' at index 1 is uppercase.
		// "Employees" (9/52 ≈ 0.17) fails because 'm', 'p', 'l' and 'o' are neither uppercase nor
		// '.'.
		for (int i = 1; strSynonym.length() > i && i < 5; i++) {
			bSynonymIsAbbrevation = bSynonymIsAbbrevation || Character.isUpperCase(strSynonym.charAt(i)) || strSynonym.charAt(i) == '.';
		}

		return bSynonymIsAbbrevation;
	}

	public static void main(String[] args) throws Exception {

		String strHelpText = "NamedEntityDataCreator4DbPediaCsv"
				+ " -o <outputDirPath> -l <labelsFileName> -a <abstractsFileName> -t <typesFileName> -sy <synonymsFileName>\n"
				+ " -et <entityTypes4HighFrqTermsFileName> -em <embeddingsConfFileName>\n"
				+ "Options:\n"

				+ "  -h/--help: this text\n"
				+ "  -o <outputDirPath> the directory where to write the output data. In the case you specify a relative path, the final path will be 'GlobalConstants.strAppBasePath'\n"
				+ "        plus the given, relative parameter path\n"
				+ "  -l <labelsFileName> the file with the entity labels\n"
				+ "  -a <abstractsFileName> the file with the entity abstracts\n"
				+ "  -t <typesFileName> the file with the entity types\n"
				+ "  -sy <synonymsFileName> the file with the synonyms\n"
				+ "  -et <entityTypes4HighFrqTermsFileName> the file with the entity types that indicates an entity in the case of an high frequent term. Types are defined with -t\n"
				+ "  -em <embeddingsConfFileName> the path to the text embeddings configuration\n"
		;

		// Fourteen is seven options, each with one value; no argument at all prints the help.
		if(args.length < 1 || args.length > 14)
		{
			System.out.println("invalid count of parameters: " + args.length);
			System.out.println(strHelpText);

			return;
		}

		// OUTPUT
		String strNamedEntityDataPath = null;
		// INPUT
		String strLabelsFileName = null;
		String strAbstractsFileName = null;
		String strTypesFileName = null;
		String strSynonymsFileName = null;
		String strEntityTypes4HighFrqTermsFileName = null;
		String strEmbeddingsConf = null;

		// Unrecognised arguments are skipped silently, and an option given twice keeps its last
		// value.
		for (int i = 0; i < args.length; i++)
		{

			if("-h".equals(args[i]) || "--help".equals(args[i])) {
				System.out.println(strHelpText);
				return;
			}

			if("-o".equals(args[i]))
			{
				// The check needs a value at index i + 1; for example, "-o" as the last of three
				// arguments has i = 2, and 3 < 4 triggers the message.
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a path for parameter '-o'" + strHelpText);

					return;
				}
				strNamedEntityDataPath = args[i + 1];
				if(!new File(strNamedEntityDataPath).isAbsolute())
				{
					// A relative output path is placed under GlobalConstants.strAppBasePath, so
					// "data/ne" becomes the base path plus "/data/ne".
					strNamedEntityDataPath = GlobalConstants.strAppBasePath + "/" + strNamedEntityDataPath;
				}
				continue;
			}

			if("-l".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a file name for parameter '-l'" + strHelpText);

					return;
				}
				strLabelsFileName = args[i + 1];
				i++;
				continue;
			}

			if("-a".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a file name for parameter '-a'" + strHelpText);

					return;
				}
				strAbstractsFileName = args[i + 1];
				i++;
				continue;
			}

			if("-t".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a path for parameter '-t'" + strHelpText);

					return;
				}
				strTypesFileName = args[i + 1];
				i++;
				continue;
			}

			if("-sy".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a path for parameter '-sy'" + strHelpText);

					return;
				}
				strSynonymsFileName = args[i + 1];
				i++;
				continue;
			}

			if("-et".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a path for parameter '-et'" + strHelpText);

					return;
				}
				strEntityTypes4HighFrqTermsFileName = args[i + 1];
				i++;
				continue;
			}

			if("-em".equals(args[i])) {
				if(args.length < i + 1 + 1 )
				{
					System.out.println("you must specify a path for parameter '-em'" + strHelpText);

					return;
				}
				strEmbeddingsConf = args[i + 1];
				i++;
				continue;
			}

		}

		// Options left out stay null, and the file-name overload then prints its error and
		// returns.
		createNamedEntityDB(strNamedEntityDataPath, strLabelsFileName, strAbstractsFileName, strTypesFileName,
				strSynonymsFileName, strEntityTypes4HighFrqTermsFileName, strEmbeddingsConf);

	}

}
