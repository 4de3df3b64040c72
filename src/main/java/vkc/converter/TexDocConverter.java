package vkc.converter;

import java.net.URL;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts TeX and LaTeX sources: comments and commands are stripped, the text of \title and of
 * the sectioning commands weighs more.
 */
public class TexDocConverter extends AbstractDocConverter {

    private static final Pattern COMMENT = Pattern.compile("(?m)(?<!\\\\)%.*$");
    private static final Pattern HEADING = Pattern.compile(
        "\\\\(title|part|chapter|section|subsection|subsubsection|paragraph)\\*?(?:\\[[^\\]]*\\])?\\{([^}]*)\\}");
    /** commands whose argument is no text */
    private static final Pattern DROP = Pattern.compile(
        "\\\\(documentclass|usepackage|begin|end|label|ref|cite|input|include|bibliography\\w*)(?:\\[[^\\]]*\\])?\\{[^}]*\\}");
    private static final Pattern COMMAND = Pattern.compile("\\\\[a-zA-Z]+\\*?(?:\\[[^\\]]*\\])?|(?<!\\\\)[{}]");

    public void convert(URL docFile, Collection conversions) {
        begin();
        try {
            String tex = decode(read(docFile.openStream()), null);
            tex = DROP.matcher(COMMENT.matcher(tex).replaceAll("")).replaceAll("");
            Matcher m = HEADING.matcher(tex);
            int pos = 0;
            while (m.find()) {
                addLines(plain(tex.substring(pos, m.start())), TEXT);
                String command = m.group(1);
                paragraph();
                add(plain(m.group(2)), command.equals("title") ? TITLE
                    : heading(command.startsWith("subsub") || command.equals("paragraph") ? 3 : command.startsWith("sub") ? 2 : 1));
                pos = m.end();
            }
            addLines(plain(tex.substring(pos)), TEXT);
        } catch (Exception e) {
            failed(docFile, e);
        }
    }

    /** Text without commands: \\ breaks the line, ~ is a space, \% and the like the character. */
    private static String plain(String tex) {
        tex = COMMAND.matcher(tex.replace("\\\\", "\n").replace('~', ' ')).replaceAll("");
        return tex.replaceAll("\\\\([%&$#_{} ])", "$1");
    }
}
