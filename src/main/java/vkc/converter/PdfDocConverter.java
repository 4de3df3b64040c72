package vkc.converter;

import java.net.URL;
import java.util.Collection;

/**
 * Converts PDF documents with PDFBox; the title and lines in larger fonts weigh more.
 */
public class PdfDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        try {
            addPdf(docFile.openStream());
        } catch (Exception e) {
            failed(docFile, e);
        }
    }
}
