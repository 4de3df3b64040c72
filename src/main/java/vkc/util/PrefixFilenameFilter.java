package vkc.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that start with the given prefix.
 */
public class PrefixFilenameFilter implements FilenameFilter {

    private String prefix;

    public PrefixFilenameFilter(String prefix) {
        this.prefix = prefix;
    }

    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
