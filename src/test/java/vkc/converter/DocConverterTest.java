/*
 * Exercises DocConverter's type detection and each format converter on small documents that are
 * built in the test with POI, PDFBox and JavaMail or typed inline. Most tests write the bytes to a
 * temporary file with file, let convert pick the converter from the file URL and run it, and then
 * check the plain text through ascii and the weight of single runs through weight. The weights
 * show titles at 5 and headings at 4 or 3, above body text at 1. Two tests serve HTTP on a free
 * local port to check that detection follows redirects, reads the Content-Type and closes its
 * connections.
 */
package vkc.converter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import vkc.TestDB;
import vkc.db.entities.VKCAdditionalDocumentFormat;

public class DocConverterTest {

    /**
     * Gives each test a fresh directory that is removed afterwards, so file names only need to be
     * unique within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts the shared test database into its known state once, before any test of this class runs.
     */
    @BeforeClass
    public static void db() throws Exception {
        TestDB.reset();
    }

    File file(String name, byte[] data) throws Exception {
        // newFile fails if the name already exists in this test's folder.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    File file(String name, String text) throws Exception {
        return file(name, text.getBytes("UTF-8"));
    }

    static URL url(File f) throws Exception {
        return f.toURI().toURL();
    }

    /** converts through createConverter(URL) */
    static DocConverter convert(File f, Class type) throws Exception {
        // Checks the concrete class that createConverter chose before converting, so a wrong
        // detection fails here rather than showing up as odd text.
        DocConverter c = DocConverter.createConverter(url(f));
        assertEquals(type, c.getClass());
        c.convert(url(f), null);
        return c;
    }

    static String ascii(DocConverter c) throws Exception {
        InputStream in = c.getAsciiStream();
        // Reads as many bytes as available() reports, in a single read, so it needs a stream that
        // reports its full length and returns all of it in one call.
        byte[] b = new byte[in.available()];
        in.read(b);
        return new String(b, "UTF-8");
    }

    /** @return the weight of the first run holding text */
    static int weight(DocConverter c, String text) throws Exception {
        // Takes the first run whose text contains the given string. In the HTML test, for example,
        // 'Roses' hits the h1 run (weight 4) before the paragraph 'Roses need sun'.
        for (Iterator it = c.getElements().iterator(); it.hasNext();) {
            TdfElement e = (TdfElement) it.next();
            if (e.text.indexOf(text) >= 0) return e.weight;
        }
        // fail always throws, so the return only satisfies the compiler; the failure message shows
        // the whole extracted text.
        fail(text + " not in " + ascii(c));
        return 0;
    }

    /** @return what doc (a POI document or slide show) writes */
    static byte[] bytes(java.io.Closeable doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (doc instanceof PDDocument) ((PDDocument) doc).save(out);
        else if (doc instanceof POIFSFileSystem) ((POIFSFileSystem) doc).writeFilesystem(out);
        else doc.getClass().getMethod("write", OutputStream.class).invoke(doc, out);
        return out.toByteArray();
    }

