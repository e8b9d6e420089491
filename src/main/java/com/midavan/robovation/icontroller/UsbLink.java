package com.midavan.robovation.icontroller;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * Opens the attached USB device that the app has permission for, through the context's
 * UsbManager, and keeps that connection until close().
 */
public final class UsbLink {
	private UsbDeviceConnection connection = null;

	public UsbLink(Context context) throws InterruptedException {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (manager.hasPermission(device)) {
				connection = manager.openDevice(device);
				break;
			}
		}
	}

	public final void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
