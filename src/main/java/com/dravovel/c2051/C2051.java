/*
 * Parses the port, operation and file options, opens a serial port and drives a Programmer to
 * write an Intel HEX file into the device, dump its memory to a HEX file, erase it or ask for its
 * signature. loadArgs fills the port, operation and file fields and exits with status 1 on any bad
 * option, so run must call it before it uses them. HEX input goes through HexFileParser, while HEX
 * output is built here.
 */
package com.dravovel.c2051;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class C2051 {

	private static final String PORT_OPTION = "port";

	private static final String FILE_OPTION = "file";

	/**
	 * Option for operations: write, read, erase, signature, verify
	 */
	private static final String OPERATION_OPTION = "op";

	/**
	 * If parsing throws, cmd stays null, but the program exits before it is read.
	 */
	private CommandLine cmd = null;
	private String gFileName;
	private String gPortName;
	private String gOperation;

	public static Logger logger = Logger.getLogger(C2051.class);

	/**
	 * The exit status is 0 whenever run returns, including for verify, which only logs an error.
	 */
	public static void main(String[] args) {
		new C2051().run(args);
		
		System.exit(0);
	}

	void run(String[] args) {
		loadArgs(args);

		try {
			ComPort comport = new ComPort(gPortName);
			Programmer programmer = new Programmer(comport);

			if (gOperation.equalsIgnoreCase("write")) {
				programmer.WriteFlash(ReadHexFile(gFileName));
			} else if (gOperation.equalsIgnoreCase("read")) {
				WriteHexFile(gFileName, programmer.read());
			} else if (gOperation.equalsIgnoreCase("erase")) {
				programmer.erase();
			} else if (gOperation.equalsIgnoreCase("signature")) {
				programmer.signature();
			} else if (gOperation.equalsIgnoreCase("verify")) {
				logger.error("Verify not implemented yet.");
			}
			
		} catch (Exception e) {
			// Failures from opening the port, reading the file or talking to the device end up
			// here, are printed and end the program with status 1.
			e.printStackTrace();
			System.exit(1);
        }
	}

	private void loadArgs(String[] args) {
		Options options = new Options();

		// build options
		OptionBuilder.withArgName("0|1|2|3|4");
		OptionBuilder.hasArg();
		OptionBuilder.withType(Number.class);
		OptionBuilder.withDescription("Com port number");
		OptionBuilder.isRequired();
		Option option = OptionBuilder.create(PORT_OPTION);
		options.addOption(option);

		// build options
		OptionBuilder.withArgName("erase|write|verify|signature");
		OptionBuilder.hasArg();
		OptionBuilder.withType(Number.class);
		OptionBuilder.withDescription("Operation");
		OptionBuilder.isRequired();
		option = OptionBuilder.create(OPERATION_OPTION);
		options.addOption(option);

		// build options
		OptionBuilder.withArgName("file.hex");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File Name");
		option = OptionBuilder.create(FILE_OPTION);
		options.addOption(option);

		// create the parser
		CommandLineParser parser = new PosixParser();
		try {
			// parse the command line arguments
			cmd = parser.parse(options, args);
		} catch (ParseException exp) {
			// oops, something went wrong
			logger.error(exp, exp);
			printUsage(options);
			System.exit(1);
		}

		if (cmd.hasOption(PORT_OPTION) == false) {
			printUsage(options);
			System.exit(1);
		} else {
			int value = 0;
			try {
				value = ((Number) cmd.getParsedOptionValue(PORT_OPTION))
						.intValue();
			} catch (ParseException exp) {
				printUsage(options);
				System.exit(1);
			}
			// The number is parsed through the Number type set above, so "-port 3" gives "COM3".
			gPortName = "COM" + value;
		}

		if (cmd.hasOption(OPERATION_OPTION) == false) {
			printUsage(options);
			System.exit(1);
		} else {
			gOperation = cmd.getOptionValue(OPERATION_OPTION);
			// The operation is matched ignoring case against five names; any other value prints
			// usage and exits.
			if (!gOperation.equalsIgnoreCase("write")
					& !gOperation.equalsIgnoreCase("read")
					& !gOperation.equalsIgnoreCase("erase")
					& !gOperation.equalsIgnoreCase("signature")
					& !gOperation.equalsIgnoreCase("verify")) {
				printUsage(options);
				System.exit(1);
			}
		}

		// A file name is needed only for write and read; erase, signature and verify ignore -file.
		if (gOperation.equalsIgnoreCase("write")
				| gOperation.equalsIgnoreCase("read")) {
			if (cmd.hasOption(FILE_OPTION) == false) {
				printUsage(options);
				System.exit(1);
			} else {
				gFileName = cmd.getOptionValue(FILE_OPTION);

			}

		}

	}

	private void printUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar C2051.jar", options);
	}

	/**
	 * Only an existing regular file is parsed; a missing path or a directory raises IOException,
	 * which run catches and turns into exit status 1.
	 */
	byte[] ReadHexFile(String fileName) throws IOException {

		File f = new File(fileName);
		if (f.exists() && f.isFile()) {

			byte[] ba = new HexFileParser(f).parseFile();

			System.out.println("Length: " + ba.length);
			return ba;
		} else {
			System.out.println("File not found: " + gFileName);
			throw new IOException("File not found: " + gFileName);
		}

	}

	void WriteHexFile(String fileName, byte[] ba) throws IOException {

		File f = new File(fileName);
		// An existing file is never overwritten; the error reaches run and ends the program.
		if (f.exists()) {
			System.out.println("File exists: " + gFileName);
			throw new IOException("File exists: " + gFileName);
		}

		// Intel HEX: data records of 16 bytes from address 0, then the end-of-file record.
		PrintWriter writer = new PrintWriter(f);
		for (int offset = 0; offset < ba.length; offset += 16) {
			// The last record may be short: 20 bytes give records of 16 and 4 bytes.
			int length = Math.min(16, ba.length - offset);
			StringBuffer record = new StringBuffer(String.format(":%02X%04X00", length, offset));
			// Adding the whole offset instead of its low byte is harmless, because only the low
			// eight bits of the sum are kept.
			int sum = length + (offset >> 8) + offset;
			for (int j = 0; j < length; j++) {
				// A negative byte still prints as two hex digits, for example -1 as FF.
				record.append(String.format("%02X", ba[offset + j]));
				sum += ba[offset + j];
			}
			// The checksum is the two's complement of the sum's low byte: one data byte 0x01 at
			// offset 0 gives sum 2 and checksum FE.
			writer.println(record.append(String.format("%02X", -sum & 0xFF)));
		}
		// This end-of-file record is written even when the array is empty.
		writer.println(":00000001FF");
		writer.close();
	}

}
