package vkc.util;

import java.io.ByteArrayInputStream;

/**
 * The stream a converter hands out for one of its results (TDF, ASCII, HTML or PDF). It holds
 * the whole result, so it stays readable after the converter has removed its temporary files.
 */
public class VKCInputStream extends ByteArrayInputStream {

    public VKCInputStream(byte[] data) {
        super(data);
    }
}
