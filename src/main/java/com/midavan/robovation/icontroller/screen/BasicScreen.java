/*
 * Sets up a full-screen, untitled activity and, on the first window focus, centers a 480x320 dp
 * layout by padding the content's first child. Subclasses read offsetX and offsetY after that to
 * know where the layout starts.
 */
package com.midavan.robovation.icontroller.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BasicScreen extends Activity implements View.OnClickListener
{
	/**
	 * Left and top padding in pixels, computed once in onWindowFocusChanged; they stay 0 until the
	 * window first gains focus.
	 */
	protected int offsetX = 0;
	protected int offsetY = 0;	
	private boolean paddingPending = true;
	
	@Override
	public void onClick(View v) 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content view is set, so this runs in
		// onCreate ahead of a subclass's setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		if(paddingPending)	// center the 480x320 layout once, on first focus
		{
			paddingPending = false;
			float freeSpace;			
			// Free space is the screen pixels minus the layout scaled by density, for example 800
			// - 480 * 1.5 = 80, giving offsetX 40.
			freeSpace = getResources().getDisplayMetrics().widthPixels - 480 * getResources().getDisplayMetrics().density;
			offsetX = (int) (freeSpace / 2);
			freeSpace = getResources().getDisplayMetrics().heightPixels - 320 * getResources().getDisplayMetrics().density;
			offsetY = (int) (freeSpace / 2);	
	 		ViewGroup l = (ViewGroup)findViewById(android.R.id.content);
			// Only the top and left padding are set, which shifts the layout toward the center
			// without resizing it.
			l.getChildAt(0).setPadding(offsetX, offsetY, 0, 0); 
		}
	}
}
