package vkc.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 coding.
 */
public class VKCCoder {

    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * @return the decoded bytes as ISO-8859-1 text, so each byte stays one character.
     */
    public static String base64Decode(String data) throws UnsupportedEncodingException {
        return new String(Base64.getMimeDecoder().decode(data.getBytes("ISO-8859-1")), "ISO-8859-1");
    }
}
