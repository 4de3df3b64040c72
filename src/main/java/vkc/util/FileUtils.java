package vkc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import vkc.misc.VKCLogManager;

/**
 * utility class for copying, saving, reading, moving and deleting files.
 */
public final class FileUtils {

    /**
     * Only static methods; no instances.
     */
    private FileUtils() {}

    /**
     * copies a source file or source directory content into a destination file or destination directory structure.
     * 
     * @param sourceFile file or directory to copy into destination file or directory
     * @param destFile file or directory used as destination
     * @exception IllegalArgumentException raised if a source directory should be copied into a existing destination file
     * @exception IOException commit reading from source or writing to destination cause any io-problem
     */
    public static final void copyFile(File sourceFile, File destFile) throws IOException, IllegalArgumentException {
        // Both paths are made canonical before any check, so "." and ".." segments are resolved.
        // The prefix cut further down also needs entry paths and the root path in the same
        // canonical form.
        sourceFile = sourceFile.getCanonicalFile();
        destFile = destFile.getCanonicalFile();
        if (!sourceFile.exists()) {
            throw new IOException("source file does not exists: " + sourceFile);
        }
        if (!sourceFile.canRead()) {
            throw new IOException("source file is not readable: " + sourceFile);
        }
        // Writability is checked only for an existing destination; a new one is left to the copy
        // itself.
        if (destFile.exists() && !destFile.canWrite()) {
            throw new IOException("can write to existing destination file: " + destFile);
        }
        // A source directory may go into an existing or a new directory, but never over an
        // existing plain file.
        if (sourceFile.isDirectory() && destFile.isFile()) {
            throw new IllegalArgumentException("cannot copy source directory '" + sourceFile + "'into existing file '"
                    + destFile + "'");
        }
        // A source file goes to destFile itself when destFile is not a directory, and into
        // destFile under its own name when it is one.
        if (sourceFile.isFile() && !destFile.isDirectory()) {
            copyFileToFile(sourceFile, destFile);
            return;
        } else if (sourceFile.isFile() && destFile.isDirectory()) {
            copyFileToFile(sourceFile, new File(destFile, sourceFile.getName()));
            return;
        }
        // now both paths point to directories .. so walk the source tree level by level
        destFile.mkdirs();
        Vector pending = new Vector();
        // first list files in root directory
        File[] files = sourceFile.listFiles();
        // The listing of the source root seeds the queue; deeper levels are appended as
        // directories are met.
        pending.addElement(files);
        // get the length of the canonical source base path
        String sourcePath = sourceFile.getCanonicalPath();
        // Cutting the length of the canonical source root from each entry's canonical path leaves
        // the relative part, which is then resolved under destFile. Example: root "/data/in" (8
        // chars) and entry "/data/in/sub/a.txt" give "/sub/a.txt".
        int sourcePathLength = sourcePath.length();
        String canonPath = null;
        File destCanonFile = null;
        // Breadth-first walk with pending as a queue of directory listings. A subdirectory is
        // created with mkdirs in the same pass that queues its listing, so its files are always
        // copied after their target directory exists.
        while (pending.size() > 0) {
            files = (File[]) pending.remove(0);
            for (int i = 0; i < files.length; i++) {
                canonPath = files[i].getCanonicalPath();
                canonPath = canonPath.substring(sourcePathLength);
                if (files[i].isDirectory()) {
                    // directories
                    pending.addElement(files[i].listFiles());
                    destCanonFile = new File(destFile, canonPath);
                    destCanonFile.mkdirs();
                } else {
                    // normal file
                    destCanonFile = new File(destFile, canonPath);
                    copyFileToFile(files[i], destCanonFile);
                }
            }
        }
    }

