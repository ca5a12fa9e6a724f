/**
 * Stands in for the programmer engine, the device that holds the AT89C2051: it speaks the engine's side
 * of the protocol in Programmer.java over standard input and output, with a 2 KB flash kept in memory.
 */
import java.io.IOException;
import java.util.Arrays;

public class Engine {

	static byte[] flash = new byte[2048];

	public static void main(String[] args) throws IOException {
		Arrays.fill(flash, (byte) 0xFF);
		String command = "";
		int c;
		while ((c = System.in.read()) != -1) {
			command = (command + (char) c).substring(command.length() < 3 ? 0 : 1);
			if (command.equals("LGW")) {
				write();
			} else if (command.equals("LGR")) {
				read();
			} else if (command.equals("LGS")) {
				send('+', 0x1E, 0x21, 0xFF, 'E');
			} else if (command.equals("LGE")) {
				Arrays.fill(flash, (byte) 0xFF);
				System.err.println("Erased");
			} else {
				// The host's '+' after a last 'E' flag is passed over here with any other stray byte,
				// so that one lost as the host closes the port does not swallow the next command.
				continue;
			}
			command = "";
		}
	}

	/**
	 * Programs block after block from address 0, as flash does: programming only clears bits.
	 */
	static void write() throws IOException {
		send('+');
		int address = 0;
		int flag;
		do {
			byte[] data = System.in.readNBytes(System.in.read());
			flag = System.in.read();
			for (byte b : data) {
				if (address >= flash.length || (flash[address] &= b) != b) {
					send('%', address >> 8, address, address < flash.length ? flash[address] : 0xFF, b);
					return;
				}
				address++;
			}
			send('+');
		} while (flag == 'C');
	}

	static void read() throws IOException {
		send('+');
		for (int offset = 0; offset < flash.length; offset += 128) {
			boolean last = offset + 128 == flash.length;
			System.out.write(128);
			System.out.write(flash, offset, 128);
			send(last ? 'E' : 'C');
			if (!last && System.in.read() != '+') {
				return;
			}
		}
	}

	static void send(int... bytes) {
		for (int b : bytes) {
			System.out.write(b);
		}
		System.out.flush();
	}

}
