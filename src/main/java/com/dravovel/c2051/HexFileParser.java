package com.dravovel.c2051;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads an Intel HEX file into a flash image that runs from address 0 to the last byte written; an
 * address that no data record fills holds 0xFF, as erased flash does.
 */
public class HexFileParser {

	private File file;

	public HexFileParser(File file) {
		this.file = file;
	}

	public byte[] parseFile() throws IOException {
		byte[] image = new byte[0x10000];
		Arrays.fill(image, (byte) 0xFF);
		int end = 0;

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				byte[] record = parseRecord(line);
				int length = record[0] & 0xFF;
				int address = ((record[1] & 0xFF) << 8) + (record[2] & 0xFF);

				// Record type 00 holds data, 01 ends the file.
				if (record[3] == 1) {
					break;
				} else if (record[3] == 0) {
					System.arraycopy(record, 4, image, address, length);
					end = Math.max(end, address + length);
				}
			}
		}
		return Arrays.copyOf(image, end);
	}

	/**
	 * Returns the bytes of one record: length, address, type, data and checksum.
	 */
	private byte[] parseRecord(String line) throws IOException {
		try {
			if (line.startsWith(":") && line.length() >= 11 && line.length() % 2 == 1) {
				byte[] record = new byte[line.length() / 2];
				int sum = 0;
				for (int i = 0; i < record.length; i++) {
					record[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
					sum += record[i];
				}
				if ((sum & 0xFF) == 0 && record.length == (record[0] & 0xFF) + 5) {
					return record;
				}
			}
		} catch (NumberFormatException e) {
		}
		throw new IOException("Not a hex record: " + line);
	}

}
