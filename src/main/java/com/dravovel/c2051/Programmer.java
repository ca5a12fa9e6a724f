package com.dravovel.c2051;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Drives the device's serial protocol: each operation sends a three-letter command and expects '+'
 * before any data moves.
 */
public class Programmer {

	private ComPort comPort;

	InputStream in;
	OutputStream out;

	public static Logger logger = Logger.getLogger(Programmer.class);

	public Programmer(ComPort comport) {
		this.comPort = comport;
		in = comPort.getIn();
		out = comPort.getOut();
	}

	public void WriteFlash(byte[] buffer) throws Exception {
		// LGW initiates the flash programming process.
		out.write("LGW".getBytes());

		// Upon receipt of this command the engine will
		// respond with an “+”.
		int c;
		// read() returning -1 is treated as "no byte yet" and polled again, so this waits with no
		// timeout until the device answers.
		while ((c = in.read()) == -1)
			;

		if (c != '+') {
			logger.debug("Invalid response");
			throw new Exception();
		}
		logger.debug("Got ready");

		int offset = 0;
		int length;
		int remaining_size;

		while (offset < buffer.length) {
			logger.debug("Send block at offset: " + offset);

			boolean last_block;
			remaining_size = buffer.length - offset;

			// Data goes out in blocks of at most 128 bytes; a 300-byte image is sent as 128, 128
			// and 44, and only the last one is flagged 'E'.
			if (remaining_size > 128) {
				last_block = false;
				length = 128;
			} else {
				last_block = true;
				length = remaining_size;
			}

			// The size is a binary byte containing
			// the number of bytes of data to be written,
			// at most 128.
			out.write(length);
			logger.debug("Send size of block: " + length);

			// The debug dump prints up to 8 rows of 16 bytes and stops at the block length.
			for (int x = 0; x < 8 && x * 16 < length; x++) {
				StringBuffer logmsg = new StringBuffer();
				logmsg.append(String.format("%04X: ", offset + (x * 16)));
				for (int y = 0; y < 16 && x * 16 + y < length; y++) {
					logmsg.append(String.format("%02X ", buffer[offset + x
							* 16 + y])
							+ " ");
				}
				logger.debug(logmsg.toString());
			}

			// transmit all the bytes
			for (int j = 0; j < length; j++) {
				out.write(buffer[offset + j]);
			}

			// The flag indicates whether or not this block
			// is the last block of data to be programmed.
			// ‘C’ – this is not the last block,
			// another data block will follow
			// ‘E’ – this is the last block.
			if (last_block) {
				out.write('E');
				logger.debug("Send flag: E");
			} else {
				out.write('C');
				logger.debug("Send flag: C");
			}

			// The engine will respond with:
			// “+” – if the data was programmed successfully.
			// “%” – if there was a programming error, followed by
			// the two address bytes where the error occurred,
			// the data that was read and the data that was expected.
			while ((c = in.read()) == -1)
				;

			if (c != '+') {
				logger.debug("Got invalid response 2: " + (char) c);
				if (c == '%') {
					while ((c = in.read()) == -1)
						;
					// The error address arrives high byte first: 0x12 then 0x34 gives 0x1234.
					int eoffset = c;
					while ((c = in.read()) == -1)
						;
					eoffset = (eoffset << 8) + c;
					logger.debug("Offset: " + Integer.toHexString(eoffset));
					while ((c = in.read()) == -1)
						;
					logger.debug("Got: " + Integer.toHexString(c));
					while ((c = in.read()) == -1)
						;
					logger.debug("Expected: " + Integer.toHexString(c));
				}
				throw new Exception();
			}
			logger.debug("Got response: " + (char) c);

			// The offset always advances by a full 128, even after a short last block, which
			// pushes it past the end and ends the loop.
			offset += 128;
		}

		logger.debug("Finish");
	}

	byte[] read() throws Exception {
		byte[] rbuffer = new byte[128];
		ByteArrayOutputStream flash = new ByteArrayOutputStream();

		int offset = 0;

		// LGR initiates reading the flash.
		out.write("LGR".getBytes());

		// Upon receipt of this command the engine will
		// respond with an “+”.
		int c;
		while ((c = in.read()) == -1)
			;

		if (c != '+') {
			logger.error("Invalid response");
			throw new Exception();
		}

		logger.debug("Got ready");

		while (true) {
			while ((c = in.read()) == -1)
				;
			// The length is a single byte, so each block must be no longer than 128 to fit
			// rbuffer.
			int block_length = c;
			for (int i = 0; i < block_length; i++) {
				while ((c = in.read()) == -1)
					;
				rbuffer[i] = (byte) c;
			}
			flash.write(rbuffer, 0, block_length);

			// The dump always shows all 128 bytes of rbuffer, whatever this block's length was.
			for (int x = 0; x < 8; x++) {
				StringBuffer logmsg = new StringBuffer();
				logmsg.append(String.format("%04X: ", offset + (x * 16)));
				for (int y = 0; y < 16; y++) {
					logmsg.append(String.format("%02X ", rbuffer[x * 16 + y])
							+ " ");
				}

				logger.debug(logmsg.toString());
			}

			while ((c = in.read()) == -1)
				;

			boolean last_block;

			// Every 'C' or 'E' flag is acknowledged with '+'; any other byte is answered with '#'
			// and aborts the read.
			if (c == 'C') { // not last block
				last_block = false;
				out.write('+');
			} else if (c == 'E') { // last block
				last_block = true;
				out.write('+');
			} else {
				out.write('#');

				throw new Exception("Unexpected "
						+ String.format("%02X", c));
			}

			offset += 128;
			if (last_block) {
				break;
			}

		}

		logger.debug("Finish");

		return flash.toByteArray();
	}

	byte[] signature() throws Exception {
		byte[] rbuffer = new byte[3];

		// LGS requests the device signature.
		out.write("LGS".getBytes());

		// Upon receipt of this command the engine will
		// respond with an “+”.
		int c;
		while ((c = in.read()) == -1)
			;

		if (c != '+') {
			logger.error("Invalid response");
			throw new Exception();
		}

		logger.debug("Got ready");

		// The signature is always three bytes followed by 'E', which is then acknowledged with
		// '+'.
		for (int i = 0; i < 3; i++) {
			while ((c = in.read()) == -1)
				;
			rbuffer[i] = (byte) c;
		}
		StringBuffer logmsg = new StringBuffer();
		logmsg.append("Signature: ");
		for (int y = 0; y < 3; y++) {
			logmsg.append(String.format("%02X ", rbuffer[y]) + " ");
		}

		logger.debug(logmsg.toString());

		while ((c = in.read()) == -1)
			;

		if (c == 'E') { // end of signature
			out.write('+');
		} else {
			throw new Exception("Unexpected "
					+ String.format("%02X", c));
		}

		logger.debug("Finish");

		return rbuffer;
	}

	/**
	 * The erase command is sent without waiting for any reply from the device.
	 */
	public void erase() throws Exception {
		
		// LGE requests a chip erase.
		out.write("LGE".getBytes());		
		
	}

}
