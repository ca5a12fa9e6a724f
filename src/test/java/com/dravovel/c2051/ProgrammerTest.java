/*
 * Drives real program runs against the stubs/engine process, which answers on /dev/COM9 and prints
 * each erase to its standard error. One engine serves every test, so each test that writes erases
 * flash first. job adds -port 9 and demands exit status 0, while runs meant to fail go through
 * C2051Test.run with status 1.
 */
package com.dravovel.c2051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs as a user does, against the engine's stand-in (stubs/engine) on /dev/COM9.
 */
public class ProgrammerTest {

	private static Process engine;

	private static BufferedReader engineReports;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startEngine() throws Exception {
		engine = new ProcessBuilder("stubs/engine", "9").redirectOutput(Redirect.INHERIT).start();
		engineReports = new BufferedReader(new InputStreamReader(engine.getErrorStream()));
		// Polls with no time limit until the device exists, since a job started earlier could not
		// open the port.
		while (!new File("/dev/COM9").exists()) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopEngine() {
		engine.destroy();
	}

	static String job(String... args) throws Exception {
		String[] options = new String[args.length + 2];
		options[0] = "-port";
		options[1] = "9";
		System.arraycopy(args, 0, options, 2, args.length);
		return C2051Test.run(0, options);
	}

	/**
	 * Runs the erase job until the stand-in reports "Erased". The program's port is flushed as it exits,
	 * and on the stand-in's pseudo-terminal that drops an LGE which the kernel has not yet passed on.
	 */
	static void erase() throws Exception {
		for (int tries = 0; tries < 5; tries++) {
			job("-op", "erase");
			for (int wait = 0; wait < 200; wait++) {
				// Any other line is read and dropped, and each try waits 200 × 10 ms, about two
				// seconds.
				if (engineReports.ready() && engineReports.readLine().equals("Erased")) {
					return;
				}
				Thread.sleep(10);
			}
		}
		fail("The stand-in never erased its flash");
	}

	String hexFile(byte[] image) throws Exception {
		// Naming the file by its first byte turns image(0) and image(0xFF) into image0.hex and
		// image-1.hex, so they don't overwrite each other.
		File f = new File(folder.getRoot(), "image" + image[0] + ".hex");
		new C2051().WriteHexFile(f.getPath(), image);
		return f.getPath();
	}

	/**
	 * Returns 300 bytes, byte i holding i ^ pattern.
	 */
	static byte[] image(int pattern) {
		byte[] ba = new byte[300];
		for (int i = 0; i < ba.length; i++) {
			ba[i] = (byte) (i ^ pattern);
		}
		return ba;
	}

	@Test
	public void signature() throws Exception {
		assertTrue(job("-op", "signature").contains("Signature: 1E  21  FF"));
	}

	@Test
	public void writeOverWrittenFlashNeedsErase() throws Exception {
		String a = hexFile(image(0));
		String b = hexFile(image(0xFF));
		erase();
		String output = job("-op", "write", "-file", a);
		// 300 bytes end with a block at offset 256 that holds 300 − 256 = 44 bytes.
		assertTrue(output, output.contains("Send block at offset: 256") && output.contains("Send size of block: 44"));
		assertTrue(output, output.trim().endsWith("Finish"));

		// Without an erase, the engine ANDs 0xFF into the 0x00 already at address 0, keeps 0x00
		// and reports address 0 as failed.
		assertTrue(C2051Test.run(1, "-port", "9", "-op", "write", "-file", b).contains("Offset: 0"));

		erase();
		output = job("-op", "write", "-file", b);
		assertTrue(output, output.trim().endsWith("Finish"));
	}

	@Test
	public void readIntoNewFileOnly() throws Exception {
		erase();
		job("-op", "write", "-file", hexFile(image(0)));
		File read = new File(folder.getRoot(), "read.hex");
		job("-op", "read", "-file", read.getPath());

		// The engine sends its whole 2048-byte flash, so bytes past the 300 written read back as
		// erased 0xFF.
		byte[] expected = Arrays.copyOf(image(0), 2048);
		Arrays.fill(expected, 300, 2048, (byte) 0xFF);
		assertArrayEquals(expected, new HexFileParser(read).parseFile());

		byte[] before = Files.readAllBytes(read.toPath());
		// A read into a file that already exists must fail and leave that file's bytes unchanged.
		assertTrue(C2051Test.run(1, "-port", "9", "-op", "read", "-file", read.getPath()).contains("File exists"));
		assertArrayEquals(before, Files.readAllBytes(read.toPath()));
	}

}
