/*
 * Copies one file to another while XORing every byte with KEY, repeated along the file; encodeFile
 * and decodeFile run the same copy, since applying the key twice gives back the original bytes.
 * dst is created or overwritten, and both streams are closed whether the copy ends or fails.
 */
package com.learn.mashushu.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stored lessons are kept encoded: each byte is XORed with a repeating key, so a stored file does
 * not play as it is. Decoding applies the same key again.
 */
public class FileUtil {
	private static final byte[] KEY = "mashushu-lesson".getBytes();

	public static void encodeFile(File src, File dst) throws IOException {
		xorCopy(src, dst);
	}

	public static void decodeFile(File src, File dst) throws IOException {
		xorCopy(src, dst);
	}

	private static void xorCopy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			long offset = 0;
			// offset counts the bytes already copied, so the key position carries on across reads:
			// the first byte of the second 8192-byte read uses KEY[8192 % KEY.length], not KEY[0].
			for (int n; (n = in.read(buffer)) > 0; offset += n) {
				for (int i = 0; i < n; i++) {
					buffer[i] ^= KEY[(int) ((offset + i) % KEY.length)];
				}
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
