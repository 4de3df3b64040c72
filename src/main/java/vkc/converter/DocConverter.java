/*
 * Chooses a format-specific converter subclass for a document by numeric type id, and runs it. The
 * id comes from an explicit argument, or from a URL by following HTTP redirects, then reading the
 * Content-Type header (matched against a database-loaded table of document types), then reading
 * the file extension. A converter is created holding either a stream or a URL, and
 * getAdditionalDocumentFormats converts whichever is set once and collects the HTML, TDF and PDF
 * outputs the caller enabled. The stream form of convert writes the data to a temp file, or unzips
 * it into a temp location, and passes a file URL to the URL form, which subclasses override. The
 * static openOffice flag and a static type cache are shared by all instances.
 */
package vkc.converter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import vkc.analyse.Analyser;
import vkc.analyse.SummaryEntry;
import vkc.db.PersistenceManager;
import vkc.db.entities.VKCAdditionalDocumentFormat;
import vkc.db.entities.VKCDocumentType;
import vkc.db.helper.DBHelper;
import vkc.db.serializer.VKCDocumentTypeSerializer;
import vkc.exception.DBException;
import vkc.misc.VKCLogManager;
import vkc.util.FileUtils;
import vkc.util.StringUtils;
import vkc.util.VKCInputStream;
import vkc.util.ZipUtils;

/**
 * Document Converter - looks for specialized Convertors depending on the Document Mime-Type and
 * attempt to call their method "convert()"
 *
 */
//CHECKSTYLE:OFF
public abstract class DocConverter implements Serializable {

    /**
     * The extension lists are searched with String.indexOf as plain substrings, so commas and
     * semicolons act the same and a shorter extension matches inside a longer entry: ".htm" is
     * found within ".html", and ".ppt" within ".pptx".
     */
    static final String MsWord_InputFormats = ".docx,.doc;.rtf;.asc;.ans;.wri;.mcw;.wpd;.ws;.txt;.sxw";
    static final String MsPowerpoint_InputFormats = ".pptx,.ppt;.pps";
    static final String MsExcel_InputFormats = ".xlsx,.xls";
    static final String Pdf_InputFormats = ".pdf";
    static final String Ps_InputFormats = ".ps";
    static final String Html_InputFormats = ".html;.htm;.shtml;.xml;.php;.jsp;.cgi;.do;.asp;.jhtml";
    static final String Tdf_InputFormats = ".tdf";
    static final String Eml_InputFormats = ".eml";
    static final String Msg_InputFormats = ".msg";
    static final String Tex_InputFormats = ".tex";

    /**
     * Type ids that both factory switches dispatch on; 0 means unknown. The extension fallback in
     * calculateDocTypeID only ever yields html, doc, pdf, ppt, xls, ps, tdf, eml, msg or tex.
     */
    public static final int txt = 1;
    public static final int pdf = 2;
    public static final int doc = 3;
    public static final int html = 4;
    public static final int ps = 5;
    public static final int ppt = 6;
    public static final int xls = 7;
    public static final int rtf = 8;
    public static final int wpd = 9;
    public static final int tdf = 10;
    public static final int note = 11;
    public static final int link = 12;
    public static final int eml = 20;
    public static final int msg = 21;
    public static final int htm = 22;
    public static final int tex = 23;

    public static final int sxw = 25;

    public static final int docx = 30;
    public static final int pptx = 31;
    public static final int xlsx = 32;

    /**
     * Static and public, so a change affects every converter; convert(InputStream) uses it as the
     * temp file suffix.
     */
    public static String docSuffix = ".tmp";
    /**
     * Set only by setOffice; decides between the So* and Ms* word, PowerPoint and Excel
     * converters, and sxw is only converted when it is true.
     */
    public static boolean openOffice = false;
    /**
     * Cleared by setOs for "unix"; nothing in this class reads it.
     */
    public static boolean windows = true;

    static String basePath = null;
    // Timeout to call the converter
    protected int timeout = 3;

    // number of open streams used by this converter
    protected int openStreams = 0;

    /**
     * Lock object for every change to openStreams, so increments and decrements from several
     * threads do not interleave.
     */
    protected Object openStreamsSemaphor = new Object();

    /**
     * At most one source is used per conversion: getAdditionalDocumentFormats prefers the stream
     * and nulls whichever source it consumed.
     */
    protected InputStream documentStream = null;
    protected URL documentUrl = null;

