package com.nordatra.rd2.icontroller.udi.screen;

import android.os.Bundle;

import com.midavan.robovation.icontroller.screen.BasicScreen;
import com.nordatra.rd2.icontroller.udi.R;

/**
 * Help screen opened from iConUDI; the back key returns to the controller.
 */
public class HelpUDI extends BasicScreen
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_udi);
	}
}
