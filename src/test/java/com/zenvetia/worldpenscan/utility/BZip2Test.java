/*
 * Builds .tar.bz2 archives with Commons Compress in a temporary folder and checks BZip2.unzip. A
 * good archive must unpack under the target folder and leave no .tar beside it, and a missing or
 * truncated one must return false.
 */
package com.zenvetia.worldpenscan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A StarDict package (.tar.bz2) is unpacked by BZip2 and Tar, as StarDict's import does. */
@RunWith(RobolectricTestRunner.class)
public class BZip2Test {
	/**
	 * Each test gets a fresh root, deleted afterwards, so archive and output names can repeat
	 * across tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unpacksTarBz2AndRemovesTheTar() throws Exception {
		File archive = new File(tmp.getRoot(), "dict.tar.bz2");
		byte[] ifo = "StarDict's dict ifo file\nbookname=test\n".getBytes(StandardCharsets.UTF_8);
		// Closing the tar stream also finishes the bzip2 stream, so the archive is complete before
		// unzip reads it.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new BZip2CompressorOutputStream(new FileOutputStream(archive)))) {
			TarArchiveEntry entry = new TarArchiveEntry("dict/test.ifo");
			// A tar entry's size must be set before its data is written.
			entry.setSize(ifo.length);
			tar.putArchiveEntry(entry);
			tar.write(ifo);
			tar.closeArchiveEntry();
		}
		File out = tmp.newFolder("out");
		assertTrue(new BZip2().unzip(archive.getPath(), out));
		// Index 1 is the second line of the ifo text, so the whole entry came through.
		assertEquals("bookname=test", Files.readAllLines(new File(out, "dict/test.ifo").toPath()).get(1));
		// The intermediate .tar would sit next to the archive; unzip must delete it.
		assertFalse(new File(tmp.getRoot(), "dict.tar").exists());
	}

	@Test
	public void missingArchiveFails() {
		// The archive is never created, so unzip must fail without throwing.
		assertFalse(new BZip2().unzip(new File(tmp.getRoot(), "none.tar.bz2").getPath(), tmp.getRoot()));
	}

	@Test
	public void truncatedTarFails() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] dict = new byte[2048];
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
			TarArchiveEntry entry = new TarArchiveEntry("dict/test.dict");
			entry.setSize(dict.length);
			tar.putArchiveEntry(entry);
			tar.write(dict);
			tar.closeArchiveEntry();
		}
		File archive = new File(tmp.getRoot(), "dict.tar.bz2");
		try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(new FileOutputStream(archive))) {
			// The bzip2 stream itself is whole; only the tar inside is cut short, so the failure
			// must come from reading the tar.
			bz.write(Arrays.copyOf(bytes.toByteArray(), 1024)); // the header and half the entry's data
		}
		File out = tmp.newFolder("out");
		assertFalse(new BZip2().unzip(archive.getPath(), out));
		// A short entry must leave no partial file behind.
		assertFalse(new File(out, "dict/test.dict").exists());
	}
}
