/*
 * Builds the analyzer once, when the provider is created, and get hands out that same instance.
 * createComponents runs again for each new token stream, and every run shares one Transliterator.
 */
package org.elasticsearch.plugin.serbianplugin.analyzer.config;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.icu.ICUTransformFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.inject.assistedinject.Assisted;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.analysis.AbstractIndexAnalyzerProvider;
import org.elasticsearch.index.settings.IndexSettings;

import com.ibm.icu.text.Transliterator;

/**
 * serbian_analyzer: standard tokens, Cyrillic written in Latin (ICU's Serbian-Latin/BGN), lower
 * case, diacritics folded, so that "Чачак", "Čačak" and "cacak" give the same token.
 */
public class SerbianAnalyzerProvider extends AbstractIndexAnalyzerProvider<Analyzer> {

	private final Analyzer analyzer;

	@Inject
	public SerbianAnalyzerProvider(Index index, @IndexSettings Settings indexSettings, @Assisted String name,
			@Assisted Settings settings) {
		super(index, indexSettings, name, settings);
		// getInstance throws IllegalArgumentException for an unknown transform id, so a missing
		// ICU transform makes creating the provider fail rather than indexing.
		final Transliterator latin = Transliterator.getInstance("Serbian-Latin/BGN");
		analyzer = new Analyzer() {
			@Override
			protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
				Tokenizer tokenizer = new StandardTokenizer(reader);
				// Transliteration must come before folding. ASCIIFoldingFilter maps Latin
				// characters only, so "Чачак" would pass through it unchanged. After the transform
				// it reads Čačak, which lower-casing and folding turn into cacak.
				TokenStream stream = new ICUTransformFilter(tokenizer, latin);
				stream = new LowerCaseFilter(stream);
				return new TokenStreamComponents(tokenizer, new ASCIIFoldingFilter(stream));
			}
		};
	}

	@Override
	public Analyzer get() {
		return analyzer;
	}
}
