package vkc.converter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;

import vkc.util.FileUtils;

/**
 * Converts PostScript documents: ghostscript's ps2pdf makes the PDF form, whose text is then
 * read as that of a PDF document.
 */
public class PsDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        File dir = null;
        try {
            dir = createTempDir();
            File out = new File(dir, "out.pdf");
            if (!run(new String[] {"ps2pdf", toFile(docFile, dir).getPath(), out.getPath()})) {
                throw new IOException("ps2pdf failed");
            }
            pdf = Files.readAllBytes(out.toPath());
            addPdf(new ByteArrayInputStream(pdf));
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }
}
