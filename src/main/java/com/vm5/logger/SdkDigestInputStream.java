/*
 * Wraps a stream so that skipping is done through the digesting read in chunks of up to 2048 bytes
 * rather than through the source's own skip. Reads and the digest itself behave as in
 * DigestInputStream.
 */
package com.vm5.logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * A {@link DigestInputStream} whose skip reads the skipped bytes, so they are
 * still included in the digest.
 */
public class SdkDigestInputStream extends DigestInputStream {

    private static final int BUFFER_SIZE = 2048;

    public SdkDigestInputStream(InputStream in, MessageDigest digest) {
        super(in, digest);
    }

    @Override
    public final long skip(long n) throws IOException {
        if (n > 0L) {
            // For example, skip(5000) uses a 2048-byte buffer and reads 2048, 2048 and then 904
            // bytes.
            int size = (int) Math.min(BUFFER_SIZE, n);
            byte[] buffer = new byte[size];
            long remaining = n;
            while (remaining > 0L) {
                int length = (int) Math.min(remaining, buffer.length);
                int bytes = read(buffer, 0, length);
                if (bytes == -1) {
                    // End of stream
                    return (remaining == n) ? -1L : n - remaining;
                }
                remaining -= bytes;
            }
            assert (remaining == 0L);
        }
        // When n is zero or negative, nothing is read and n is returned as given.
        return n;
    }
}
