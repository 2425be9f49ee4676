/*
 * Command-line tool that reads the live documents of a Lucene index and runs the entity linker
 * over one source field of each. Each document is written back with extra fields for the found
 * entity ids, labels and types. main parses and checks the flags, then opens a reader on the
 * source and a writer on the target, which is the same directory when -o is absent. It initializes
 * the linker once and hands each document to performExctraction, which adds the fields and the
 * document to the writer. Changes are committed only after the whole loop, and any failure rolls
 * the writer back.
 */
package de.dfki.sds.lodex.util;

import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.MultiNamedEntityLinker;
import de.dfki.sds.lodex.NamedEntityLinker;
import de.dfki.sds.lodex.lucene.TextWithTermVectorOffsetsField;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.slf4j.LoggerFactory;

/**
 * A simple command-Line tool to extend existing lucene indices with recognized
 * entities.
 */
public class LuceneIndexNerPostprocessor
{

	public static void main(String[] args) throws Exception
	{
		if (args.length == 0 || args[0].equals("-?") || args[0].equals("-h") || args[0].equals("--help"))
		{
			System.out.println("Adds additional attributes with recognized entities to an lucene index\n -i <index>  the source index"
				+ "\n [-o <outputIndex>] optional. If specified, a new index will be created, with all data from the source index plus the additional entity data.\n"
				+ "                              The source index will be not modified in this case.\n [-b <numberOfDocs>] optional. If specified, the process will stop after the specified number of documents. This is for testing purposes.\n -a <sourceAttributeName> <targetAttributeName4Ids> <targetAttributeName4Labels> <targetAttributeName4Types> <vocabularyId> <true|false (fuzzy)> <none|fallback|only (embeddings)> <true|false (stopwordRemoval)> <true|false (ignoreAllHighFrqTerms)>\n\n Example: LuceneIndexNerPostprocessor -i ~/sourceIndex -o ~/targetIndex -a body concepts conceptTypes ger true false false\n - If you have spaces in attribute names, vocabularyId or index paths, use %20 instead. (the Strings are not URL encoded, just %20 will be replaced by a space).\n - If you set a target attributes name to 'false', it won't be generated, nor the values will be loaded from the underlying NER index. This is for performance reasons.");
			System.out.println();
			return;
		}
		
		
		
		String strSourceIndex = null;
		String strTargetIndex = null;
		String strSourceAtt = null;
		String strTargetAtt4Ids = null;
		String strTargetAtt4Labels = null;
		String strTargetAtt4Types = null;
		String strVocabularyId = null;
		boolean bFuzzy = false;
		NamedEntityLinker.EmbeddingsMode embeddings = NamedEntityLinker.EmbeddingsMode.none;
		boolean bStopwordRemoval = false;
		boolean bIgnoreAllHighFrqTerms = false;
		int iNumberOfDocs = Integer.MAX_VALUE;
		
		// read arguments
		for(int i = 0; i < args.length; i++)
		{
			// Each flag advances i past the values it consumes, -a by nine. A flag at the end
			// without enough values ends in an ArrayIndexOutOfBoundsException, unknown arguments
			// are skipped, and a repeated flag overwrites the earlier one.
			String strArg = args[i];
			if (strArg.equals("-i"))
			{
				i ++;
				strSourceIndex = args[i].replace("%20", " ");
			}
			else if (strArg.equals("-o"))
			{
				i ++;
				strTargetIndex = args[i].replace("%20", " ");
			}
			else if (strArg.equals("-b"))
			{
				i ++;
				iNumberOfDocs = Integer.valueOf(args[i]);
			}
			else if (strArg.equals("-a"))
			{
				i ++;
				strSourceAtt = args[i].replace("%20", " ");
				i ++;
				strTargetAtt4Ids = args[i].replace("%20", " ");
				i ++;
				strTargetAtt4Labels = args[i].replace("%20", " ");
				i ++;
				strTargetAtt4Types = args[i].replace("%20", " ");
				i ++;
				strVocabularyId = args[i].replace("%20", " ");
				i ++;
				// parseBoolean yields true only for "true" in any letter case, so a typo means
				// false; valueOf below needs an exact EmbeddingsMode constant name such as none,
				// or throws IllegalArgumentException.
				bFuzzy = Boolean.parseBoolean(args[i]);
				i ++;
				embeddings = NamedEntityLinker.EmbeddingsMode.valueOf(args[i]);
				i ++;
				bStopwordRemoval = Boolean.parseBoolean(args[i]);
				i ++;
				bIgnoreAllHighFrqTerms = Boolean.parseBoolean(args[i]);
			}
		}
		
		
		if (strSourceIndex == null)
		{
			System.err.println("You have to specify the source index");
			return;
		}
		
		if (strSourceAtt == null)
		{
			System.err.println("You have to specify the source attribute");
			return;
		}
		
		if (strTargetAtt4Ids == null)
		{
			System.err.println("You have to specify the target attribute for the entity ids");
			return;
		}
		
		if (strTargetAtt4Labels == null)
		{
			System.err.println("You have to specify the target attribute for the entity labels");
			return;
		}
		
		if (strTargetAtt4Types == null)
		{
			System.err.println("You have to specify the target attribute for the entity types");
			return;
		}
		
		if (strVocabularyId == null)
		{
			System.err.println("You have to specify the target attribute for the vocabulary id");
			return;
		}
		
		// Without -o the source index is rewritten in place, which also changes the open mode and
		// the meaning of -b below.
		if (strTargetIndex == null)
		{
			strTargetIndex = strSourceIndex;
		}
		

		
		
		
		// open index
		NIOFSDirectory sourceDirectory = new NIOFSDirectory(new File(strSourceIndex).toPath());
		DirectoryReader reader = DirectoryReader.open(sourceDirectory);
		
		IndexWriter indexWriter = null;

		NIOFSDirectory directory = new NIOFSDirectory(new File(strTargetIndex).toPath());
		try
		{
		IndexWriterConfig config = new IndexWriterConfig(NamedEntityLinker.indexAnalyzer);
		// For a separate target, CREATE_OR_APPEND creates a new index if none exists and appends to
		// it otherwise. In place, CREATE replaces the content; the open reader keeps its snapshot.
		config.setOpenMode(strTargetIndex.equals(strSourceIndex) ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		indexWriter = new IndexWriter(directory, config);
		
		
		
		// iterate all existing documents
		Bits liveDocs = MultiBits.getLiveDocs(reader);
		// maxDoc also counts deleted slots, hence the approximate figure in the log; the live-docs
		// bits are null when the index has no deletions, which the loop checks before filtering.
		int iDocCount = reader.maxDoc();

		LoggerFactory.getLogger(LuceneIndexNerPostprocessor.class).info("will process ~" + StringUtils.beautifyNumber(iDocCount) + " documents");
		

		// init NER
		MultiNamedEntityLinker linker = new MultiNamedEntityLinker();
		linker.init();
		
		// Only entity fields whose target attribute is not "false" are requested from the linker,
		// e.g. a labels target of "false" loads id and type but not labelAsKeyword.
		HashSet<String> sEntityAtts2Load = new HashSet<>();
		if (!"false".equalsIgnoreCase(strTargetAtt4Ids))
		{
			sEntityAtts2Load.add("id");
		}
		if (!"false".equalsIgnoreCase(strTargetAtt4Labels))
		{
			sEntityAtts2Load.add("labelAsKeyword");
		}
		if (!"false".equalsIgnoreCase(strTargetAtt4Types))
		{
			sEntityAtts2Load.add("type");
		}
		

		// The box lets performExctraction add to one running entity total across calls.
		ValueBox<Long> lEntitiesFound = new ValueBox(0L);
		
		
		// process each document
		for (int i = 0; i < iDocCount && (i < iNumberOfDocs || strTargetIndex.equals(strSourceIndex)); i++)
		{
			if (liveDocs != null && !liveDocs.get(i))
			{
				continue;
			}
			
			Document doc = reader.document(i);
			// In place, the documents beyond -b stay in the rewritten index as they are.
			if (i >= iNumberOfDocs)
			{
				indexWriter.addDocument(doc);
				continue;
			}
			
			performExctraction(doc, strSourceAtt, linker, strVocabularyId, bFuzzy, embeddings, bStopwordRemoval, bIgnoreAllHighFrqTerms, sEntityAtts2Load, lEntitiesFound, strTargetAtt4Ids, strTargetAtt4Labels, strTargetAtt4Types, indexWriter, i);
			
			if(StringUtils.nullOrWhitespace(doc.get(strSourceAtt)))
			{
				continue;
			}
			
			
			
		}

		LoggerFactory.getLogger(LuceneIndexNerPostprocessor.class).info("will commit and close");

		// persist changes and close.
		indexWriter.commit();
		// Nothing added is visible in the target until this commit.
		indexWriter.close();
		}
		catch (Throwable e)
		{
			if (indexWriter != null)
			{
				// rollback discards everything added since the writer opened and closes it, so a
				// failed in-place run leaves the last committed index as it was.
				indexWriter.rollback();
			}
			throw e;
		}
		finally
		{
			reader.close();
			directory.close();
			sourceDirectory.close();
		}
		
		
		LoggerFactory.getLogger(LuceneIndexNerPostprocessor.class).info("...finished");

	}
	
	/**
	 * Adds the entity fields to one document and writes it; i is the document number, used only
	 * for the progress log.
	 */
	protected static void performExctraction(Document doc, String strSourceAtt, MultiNamedEntityLinker linker, String strVocabularyId, boolean bFuzzy, NamedEntityLinker.EmbeddingsMode embeddings, boolean bStopwordRemoval, boolean bIgnoreAllHighFrqTerms, Set<String> sEntityAtts2Load, ValueBox<Long> lEntitiesFound, String strTargetAtt4Ids, String strTargetAtt4Labels, String strTargetAtt4Types, IndexWriter indexWriter, int i) throws Exception
	{
		// join all attribute values into one string
		StringBuilder str = new StringBuilder();
		// Each value is followed by a space, e.g. "foo" and "bar" become "foo bar "; a document
		// without the field yields an empty string, which is still passed to the linker, and the
		// document is still re-added.
		for(String strPart : doc.getValues(strSourceAtt))
		{
			str.append(strPart).append(" ");
		}
		
		// run extraction
		boolean bOverlappingEntities = true;
		// Overlapping entities are requested, the fuzzy, embeddings, stopword and high-frequency
		// options come straight from -a, and the entity attributes to load come from the set built
		// in main.
		MultiNamedEntityLinker.EntityExplained[] sEntities = linker.linkNamedEntities(strVocabularyId, str.toString(), bFuzzy, embeddings.toString(), null, bStopwordRemoval, bIgnoreAllHighFrqTerms, bOverlappingEntities, 1, 7, 50, null, sEntityAtts2Load, 1000);
		lEntitiesFound.setValue(lEntitiesFound.getValue() + sEntities.length);
		
		// expand entities to a list for the target attributes
		LinkedHashSet<String> sIds = new LinkedHashSet<>();
		LinkedHashSet<String> sLabels = new LinkedHashSet<>();
		LinkedHashSet<String> sTypes = new LinkedHashSet<>();
		
		for(MultiNamedEntityLinker.EntityExplained entity : sEntities)
		{
			sIds.add(entity.id);
			sLabels.add(entity.label);
			sLabels.addAll(Arrays.asList(entity.synonyms));
			sTypes.addAll(Arrays.asList(entity.types));
		}
		
		// add this infos to the document
		for(String strId : sIds)
		{
			// A target attribute of "false" ends its loop at the first value, so that field is
			// never added.
			if ("false".equalsIgnoreCase(strTargetAtt4Ids))
				break;
			// Ids and types are StringField values, indexed as single untokenized terms; labels
			// use the project's term-vector field type.
			doc.add(new StringField(strTargetAtt4Ids, strId, Field.Store.YES));
		}
		for(String strLabel : sLabels)
		{
			if ("false".equalsIgnoreCase(strTargetAtt4Labels))
				break;
			doc.add(new TextWithTermVectorOffsetsField(strTargetAtt4Labels, strLabel, Field.Store.YES));
		}
		for(String strType : sTypes)
		{
			if ("false".equalsIgnoreCase(strTargetAtt4Types))
				break;
			doc.add(new StringField(strTargetAtt4Types, strType, Field.Store.YES));
		}
		
		// In place, CREATE has cleared the target, so adding the enriched copy replaces the
		// original rather than duplicating it.
		indexWriter.addDocument(doc);
		// Logs at documents 0, 10000, 20000 and so on when that slot is live; the average is
		// integer division by i + 1, e.g. 25000 entities at i = 10000 gives 2.
		if (i % 10000 == 0)
		{
			LoggerFactory.getLogger(LuceneIndexNerPostprocessor.class).info("processed " + StringUtils.beautifyNumber(i + 1) + " documents, extracted in average " + (lEntitiesFound.getValue() / (i + 1)) + " entities/doc");
		}
	}

}
