/*
 * Lucene analyzer that splits text with StandardTokenizer and, when the flag is set, adds
 * ICUFoldingFilter for case folding and Unicode normalization. Both the token length limit and the
 * flag are read each time createComponents builds a tokenizer chain.
 */
package de.dfki.sds.lodex.util;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public final class StandardTokenizingAnalyzer extends Analyzer {

    /**
     * Default maximum allowed token length
     */
    public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;
    /**
     * Handed to StandardTokenizer.setMaxTokenLength; the tokenizer splits tokens longer than this
     * value.
     */
    private int m_iMaxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

    /**
     * Off by default, so the default constructor leaves token text as the tokenizer emits it.
     */
    private boolean bToLowerCaseAndSimpleNormalization = false;

    public boolean isToLowerCaseAndSimpleNormalization() {
        return bToLowerCaseAndSimpleNormalization;
    }

    public void setToLowerCaseAndSimpleNormalization(boolean bToLowerCaseAndSimpleNormalization) {
        this.bToLowerCaseAndSimpleNormalization = bToLowerCaseAndSimpleNormalization;
    }

    /**
     * Builds an analyzer with the default settings.
     */
    public StandardTokenizingAnalyzer() {
    }

    public StandardTokenizingAnalyzer(boolean bToLowerCaseAndSimpleNormalization) {
        this.bToLowerCaseAndSimpleNormalization = bToLowerCaseAndSimpleNormalization;
    }

    /**
     * Set maximum allowed token length. The value is handed to the tokenizer when the token
     * stream components are created.
     */
    public void setMaxTokenLength(int length) {
        m_iMaxTokenLength = length;
    }

    /**
     * @see #setMaxTokenLength
     */
    public int getMaxTokenLength() {
        return m_iMaxTokenLength;
    }

    @Override
    protected TokenStreamComponents createComponents(final String fieldName) {
        StandardTokenizer tokenizer = new StandardTokenizer();
        tokenizer.setMaxTokenLength(m_iMaxTokenLength);

        TokenStream tokenStream = tokenizer;

        // The filter wraps the tokenizer, so the tokenizer stays the source of the components and
        // the filter becomes the stream consumers read.
        if (bToLowerCaseAndSimpleNormalization) {
            tokenStream = new ICUFoldingFilter(tokenizer);
        }

        return new TokenStreamComponents(tokenizer, tokenStream);
    }
}
