// Stand-in for the third-party USB-serial driver library (not served here): one serial port, written through Android's USB API.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private UsbEndpoint writeEndpoint;

	UsbSerialPort(UsbInterface usbInterface)
	{
		this.usbInterface = usbInterface;
	}

	static UsbEndpoint bulkOut(UsbInterface usbInterface)
	{
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return endpoint;
		}
		return null;
	}

	public void open(UsbDeviceConnection connection) throws IOException
	{
		if (!connection.claimInterface(usbInterface, true)) throw new IOException("Could not claim interface " + usbInterface.getId());
		this.connection = connection;
		writeEndpoint = bulkOut(usbInterface);
	}

	public void close() throws IOException
	{
		if (connection == null) throw new IOException("Already closed");
		connection.releaseInterface(usbInterface);
		connection.close();
		connection = null;
	}

	/**
	 * Sends the CDC line coding: baud rate (little endian), stop bits, parity, data bits.
	 */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
				(byte) (stopBits == STOPBITS_1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
		int sent = connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 1000);
		if (sent < lineCoding.length) throw new IOException("Setting the line coding failed: " + sent);
	}

	/**
	 * Calling this before open fails with a NullPointerException, whereas the library throws an
	 * IOException for a closed connection.
	 */
	public void write(byte[] src, int timeout) throws IOException
	{
		long deadline = System.currentTimeMillis() + timeout;
		int offset = 0;
		while (offset < src.length) {
			int left = (int) (deadline - System.currentTimeMillis());
			int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
			// A timeout of 0 fails here before any transfer, whereas the library treats 0 as no
			// timeout.
			int sent = left > 0 ? connection.bulkTransfer(writeEndpoint, src, offset, length, left) : -1;
			if (sent <= 0) throw new IOException("Wrote " + offset + " of " + src.length + " bytes");
			offset += sent;
		}
	}
}
