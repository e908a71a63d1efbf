/*
 * Stand-in for the Zebra label printer SDK's file utility (com.zebra.android.printer): sends the
 * contents of a file on the device to the printer, as they are.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	private final ZebraPrinterConnection connection;

	FileUtil(ZebraPrinterConnection connection) {
		this.connection = connection;
	}

	public void sendFileContents(String filePath) throws ZebraPrinterConnectionException {
		ByteArrayOutputStream contents = new ByteArrayOutputStream();
		try {
			InputStream in = new FileInputStream(filePath);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					contents.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Cannot read " + filePath, e);
		}
		connection.write(contents.toByteArray());
	}
}
