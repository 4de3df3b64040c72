package vkc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archive helpers.
 */
public final class ZipUtils {

    private ZipUtils() {}

    /**
     * Unpacks a zip archive into the directory target; a plain file of that name is replaced by
     * the directory. The stream is read to the archive's end but not closed.
     *
     * @exception IOException on read or write errors, or for an entry that would lie outside target
     */
    public static final void unzip(InputStream in, File target) throws IOException {
        if (target.isFile() && !target.delete()) {
            throw new IOException("can't replace file by directory: " + target);
        }
        target.mkdirs();
        String root = target.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File file = new File(target, entry.getName());
            if (!file.getCanonicalPath().startsWith(root)) {
                throw new IOException("zip entry outside the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    FileUtils.write(zip, out);
                } finally {
                    FileUtils.closeOutputStream(out);
                }
            }
        }
    }
}
