package vkc.converter;

import java.io.Serializable;

/**
 * One run of text in the TDF (text distribution format): the text, its weight (headings and
 * titles weigh more than body text), whether it starts a new line, and whether that new line
 * also starts a new paragraph.
 */
public class TdfElement implements Serializable {

    public String text;
    public int weight;
    public boolean newLine;
    public boolean separated;

    public TdfElement(String text, int weight, boolean newLine, boolean separated) {
        this.text = text;
        this.weight = weight;
        this.newLine = newLine;
        this.separated = separated;
    }
}
