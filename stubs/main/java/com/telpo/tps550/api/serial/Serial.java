// Stand-in for the terminal maker's serial-port class, which no registry serves: it opens the
// device file once for reading and writing and hands on its streams; baud rate and flags are the
// terminal driver's business and are not set here.
package com.telpo.tps550.api.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Serial {

	private final RandomAccessFile port;

	public Serial(String device, int baudrate, int flags) throws IOException {
		if (!new File(device).exists()) {
			throw new FileNotFoundException(device);
		}
		port = new RandomAccessFile(device, "rw");
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(port.getFD());
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(port.getFD());
	}

	public void close() throws IOException {
		port.close();
	}
}
