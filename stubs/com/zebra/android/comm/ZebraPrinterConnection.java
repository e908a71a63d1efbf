/*
 * Stand-in for the Zebra label printer SDK's printer connection (com.zebra.android.comm), which
 * the app cannot get from any registry. Only what helper/Printer calls, plus the write that the
 * stand-in's own FileUtil needs to send a file through it.
 */
package com.zebra.android.comm;

public interface ZebraPrinterConnection {

	void open() throws ZebraPrinterConnectionException;

	void write(byte[] data) throws ZebraPrinterConnectionException;

	void close() throws ZebraPrinterConnectionException;
}
