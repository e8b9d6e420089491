/*
 * Splash screen that ends after 3 seconds or on the first touch, whichever comes first. It calls
 * onSplashFinished at most once per finished flag.
 */
package com.midavan.robovation.icontroller.screen;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Timer;

public abstract class SplashSCN extends BasicScreen
{
	private Timer timer = null;
	// Also set by SplashTimerTask, so a touch after the timer fired does not finish again.
	volatile boolean finished = false;
	protected abstract void onSplashFinished();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		timer = new Timer();
		// Delay is 3000 ms. SplashTimerTask runs on the Timer's background thread, not the UI
		// thread.
		timer.schedule(new SplashTimerTask(this), 3000);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops a pending task from calling onSplashFinished after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		if(!finished)
		{
			// Cancelling first keeps the timer from firing alongside the touch path.
			timer.cancel();
			finished = true;
			if(finished)
			{
				onSplashFinished();
			}
			  
			return super.onTouchEvent(e);        
		}
		else
		{
			return true;
		}
	}
}
