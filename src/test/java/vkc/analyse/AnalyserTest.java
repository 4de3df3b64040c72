/*
 * Checks language detection, key word weighting, summaries and stemming in Analyser. doc wraps a
 * text as a single element of weight 1, which is enough for detection. createAnalyser takes a
 * collection of such elements and exposes the language pack id, the key words and the summary.
 */
package vkc.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

import vkc.converter.TdfElement;
import vkc.search.NNVKCGermanStemmer;

public class AnalyserTest {

    static Collection doc(String text) {
        return Arrays.asList(new TdfElement[] {new TdfElement(text, 1, false, false)});
    }

    @Test
    public void detectsLanguageByStopWords() {
        // Ids 1, 2 and 3 go with German, Spanish and English text, and 0 with text holding no stop
        // words of any language.
        assertEquals(1, Analyser.createAnalyser(doc("Der Vertrag ist mit dem Kunden und nicht mit der Bank geschlossen.")).getLangPackId());
        assertEquals(2, Analyser.createAnalyser(doc("El contrato se firma con el cliente y no con el banco.")).getLangPackId());
        assertEquals(3, Analyser.createAnalyser(doc("The contract is signed with the customer and not with the bank.")).getLangPackId());
        assertEquals(0, Analyser.createAnalyser(doc("Kontrakt 2008 Kunde Bank Vertrag 4711 Zahlung")).getLangPackId());
    }

    @Test
    public void keyWordsWeighRunsAndSummaryKeepsDocumentOrder() {
        Collection elements = Arrays.asList(new TdfElement[] {
            new TdfElement("Index", 3, false, false),
            new TdfElement("The weather was fine. The index holds every document.", 1, true, true),
            new TdfElement("An index is rebuilt at night.", 1, true, true)});
        Analyser analyser = Analyser.createAnalyser(elements);
        SummaryEntry[] keys = analyser.getKeyWords(20);
        assertEquals("Index", keys[0].getText());
        // The heading's weight of 3 and one for each body sentence mentioning index add up to 5.
        assertEquals(5.0, keys[0].getWeight(), 0.0);
        assertEquals(8, keys.length);
        SummaryEntry[] summary = analyser.getSummary(2);
        assertEquals("Index", summary[0].getText());
        // The summary lists its entries in document order and leaves out the weather sentence,
        // which does not mention index.
        assertEquals("The index holds every document.", summary[1].getText());
    }

    @Test
    public void stemmersHandOnAndStopWordsMatchTheirStems() {
        NNVKCGermanStemmer german = new NNVKCGermanStemmer();
        PorterStemmer porter = new PorterStemmer();
        assertEquals(german.stem("haus"), german.stem("häuser"));
        assertEquals("run", porter.stem("running"));
        assertEquals("run", porter.stem("runs"));
        // The German and English stop words are compared after stemming, while the Spanish one is
        // passed as written.
        assertTrue(Analyser_gb.isStopWord(porter.stem("this")));
        assertTrue(Analyser_de.isStopWord(german.stem("dieser")));
        assertTrue(Analyser_es.isStopWord("porque"));
        assertTrue(!Analyser_de.isStopWord("haus"));
    }
}
