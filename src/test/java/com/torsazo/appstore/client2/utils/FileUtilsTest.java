/*
 * Checks how FileUtils.unzip and unjar behave on two kinds of archive, each built by the helpers
 * below as a single-entry archive in JUnit's temporary folder. A zip and a jar are first truncated
 * in place and must make the call return false, with the pre-existing keep.txt still present. A
 * zip whose only entry is a nested path must extract to that path under a destination folder that
 * does not yet exist.
 */
package com.torsazo.appstore.client2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An archive cut short fails, and the files already in its folder stay. */
	@Test
	public void brokenArchiveKeepsFolder() throws Exception {
		File keep = tmp.newFile("keep.txt");
		File zip = new File(tmp.getRoot(), "a.zip");
		write(new ZipOutputStream(new FileOutputStream(zip)), "big.bin", noise());
		cutInHalf(zip);
		assertFalse(FileUtils.unzip(zip.getPath(), null));
		assertTrue(keep.exists());

		File jar = new File(tmp.getRoot(), "a.jar");
		// JarOutputStream extends ZipOutputStream, so the same write helper builds the jar, with
		// an empty Manifest as its first entry.
		write(new JarOutputStream(new FileOutputStream(jar), new Manifest()), "big.bin", noise());
		cutInHalf(jar);
		assertFalse(FileUtils.unjar(jar.getPath(), null));
		assertTrue(keep.exists());
	}

	/** A zip that lists only its files, not their folders, extracts them into the folders. */
	@Test
	public void zipWithoutFolderEntries() throws Exception {
		File zip = new File(tmp.getRoot(), "b.zip");
		write(new ZipOutputStream(new FileOutputStream(zip)), "a/b/c.txt", "text".getBytes());
		File dest = new File(tmp.getRoot(), "out");
		assertTrue(FileUtils.unzip(zip.getPath(), dest.getPath()));
		assertEquals("text", new String(Files.readAllBytes(new File(dest, "a/b/c.txt").toPath())));
	}

	/** Bytes that do not compress, so that half the archive ends inside the entry. */
	private static byte[] noise() {
		byte[] data = new byte[20000];
		// The fixed seed gives the same 20000 bytes on every run, so the truncation point is
		// reproducible.
		new Random(1).nextBytes(data);
		return data;
	}

	private static void write(ZipOutputStream z, String name, byte[] data) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		// Closing finishes the entry and writes the central directory at the end of the file, so
		// only a closed archive is complete before cutInHalf removes its tail.
		z.close();
	}

	private static void cutInHalf(File f) throws Exception {
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// Truncation keeps the first half: an archive of about 20100 bytes keeps about 10050,
			// which is still inside the 20000-byte entry.
			r.setLength(r.length() / 2);
		}
	}
}
