/*
 * Tests the command line end to end: run starts the program in a child JVM with this JVM's
 * classpath, collects its output and error text in one temporary file, and checks the exit status
 * against the expected one.
 */
package com.dravovel.c2051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class C2051Test {

	/**
	 * Runs the program as a child process, since it ends with System.exit, and returns what it printed.
	 */
	static String run(int status, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), C2051.class.getName()));
		command.addAll(Arrays.asList(args));
		File output = File.createTempFile("c2051", ".out");
		output.deleteOnExit();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// The 60-second limit makes a child that hangs on a port fail the test instead of blocking
		// the build.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(status, p.exitValue());
		return new String(Files.readAllBytes(output.toPath()));
	}

	@Test
	public void unknownOperationPrintsUsage() throws Exception {
		assertTrue(run(1, "-port", "3", "-op", "burn").contains("usage: java -jar C2051.jar"));
	}

}
