package vkc.converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import vkc.misc.VKCLogManager;
import vkc.misc.VKCProcess;
import vkc.util.FileUtils;
import vkc.util.VKCInputStream;

/**
 * Base of the converters. A converter's convert(URL, Collection) extracts the text into
 * TdfElements with the add helpers here and may keep an HTML form (zipped) and a PDF form; the
 * TDF and ASCII streams are made from the elements.
 */
abstract class AbstractDocConverter extends DocConverter {

    /** Weight of body text; headings weigh heading(level), titles TITLE. */
    static final int TEXT = 1;
    static final int TITLE = 5;

    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern HEADING_STYLE = Pattern.compile("(?i).*(heading|berschrift)\\s*(\\d).*");
    private static final Pattern TITLE_STYLE = Pattern.compile("(?i)title|titel");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=[\"']?([-\\w:.]+)");
    private static final List HEADINGS = Arrays.asList(new HTML.Tag[] {
        HTML.Tag.H1, HTML.Tag.H2, HTML.Tag.H3, HTML.Tag.H4, HTML.Tag.H5, HTML.Tag.H6});

    /** The runs of the last conversion, null when it failed. */
    protected ArrayList elements = null;
    /** The HTML form as zip archive (the page is entry index.html), or null. */
    protected byte[] html = null;
    protected byte[] pdf = null;

    private boolean newLine = false;
    private boolean separated = false;

    /**
     * @return the weight of a heading: 4 for level 1, 3 for level 2, 2 below
     */
    static int heading(int level) {
        return Math.max(2, TITLE - level);
    }

    /**
     * @return the weight of a paragraph style name as Word names them, e.g. "heading 1",
     *         "Heading2", "Überschrift 3" or "Title"
     */
    static int weightOfStyle(String style) {
        if (style == null) return TEXT;
        if (TITLE_STYLE.matcher(style).matches()) return TITLE;
        Matcher m = HEADING_STYLE.matcher(style);
        return m.matches() ? heading(Integer.parseInt(m.group(2))) : TEXT;
    }

    /** Starts a conversion: drops the results of an earlier one. */
    protected void begin() {
        elements = new ArrayList();
        html = null;
        pdf = null;
        newLine = false;
        separated = false;
    }

    protected void failed(URL docFile, Exception e) {
        VKCLogManager.errorLog(this, "1", "Can't convert " + docFile, e);
        elements = null;
    }

    /** The next run starts a new line. */
    protected void newLine() {
        newLine = true;
    }

    /** The next run starts a new paragraph. */
    protected void paragraph() {
        newLine = true;
        separated = true;
    }

    /**
     * Adds a run of text; white space is collapsed and empty text skipped. On the same line a
     * run of the weight before is joined to it.
     */
    protected void add(String text, int weight) {
        if (text == null) return;
        text = text.replaceAll("[\\s\\p{Cntrl}\u00a0]+", " ").trim();
        if (text.length() == 0) return;
        if (elements.isEmpty()) {
            newLine = separated = false;
        } else if (!newLine) {
            TdfElement last = (TdfElement) elements.get(elements.size() - 1);
            if (last.weight == weight) {
                last.text += " " + text;
                return;
            }
            text = " " + text;
        }
        elements.add(new TdfElement(text, weight, newLine, separated));
        newLine = separated = false;
    }