    /**
     * physically copies sourceFile into a destinationFile.
     * 
     * @param sourceFile file to copy into destination file
     * @param destFile destination file for copy operation
     * @exception IOException commit copy operation cause any io-problems
     */
    private static final void copyFileToFile(File sourceFile, File destFile) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFile));
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            // Data is moved in 8192-byte chunks through one reused buffer.
            int chunkLength = 8192;
            byte[] c = new byte[chunkLength];
            int readB = 0;
            while (bis.available() > 0) {
                readB = bis.read(c, 0, chunkLength);
                bos.write(c, 0, readB);
            }
            bos.flush();
        } finally {
            // Both streams are closed in finally through helpers that log instead of throwing, so
            // a failing close never replaces an exception from the copy. The output is flushed
            // before, so a failure to write its last bytes is thrown, not only logged.
            if (bis != null) {
                closeInputStream(bis);
            }
            if (bos != null) {
                closeOutputStream(bos);
            }
        }
    }

    /**
     * saves a byte array to a filesystem resource.
     * 
     * @param file file to write byte array
     * @param data bytearray to write
     * @param encoding encoding for converting from bytearray
     * @param overwrite controls if an existing file should be overwritten
     * @exception IllegalArgumentException raised if to be stored file or datasize is 0
     * @exception IOException raised on problems processing filestream
     */
    public static final void saveByteArray(File file, byte[] data, String encoding, boolean overwrite)
            throws IOException, IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        // Empty arrays are rejected, so this method never creates a zero-byte file.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("no data specified for file: " + file);
        }

        // test if file exists and overwrite flag should be set
        if (file.exists()) {
            // An existing directory is never replaced. An existing file is deleted before writing
            // only when overwrite is set.
            if (file.isDirectory()) {
                throw new IOException("can't write data to existing directory: " + file);
            } else if (!overwrite) {
                throw new IOException("can't overwrite existing file: " + file);
            } else {
                if (!file.delete()) {
                    throw new IOException("could not delete existing file: " + file);
                }
            }
        }
        // else simple store data into file
        BufferedOutputStream fos = null;
        Writer bw = null;
        try {
            // With a null or empty encoding the bytes are written unchanged. Otherwise they are
            // decoded with the encoding and the writer encodes them again with the same one, which
            // is the inverse of the getBytes(encoding) done by the saveString methods.
            if (StringUtils.isEmpty(encoding)) {
                fos = new BufferedOutputStream(new FileOutputStream(file));
                fos.write(data, 0, data.length);
                fos.flush();
            } else {
                String tmp = new String(data, encoding);
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
                bw.write(tmp);
                bw.flush();
            }
        } finally {
            // Only one of fos and bw is ever opened; both close helpers ignore null, so calling
            // both is enough.
            closeOutputStream(fos);
            closeWriter(bw);
        }
    }

    /**
     * @see FileUtils#saveByteArray(java.io.File,
     *      byte[], java.lang.String, boolean)
     */
    public static void saveByteArray(String file, byte[] data, boolean overwrite) throws IOException,
            IllegalArgumentException {
        // A null encoding makes saveByteArray write the bytes unchanged.
        saveByteArray(new File(file), data, null, overwrite);
    }

    /**
     * saves a file from inputStream.
     * 
     * @param file file to save the streamcontent
     * @param data inputstream of data to store
     * @param overwrite flag indicating if file should be overwritten
     * @exception IOException raised on writing data to file
     * @exception IllegalArgumentException raised on wrongus usage
     */
    public static final void saveInputStream(File file, InputStream data, boolean overwrite) throws IOException,
            IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        // A stream reporting zero available bytes counts as empty and is rejected, even if a later
        // read could return data.
        if (data == null || data.available() == 0) {
            throw new IllegalArgumentException("no data specified for file: " + file);
        }

        // test if file exists and overwrite flag should be set
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("can't write data to existing directory: " + file);
            } else if (!overwrite) {
                throw new IOException("can't overwrite existing file: " + file);
            } else {
                if (!file.delete()) {
                    throw new IOException("could not delete existing file: " + file);
                }
            }
        }
        // The stream is copied in 8192-byte chunks until read returns -1.
        OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
        try {
            write(data, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * saves a string to a filesystem resource.
     * 
     * @param file file to write the string to
     * @param data string to write
     * @param encoding encoding for converting the string
     * @param overwrite controls if an existing file should be overwritten
     * @exception IllegalArgumentException raised if to be stored file or datasize is 0
     * @exception IOException raised on problems processing filestream
     */
    public static final void saveString(File file, String data, String encoding, boolean overwrite)
            throws IllegalArgumentException, IOException {
        // check parameters
        if (data == null || data.length() == 0) {
            // Empty strings are rejected here; after conversion saveByteArray would reject the
            // empty array anyway.
            throw new IllegalArgumentException("string to save must not be null");
        }
        // now convert string to raw data bytes
        byte[] rawData = (StringUtils.isEmpty(encoding)) ? data.getBytes() : data.getBytes(encoding);
        // and call function
        saveByteArray(file, rawData, encoding, overwrite);
    }

    /**
     * saves a string to a filesystem resource.
     * 
     * @param file name of the file to write the string to
     * @param data string to write
     * @param encoding encoding for converting the string
     * @param overwrite controls if an existing file should be overwritten
     * @exception IllegalArgumentException raised if to be stored file or datasize is 0
     * @exception IOException raised on problems processing filestream
     */
    public static final void saveString(String file, String data, String encoding, boolean overwrite)
            throws IllegalArgumentException, IOException {
        // check parameters
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("string to save must not be null or empty");
        }
        if (file == null || file.length() == 0) {
            throw new IllegalArgumentException("file name must not be null or empty");
        }
        // Without an encoding, getBytes uses the platform default charset.
        byte[] rawData = (StringUtils.isEmpty(encoding)) ? data.getBytes() : data.getBytes(encoding);
        // now call function
        saveByteArray(new File(file), rawData, encoding, overwrite);
    }

    /**
     * saves a stringbuffer to a filesystem resource.
     * 
     * @param file file to write the stringbuffer to
     * @param data stringbuffer to write
     * @param encoding encoding for converting the stringbuffer content
     * @param overwrite controls if an existing file should be overwritten
     * @exception IllegalArgumentException raised if to be stored file or datasize is 0
     * @exception IOException raised on problems processing filestream
     */
    public static void saveStringBuffer(File file, StringBuffer data, String encoding, boolean overwrite)
            throws IllegalArgumentException, IOException {
        // check parameters
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("stringbuffer to save must not be null or empty");
        }
        // now call function
        saveByteArray(file, (StringUtils.isEmpty(encoding)) ? data.toString().getBytes() : data.toString().getBytes(
                encoding), encoding, overwrite);
    }

    /**
     * loads a file into a byte array.<br>
     * 
     * @param file file to load into bytearray
     * @return byte[] byte-array for file content.
     * @exception IllegalArgumentException raised on wrong params
     * @exception IOException raised if file does not exist or could not be read
     */
    public static byte[] getFileAsByteArray(File file) throws IOException, IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        if (!file.exists()) {
            throw new IOException("file does not exists: " + file);
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException("file point to a directory: " + file);
        }
        // Zero-length files are rejected, so an empty array is never returned.
        long lSize = file.length();
        if (lSize <= 0) {
            throw new IOException("file exists but has no content: " + file);
        }
        // can be loaded only if filesize not exceeds integer limit
        if (lSize > Integer.MAX_VALUE) {
            throw new IOException("file size exceeds internal arraysize limit: " + file + " > " + Integer.MAX_VALUE);
        }
        int fileSize = (int) lSize;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[fileSize];
            // A single read call fills the buffer; a count different from the file length raises
            // an IOException instead of returning partial content.
            int readV = bis.read(buffer, 0, fileSize);
            // The stream is closed on the success path and set to null, so the finally block does
            // not close it a second time.
            bis.close();
            bis = null;
            if (readV != fileSize) {
                throw new IOException("error reading file '" + file + "', " + readV + " != " + fileSize);
            }
            return buffer;
        } finally {
            if (bis != null) {
                closeInputStream(bis);
            }
        }
    }

    /**
     * reads file content into a StringBuffer.
     * 
     * @param file file to read string content
     * @return StringBuffer with file content
     * @exception IllegalArgumentException raised on wrong params
     * @exception IOException raised if file does not exist or could not be read
     */
    public static final StringBuffer getFileAsStringBuffer(File file) throws IOException, IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        if (!file.exists()) {
            throw new IOException("file does not exists: " + file);
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException("file points to a directory: " + file);
        }
        int fileSize = (int) file.length();
        if (fileSize <= 0) {
            throw new IOException("file exists but has no content: " + file);
        }
        return new StringBuffer(getFileAsString(file));

    }

    /**
     * reads file content into a String.
     * 
     * @param file file to read string content
     * @return String with file content
     * @exception IllegalArgumentException raised on wrong params
     * @exception IOException raised if file does not exist or could not be read
     */
    public static String getFileAsString(File file) throws IOException, IllegalArgumentException {
        // The bytes are decoded with the platform default charset.
        return new String(getFileAsByteArray(file));
    }

    /**
     * renames sourcefile into targetfile.
     * 
     * @param sourceFile file to move
     * @param targetFile target file
     * @param overwrite controls if existing target files should be overwritten
     * @exception IOException raised on I/O-errors up to maximum number or retries
     * @exception IllegalArgumentException raised on wrong usage
     */
    public static void moveFile(File sourceFile, File targetFile, boolean overwrite) throws IllegalArgumentException,
            IOException {
        // first check for some illegal parameters
        if (sourceFile == null) {
            throw new IllegalArgumentException("source file must not be null");
        }
        if (!sourceFile.exists()) {
            throw new IOException("source file not found: " + sourceFile);
        }
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("source points to directory. can only move files");
        }
        if (targetFile == null) {
            throw new IllegalArgumentException("target file must not be null");
        }
        // An existing target is replaced only when overwrite is set; a directory target is always
        // rejected.
        if (targetFile.exists()) {
            if (targetFile.isDirectory()) {
                throw new IllegalArgumentException("target point to a existing directory: " + targetFile);
            }
            if (!overwrite) {
                throw new IOException("can't overwrite existing destination file: " + targetFile);
            }
            // we can overwrite target .. so try delete it
            targetFile.delete();
            // The target may still be held open elsewhere, so deletion is retried up to 50 times,
            // one second apart. An interrupt ends the wait with an IOException.
            int numTries = 0;
            // target may be used .. so try max to 50 times with 1 second sleeping to
            // remove target file
            while (numTries <= 50) {
                if (numTries == 50) {
                    throw new IOException("target file exists but could not be deleted after 50 retries: " + targetFile);
                }
                if (targetFile.exists()) {
                    if (targetFile.delete()) {
                        break;
                    }
                } else {
                    break;
                }
                try {
                    // wait fix 1 second
                    Thread.sleep(1000);
                    numTries++;
                } catch (InterruptedException iex) {
                    throw new IOException("target could not be removed due to interruption");
                }
            }
        }
        // target file was removed so check for target directory
        File parentDir = targetFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("directory for target file could not be created: " + parentDir);
            }
        }
        // Renaming is retried up to 50 times, one second apart. Together with the delete retries
        // above, a call can block for about 100 seconds.
        int retryCounter = 0;
        while (retryCounter != 50) {
            if (sourceFile.renameTo(targetFile)) {
                // normal return
                return;
            }
            try {
                // wait fix 1 second
                Thread.sleep(1000);
                retryCounter++;
            } catch (InterruptedException iex) {
                throw new IOException("source file could not be moved due to interruption");
            }
        }
        throw new IOException("source file '" + sourceFile + "' could not be moved to '" + targetFile + "' after 50 retries ... aborting");
    }

    /**
     * close a inputstream.
     * 
     * @param is inputstream to close
     */
    public static void closeInputStream(InputStream is) {
        // Null is ignored and exceptions are logged, not thrown, so these helpers can be called
        // from finally blocks.
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
        }
    }

    /**
     * closes an outputstream.
     * 
     * @param os outputstream to close
     */
    public static final void closeOutputStream(OutputStream os) {
        try {
            if (os != null) {
                // Flushing before close means a failure to write buffered data is logged here.
                os.flush();
                os.close();
            }
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
        }
    }

    /**
     * closes an reader.
     * 
     * @param r reader to close
     */
    public static final void closeReader(Reader r) {
        try {
            if (r != null) {
                r.close();
            }
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
        }
    }

    /**
     * close a writer.
     * 
     * @param w writer to close
     */
    public static final void closeWriter(Writer w) {
        try {
            if (w != null) {
                w.close();
            }
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
        }
    }

    /**
     * deletes a file which is empty (= 0 bytes size).
     * 
     * @param fileToCheck file to check
     */
    public static void deleteZeroByteFile(File fileToCheck) {
        // Never throws; null, missing paths and directories are ignored, and the result of delete
        // is not checked.
        try {
            if (fileToCheck == null) {
                return;
            }
            if (!fileToCheck.exists()) {
                return;
            }
            if (fileToCheck.isDirectory()) {
                return;
            }
            if (fileToCheck.length() == 0) {
                // file is empty .. delete it
                fileToCheck.delete();
            }
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
        }
    }

    /**
     * deletes a single file.
     * 
     * @param file file do delete
     * @return boolean true if deletion was successfull
     */
    public static final boolean deleteFile(File file) {
        // Directories and missing files give false. A null file ends in the catch block and also
        // gives false.
        try {
            if (file.isDirectory()) {
                return false;
            }
            if (!file.exists()) {
                return false;
            }
            return (file.delete());
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * deletes given dir including all subdirectories and files.
     * 
     * @param dirToDelete directory to delete
     * @return returns if directory is deleted or not
     */
    public static final boolean deleteDirectory(File dirToDelete) {
        // A null directory counts as already removed.
        if (dirToDelete == null) {
            return true;
        }
        boolean allRemoved = true;
        try {
            // first check for directory content
            File[] filesToCheck = dirToDelete.listFiles();
            // listFiles gives null for a plain file, so a plain file passed here is deleted as
            // well.
            if (filesToCheck == null || filesToCheck.length == 0) {
                return dirToDelete.delete();
            }
            // start a recursive delete of subdirectory
            for (int i = filesToCheck.length - 1; i >= 0; i--) {
                if (filesToCheck[i].isDirectory()) {
                    allRemoved &= deleteDirectory(filesToCheck[i]);
                } else {
                    allRemoved &= filesToCheck[i].delete();
                }
            }
            // The directory itself is removed last, after its contents, since a non-empty
            // directory cannot be deleted.
            allRemoved &= dirToDelete.delete();
            return allRemoved;
        } catch (Exception e) {
            VKCLogManager.errorLog(FileUtils.class, "", e.getMessage(), e);
            return false;
        }
    }

    /**
     * deletes the directory content but do not delete the directory itself.
     * 
     * @param dirToDelete directory where to delete all files
     * @return boolean if all subdirectories and files are deleted
     */
    public static final boolean deleteDirectoryContent(File dirToDelete) {
        // A null directory counts as already emptied.
        if (dirToDelete == null) {
            return true;
        }
        boolean allRemoved = true;
        try {
            // first check for directory content
            File[] filesToCheck = dirToDelete.listFiles();
            // start a recursive delete of subdirectory
            for (int i = 0; i < filesToCheck.length; i++) {
                if (filesToCheck[i].isDirectory()) {
                    allRemoved &= deleteDirectory(filesToCheck[i]);
                } else {
                    allRemoved &= filesToCheck[i].delete();
                }
            }
            return allRemoved;
        } catch (Exception e) {
            VKCLogManager.errorLog(FileUtils.class, "", e.getMessage(), e);
            return false;
        }
    }

    /**
     * lists all files in given directory with given prefix.
     * 
     * @param directory directory where to check prefix
     * @param prefix prefix to filter files
     * @return list of found files with given prefix
     */
    public static final File[] listFilesByPrefix(File directory, String prefix) {
        // Returns null, not an empty array, for null arguments, a missing path or a non-directory.
        try {
            if (directory == null) {
                return null;
            }
            if (prefix == null) {
                return null;
            }
            if (!directory.exists()) {
                return null;
            }
            if (!directory.isDirectory()) {
                return null;
            }
            PrefixFilenameFilter fileFilter = new PrefixFilenameFilter(prefix);
            return directory.listFiles(fileFilter);
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * lists all files in given directory with given suffix.
     * 
     * @param directory directory where to check suffix
     * @param suffix suffix to filter files
     * @return list of found files with given suffix
     */
    public static final File[] listFilesBySuffix(File directory, String suffix) {
        // Returns null, not an empty array, for null arguments, a missing path or a non-directory.
        try {
            if (directory == null) {
                return null;
            }
            if (suffix == null) {
                return null;
            }
            if (!directory.exists()) {
                return null;
            }
            if (!directory.isDirectory()) {
                return null;
            }
            SuffixFilenameFilter fileFilter = new SuffixFilenameFilter(suffix);
            return directory.listFiles(fileFilter);
        } catch (Exception ex) {
            VKCLogManager.errorLog(FileUtils.class, "", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * moves all files with given prefix from source to destination.
     * 
     * @param sourceDir directory where to collect the files by given prefix
     * @param destinationDir directory this files should be moved to.
     * @param prefix prefix to search for files
     * @return flag indicating if all files was moved
     * @exception IllegalArgumentException raise if parameter is wrong
     * @exception IOException raise if source or destination directory does not exist
     */
    public static final boolean moveFilesByPrefix(File sourceDir, File destinationDir, String prefix)
            throws IllegalArgumentException, IOException {
        // check some params
        if (prefix == null || prefix.length() == 0) {
            throw new IllegalArgumentException("prefix must not be null or empty");
        }
        if (sourceDir == null) {
            throw new IllegalArgumentException("source dir must not be null");
        }
        if (destinationDir == null) {
            throw new IllegalArgumentException("destination dir must not be null");
        }
        if (!sourceDir.exists()) {
            throw new IOException("source dir does not exists");
        }
        if (!destinationDir.exists()) {
            throw new IOException("destination dir does not exists");
        }
        if (!sourceDir.isDirectory()) {
            throw new IllegalArgumentException("source dir points to a file");
        }
        if (!destinationDir.isDirectory()) {
            throw new IllegalArgumentException("destination dir points to a file");
        }
        boolean movedAll = true;
        File[] filesToCheck = sourceDir.listFiles();
        // Each matching entry gets one renameTo attempt, with no retries as in moveFile. The
        // prefix match is case-sensitive.
        for (int i = 0; i < filesToCheck.length; i++) {
            String nameToCheck = filesToCheck[i].getName();
            if (nameToCheck.startsWith(prefix)) {
                File targetFile = new File(destinationDir, nameToCheck);
                movedAll &= filesToCheck[i].renameTo(targetFile);
            }
        }
        return movedAll;
    }

    /**
     * deletes all files / directories with given prefix from directory specifiled in params.
     * 
     * @param fileToDelete directory containing the files to delete
     * @param prefix prefix of filename to delete
     * @return flag indicating if all files was deleted
     * @exception IllegalArgumentException raised if parameter fails
     * @exception IOException raised if the directory does not exist
     */
    public static final boolean deleteFilesByPrefix(File fileToDelete, String prefix) throws IllegalArgumentException,
            IOException {
        // check some params
        if (prefix == null || prefix.length() == 0) {
            throw new IllegalArgumentException("prefix must not be null or empty");
        }
        if (fileToDelete == null) {
            throw new IllegalArgumentException("source dir must not be null");
        }
        if (!fileToDelete.exists()) {
            throw new IOException("directory does not exist: " + fileToDelete);
        }
        if (!fileToDelete.isDirectory()) {
            throw new IllegalArgumentException("filename points to a file: " + fileToDelete);
        }
        boolean deletedAll = true;
        File[] filesToCheck = fileToDelete.listFiles();
        // Matching entries are removed whether they are files or directories; directories are
        // removed recursively.
        for (int i = 0; i < filesToCheck.length; i++) {
            String nameToCheck = filesToCheck[i].getName();
            if (nameToCheck.startsWith(prefix)) {
                // recursive delete step through subdirectories
                if (filesToCheck[i].isDirectory()) {
                    deletedAll &= deleteDirectory(filesToCheck[i]);
                } else {
                    deletedAll &= filesToCheck[i].delete();
                }
            }
        }
        return deletedAll;
    }

    /**
     * reads input stream and write data to output stream which can be null if not interested in result.
     * 
     * @param is input stream to read from
     * @param os output stream to write content
     * @exception IOException raised if any I/O-errors occurs
     */
    public static final void write(InputStream is, OutputStream os) throws IOException {
        // The input stream is read to its end but never closed here, and the output is neither
        // flushed nor closed.
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        if (os != null) {
            while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } else {
            // With a null output the input is only drained.
            while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {}
        }
    }

    /**
     * reads input stream and write data to StringBuffer.
     * 
     * @param is input stream to read from
     * @return StringBuffer
     * @exception IOException raised on I/O-error
     */
    public static final StringBuffer toStringBuffer(InputStream is) throws IOException {
        // A null stream gives null, not an empty buffer.
        if (is == null) return null;
        int bufferLength = 1024;
        char[] data = new char[bufferLength];
        int read = 0;
        StringBuffer sb = new StringBuffer();
        Reader reader = new InputStreamReader(is);

        while ((read = reader.read(data, 0, bufferLength)) != -1) {
            // The reader decodes with the platform default charset and keeps a character split
            // between two reads whole.
            sb.append(data, 0, read);
        }
        return sb;
    }
}
