/*
 * Peeks at the first bytes to tell the format, then fills the runs. Binary and XML documents go
 * paragraph by paragraph, with each style name setting the weight. RTF and any other content go
 * line by line as TEXT.
 */
package vkc.converter;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.StyleDescription;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import vkc.util.FileUtils;

/**
 * Converts the word processor documents DocConverter hands it, told apart by their content:
 * Word 97 (.doc) and Word 2007 (.docx) with POI, where paragraphs in title and heading styles
 * weigh more, RTF with the JDK's RTFEditorKit, and anything else as plain text.
 */
public class MsWordDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        InputStream in = null;
        try {
            in = FileMagic.prepareToCheckMagic(docFile.openStream());
            FileMagic magic = FileMagic.valueOf(in);
            if (magic == FileMagic.OLE2) {
                // Content in the OLE2 container that is not a .doc makes HWPFDocument throw, and
                // the conversion fails.
                addWord97(new HWPFDocument(in));
            } else if (magic == FileMagic.OOXML) {
                addWord2007(new XWPFDocument(in));
            } else if (magic == FileMagic.RTF) {
                Document doc = new DefaultStyledDocument();
                new RTFEditorKit().read(in, doc, 0);
                addLines(doc.getText(0, doc.getLength()), TEXT);
            } else {
                // decode takes a charset named in a meta tag, else UTF-8 when valid, else
                // windows-1252. read closes the stream.
                addLines(decode(read(in), null), TEXT);
            }
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.closeInputStream(in);
        }
    }

    private void addWord97(HWPFDocument doc) {
        Range range = doc.getRange();
        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph p = range.getParagraph(i);
            StyleDescription style = doc.getStyleSheet().getStyleDescription(p.getStyleIndex());
            paragraph();
            // p.text() ends in the paragraph mark, a control character that add strips. A style
            // named "heading 2" gives heading(2) = 3, and a missing style gives TEXT.
            add(Range.stripFields(p.text()), weightOfStyle(style == null ? null : style.getName()));
        }
    }

    private void addWord2007(XWPFDocument doc) {
        for (Iterator it = doc.getBodyElements().iterator(); it.hasNext();) {
            Object element = it.next();
            if (element instanceof XWPFParagraph) {
                XWPFParagraph p = (XWPFParagraph) element;
                String id = p.getStyleID();
                // With no styles part or an unknown ID the ID itself is matched, so an ID like
                // "Heading1" still weighs heading(1) = 4.
                XWPFStyle style = (id == null || doc.getStyles() == null) ? null : doc.getStyles().getStyle(id);
                paragraph();
                add(p.getText(), weightOfStyle(style != null ? style.getName() : id));
            } else if (element instanceof XWPFTable) {
                // Tables become plain lines of weight TEXT, and other body elements are skipped.
                addLines(((XWPFTable) element).getText(), TEXT);
            }
        }
    }
}
