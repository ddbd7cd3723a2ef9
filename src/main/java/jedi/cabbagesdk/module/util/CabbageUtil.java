/*
 * Drains an input stream into a string, reading it in 4096-byte chunks.
 */
package jedi.cabbagesdk.module.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CabbageUtil {
    /**
     * Reads the stream to its end as UTF-8 text. The caller closes it.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decoding only once all the bytes are in keeps a multi-byte character intact even when it
        // is split across two reads.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
