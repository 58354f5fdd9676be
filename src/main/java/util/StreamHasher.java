/*
 * Computes the SHA-1 digest of a stream read in 8 KB chunks, closing the stream afterwards even
 * when reading fails.
 */
package util;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digests of streams.
 */
public class StreamHasher {

    public static byte[] sha1(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }
}
