package de.dfki.sds.lodex;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Filters {@link StandardTokenizer} with {@link ICUFoldingFilter}, optional {@link StopFilter} and optionally joins all tokens into one keyword.
 * Also lowercases.
 */
public final class NamedEntityAnalyzer extends StopwordAnalyzerBase
{
	/** Default maximum allowed token length */
	public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;
	
	/**
	 * Max token length
	 */
	protected int m_iMaxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;
	
	/**
	 * Set maximum allowed token length
	 * @param length the new maximum length
	 */
	public void setMaxTokenLength(int length)
	{
		m_iMaxTokenLength = length;
	}
	
	/**
	 * On by default, so every field analysed with this class yields at most one token.
	 */
	protected boolean m_bAllTokens2FatKeyword = true;

	public boolean allTokens2FatKeyword()
	{
		return m_bAllTokens2FatKeyword;
	}

	public NamedEntityAnalyzer setAllTokens2FatKeyword(boolean allTokens2FatKeyword)
	{
		this.m_bAllTokens2FatKeyword = allTokens2FatKeyword;
		return this;
	}
	
	/**
	 * @return max allowed token length
	 */
	public int getMaxTokenLength()
	{
		return m_iMaxTokenLength;
	}

	public NamedEntityAnalyzer(CharArraySet stopWords)
	{
		super(stopWords);
	}
	
	public NamedEntityAnalyzer()
	{
		// Uses the empty set, so the StopFilter is added but removes nothing.
		this(STOP_WORDS_SET);
	}

	/** An unmodifiable, empty stop word set. */
	public static CharArraySet STOP_WORDS_SET;
	static
	{
		final List<String> lStopWords = List.of();
		final CharArraySet stopSet = new CharArraySet(lStopWords, false);
		STOP_WORDS_SET = CharArraySet.unmodifiableSet(stopSet);
	}
	
	@Override
	protected TokenStreamComponents createComponents(final String fieldName)
	{
		final StandardTokenizer tokenizer = new StandardTokenizer();
		// Read only when components are created, so a later setMaxTokenLength call may not reach
		// components already built.
		tokenizer.setMaxTokenLength(m_iMaxTokenLength);
		
		TokenStream tokenStream = tokenizer;
		// Folding runs before the stop filter and joining, so stop words and joined keywords are
		// matched in folded, lowercased form.
		tokenStream = new ICUFoldingFilter(tokenStream);
		
		if(this.stopwords != null)
			tokenStream = new StopFilter(tokenStream, this.stopwords);
		
		if(m_bAllTokens2FatKeyword)
			tokenStream = new AllToKeywordFilter(tokenStream);
		
		return new TokenStreamComponents(tokenizer, tokenStream);
	}
	
	
	/**
	 * Maps all tokens from a field into one keyword
	 */
	public static class AllToKeywordFilter extends TokenFilter
	{
		/**
		 * Reads the whole input in one call, then emits a single joined token and returns false
		 * from then on.
		 */
		private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		private PositionIncrementAttribute posAtt = addAttribute(PositionIncrementAttribute.class);

		public AllToKeywordFilter(TokenStream in)
		{
			super(in);
		}

		@Override
		public boolean incrementToken() throws IOException
		{
			StringBuilder strbTokensAsKeyword = new StringBuilder();
			
			while(input.incrementToken())
			{
				// Empty terms are dropped and never add a separator.
				if(termAtt.length() == 0)
				{
					clearAttributes();
					continue;
				}
				
				// add the token to the waiting list, if not sub token
				if(posAtt.getPositionIncrement() != 0)
				{
					final String value = termAtt.toString();
					strbTokensAsKeyword.append(value).append(' ');
				}
				
				clearAttributes();
			}
			
			if(strbTokensAsKeyword.length() > 0)
			{
				// Drops the trailing space, e.g. "new " and "york " become "new york".
				strbTokensAsKeyword = strbTokensAsKeyword.deleteCharAt(strbTokensAsKeyword.length() - 1);
				
				// write as a single token
				termAtt.setEmpty().append(strbTokensAsKeyword);
				
				return true;
			}
			
			// Input without any usable term yields no token at all.
			return false;
		}

		@Override
		public void reset() throws IOException
		{
			input.reset();
		}
	}
}
