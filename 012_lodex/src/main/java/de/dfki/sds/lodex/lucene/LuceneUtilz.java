package de.dfki.sds.lodex.lucene;

import de.dfki.inquisitor.collections.TwoValuesBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Small helpers around Lucene analysis and term lookups.
 */
public class LuceneUtilz
{
	/**
	 * One analyzed token with its character offsets in the analyzed text (end exclusive).
	 */
	public record TextToken(String text, int startOffset, int endOffset)
	{
	}

	/**
	 * Runs the analyzer over the text and returns at most maxTokens tokens, in text order.
	 */
	public static List<TextToken> analyzeText(String strFieldName, String strText, Analyzer analyzer, int iMaxTokens)
	{
		List<TextToken> lTokens = new ArrayList<>();
		try (TokenStream tokenStream = analyzer.tokenStream(strFieldName, strText))
		{
			CharTermAttribute termAtt = tokenStream.addAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);
			tokenStream.reset();
			while (lTokens.size() < iMaxTokens && tokenStream.incrementToken())
				lTokens.add(new TextToken(termAtt.toString(), offsetAtt.startOffset(), offsetAtt.endOffset()));
			tokenStream.end();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return lTokens;
	}

	/**
	 * The first document holding the term (all its fields when fields2Load is null or empty), with its doc id, or null if there is none.
	 */
	public static TwoValuesBox<Document, Integer> getUniqueDocWithTerm(Term term, IndexSearcher searcher, Set<String> fields2Load)
	{
		try
		{
			TopDocs topDocs = searcher.search(new TermQuery(term), 1);
			if (topDocs.scoreDocs.length == 0)
				return null;

			int iDocId = topDocs.scoreDocs[0].doc;
			Document doc = fields2Load == null || fields2Load.isEmpty() ? searcher.doc(iDocId) : searcher.doc(iDocId, fields2Load);
			return new TwoValuesBox<>(doc, iDocId);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * At most maxDocs documents holding the term, restricted by the filter query if one is given.
	 */
	public static List<Document> getDocsWithTerm(Term term, Query filterOrNull, int iMaxDocs, IndexSearcher searcher, Set<String> fields2Load) throws IOException
	{
		Query query = new TermQuery(term);
		if (filterOrNull != null)
			query = new BooleanQuery.Builder().add(query, Occur.MUST).add(filterOrNull, Occur.FILTER).build();

		List<Document> lDocs = new ArrayList<>();
		for (ScoreDoc scoreDoc : searcher.search(query, iMaxDocs).scoreDocs)
			lDocs.add(fields2Load == null ? searcher.doc(scoreDoc.doc) : searcher.doc(scoreDoc.doc, fields2Load));
		return lDocs;
	}
}
