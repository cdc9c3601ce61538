// Does Unity's part and no more: hands the plug-in an Activity, then calls it with the user's values.
// Robolectric's UsbManager and UsbDeviceConnection shadows stand in for the USB serial device.
package com.hoho.android.usbserial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric supplies the Activity, Toast and USB services as shadows, so each run() is one pass
 * that takes its input from the text, baud and hex system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/**
	 * Attaches a device with one interface that has a bulk OUT endpoint of 64-byte packets.
	 */
	static void attachSerialDevice(Activity activity)
	{
		UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// Address 0x02 has bit 7 clear, so getDirection reports OUT, and with the bulk type this
		// is the endpoint UsbSerialPort.bulkOut picks; its 64-byte packet size caps each
		// bulkTransfer in UsbSerialPort.write.
		usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 0, 0, 0, "maker", "serial", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// The second argument also grants the app permission to use the device in the shadow
		// UsbManager.
		shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/**
	 * The bytes that the device has received on the connection that OpenDevice opened.
	 */
	static byte[] received() throws IOException
	{
		// Reads AndroidUSBForUnity's private static port, and that port's connection, by
		// reflection, so it works only after OpenDevice has stored a port.
		UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AndroidUSBForUnity.class, "port"), "connection");
		InputStream in = shadowOf(connection).getOutgoingDataStream();
		// The array is sized from available(), so the result holds exactly the bytes written to
		// the shadow connection before this call.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		return bytes;
	}

	@Test
	public void run() throws IOException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidUSBForUnity.receiveUnityActivity(activity);
		new AndroidUSBForUnity().Toast(System.getProperty("text", "Hello from Unity"));
		// This must come before OpenDevice, because opening with nothing attached leaves port
		// null.
		attachSerialDevice(activity);
		// baud defaults to 0, and Integer.parseInt throws NumberFormatException if the value is
		// not a number.
		AndroidUSBForUnity.OpenDevice(Integer.parseInt(System.getProperty("baud", "0")));
		// parseHex needs an even number of hex digits and throws IllegalArgumentException
		// otherwise.
		AndroidUSBForUnity.SendHexData(HexFormat.of().parseHex(System.getProperty("hex", "48656c6c6f0d0a")));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("device received: " + HexFormat.of().formatHex(received()));
	}
}
