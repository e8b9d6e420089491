/*
 * Screen that sets up the main_udi layout with a SignalEncoder as its generator and density-scaled
 * touch zones. Its buttons either open the help screen or set command flags in controlState. It
 * passes every click on to the parent iCon handler.
 */
package com.nordatra.rd2.icontroller.udi.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.midavan.robovation.icontroller.screen.iCon;
import com.nordatra.rd2.icontroller.codec.SignalEncoder;
import com.nordatra.rd2.icontroller.udi.R;

public class iConUDI extends iCon
{
	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.info)
		{
			// Help opens only when power is off or the view state is not ready yet.
			if(this.powerButton == null || this.controlState == null || this.controlState.powerOn == false)
			{
				Intent intent = new Intent(this, HelpUDI.class);
				startActivity(intent);
			}			
		}
		else if(view.getId() == R.id.btn0)
		{
			// Sets a flag in controlState; SignalEncoder clears its command flags after sending
			// them in one frame.
			this.controlState.command0Enabled = true;
		}
		else if(view.getId() == R.id.btn1)
		{
			this.controlState.command1Enabled = true;
		}
		else if(view.getId() == R.id.back)
		{
			// Back opens help with no power check.
			Intent intent = new Intent(this, HelpUDI.class);
			startActivity(intent);

		}
		// Runs for every view, including the ones handled above.
		super.onClick(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated before bindViews and the findViewById calls below.
		setContentView(R.layout.main_udi);	
		bindViews();

		this.generator = new SignalEncoder();		

		this.stickThreshold = 0.3f; 
		// Sizes are in density-scaled pixels. For example, density 2 gives indexStep 110,
		// leftZoneRight 400 and rightZoneLeft 560.
		this.indexStep = (int)(55f * this.density);
		this.leftZoneRight = (int)(200f * this.density);
		this.rightZoneLeft = (int)(280f * this.density);
		
		findViewById(R.id.btn0).setOnClickListener(this);
		findViewById(R.id.btn1).setOnClickListener(this);
	}
}
