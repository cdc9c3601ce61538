/*
 * Lets a Unity-hosted Android activity open a USB serial device and write raw bytes to it.
 * receiveUnityActivity must run first, because OpenDevice and Toast read the stored static
 * activity. OpenDevice keeps the first detected driver's first port in the static port that
 * SendHexData writes to, so sending needs a successful open.
 */
package com.hoho.android.usbserial;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class AndroidUSBForUnity {

	private boolean connected = false;
	
	private UsbDeviceConnection connection; 
	private UsbSerialDriver driver;  
	private static UsbSerialPort port;      
	private static final int READ_WAIT_MILLIS = 2000;
	private static final int WRITE_WAIT_MILLIS = 2000;
	private static Activity unityActivity;   
	
	public static void receiveUnityActivity(Activity tempActivity)
	{
		unityActivity= tempActivity;
	}
	
	public void Toast(String str)
	{
		Toast.makeText(unityActivity, str, Toast.LENGTH_SHORT).show();  
	}
		  
	public static void OpenDevice(int baudRate) throws IOException
	{	    
		UsbManager manager = (UsbManager) unityActivity.getSystemService(Context.USB_SERVICE);		
	    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
	    // Returns silently when no supported device is found, leaving any earlier port untouched.
	    if (availableDrivers.isEmpty()) return;
	    UsbSerialDriver driver = availableDrivers.get(0); 
	    UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
	    if (connection == null) return;
	    try {
	    	// Closes any port from an earlier call before replacing it.
	    	if (port != null) port.close();
	    	port = driver.getPorts().get(0);     	    
	    	port.open(connection);  	    
	    	// 0 selects the default baud rate
	    	if(baudRate == 0) baudRate = 9600;
	    	port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE ); 
	    } catch (IOException e) {
	    	// On failure the connection is released and the port cleared, so a failed open leaves
	    	// no port stored.
	    	connection.close();
	    	port = null;
	    	throw e;
	    }
	}
	
	
	public static void SendHexData(byte[] hexlist) throws IOException
    {
	    // Each call waits up to WRITE_WAIT_MILLIS, 2000 ms.
	    port.write(hexlist, WRITE_WAIT_MILLIS);
    }
}
