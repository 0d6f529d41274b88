package com.ge.med.dragon.rispacs.fulltext;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.wltea.analyzer.lucene.IKTokenizer;

/**
 * The IK analyzer as the Lucene 3 API of the index and its query parsers calls it
 * (tokenStream). The IK Analyzer 2012_u6 that the build has is made for Lucene 4: its own
 * org.wltea.analyzer.lucene.IKAnalyzer implements only createComponents, which Lucene 3 never
 * calls; its tokenizer works on both. Fine-grained segmentation (useSmart false), as IK's default.
 */
public final class IKAnalyzer extends Analyzer {

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// Each call returns a new tokenizer over the given reader, because a token stream is bound
		// to its reader. false selects fine-grained segmentation.
		return new IKTokenizer(reader, false);
	}
}
