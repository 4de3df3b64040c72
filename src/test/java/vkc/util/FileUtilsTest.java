/*
 * Checks FileUtils on a per-test temporary folder: saving strings and streams, reading back as
 * bytes, string or buffer, copying whole directories, listing by prefix or suffix, moving single
 * files and prefixed groups, deleting directories, and the errors raised for overwriting, copying
 * a directory onto a file and a failing final write.
 */
package vkc.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesCopiesMovesListsAndDeletes() throws Exception {
        File dir = tmp.newFolder("src");
        File a = new File(dir, "pre_a.txt");
        FileUtils.saveString(a, "äöü text", "UTF-8", false);
        FileUtils.saveInputStream(new File(dir, "pre_b.log"), new ByteArrayInputStream("b".getBytes()), false);
        assertEquals("äöü text", new String(FileUtils.getFileAsByteArray(a), "UTF-8"));

        File copy = new File(tmp.getRoot(), "copy");
        // The whole directory is copied, so its files can be read under the new folder.
        FileUtils.copyFile(dir, copy);
        assertEquals("b", FileUtils.getFileAsString(new File(copy, "pre_b.log")));

        assertEquals(2, FileUtils.listFilesByPrefix(dir, "pre_").length);
        assertEquals(1, FileUtils.listFilesBySuffix(dir, ".log").length);
        // Listing a plain file instead of a directory gives null.
        assertNull(FileUtils.listFilesByPrefix(a, "pre_"));

        File moved = new File(tmp.getRoot(), "sub/moved.txt");
        // The parent "sub" does not exist yet and is created by the move.
        FileUtils.moveFile(a, moved, false);
        assertFalse(a.exists());
        assertTrue(moved.exists());

        // Moves the two prefixed files from the copy back into the directory.
        assertTrue(FileUtils.moveFilesByPrefix(copy, dir, "pre_"));
        assertEquals(2, FileUtils.listFilesByPrefix(dir, "pre_").length);
        assertTrue(FileUtils.deleteDirectory(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void refusesToOverwriteOrCopyDirectoryOverFile() throws Exception {
        File a = tmp.newFile("a");
        File b = tmp.newFile("b");
        try {
            // With false as last argument an existing target makes moveFile and saveString throw
            // an IOException.
            FileUtils.moveFile(a, b, false);
            fail();
        } catch (IOException expected) {
        }
        try {
            FileUtils.saveString(b, "x", null, false);
            fail();
        } catch (IOException expected) {
        }
        try {
            // Copying a directory onto an existing file throws IllegalArgumentException.
            FileUtils.copyFile(tmp.getRoot(), a);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsTextWithMoreBytesThanCharacters() throws Exception {
        File a = tmp.newFile("a");
        // The file already exists, so true allows the write that false refuses above; null
        // encoding is accepted.
        FileUtils.saveString(a, "Grüße", null, true);
        assertEquals("Grüße", FileUtils.getFileAsStringBuffer(a).toString());
    }

    @Test
    public void reportsAFinalFlushThatFails() throws Exception {
        File a = tmp.newFile("a");
        FileUtils.saveString(a, "text", null, true);
        try {
            // Opening the device succeeds but writes to it fail, so the error appears only when
            // the data is flushed.
            FileUtils.copyFile(a, new File("/dev/full"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void readsCharactersSplitBetweenChunks() throws Exception {
        // With a UTF-8 default charset, the two bytes of ü fall at offsets 1023 and 1024, so a
        // reader working in 1024-byte chunks would cut the character in two.
        String text = new String(new char[1023]).replace('\0', 'a') + "ü";
        assertEquals(text, FileUtils.toStringBuffer(new ByteArrayInputStream(text.getBytes())).toString());
    }
}
