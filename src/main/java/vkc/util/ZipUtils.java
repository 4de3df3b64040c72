package vkc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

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

    /**
     * Packs the files and directories (with all they hold) into the 7z archive zipFile, each under
     * its own name at the top of the archive.
     */
    public static final void sevenZip(List source, File zipFile) throws IOException {
        SevenZOutputFile out = new SevenZOutputFile(zipFile);
        try {
            for (Iterator it = source.iterator(); it.hasNext();) {
                File file = (File) it.next();
                addToSevenZip(out, file, file.getName());
            }
        } finally {
            out.close();
        }
    }

    private static void addToSevenZip(SevenZOutputFile out, File file, String name) throws IOException {
        out.putArchiveEntry(out.createArchiveEntry(file, name));
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                FileUtils.closeInputStream(in);
            }
        }
        out.closeArchiveEntry();
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            addToSevenZip(out, files[i], name + "/" + files[i].getName());
        }
    }

    /**
     * Unpacks the 7z archive into the directory target.
     *
     * @exception IOException on read or write errors, or for an entry that would lie outside target
     */
    public static final void sevenUnZip(File archive, File target) throws IOException {
        target.mkdirs();
        String root = target.getCanonicalPath() + File.separator;
        SevenZFile in = SevenZFile.builder().setFile(archive).get();
        try {
            byte[] buffer = new byte[8192];
            for (SevenZArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File file = new File(target, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("7z entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    FileUtils.closeOutputStream(out);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * @return the content of the zip's entry of that name; closing it leaves the zip open
     * @exception IOException when the zip has no such entry or cannot be read
     */
    public static final InputStream getUnzippedStream(ZipFile zipFile, String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null) {
            throw new IOException("no entry " + entryName + " in " + zipFile.getName());
        }
        return zipFile.getInputStream(entry);
    }
}
