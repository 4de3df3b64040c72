package vkc.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given suffix.
 */
public class SuffixFilenameFilter implements FilenameFilter {

    private String suffix;

    public SuffixFilenameFilter(String suffix) {
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