    /** Adds plain text in a new paragraph: a run each line, a blank line starts a paragraph. */
    protected void addLines(String text, int weight) {
        if (text == null) return;
        String[] lines = text.split("\r\n|\r|\n");
        paragraph();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                paragraph();
            } else {
                add(lines[i], weight);
                newLine();
            }
        }
    }

    /** Adds the text of an HTML page: title and headings weigh more, blocks start lines. */
    protected void addHtml(String page) throws IOException {
        new ParserDelegator().parse(new StringReader(page), new HTMLEditorKit.ParserCallback() {
            int weight = TEXT;
            boolean skip = false;
            boolean pre = false;

            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                tag(t, true);
            }

            public void handleEndTag(HTML.Tag t, int pos) {
                tag(t, false);
            }

            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.breaksFlow()) newLine();
            }

            public void handleText(char[] data, int pos) {
                if (pre) {
                    addLines(new String(data), weight);
                } else if (!skip) {
                    add(new String(data), weight);
                }
            }

            private void tag(HTML.Tag t, boolean start) {
                int level = HEADINGS.indexOf(t) + 1;
                if (t == HTML.Tag.STYLE || t == HTML.Tag.SCRIPT) {
                    skip = start;
                } else if (t == HTML.Tag.PRE) {
                    pre = start;
                    paragraph();
                } else if (t == HTML.Tag.TITLE || level > 0) {
                    weight = !start ? TEXT : (level > 0) ? heading(level) : TITLE;
                    paragraph();
                } else if (t == HTML.Tag.P || t == HTML.Tag.TABLE) {
                    paragraph();
                } else if (t.breaksFlow()) {
                    newLine();
                }
            }
        }, true);
    }

    /**
     * Adds the text of a PDF document: its title, then its lines; lines in a font larger than
     * that of most text are headings.
     */
    protected void addPdf(InputStream in) throws IOException {
        PDDocument document = PDDocument.load(in);
        final ArrayList lines = new ArrayList();
        final HashMap chars = new HashMap();
        try {
            String title = document.getDocumentInformation().getTitle();
            PDFTextStripper stripper = new PDFTextStripper() {
                StringBuffer line = new StringBuffer();
                float size = 0;
                boolean par = true;

                protected void writeString(String text, List positions) {
                    line.append(text);
                    for (Iterator it = positions.iterator(); it.hasNext();) {
                        size = Math.max(size, ((TextPosition) it.next()).getFontSizeInPt());
                    }
                }

                protected void writeWordSeparator() {
                    line.append(' ');
                }

                protected void writeLineSeparator() {
                    if (line.toString().trim().length() > 0) {
                        Float key = new Float(size);
                        Integer n = (Integer) chars.get(key);
                        chars.put(key, new Integer(line.length() + (n == null ? 0 : n.intValue())));
                        lines.add(new Object[] {line.toString(), key, Boolean.valueOf(par)});
                        par = false;
                    }
                    line = new StringBuffer();
                    size = 0;
                }

                protected void writeParagraphStart() {
                    writeLineSeparator();
                    par = true;
                }

                protected void writePageEnd() {
                    writeLineSeparator();
                }
            };
            stripper.writeText(document, new StringWriter());
            paragraph();
            add(title, TITLE);
        } finally {
            document.close();
        }
        float body = 0;
        int most = 0;
        for (Iterator it = chars.keySet().iterator(); it.hasNext();) {
            Float size = (Float) it.next();
            if (((Integer) chars.get(size)).intValue() > most) {
                most = ((Integer) chars.get(size)).intValue();
                body = size.floatValue();
            }
        }
        for (Iterator it = lines.iterator(); it.hasNext();) {
            Object[] line = (Object[]) it.next();
            float size = ((Float) line[1]).floatValue();
            if (((Boolean) line[2]).booleanValue()) paragraph(); else newLine();
            add((String) line[0], size > body * 1.15 ? heading(size >= body * 1.6 ? 1 : 2) : TEXT);
        }
    }

    /** Adds a mail: the subject as title, sender and receivers, then the plain or else HTML body. */
    protected void addMail(String subject, String from, String to, String text, String page) throws IOException {
        paragraph();
        add(subject, TITLE);
        paragraph();
        add(from, TEXT);
        newLine();
        add(to, TEXT);
        if (text != null) {
            addLines(text, TEXT);
        } else if (page != null) {
            addHtml(page);
        }
        if (page != null) {
            setHtml(page.getBytes(UTF8), new File[0]);
        }
    }

    /** Keeps the HTML form: a zip of the page, as entry index.html, and of the files beside it. */
    protected void setHtml(byte[] page, File[] files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(page);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                zip.putNextEntry(new ZipEntry(files[i].getName()));
                zip.write(Files.readAllBytes(files[i].toPath()));
            }
        }
        zip.close();
        html = out.toByteArray();
    }

    /** Reads the stream to its end and closes it. */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.write(in, out);
            return out.toByteArray();
        } finally {
            FileUtils.closeInputStream(in);
        }
    }

    /**
     * Decodes text in the charset that contentType or a meta tag names, else as UTF-8 when it is
     * valid UTF-8, else as windows-1252.
     */
    static String decode(byte[] data, String contentType) {
        Matcher m = CHARSET.matcher((contentType == null ? "" : contentType)
            + new String(data, 0, Math.min(data.length, 2048), LATIN1));
        try {
            if (m.find() && Charset.isSupported(m.group(1))) {
                return new String(data, m.group(1));
            }
        } catch (Exception e) {
            // an unknown charset name: decode as without one
        }
        try {
            return UTF8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, Charset.forName("windows-1252"));
        }
    }

    /** @return the document as a file: a file URL's own file, else a copy in dir */
    static File toFile(URL docFile, File dir) throws IOException {
        if ("file".equals(docFile.getProtocol())) {
            try {
                return new File(docFile.toURI());
            } catch (URISyntaxException e) {
                return new File(docFile.getPath());
            }
        }
        String name = new File(docFile.getPath()).getName();
        File file = new File(dir, name.length() > 0 ? name : "document");
        Files.copy(docFile.openStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static File createTempDir() throws IOException {
        return Files.createTempDirectory("VKCConv").toFile();
    }

    /** Runs an outside program for at most timeout minutes; false, logged, when it fails. */
    protected boolean run(String[] command) {
        VKCProcess process = new VKCProcess(command, null, null);
        int exit = process.executeAndWaitWithTimeout(timeout * 60);
        process.close();
        if (exit != 0) {
            VKCLogManager.errorLog(this, "2", command[0] + " ended with " + exit + ": " + process.error + process.stderr);
        }
        return exit == 0;
    }

    public Collection getElements() {
        return elements;
    }

    public VKCInputStream getTdfStream() {
        return (elements == null) ? null : new VKCInputStream(TdfElement.toTdf(elements).getBytes(UTF8));
    }

    /** The text of the runs, UTF-8 encoded: a line break before a new line, two before a paragraph. */
    public VKCInputStream getAsciiStream() {
        if (elements == null) return null;
        StringBuffer text = new StringBuffer();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            TdfElement element = (TdfElement) it.next();
            if (element.newLine) text.append(element.separated ? "\n\n" : "\n");
            text.append(element.text);
        }
        return new VKCInputStream(text.toString().getBytes(UTF8));
    }

    public VKCInputStream getHtmlStream() {
        return (html == null) ? null : new VKCInputStream(html);
    }

    public VKCInputStream getPdfStream() {
        return (pdf == null) ? null : new VKCInputStream(pdf);
    }
}
