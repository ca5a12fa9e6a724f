package com.dravovel.c2051;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * Opens the named serial port at 9600 baud, 8 data bits, 1 stop bit, no parity, with reads that block
 * until a byte arrives.
 */
public class ComPort {

	private SerialPort port;

	public ComPort(String portName) throws IOException {
		// A name that names no device is refused here already, before openPort().
		try {
			port = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new IOException("Cannot open port " + portName, e);
		}
		port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
		if (!port.openPort()) {
			throw new IOException("Cannot open port " + portName);
		}
	}

	public InputStream getIn() {
		return port.getInputStream();
	}

	public OutputStream getOut() {
		return port.getOutputStream();
	}

}
