/*
 * Receives headset-plug and Bluetooth ACL broadcasts for an iCon screen and writes the headset
 * state into its controlState. Unplugging also clears powerOn and asks the owner to refresh its
 * power display. Bluetooth events are only logged, and only audio/video devices get a second log
 * line.
 */
package com.midavan.robovation.icontroller.screen;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

final class HeadsetReceiver extends BroadcastReceiver 
{
	/**
	 * Screen whose controlState is updated and whose updatePowerState is called back.
	 */
	private iCon owner = null;
	
	HeadsetReceiver(iCon owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		// The action is compared against constants, so a broadcast without an action would throw
		// here.
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
		{
			Bundle b = intent.getExtras();
			// State above zero means a headset is plugged in, which allows power on.
			if(b.getInt("state") > 0)
			{
				owner.controlState.headsetPlugged = true;
			}
			else 
			{
				owner.controlState.headsetPlugged = false;
				// Unplugging also turns power off; updatePowerState runs only when it was on.
				if(owner.controlState.powerOn)
				{
					owner.controlState.powerOn = false;
					owner.updatePowerState();	
				}	
			}
		}
		else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
			 || intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)
		) 
		{
			// This line is logged for both connect and disconnect events.
			Log.i("Bingo","Bluetooth low level device disconnect requested");
			// The device's major class is read, and only AUDIO_VIDEO devices reach the second log.
			BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int i = device.getBluetoothClass().getMajorDeviceClass();
			if(i == BluetoothClass.Device.Major.AUDIO_VIDEO)
			{
				Log.i("Bingo","Bluetooth audio/video device disconnected while player was playing");
			}
		}
	}
}
