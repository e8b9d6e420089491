/*
 * Keeps a reference to the owning iCon screen, and handleMessage ignores every message it
 * receives.
 */
package com.midavan.robovation.icontroller.screen;

import android.os.Handler;
import android.os.Message;

final class ScreenHandler extends Handler 
{
	private iCon owner = null;
	
	ScreenHandler(iCon owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void handleMessage(Message msg) 
	{
	}
}
