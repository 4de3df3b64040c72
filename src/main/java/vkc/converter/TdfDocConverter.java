package vkc.converter;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads TDF documents back into their runs. Like Search, it takes a stream headed "&lt;V:1.0" in
 * the platform charset and any other as UTF-8.
 */
public class TdfDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        try {
            byte[] data = read(docFile.openStream());
            Charset charset = new String(data, 0, Math.min(data.length, 6), UTF8).equals("<V:1.0") ? Charset.defaultCharset() : UTF8;
            elements = new ArrayList(TdfElement.parse(new StringReader(new String(data, charset))));
        } catch (Exception e) {
            failed(docFile, e);
        }
    }
}
