package vkc.server.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file store of the document contents. Each content is one file of the store's directory,
 * named by its archive id; ids are handed out in ascending order from 1.
 */
public class DocumentStore {

    private File directory;
    private int lastId = 0;

    /**
     * Opens the store in that directory, creating the directory when it is missing.
     */
    public DocumentStore(String directory) {
        this.directory = new File(directory);
        this.directory.mkdirs();
        String[] names = this.directory.list();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                lastId = Math.max(lastId, Integer.parseInt(names[i]));
            } catch (NumberFormatException e) {
                // no content of the store
            }
        }
    }

    /**
     * Copies the stream into a new content of the store; the caller closes the stream.
     *
     * @return the archive id of the new content
     */
    public Integer store(InputStream in) throws DataStoreException {
        Integer archiveId;
        synchronized (this) {
            archiveId = new Integer(++lastId);
        }
        File file = getFile(archiveId);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            out.close();
            out = null;
        } catch (IOException e) {
            file.delete();
            throw new DataStoreException("Can't store content " + archiveId, e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
        return archiveId;
    }

    public InputStream getInputStream(String archiveId) throws DataStoreException {
        try {
            return new FileInputStream(getFile(Integer.valueOf(archiveId.trim())));
        } catch (Exception e) {
            throw new DataStoreException("Can't read content " + archiveId, e);
        }
    }

    /**
     * @return the file holding the content of that archive id
     */
    public File getFile(Integer archiveId) {
        return new File(directory, archiveId.toString());
    }
}