    @Test
    public void detectsTypeByMimeTypeRedirectAndExtension() throws Exception {
        assertEquals(DocConverter.docx, DocConverter.calculateDocTypeID(url(file("a.docx", "x"))));
        assertEquals(DocConverter.txt, DocConverter.calculateDocTypeID(url(file("a.txt", "x"))));
        assertEquals(DocConverter.tdf, DocConverter.calculateDocTypeID(url(file("a.tdf", "x"))));
        assertEquals(DocConverter.eml, DocConverter.calculateDocTypeID(url(file("a.eml", "x"))));
        // An unknown extension gives type id 0.
        assertEquals(0, DocConverter.calculateDocTypeID(url(file("a.zzz", "x"))));
        // The only '.pdf' is in the query string and the dot sits in a directory name; this URL is
        // expected to be typed as html, not pdf.
        assertEquals(DocConverter.html, DocConverter.calculateDocTypeID(new URL("file:/x.y/page?a=b.pdf")));
        assertTrue(DocConverter.createConverter(url(file("b.docx", "x"))) instanceof MsWordDocConverter);
        assertTrue(DocConverter.createConverter(url(file("b.xlsx", "x"))) instanceof MsExcelDocConverter);
        // An sxw stream yields no converter, so createConverter returns null.
        assertNull(DocConverter.createConverter(new ByteArrayInputStream(new byte[1]), DocConverter.sxw));

        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                if (x.getRequestURI().getPath().equals("/old")) x.getResponseHeaders().add("Location", "/new.bin");
                else x.getResponseHeaders().add("Content-Type", "application/pdf; q=1");
                // /old answers 302 with a Location pointing at /new.bin, and any other path
                // answers 200 with a PDF Content-Type that carries a parameter. The -1 length
                // sends no body.
                x.sendResponseHeaders(x.getRequestURI().getPath().equals("/old") ? 302 : 200, -1);
                x.close();
            }
        });
        server.start();
        try {
            URL old = new URL("http://localhost:" + server.getAddress().getPort() + "/old");
            // Detection must follow the redirect and take pdf from the MIME type without its ';
            // q=1' parameter, since /new.bin has no known extension.
            assertEquals(DocConverter.pdf, DocConverter.calculateDocTypeID(old));
        } finally {
            // Sits in finally so the server is stopped even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void typeLookupClosesItsConnections() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        // A one-element array lets the anonymous thread count into a final local.
        final int[] closed = new int[1];
        Thread t = new Thread() {
            public void run() {
                // Serves exactly two connections, the number the lookup is expected to open, and
                // gives each the same PDF response.
                for (int i = 0; i < 2; i++) {
                    try {
                        Socket s = server.accept();
                        // If the client keeps the socket open, the read below times out after two
                        // seconds and that connection is not counted.
                        s.setSoTimeout(2000);
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\n"
                            + "Content-Length: 4\r\nConnection: close\r\n\r\nbody").getBytes());
                        try {
                            // Reads until end of stream, which arrives once the client closes; a
                            // reset also counts as closed.
                            while (s.getInputStream().read() != -1) {}
                        } catch (SocketTimeoutException open) {
                            continue;
                        } catch (java.io.IOException reset) {
                        }
                        closed[0]++;
                    } catch (java.io.IOException e) {
                    }
                }
            }
        };
        t.start();
        assertEquals(DocConverter.pdf, DocConverter.calculateDocTypeID(new URL("http://localhost:" + server.getLocalPort() + "/d")));
        // join waits for both connections and makes the counter's final value visible before it is
        // checked.
        t.join();
        server.close();
        // Both connections must have been closed by the lookup.
        assertEquals(2, closed[0]);
    }

    @Test
    public void convertsAStreamThatReportsNothingAvailableBeforeItsFirstRead() throws Exception {
        byte[] text = "Erster Absatz".getBytes("UTF-8");
        // Conversion gets a channel-backed stream, so the text only comes through if the converter
        // keeps reading instead of sizing its input by available().
        DocConverter c = DocConverter.createConverter(new ByteArrayInputStream(text), DocConverter.txt);
        c.convert(Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(text))), null);
        assertEquals("Erster Absatz", ascii(c).trim());
    }

    @Test
    public void html() throws Exception {
        File page = file("p.html", "<html><head><title>Garden Guide</title><style>p {color:red}</style></head><body>"
            + "<h1>Roses</h1><p>Roses need <b>sun</b> &amp; water.</p><p>Prune in spring.</p></body></html>");
        DocConverter c = convert(page, HtmlDocConverter.class);
        // The head title is weighted 5 and the h1 is weighted 4.
        assertEquals(5, weight(c, "Garden Guide"));
        assertEquals(4, weight(c, "Roses"));
        // Style content is dropped, inline bold joins its paragraph, &amp; is decoded, and blocks
        // are separated by a blank line.
        assertEquals("Garden Guide\n\nRoses\n\nRoses need sun & water.\n\nPrune in spring.", ascii(c).trim());

        // the TDF form reads back to the same runs
        File tdf = tmp.newFile("p.tdf");
        Files.copy(c.getTdfStream(), tdf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The TDF stream starts with its version header line.
        assertTrue(new String(Files.readAllBytes(tdf.toPath()), "UTF-8").startsWith("<V:1.1>\n"));
        DocConverter back = convert(tdf, TdfDocConverter.class);
        // Reading the TDF back gives the same text and the same run weights.
        assertEquals(ascii(c), ascii(back));
        assertEquals(4, weight(back, "Roses"));

        // only formats produced and requested come back; the HTML form is zipped
        c = DocConverter.createConverter(new ByteArrayInputStream(Files.readAllBytes(page.toPath())), DocConverter.html);
        // PDF is requested too, but only the HTML (id 4) and TDF (id 10) forms come back, in that
        // order.
        Collection formats = c.getAdditionalDocumentFormats(Arrays.asList(new String[] {"EnableHTML", "EnableTDF", "EnablePDF"}));
        assertEquals(2, formats.size());
        Iterator it = formats.iterator();
        VKCAdditionalDocumentFormat htmlForm = (VKCAdditionalDocumentFormat) it.next();
        assertEquals(new Integer(4), htmlForm.getDocTypeId());
        assertEquals(new Integer(10), ((VKCAdditionalDocumentFormat) it.next()).getDocTypeId());
        ZipInputStream zip = new ZipInputStream(htmlForm.getInputStream());
        assertEquals("index.html", zip.getNextEntry().getName());
        // With no list of requested formats, nothing is returned.
        assertTrue(c.getAdditionalDocumentFormats(null).isEmpty());

        // a zipped site converts through its root file
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(out);
        zout.putNextEntry(new ZipEntry("site/start.htm"));
        zout.write("<h2>Zipped home</h2>".getBytes());
        zout.close();
        // true marks the input as a zip, and the last argument names the entry to convert; that
        // entry's h2 comes out at weight 3.
        c = DocConverter.createConverter(new ByteArrayInputStream(out.toByteArray()), DocConverter.htm, true, "site/start.htm");
        c.convert(new ByteArrayInputStream(out.toByteArray()), null);
        assertEquals(3, weight(c, "Zipped home"));
    }

    @Test
    public void wordDocxRtfAndText() throws Exception {
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("Annual Plan");
        // The paragraph styles decide the weights: Title gives 5, Heading2 gives 3, and the
        // unstyled paragraph gives 1.
        docx.getParagraphs().get(0).setStyle("Title");
        docx.createParagraph().createRun().setText("Goals");
        docx.getParagraphs().get(1).setStyle("Heading2");
        docx.createParagraph().createRun().setText("Grow steadily.");
        DocConverter c = convert(file("w.docx", bytes(docx)), MsWordDocConverter.class);
        assertEquals(5, weight(c, "Annual Plan"));
        assertEquals(3, weight(c, "Goals"));
        assertEquals(1, weight(c, "Grow steadily."));

        // RTF also goes to MsWordDocConverter. The group braces and the bold control word vanish,
        // and \par becomes a line break.
        c = convert(file("r.rtf", "{\\rtf1\\ansi Hello {\\b bold} world\\par Second line\\par}"), MsWordDocConverter.class);
        assertEquals("Hello bold world\nSecond line", ascii(c).trim());

        c = DocConverter.createConverter(new ByteArrayInputStream("Grüße\n\nZweiter Absatz".getBytes("UTF-8")), DocConverter.txt);
        c.convert(new ByteArrayInputStream("Grüße\n\nZweiter Absatz".getBytes("UTF-8")), null);
        // The UTF-8 umlauts and the blank line between paragraphs survive.
        assertEquals("Grüße\n\nZweiter Absatz", ascii(c).trim());
    }

    @Test
    public void spreadsheets() throws Exception {
        // The same sheet is built in both the binary and the XML workbook format, and each must
        // give the same results.
        Workbook[] books = {new HSSFWorkbook(), new XSSFWorkbook()};
        for (int i = 0; i < 2; i++) {
            Row row = books[i].createSheet("Budget").createRow(0);
            row.createCell(0).setCellValue("Rent");
            row.createCell(1).setCellValue(1200);
            row.createCell(2).setCellFormula("B1*2");
            DocConverter c = convert(file("b" + i + (i == 0 ? ".xls" : ".xlsx"), bytes(books[i])), MsExcelDocConverter.class);
            assertEquals(3, weight(c, "Budget"));
            // The sheet name forms a line of weight 3. The cells follow, separated by spaces, with
            // the number printed as 1200 and the formula B1*2 as its computed 2400.
            assertEquals("Budget\nRent 1200 2400", ascii(c).trim());
        }
    }

    @Test
    public void presentations() throws Exception {
        HSLFSlideShow ppt = new HSLFSlideShow();
        HSLFSlide slide = ppt.createSlide();
        slide.addTitle().setText("Quarterly Results");
        slide.createTextBox().setText("Revenue rose");
        XMLSlideShow pptx = new XMLSlideShow();
        // With the title and content layout, placeholder 0 is the title and placeholder 1 is the
        // body.
        XSLFSlide xslide = pptx.createSlide(pptx.getSlideMasters().get(0).getLayout(org.apache.poi.xslf.usermodel.SlideLayout.TITLE_AND_CONTENT));
        xslide.getPlaceholder(0).setText("Quarterly Results");
        xslide.getPlaceholder(1).setText("Revenue rose");
        java.io.Closeable[] shows = {ppt, pptx};
        for (int i = 0; i < 2; i++) {
            DocConverter c = convert(file("s" + i + (i == 0 ? ".ppt" : ".pptx"), bytes(shows[i])), MsPowerpointDocConverter.class);
            // In both formats the slide title is weighted 4 and the body text 1.
            assertEquals(4, weight(c, "Quarterly Results"));
            assertEquals(1, weight(c, "Revenue rose"));
        }
    }

    static byte[] pdf(String title, String heading, String body) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        doc.getDocumentInformation().setTitle(title);
        PDPageContentStream s = new PDPageContentStream(doc, page);
        s.beginText();
        s.setFont(PDType1Font.HELVETICA_BOLD, 24);
        s.newLineAtOffset(72, 700);
        s.showText(heading);
        s.setFont(PDType1Font.HELVETICA, 11);
        s.newLineAtOffset(0, -40);
        s.showText(body);
        s.endText();
        s.close();
        // Saved before close, because a closed PDDocument cannot be written.
        byte[] data = bytes(doc);
        doc.close();
        return data;
    }

    @Test
    public void pdf() throws Exception {
        DocConverter c = convert(file("d.pdf", pdf("Report 2024", "Summary", "Sales grew in every region this year.")), PdfDocConverter.class);
        // The information title gives weight 5, the large heading 4 and the body 1.
        assertEquals(5, weight(c, "Report 2024"));
        assertEquals(4, weight(c, "Summary"));
        assertEquals(1, weight(c, "Sales grew in every region this year."));
        // A PDF input yields no separate PDF stream.
        assertNull(c.getPdfStream());
    }

    @Test
    public void postscriptThroughGhostscript() throws Exception {
        File ps = file("d.ps", "%!PS\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Overview) show\n"
            + "/Helvetica findfont 11 scalefont setfont 72 660 moveto (Ghostscript renders this body text.) show\nshowpage\n");
        DocConverter c = DocConverter.createConverter(url(ps));
        // Requesting PDF returns a form with type id 2, the PDF made from the PostScript.
        Collection formats = c.getAdditionalDocumentFormats(Arrays.asList(new String[] {"EnablePDF"}));
        assertEquals(new Integer(2), ((VKCAdditionalDocumentFormat) formats.iterator().next()).getDocTypeId());
        assertEquals(4, weight(c, "Overview"));
        // The test requires more than 0, so the body text must appear after the start of the text,
        // behind the heading.
        assertTrue(ascii(c).indexOf("Ghostscript renders this body text.") > 0);
    }

    @Test
    public void mails() throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setSubject("Meeting moved");
        m.setFrom("ann@example.org");
        m.setRecipients(javax.mail.Message.RecipientType.TO, "bob@example.org");
        // Plain and HTML alternatives of the same body.
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("See you at noon.", "UTF-8");
        MimeBodyPart rich = new MimeBodyPart();
        rich.setContent("<p>See you at <b>noon</b>.</p>", "text/html; charset=UTF-8");
        alt.addBodyPart(plain);
        alt.addBodyPart(rich);
        m.setContent(alt);
        m.saveChanges();
        DocConverter c = convert(file("m.eml", bytesOfMail(m)), EmlDocConverter.class);
        assertEquals(5, weight(c, "Meeting moved"));
        // Subject, sender and recipient come first. Only the plain alternative appears in the
        // text, so the body is not doubled.
        assertEquals("Meeting moved\n\nann@example.org\nbob@example.org\n\nSee you at noon.", ascii(c).trim());
        // The HTML alternative is still offered as an HTML stream.
        assertNotNull(c.getHtmlStream());

        // A minimal .msg file made of two UTF-16LE property streams: the text stored under the
        // first name comes back at weight 5, and the text under the second at 1.
        POIFSFileSystem msg = new POIFSFileSystem();
        msg.createDocument(new ByteArrayInputStream("Budget review".getBytes("UTF-16LE")), "__substg1.0_0037001F");
        msg.createDocument(new ByteArrayInputStream("Please check the figures.".getBytes("UTF-16LE")), "__substg1.0_1000001F");
        c = convert(file("m.msg", bytes(msg)), MsOutlookDocConverter.class);
        assertEquals(5, weight(c, "Budget review"));
        assertEquals(1, weight(c, "Please check the figures."));
    }

    static byte[] bytesOfMail(MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void tex() throws Exception {
        // The preamble is dropped; the title is weighted 5, \section 4 and \subsection* 3.
        DocConverter c = convert(file("t.tex", "\\documentclass{article}\n\\usepackage[utf8]{inputenc}\n\\title{Fluid Flow}\n"
            + "\\begin{document}\n\\section{Introduction} % first part\nWater is \\textbf{wet}, 50\\% of it~at least.\n"
            + "\\subsection*{Method}\nWe measured.\n\\end{document}\n"), TexDocConverter.class);
        assertEquals(5, weight(c, "Fluid Flow"));
        assertEquals(4, weight(c, "Introduction"));
        assertEquals(3, weight(c, "Method"));
        // The % comment is removed, \% becomes a literal percent sign, ~ becomes a space, and
        // \textbf keeps only its text.
        assertEquals("Fluid Flow\n\nIntroduction\n\nWater is wet, 50% of it at least.\n\nMethod\n\nWe measured.", ascii(c).trim());
    }
}
