/*
 * Writes record lines, joined by newlines, to a temporary file and parses it to check gap filling
 * and checksum refusal.
 */
package com.dravovel.c2051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class HexFileParserTest {

	static byte[] parse(String... lines) throws IOException {
		File f = File.createTempFile("c2051", ".hex");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		return new HexFileParser(f).parseFile();
	}

	@Test
	public void gapBetweenRecordsReadsErased() throws IOException {
		// Two bytes at address 0 and two at address 4 leave addresses 2 and 3 at 0xFF, and the
		// image ends at 4 + 2 = 6.
		byte[] ba = parse(":0200000001FFFE", ":02000400AABB95", ":00000001FF");
		assertArrayEquals(new byte[] { 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA, (byte) 0xBB }, ba);
	}

	@Test
	public void wrongChecksumIsRefused() {
		try {
			// The record bytes sum to 0x201, whose low byte is 1 rather than 0.
			parse(":0200000001FFFF", ":00000001FF");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains(":0200000001FFFF"));
		}
	}

}