    /**
     * Used only when zipped is true, as the path of the entry to convert, relative to the unpacked
     * archive.
     */
    private String rootFile = null;
    private boolean zipped;

    /**
     * These flags are only ever switched on by getAdditionalDocumentFormats and never reset, so
     * once enabled they stay on for this instance.
     */
    protected boolean enableHtml = false;
    protected boolean enableTdf = false;
    protected boolean enablePdf = false;

    /*
     * map of supported document types
     */
    private static HashMap documentTypes = new HashMap();


    /**
     * Runs convert once on the stored source and wraps each enabled, non-null output in a
     * VKCAdditionalDocumentFormat with its type id and a flag of 1 for HTML and 0 otherwise. For
     * example, conversions ["EnableHTML"] with HTML and PDF output gives one HTML entry. A second
     * call finds no source and returns an empty list.
     */
    public final Collection getAdditionalDocumentFormats( Collection conversions ) {
        ArrayList finishedConversions = new ArrayList();

        if (conversions != null) {
            if (conversions.contains("EnableHTML")) {
                enableHtml = true;
            }
            if (conversions.contains("EnableTDF")) {
                enableTdf = true;
            }
            if (conversions.contains("EnablePDF")) {
                enablePdf = true;
            }
        }

        boolean converted = false;
        if (documentStream != null) {
            convert(documentStream, conversions);
            // The stream is closed here after convert, and the field is cleared so the same data
            // cannot be converted twice.
            FileUtils.closeInputStream(documentStream);
            documentStream = null;
            converted = true;
        }
        else if (documentUrl != null) {
            convert(documentUrl, conversions);
            documentUrl = null;
            converted = true;
        }

        // Output getters are asked only after a conversion ran; with no source the returned list
        // is empty.
        if (converted) {
            VKCInputStream htmlStream = getHtmlStream();
            VKCInputStream tdfStream = getTdfStream();
            VKCInputStream pdfStream = getPdfStream();

            if ((htmlStream != null) && enableHtml) {
                finishedConversions.add(new VKCAdditionalDocumentFormat(htmlStream, new Integer(html), new Integer(1)));
            }
            if ((tdfStream != null) && enableTdf) {
                finishedConversions.add(new VKCAdditionalDocumentFormat(tdfStream, new Integer(tdf), new Integer(0)));
            }
            if ((pdfStream != null) && enablePdf) {
                finishedConversions.add(new VKCAdditionalDocumentFormat(pdfStream, new Integer(pdf), new Integer(0)));
            }
        }
        return finishedConversions;
    }


    /**
     * Shorthand for a stream that is not a zip archive.
     */
    public static final DocConverter createConverter(InputStream documentStream, int docTypeId) {
        return createConverter(documentStream, docTypeId, false, null);
    }

    /**
     * Maps a type id to a new converter and stores the stream and zip details; the stream is not
     * read here. Unknown ids, note, link, and sxw without OpenOffice give null.
     */
    public static final DocConverter createConverter(InputStream documentStream, int docTypeId, boolean zipped, String rootFile) {
        DocConverter converter = null;

        switch (docTypeId) {
            case html:
            case htm:
                converter = new HtmlDocConverter();
                break;
            case pdf:
                converter = new PdfDocConverter();
                break;
            case doc:
            case rtf:
            case wpd:
            case txt:
            case docx:
                if ( openOffice)
                	converter = new SoWordDocConverter();
                else
                	converter = new MsWordDocConverter();
                break;
            case sxw:
                converter =  ( openOffice ) ? new SoWordDocConverter() : null;
                break;
            case ppt:
            case pptx:
                converter = ( openOffice ) ? new SoPowerPointDocConverter() : new MsPowerpointDocConverter();
                break;
            case xls:
            case xlsx:
                converter = ( openOffice ) ? new SoExcelDocConverter() : new MsExcelDocConverter();
                break;
            case ps:
                converter = new PsDocConverter();
                break;
            case tdf:
                converter = new TdfDocConverter();
                break;
            case eml:
                converter = new EmlDocConverter();
                break;
            case msg:
                converter = new MsOutlookDocConverter();
                break;
            case tex:
                converter = new TexDocConverter();
                break;
        }

        if (converter != null) {
            converter.setDocumentStream(documentStream);
            converter.setZipInfo(zipped, rootFile);
        }
        return converter;
    }

