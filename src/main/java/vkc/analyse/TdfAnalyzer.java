package vkc.analyse;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

import vkc.converter.TdfElement;

/**
 * Index analyzer. The "contents" field gets a TDF stream: its runs are read back into TdfElements,
 * an Analyser is built from them (kept until the next contents field or setAnalyser) and the
 * words come out lower-cased, without the stop words and stemmed as that language does. Every
 * other field is only split into lower-cased words of letters and digits.
 */
public class TdfAnalyzer extends Analyzer {

    private Analyser analyser = null;

    /**
     * A TDF stream that cannot be read fails the document with an IllegalStateException.
     */
    public TokenStream tokenStream(String fieldName, Reader reader) {
        if (!"contents".equals(fieldName)) {
            return new WordTokenizer(reader);
        }
        Analyser contentsAnalyser;
        try {
            contentsAnalyser = Analyser.createAnalyser(TdfElement.parse(reader));
        } catch (IOException e) {
            throw new IllegalStateException("Can't read TDF stream: " + e.getMessage());
        }
        analyser = contentsAnalyser;
        return new KeyFilter(new WordTokenizer(new StringReader(contentsAnalyser.text)), contentsAnalyser);
    }

    /**
     * The analyser of the last contents field analysed, null after setAnalyser(null).
     */
    public Analyser getAnalyser() {
        return analyser;
    }

    public void setAnalyser(Analyser analyser) {
        this.analyser = analyser;
    }

    /**
     * Words of letters and digits, lower-cased; the same words Analyser counts.
     */
    static class WordTokenizer extends CharTokenizer {

        WordTokenizer(Reader in) {
            super(in);
        }

        protected boolean isTokenChar(char c) {
            return Character.isLetterOrDigit(c);
        }

        protected char normalize(char c) {
            return Character.toLowerCase(c);
        }
    }

    /**
     * Drops the analyser's stop words and stems the rest.
     */
    private static class KeyFilter extends TokenFilter {

        private Analyser analyser;

        KeyFilter(TokenStream in, Analyser analyser) {
            super(in);
            this.analyser = analyser;
        }

        public Token next(Token reusableToken) throws IOException {
            for (Token token = input.next(reusableToken); token != null; token = input.next(reusableToken)) {
                if (!analyser.isStop(token.term())) {
                    token.setTermBuffer(analyser.stem(token.term()));
                    return token;
                }
            }
            return null;
        }
    }
}
