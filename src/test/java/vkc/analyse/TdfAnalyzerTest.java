/*
 * Checks the TDF text format and the two Lucene analyzers that read it. GERMAN is written with
 * TdfElement.toTdf and then either parsed back or opened by contents as a reader past its header
 * line. That reader feeds TdfAnalyzer directly, or goes into an in-memory index built with
 * TdfAnalyzer. The index is then searched with queries parsed by SearchAnalyzer, so the last test
 * shows that index-time and query-time analysis produce matching terms.
 */
package vkc.analyse;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

import vkc.converter.TdfElement;

public class TdfAnalyzerTest {

    /**
     * Two runs whose text holds angle brackets, an ampersand and umlauts, which the round trip
     * must keep. The constructor arguments map to text, weight, newLine and separated, as the
     * first test's assertions read them back.
     */
    static final Collection GERMAN = Arrays.asList(new TdfElement[] {
        new TdfElement("Die Häuser <am> Fluss", 4, false, false),
        new TdfElement("sind alle & schön.", 1, true, true)});

    /** The contents reader as Search.createDocument opens it: six header bytes, then the line rest. */
    static BufferedReader contents(Collection elements) throws Exception {
        InputStream in = new ByteArrayInputStream(TdfElement.toTdf(elements).getBytes("UTF-8"));
        byte[] version = new byte[6];
        in.read(version);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Drops whatever is left of the header line after the six bytes, so the reader starts at
        // the first run.
        reader.readLine();
        return reader;
    }

    @Test
    public void writerAndParserRoundTrip() throws Exception {
        List parsed = new ArrayList(TdfElement.parse(new StringReader(TdfElement.toTdf(GERMAN))));
        assertEquals(2, parsed.size());
        TdfElement first = (TdfElement) parsed.get(0);
        TdfElement second = (TdfElement) parsed.get(1);
        assertEquals("Die Häuser <am> Fluss|4|false|false", first.text + "|" + first.weight + "|" + first.newLine + "|" + first.separated);
        assertEquals("sind alle & schön.|1|true|true", second.text + "|" + second.weight + "|" + second.newLine + "|" + second.separated);
    }

    @Test
    public void contentsTokensAreStemmedWithoutStopWords() throws Exception {
        TdfAnalyzer analyzer = new TdfAnalyzer();
        TokenStream stream = analyzer.tokenStream("contents", contents(GERMAN));
        List terms = new ArrayList();
        // next fills the Token it is passed and returns null once the stream is exhausted.
        for (Token token = stream.next(new Token()); token != null; token = stream.next(new Token())) {
            terms.add(token.term());
        }
        // 'Die', 'am', 'sind' and 'alle' yield no term, and stemming folds umlauts: 'Häuser'
        // becomes 'haus' and 'schön' becomes 'schon'.
        assertEquals(Arrays.asList(new String[] {"haus", "fluss", "schon"}), terms);
        assertEquals(1, analyzer.getAnalyser().getLangPackId());
    }

    @Test
    public void queryTermsMatchIndexedTerms() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        IndexWriter writer = new IndexWriter(dir, new TdfAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
        Document doc = new Document();
        doc.add(new Field("title", "Häuser 2009", Field.Store.YES, Field.Index.TOKENIZED));
        doc.add(new Field("contents", contents(GERMAN), Field.TermVector.YES));
        writer.addDocument(doc);
        doc = new Document();
        doc.add(new Field("contents", contents(Arrays.asList(new TdfElement[] {
            new TdfElement("The runner was running to the river.", 1, false, false)})), Field.TermVector.YES));
        writer.addDocument(doc);
        writer.close();
        IndexSearcher searcher = new IndexSearcher(dir);
        QueryParser parser = new QueryParser("contents", new SearchAnalyzer());
        // 'Haus' reaches the first document only through the stemmed 'Häuser', and 'runs' reaches
        // the second only through its stemmed English words, so both analyzers must stem alike.
        assertEquals(1, searcher.search(parser.parse("Haus"), null, 10).totalHits);
        assertEquals(1, searcher.search(parser.parse("runs"), null, 10).totalHits);
        assertEquals(1, searcher.search(parser.parse("title:häuser AND title:2009"), null, 10).totalHits);
        // 'die' finds nothing because the indexed contents hold no term for it.
        assertEquals(0, searcher.search(parser.parse("die"), null, 10).totalHits);
        searcher.close();
    }
}
