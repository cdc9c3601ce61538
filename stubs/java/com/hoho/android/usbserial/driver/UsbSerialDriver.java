// Stand-in for the third-party USB-serial driver library (not served here): a device and its serial ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {

	private final UsbDevice device;
	private final List<UsbSerialPort> ports = new ArrayList<>();

	UsbSerialDriver(UsbDevice device)
	{
		this.device = device;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (UsbSerialPort.bulkOut(device.getInterface(i)) != null) ports.add(new UsbSerialPort(device.getInterface(i)));
		}
	}

	public UsbDevice getDevice()
	{
		return device;
	}

	public List<UsbSerialPort> getPorts()
	{
		return ports;
	}
}
