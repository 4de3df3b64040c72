package vkc.converter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;

import vkc.misc.VKCLogManager;
import vkc.misc.VKCProcess;
import vkc.util.FileUtils;

/**
 * Base of the converters that go through LibreOffice: a headless soffice converts the document
 * to HTML, whose text it gives, and, when enabled, to PDF. All runs share one LibreOffice
 * profile in the temp directory, so they take turns.
 */
public class SOfficeDocConverter extends AbstractDocConverter {

    private static final String PROFILE = new File(System.getProperty("java.io.tmpdir"), "vkc-soffice").toURI().toString();
    private static final Object lock = new Object();

    /** the LibreOffice program */
    static String program = "soffice";

    /**
     * Takes the office program: path when it is an executable file, else soffice from the PATH,
     * and starts it once to set up its profile. Each conversion runs its own headless office, so
     * no office server is left listening: host and port are not used.
     */
    public static void startOpenOffice(String path, String host, String port) {
        program = (path != null && new File(path).isFile() && new File(path).canExecute()) ? path : "soffice";
        synchronized (lock) {
            VKCProcess process = new VKCProcess(new String[] {program, "--headless", "--norestore",
                "-env:UserInstallation=" + PROFILE, "--terminate_after_init"}, null, null);
            if (process.executeAndWaitWithTimeout(180) != 0) {
                VKCLogManager.errorLog(SOfficeDocConverter.class, "1", "Can't start " + program + ": " + process.error + process.stderr);
            }
            process.close();
        }
    }

    /** @return true when the text is to be read from the PDF form instead of the HTML form */
    boolean textFromPdf() {
        return false;
    }

    public void convert(URL docFile, Collection conversions) {
        begin();
        File dir = null;
        try {
            dir = createTempDir();
            File doc = toFile(docFile, dir);
            if (enablePdf || textFromPdf()) {
                pdf = Files.readAllBytes(office(doc, dir, "pdf").toPath());
                if (textFromPdf()) addPdf(new ByteArrayInputStream(pdf));
            }
            if (enableHtml || !textFromPdf()) {
                File page = office(doc, dir, "html");
                byte[] bytes = Files.readAllBytes(page.toPath());
                if (!textFromPdf()) addHtml(decode(bytes, null));
                page.delete();
                setHtml(bytes, page.getParentFile().listFiles());
            }
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }

    /** @return the file LibreOffice made of doc in the given format, in dir/format */
    private File office(File doc, File dir, String format) throws IOException {
        File out = new File(dir, format);
        boolean done;
        synchronized (lock) {
            done = run(new String[] {program, "--headless", "--norestore", "-env:UserInstallation=" + PROFILE,
                "--convert-to", format, "--outdir", out.getPath(), doc.getPath()});
        }
        File[] files = FileUtils.listFilesBySuffix(out, "." + format);
        if (!done || files == null || files.length == 0) {
            throw new IOException(program + " made no " + format + " of " + doc);
        }
        return files[0];
    }
}
