/*
 * Runs the soffice command line to turn a small HTML page into a Word 97 file, then checks that
 * MsWordDocConverter reads it with its heading weights. After setOffice switches createConverter
 * to the So* converters, the same file, a workbook and a slide show built with POI go through
 * them; these converters also produce HTML, TDF and PDF forms. The office switch is static, so the
 * finally clears it whatever the outcome. The long timeout allows for the office conversions.
 */
package vkc.converter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vkc.db.entities.VKCAdditionalDocumentFormat;
import vkc.misc.VKCProcess;

/**
 * LibreOffice (soffice) and POI's Word 97 reader, on files LibreOffice makes.
 */
public class SOfficeDocConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test(timeout = 900000)
    public void wordSpreadsheetAndPresentationThroughLibreOffice() throws Exception {
        // Called with a path that holds no office; the test only continues if this call returns
        // normally.
        SOfficeDocConverter.startOpenOffice("/no/such/office", "localhost", "8100");
        File page = file("w.html", "<h1>Travel Policy</h1><p>Book trains early.</p>".getBytes());
        VKCProcess p = new VKCProcess(new String[] {"soffice", "--headless", "--convert-to", "doc:MS Word 97", "--outdir",
            tmp.getRoot().getPath(), page.getPath()}, null, null);
        // soffice must exit with 0 within the given timeout. It names its output after the input
        // file, hence w.doc below.
        assertEquals(0, p.executeAndWaitWithTimeout(300));
        p.close();
        File doc = new File(tmp.getRoot(), "w.doc");

        // POI reads the Word 97 file LibreOffice made, headings included
        DocConverter c = DocConverterTest.convert(doc, MsWordDocConverter.class);
        // The h1 of the page is read back at weight 4.
        assertEquals(4, DocConverterTest.weight(c, "Travel Policy"));
        assertEquals(1, DocConverterTest.weight(c, "Book trains early."));

        DocConverter.setOffice("OpenOffice");
        try {
            c = DocConverter.createConverter(doc.toURI().toURL());
            assertTrue(c instanceof SoWordDocConverter);
            Collection formats = c.getAdditionalDocumentFormats(Arrays.asList(new String[] {"EnableHTML", "EnableTDF", "EnablePDF"}));
            int[] ids = new int[3];
            int i = 0;
            for (Iterator it = formats.iterator(); it.hasNext();) {
                ids[i++] = ((VKCAdditionalDocumentFormat) it.next()).getDocTypeId().intValue();
            }
            // The three requested forms come back as HTML (4), TDF (10) and PDF (2), in that
            // order.
            assertEquals("[4, 10, 2]", Arrays.toString(ids));
            byte[] head = new byte[4];
            c.getPdfStream().read(head);
            // A PDF starts with these four bytes; ISO-8859-1 maps each byte to one character.
            assertEquals("%PDF", new String(head, "ISO-8859-1"));
            assertEquals(4, DocConverterTest.weight(c, "Travel Policy"));

            HSSFWorkbook xls = new HSSFWorkbook();
            xls.createSheet("Costs").createRow(0).createCell(0).setCellValue("Hotel night");
            c = DocConverterTest.convert(file("c.xls", DocConverterTest.bytes(xls)), SoExcelDocConverter.class);
            assertTrue(DocConverterTest.ascii(c).indexOf("Hotel night") >= 0);

            HSLFSlideShow ppt = new HSLFSlideShow();
            HSLFSlide slide = ppt.createSlide();
            slide.addTitle().setText("Expense Rules");
            HSLFTextBox box = slide.createTextBox();
            box.setText("Receipts are needed for every expense above ten euros, kept for a year.");
            box.setAnchor(new java.awt.Rectangle(50, 200, 600, 100));
            c = DocConverterTest.convert(file("s.ppt", DocConverterTest.bytes(ppt)), SoPowerPointDocConverter.class);
            // The title only has to outweigh the body text, whose weight is 1.
            assertTrue(DocConverterTest.weight(c, "Expense Rules") > 1);
            assertEquals(1, DocConverterTest.weight(c, "Receipts are needed"));
            // This converter offers no HTML stream for a slide show.
            assertNull(c.getHtmlStream());
        } finally {
            // Clears the static switch directly, so later createConverter calls pick converters as
            // they did before setOffice.
            DocConverter.openOffice = false;
        }
    }
}
