package vkc.analyse;

/**
 * A key word or a summary sentence with its weight. For a key word the text is its first form in
 * the document and the weight the summed run weights of its occurrences.
 */
public class SummaryEntry {

    String text;
    double weight;
    /** Position in the document, so a summary can keep the document's order. */
    int pos;

    SummaryEntry(String text, double weight, int pos) {
        this.text = text;
        this.weight = weight;
        this.pos = pos;
    }

    public String getText() {
        return text;
    }

    public double getWeight() {
        return weight;
    }
}
