/*
 * A launcher built on SplashSCN: it sets the splash layout after the base onCreate, and once the
 * base reports the splash finished it opens iConUDI and finishes itself, so back never returns to
 * the splash.
 */
package com.nordatra.rd2.icontroller.udi.screen;

import android.content.Intent;
import android.os.Bundle;

import com.midavan.robovation.icontroller.screen.SplashSCN;
import com.nordatra.rd2.icontroller.udi.R;

/**
 * The launcher: shows the splash, then opens the controller screen.
 */
public class SplashUDI extends SplashSCN
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onSplashFinished()
	{
		startActivity(new Intent(this, iConUDI.class));
		finish();
	}
}
