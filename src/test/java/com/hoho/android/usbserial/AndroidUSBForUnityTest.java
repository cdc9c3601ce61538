/*
 * Checks the Unity bridge under Robolectric: each test hands in a fresh Activity and clears the
 * static port, then shows a toast, opens an attached device and writes to it, or opens with
 * nothing attached.
 */
package com.hoho.android.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUSBForUnityTest {

	private Activity activity;

	@Before
	public void handInActivity()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidUSBForUnity.receiveUnityActivity(activity);
		// port is static and so outlives a test; clearing it means each test sees only its own
		// OpenDevice.
		ReflectionHelpers.setStaticField(AndroidUSBForUnity.class, "port", null);
	}

	@Test
	public void toastShowsTextShortly()
	{
		new AndroidUSBForUnity().Toast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void bytesSentAfterOpenDeviceReachTheDevice() throws IOException
	{
		UnityExample.attachSerialDevice(activity);
		AndroidUSBForUnity.OpenDevice(0);
		// 100 bytes with values 0 to 99 is more than one 64-byte packet, so the stub's write needs
		// two transfers, of 64 and then 36 bytes.
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		AndroidUSBForUnity.SendHexData(bytes);
		assertArrayEquals(bytes, UnityExample.received());
	}

	@Test
	public void openDeviceWithNoDeviceReturnsQuietly() throws IOException
	{
		// No device is attached here, so no driver is found and port stays null.
		AndroidUSBForUnity.OpenDevice(9600);
		assertNull(ReflectionHelpers.getStaticField(AndroidUSBForUnity.class, "port"));
	}
}
