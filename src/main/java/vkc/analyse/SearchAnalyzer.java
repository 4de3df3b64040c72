package vkc.analyse;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Query analyzer. Splits like TdfAnalyzer; as the language of the documents a query hits is not
 * known, a "contents" word also yields, at the same position, its German and its Porter stem, so
 * it matches the word as a document of any language pack indexed it (Spanish and the others keep
 * the lower-cased word). Stop words are kept.
 */
public class SearchAnalyzer extends Analyzer {

    public TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream words = new TdfAnalyzer.WordTokenizer(reader);
        return "contents".equals(fieldName) ? new StemFilter(words) : words;
    }

    private static class StemFilter extends TokenFilter {

        /** variants still to give for the last word */
        private LinkedList variants = new LinkedList();

        StemFilter(TokenStream in) {
            super(in);
        }

        public Token next(Token reusableToken) throws IOException {
            if (!variants.isEmpty()) {
                return (Token) variants.removeFirst();
            }
            Token token = input.next(reusableToken);
            if (token != null) {
                String word = token.term();
                addVariant(token, word, Analyser_de.germanStemmer.stem(word));
                addVariant(token, word, Analyser.porterStemmer.stem(word));
            }
            return token;
        }

        private void addVariant(Token token, String word, String stem) {
            if (stem.equals(word) || (!variants.isEmpty() && stem.equals(((Token) variants.getFirst()).term()))) {
                return;
            }
            Token variant = (Token) token.clone();
            variant.setTermBuffer(stem);
            variant.setPositionIncrement(0);
            variants.add(variant);
        }
    }
}
