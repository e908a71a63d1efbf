/*
 * Stand-in for the Zebra label printer SDK's Bluetooth connection (com.zebra.android.comm). There
 * is no printer here: the "printer" at an address is the file
 * <dir>/<address with ':' replaced by '-'>.txt, where <dir> is the system property printer.out or,
 * by default, <java.io.tmpdir>/zebra-printer-out. Everything sent to the printer is appended to
 * that file, so a run can read what would have been printed.
 *
 * Like a real connection, open() fails when the device has no Bluetooth adapter or it is off, when
 * the address is not a Bluetooth address, or when no paired device has that address.
 */
package com.zebra.android.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public class BluetoothPrinterConnection implements ZebraPrinterConnection {

	private final String macAddress;
	private OutputStream printer;

	public BluetoothPrinterConnection(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void open() throws ZebraPrinterConnectionException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new ZebraPrinterConnectionException("No Bluetooth adapter");
		}
		if (!adapter.isEnabled()) {
			throw new ZebraPrinterConnectionException("Bluetooth is off");
		}
		if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			throw new ZebraPrinterConnectionException(macAddress + " is not a Bluetooth address");
		}
		if (!isPaired(adapter)) {
			throw new ZebraPrinterConnectionException("No paired printer at " + macAddress);
		}
		File file = outputFile(macAddress);
		file.getParentFile().mkdirs();
		try {
			printer = new FileOutputStream(file, true);
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Cannot reach printer at " + macAddress, e);
		}
	}

	private boolean isPaired(BluetoothAdapter adapter) {
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		if (devices != null) {
			for (BluetoothDevice device : devices) {
				if (macAddress.equals(device.getAddress())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void write(byte[] data) throws ZebraPrinterConnectionException {
		if (printer == null) {
			throw new ZebraPrinterConnectionException("Connection to " + macAddress + " is not open");
		}
		try {
			printer.write(data);
			printer.flush();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Cannot write to printer at " + macAddress, e);
		}
	}

	@Override
	public void close() throws ZebraPrinterConnectionException {
		if (printer == null) {
			return;
		}
		try {
			printer.close();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException("Cannot close printer at " + macAddress, e);
		} finally {
			printer = null;
		}
	}

	/**
	 * The file that stands for the printer at this address.
	 */
	private static File outputFile(String macAddress) {
		String dir = System.getProperty("printer.out",
				new File(System.getProperty("java.io.tmpdir"), "zebra-printer-out").getPath());
		return new File(dir, macAddress.replace(':', '-') + ".txt");
	}
}
