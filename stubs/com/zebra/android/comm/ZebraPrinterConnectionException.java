/*
 * Stand-in for the Zebra label printer SDK's connection failure (com.zebra.android.comm): thrown
 * when the printer cannot be reached or written to.
 */
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {

	public ZebraPrinterConnectionException(String message) {
		super(message);
	}

	public ZebraPrinterConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