    /**
     * @param zipped
     * @param rootFile
     */
    private void setZipInfo(boolean zipped, String rootFile) {
        // Read by convert(InputStream) to decide between a single temp file and unpacking an
        // archive.
        this.zipped = zipped;
        this.rootFile = rootFile;
    }

    /**
     * @param documentStream The documentStream to set.
     */
    private void setDocumentStream(InputStream documentStream) {
        this.documentStream = documentStream;
    }

    /**
     * @param documentUrl
     */
    private void setDocumentUrl(URL documentUrl) {
        this.documentUrl = documentUrl;
    }

    /**
     * Determine document type depending on file suffix and mime-type
     *
     * @param docFile
     * @return one of the above defined {@code public static final docType}
     */
    public static final int calculateDocTypeID(URL docFile) {
        // Starts the redirect count at zero.
        return calculateDocTypeID(docFile, 0);
    }

    /**
     * Resolves a URL to a type id in three stages: follow up to five redirects, map the
     * Content-Type, then match the path extension. A null URL gives 0. Example:
     * "/docs/page.jsp;jsessionid=7" with an unknown Content-Type is cut to "/docs/page.jsp", whose
     * ".jsp" is in the HTML list, giving html (4).
     */
    public static final int calculateDocTypeID(URL docFile, int counter) {
        if (docFile == null) {
          return 0;
        }

        // After five hops the last URL is classified as it is, so a redirect loop cannot recurse
        // without end.
        if (counter < 5) {
            try {
                //check if we have a redirect
                URLConnection conn = docFile.openConnection();
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection hconn = (HttpURLConnection) conn;

                    // Automatic following is turned off so the 3xx status and its Location header
                    // can be seen here.
                    hconn.setInstanceFollowRedirects(false);
                    int response = hconn.getResponseCode();
                    boolean redirect =(response >= 300 && response <= 399);

                    if (redirect) {
                        String loc = conn.getHeaderField("Location");
                        hconn.disconnect();
                        // An absolute Location replaces the URL; a relative one such as
                        // "/files/a.pdf" is resolved against the current URL.
                        if (loc.startsWith("http", 0))
                            docFile = new URL(loc);
                        else
                            docFile = new URL(docFile, loc);
                        counter++;
                        return calculateDocTypeID(docFile, counter);
                    }
                    hconn.disconnect();
                 }
            } catch (Throwable e) {}
        }

        try {
            // A second connection is opened just to read the Content-Type header.
            URLConnection conn = docFile.openConnection();
            String mimeType = conn.getHeaderField("Content-Type");
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            int semikolon = -1;

            if (mimeType != null) {
                // Parameters are stripped, for example "text/html; charset=UTF-8" becomes
                // "text/html". A ';' at index 0 is not cut because the test is > 0.
                semikolon = mimeType.indexOf(';');

                if (semikolon > 0) {
                    mimeType = mimeType.substring(0, semikolon);
                }

                final int docTypeId = getDocTypeIdByMimeType(mimeType);

                // An unmapped MIME type gives 0, so the extension check below still gets a chance.
                if (docTypeId != 0) {
                    return docTypeId;
                }
            }
        } catch (IOException e) {}

        // With no usable extension the default ".html" is kept, so such URLs are treated as HTML.
        String extension = ".html";
        String docPath = docFile.getPath();

        //cut off parameters
        int questionMarkId = docPath.indexOf('?');
        if (questionMarkId > 0) {
          docPath = docPath.substring(0, questionMarkId);
        }
        int colonMarkId = docPath.indexOf(';');
        if (colonMarkId > 0) {
          docPath = docPath.substring(0, colonMarkId);
        }

        int dotPosition = docPath.lastIndexOf(".");
        // ignore a dot that belongs to a directory name
        if (dotPosition < docPath.lastIndexOf("/")) {
          dotPosition = -1;
        }
        if (dotPosition > -1) {
          extension = docPath.substring(dotPosition).toLowerCase();
        }

