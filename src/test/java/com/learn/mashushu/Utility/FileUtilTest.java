/*
 * Round-trips 20000 bytes through FileUtil: the encoded file must keep the length but differ from
 * the source, and decoding it must give back the exact source bytes.
 */
package com.learn.mashushu.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void aStoredLessonIsEncodedAndDecodesToTheSameBytes() throws Exception {
		byte[] video = new byte[20000];
		// Seed 5 yields the same bytes on every run, so a failure repeats the same way.
		new Random(5).nextBytes(video);
		File dir = Files.createTempDirectory("fileutil").toFile();
		File src = new File(dir, "tempVideo.mp4");
		File stored = new File(dir, "guitar_L01.mp4");
		File play = new File(dir, "play.mp4");
		Files.write(src.toPath(), video);

		FileUtil.encodeFile(src, stored);
		FileUtil.decodeFile(stored, play);

		byte[] encoded = Files.readAllBytes(stored.toPath());
		assertEquals(video.length, encoded.length);
		assertFalse(Arrays.equals(video, encoded));
		assertArrayEquals(video, Files.readAllBytes(play.toPath()));
	}
}
