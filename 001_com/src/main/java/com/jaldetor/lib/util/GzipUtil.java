/*
 * Compresses a string with GZIP and carries the compressed bytes in a String, then reverses the
 * process. Both directions map bytes to characters one-to-one through ISO-8859-1, so decompress
 * only accepts strings built the way compress builds them.
 */
package com.jaldetor.lib.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    public static String compress(String src) throws IOException {
        String ret = null;
        // A null input yields null instead of an exception.
        if (src != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            GZIPOutputStream gzipOutputStream = null;

            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

                // The text is turned into bytes with the platform default charset.
                gzipOutputStream.write(src.getBytes());
                // Closing the GZIP stream finishes the deflate data and writes the trailer;
                // reading the byte buffer before this would give incomplete output.
                gzipOutputStream.close();
                ret = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.ISO_8859_1);
                byteArrayOutputStream.close();
            }
            catch (IOException e) {
                throw e;
            }
        }
        return ret;
    }

    public static String decompress(String src) throws IOException {
        String ret = null;
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream gzipInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            // A null src throws NullPointerException here.
            byteArrayInputStream = new ByteArrayInputStream(src.getBytes(StandardCharsets.ISO_8859_1));
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            bufferedInputStream = new BufferedInputStream(gzipInputStream);
            byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len = 0;

            // read returns -1 at the end of the stream, which ends the loop.
            while ( (len = bufferedInputStream.read(buffer, 0, 1024)) > 0 ) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            bufferedInputStream.close();
            gzipInputStream.close();
            byteArrayInputStream.close();
            byteArrayOutputStream.close();

            // Closing a ByteArrayOutputStream has no effect, so its contents are still available
            // here, and they are decoded as UTF-8.
            ret = byteArrayOutputStream.toString("UTF-8");
        }
        catch (Exception e) {
            throw e;
        }
        return ret;
    }

}