        // Lists are tried in this order and the first substring hit wins, so HTML is checked
        // before all other formats.
        if (Html_InputFormats.indexOf(extension) >= 0) {
            return html;
        }
        else if (MsWord_InputFormats.indexOf(extension) >= 0) {
            return doc;
        }
        else if (Pdf_InputFormats.indexOf(extension) >= 0) {
            return pdf;
        }
        else if (MsPowerpoint_InputFormats.indexOf(extension) >= 0) {
            return ppt;
        }
        else if (MsExcel_InputFormats.indexOf(extension) >= 0) {
            return xls;
        }
        else if (Ps_InputFormats.indexOf(extension) >= 0) {
            return ps;
        }
        else if (Tdf_InputFormats.indexOf(extension) >= 0) {
            return tdf;
        }
        else if (Eml_InputFormats.indexOf(extension) >= 0) {
            return eml;
        }
        else if (Msg_InputFormats.indexOf(extension) >= 0) {
            return msg;
        }
        else if (Tex_InputFormats.indexOf(extension) >= 0) {
            return tex;
        }
        // No list contains the extension, so the type is unknown.
        return 0;
    }

    /**
     * Factory method to get an instance of
     * @link vkc.converter.DocConverter
     *
     * @param docFile source document
     * @return an instance of the converter matching the document type or <CODE>null</CODE>
     */
    public static final DocConverter createConverter(URL docFile) {
        // Classifying may open network connections for HTTP URLs. The switch below matches the
        // stream factory, but it stores the URL instead, and id 0 gives null.
        int docTypeId = calculateDocTypeID(docFile);
        DocConverter converter = null;

        System.out.println("DocTypeId :" + docTypeId);

        switch (docTypeId) {
            case html:
            case htm:
                converter = new HtmlDocConverter();
                break;
            case pdf:
                converter = new PdfDocConverter();
                break;
            case doc:
            case rtf:
            case wpd:
            case txt:
            case docx:
                if (!openOffice)
                    converter = new MsWordDocConverter();
                else
                    converter = new SoWordDocConverter();
                break;
            case sxw:
                converter = (openOffice) ? new SoWordDocConverter() : null;
                break;
            case ppt:
            case pptx:
                converter = (openOffice) ? new SoPowerPointDocConverter() : new MsPowerpointDocConverter();
                break;
            case xls:
            case xlsx:
                converter = (openOffice) ? new SoExcelDocConverter() : new MsExcelDocConverter();
                break;
            case ps:
                converter = new PsDocConverter();
                break;
            case tdf:
                converter = new TdfDocConverter();
                break;
            case eml:
                converter = new EmlDocConverter();
                break;
            case msg:
                converter = new MsOutlookDocConverter();
                break;
            case tex:
                converter = new TexDocConverter();
                break;
        }

        if (converter != null) {
            converter.setDocumentUrl(docFile);
        }
        return converter;
    }

    public static final void setBasePath(String path) {
        // Static and shared by all converters.
        basePath = path;
    }

    public static final String getBasePath() {
        return basePath;
    }

    /**
     * Compared case-insensitively; it only ever switches OpenOffice on, so a later call with
     * another value leaves it on.
     */
    public static void setOffice(String office) {
        if (office.toLowerCase().equals("openoffice"))
            openOffice = true;
    }

    /**
     * Compared case-insensitively; it only ever clears windows.
     */
    public static void setOs(String os) {
        if (os.toLowerCase().equals("unix"))
            windows = false;
    }

    public String getDocSuffix() {
        return docSuffix;
    }

    /**
     * The default metadata and content accessors here return null; subclasses that extract them
     * override these.
     */
    public ArrayList getLinks(){
        return null;
    }

    public Collection getElements() {
        return null;
    }

    public String getTitle(){
        return null;
    }

    public String getKeyWords(){
        return null;
    }

    public String getDescription(){
        return null;
    }

    Collection storeConversions(){
        return null;
    }

    /**
     * Stores the value in timeout, whose default is 3; nothing in this class reads it.
     */
    public final void setTimeout(int minutes) {
        timeout = minutes;
    }

    /**
     * Turns a stream into a file URL for convert(URL). A plain stream is saved to a temp file with
     * docSuffix. A zipped stream is unpacked under a temp path, and rootFile inside it is
     * converted. The temp file is deleted in finally, so subclasses must finish reading it within
     * convert(URL).
     */
    public void convert(InputStream docStream, Collection conversions) {
        File tmpFile = null;

        try {
            // A null stream, or one that ends before its first byte, is treated as empty and
            // nothing is converted. The first byte is read ahead and given back by reset.
            if (docStream == null) return;
            // The buffered wrapper supplies mark/reset, so one byte can be read ahead to detect an
            // empty stream and then given back.
            docStream = new BufferedInputStream(docStream);
            docStream.mark(1);
            if (docStream.read() == -1) return;
            docStream.reset();
        } catch (IOException e) {
            return;
        }

        try {
            if (!zipped) {
                tmpFile = File.createTempFile("TmpDoc", getDocSuffix());
                tmpFile.deleteOnExit();

                //save input stream in tmp file
                FileUtils.saveInputStream(tmpFile, docStream, true);
                // The source stream is closed before conversion; the subclass reads only the temp
                // file.
                FileUtils.closeInputStream(docStream);
                convert(tmpFile.toURL(), conversions);
            } else {
                // The path created here is the unpack target, so rootFile is looked up beneath it.
                tmpFile = File.createTempFile("ZipFile", "");
                tmpFile.deleteOnExit();
                ZipUtils.unzip(docStream, tmpFile);
                convert(new File(tmpFile.getCanonicalPath() + File.separator + rootFile).toURL(), conversions);
                // The unpacked contents are removed once conversion returns; finally then deletes
                // the path itself.
                FileUtils.deleteDirectoryContent(tmpFile);
            }
        } catch (IOException ioe) {
            if (tmpFile != null) {
                // Both messages are logged with code "7"; tmpFile is null when the temp file
                // itself could not be created.
                VKCLogManager.errorLog(this, "7", "Can't create temp-file: " + tmpFile.getPath(), ioe);
            } else {
                VKCLogManager.errorLog(this, "7", "Can't create temp-file: ", ioe);
            }
            FileUtils.closeInputStream(docStream);
            return;
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Does nothing by default; subclasses do the real work here, both for URL-based converters and
     * after convert(InputStream) has written a temp file.
     */
    public void convert(URL docFile, Collection conversions) {

    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void clear() {

    }


    //-----------------------------------------------------------------------------------------

    public VKCInputStream getAsciiStream() {
        // These output getters return null by default, and getAdditionalDocumentFormats adds an
        // output only when its getter is non-null.
        return null;
    }

    public VKCInputStream getTdfStream() {
        return null;
    }

    public VKCInputStream getPdfStream() {
        return null;
    }

    public VKCInputStream getHtmlStream() {
        return null;
    }

    void closeAsciiStream() {
    }

    void closeTdfStream() {
    }

    void closeHtmlStream() {
    }
    //------------------------------------------------------------------------------------------

    protected void incOpenStreams() {
        // Each stream a subclass hands out should be matched by one decOpenStreams call.
        synchronized(openStreamsSemaphor) {
          openStreams++;
        }
    }

    /**
     * When the count returns to zero, closeConverter runs while the lock is still held, so it
     * cannot overlap another increment or decrement.
     */
    protected void decOpenStreams() {
        synchronized(openStreamsSemaphor) {
          openStreams--;
          if (openStreams == 0) {
            closeConverter();
          }
        }
    }

    /**
     * Empty hook called when the last open stream is released.
     */
    void closeConverter() {
    }

    /**
     * Manual test run. It expects a URL in args[0], converts it, converts the resulting TDF output
     * a second time, and prints up to 10 keywords and 5 summary sentences.
     */
    public static void main(String[] args) {
        // Logging writes to files with the prefix "c:/temp/test_" and also to the console.
        VKCLogManager.init("c:/temp/test_", ".log");
        VKCLogManager.setEnableLogging(true);
        VKCLogManager.setLogToConsole(true);

        URL url = null;

        try {
            url = new URL(args[0]);
        } catch (MalformedURLException mue) {
            System.out.println("Url ist ungültig!");
            System.exit(1);
        }

        setBasePath("./bin/win32");
        setOffice("OpenOffice");

        // Starts OpenOffice on localhost port 8100, because setOffice above selected the So*
        // converters.
        SOfficeDocConverter.startOpenOffice("C:/Program Files/OpenOffice.org 2.0/program/quickstart.exe", "localhost", "8100");

        DocConverter converter = createConverter(url);
        converter.convert(url, null);

        Collection elements = converter.getElements();

        if (elements != null) {
            TdfElement actStyle = null;

            // Prints each TdfElement as <S:weight:text>, starting a new output line for newLine
            // elements and adding <P> when an element is also marked separated.
            for (final Iterator it = elements.iterator(); it.hasNext();) {
                actStyle = (TdfElement)it.next();
                if (actStyle.newLine) {
                    System.out.println("");
                    if (actStyle.separated) {
                        System.out.println("<P>");
                    }
                }
                System.out.print("<S:" + actStyle.weight + ":" + actStyle.text + ">");
            }
        } else {
            System.out.println("Konvertierung war nicht erfolgreich!");
        }

        // Second pass: the TDF output is saved to a ".tdf" temp file, a converter is chosen from
        // that file URL, and the file is converted again as a stream.
        try {
            InputStream tdfStream = converter.getTdfStream();
            File tmpFile = File.createTempFile("TmpDoc", ".tdf");
            tmpFile.deleteOnExit();
            FileUtils.saveInputStream(tmpFile, tdfStream, true);

            converter = createConverter(tmpFile.toURL());
            converter.convert(tmpFile.toURL().openStream(), null);
        } catch (Exception e) {
            VKCLogManager.errorLog(DocConverter.class, "", e.getMessage(), e);
        }

        // The returned stream is discarded.
        converter.getAsciiStream();
        // Keywords and summary sentences come from the elements of the second-pass converter.
        Analyser analyser = Analyser.createAnalyser(converter.getElements());
        SummaryEntry[] keys = analyser.getKeyWords(10);

        for (int i = 0; i < keys.length; i++)
            System.out.println(keys[i].getText() + ":" + keys[i].getWeight());

        SummaryEntry[] summary = analyser.getSummary(5);
        for (int i = 0; i < summary.length; i++)
            System.out.println(summary[i].getText() + ":" + summary[i].getWeight());
    }

    //------------------------------------------------------------------------

    public static final int getDocTypeIdByMimeType( String mimeType ) {
        // Returns the DOCTYPEID whose MIMETYPE equals the argument, ignoring case, or 0 for empty
        // input, no match or a database error. The table is loaded from the database only while
        // the cache is empty, so usually no connection is opened. The search is linear, and
        // HashMap order is not fixed, so when two rows share a MIME type either id may be
        // returned.
        if ( StringUtils.isEmpty( mimeType ) ) {
            return 0;
        }

        Connection conn = null;
        try {
            if ( documentTypes.isEmpty() ) {
                final PersistenceManager dbPm = PersistenceManager.getInstance();
                conn = dbPm.getConnection();
                retrieveDocumentTypes(conn);
            }

            VKCDocumentType type  = null;
            for (Iterator iter = documentTypes.values().iterator(); iter.hasNext(); ) {
                type = (VKCDocumentType) iter.next();
                if ( mimeType.equalsIgnoreCase(type.getMimeType()) ) {
                    return type.getDocTypeId().intValue();
                }
            }
            return 0;
        } catch (DBException ex) {
            return 0;
        } finally {
            DBHelper.close( conn );
        }
    }

    /**
     * @throws DBException
     *
     */
    private static final void retrieveDocumentTypes(Connection conn) throws DBException {
        // Reads every DOCUMENTTYPES row into a VKCDocumentType and caches it by DOCTYPEID; a later
        // row with the same id replaces the earlier one. Errors are logged with code "1" and
        // rethrown as DBException. The result set and statement are closed here, and the
        // connection is left to the caller.
        PreparedStatement pStmt = null;
        ResultSet rs = null;

        try {
            pStmt = conn.prepareStatement("SELECT * FROM DOCUMENTTYPES");
            rs = pStmt.executeQuery();
            VKCDocumentType type = null;

            while(rs.next()) {
                type = new VKCDocumentType();
                type.setDocTypeId( new Integer(rs.getInt("DOCTYPEID")) );
                type.setExtensionKey(rs.getString("EXTENSION_KEY"));
                type.setExtension(rs.getString("EXTENSION"));
                type.setDescription(rs.getString("DESCRIPTION"));
                type.setDescriptionKey(rs.getString("DESCR_KEY"));
                type.setShortDescription(rs.getString("DESCRIPTION_SHORT"));
                type.setInternal( new Integer(rs.getInt("INTERNAL")) );
                type.setMimeType(rs.getString("MIMETYPE"));
                type.setImgPath(rs.getString("IMGPATH"));
                type.setIconExtension(rs.getString("ICON_EXTENSION"));
                type.setConvertible( new Integer(rs.getInt("CONVERTIBLE")) );
                type.setEditable( new Integer(rs.getInt("EDITABLE")) );
                documentTypes.put(type.getDocTypeId(), type);
            }//while(rs.next())
        } catch (Exception e) {
            VKCLogManager.errorLog( VKCDocumentTypeSerializer.class, "1", "Error while retrieving document types: ", e );
            throw new DBException(e);
        } finally {
            DBHelper.close(rs);
            DBHelper.close(pStmt);
        }
    }



}
