/*
 * Runs once on the splash Timer's thread after the delay. It finishes the splash through the
 * shared finished flag unless a touch already did.
 */
package com.midavan.robovation.icontroller.screen;

import java.util.TimerTask;

public final class SplashTimerTask extends TimerTask
{
	private SplashSCN screen;
	
	public SplashTimerTask(SplashSCN screen)
	{
		super();
		this.screen = screen;
	}

	@Override
	public final void run() 
	{
		if(!screen.finished)
		{
			screen.finished = true;
			screen.onSplashFinished();
		}
	}	
}
