// Stand-in for the third-party USB-serial driver library (not served here): finds the attached devices that can take serial data.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

	public static UsbSerialProber getDefaultProber()
	{
		return DEFAULT_PROBER;
	}

	/**
	 * One driver for each attached device that has an interface with a bulk OUT endpoint.
	 */
	public List<UsbSerialDriver> findAllDrivers(UsbManager manager)
	{
		List<UsbSerialDriver> drivers = new ArrayList<>();
		for (UsbDevice device : manager.getDeviceList().values()) {
			UsbSerialDriver driver = new UsbSerialDriver(device);
			// This ignores vendor and product IDs, unlike the library's default prober, which
			// matches known IDs.
			if (!driver.getPorts().isEmpty()) drivers.add(driver);
		}
		return drivers;
	}
}
