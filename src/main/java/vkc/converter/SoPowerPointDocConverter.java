package vkc.converter;

/**
 * Converts presentations through LibreOffice, see SOfficeDocConverter. Their text is read from
 * the PDF form, as the HTML export spreads it over a page for each slide.
 */
public class SoPowerPointDocConverter extends SOfficeDocConverter {

    boolean textFromPdf() {
        return true;
    }
}
