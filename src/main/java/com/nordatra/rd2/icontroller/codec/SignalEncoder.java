/*
 * Packs stick, throttle, trim, channel, light and one-shot command settings into a five-byte frame
 * with a 3-bit check value, then hands it to encodeBytes. Timings are set in the constructor
 * before buildSignals. Frames can also be recorded into four lists and played back in order,
 * driven by the playing, recording, startOffset and endOffset fields of SignalSettings.
 */
package com.nordatra.rd2.icontroller.codec;

import com.midavan.robovation.icontroller.SignalGenerator;
import com.midavan.robovation.icontroller.SignalSettings;

import java.util.ArrayList;

public final class SignalEncoder extends SignalGenerator
{
	private int yMax = 31;
	private int yMin = 63;
	/**
	 * Kept between calls and between both check loops, so each computation starts with the bit
	 * left over from the previous one.
	 */
	private int carry = 0;
	
	public SignalEncoder()
	{
		amplitude = 0.6f;
		headerHighDuration = 1.35f;
		headerLowDuration = 0.5f;
		command1HighDuration = 0.77f;
		command1LowDuration = 0.4f;
		command0HighDuration = 0.38f;
		command0LowDuration = 0.4f;
		buildSignals();
	}

	/**
	 * Recorded frame words, one list per byte position, indexed by startOffset.
	 */
	private ArrayList frameWords0 = new ArrayList();
	private ArrayList frameWords1 = new ArrayList();
	private ArrayList frameWords2 = new ArrayList();
	private ArrayList frameWords3 = new ArrayList();
	private int counter = 0;	
	
	@Override
	protected final void setup()
	{
		buildSecuritySignal();
	}
	
	@Override
	protected final void applySettings(SignalSettings settings)
	{		
		int s[] = { 
		0, 0, 0, 0, 0
		};
                
		// stickUp 1 above stickDown gives 0, otherwise stickDown 1 gives 63. Bit 5 goes to s[0],
		// bits 0-4 to s[1].
		int height = (int)(32.0f + (settings.stickUp > settings.stickDown ? -32 * settings.stickUp : 31 * settings.stickDown));
		// Height ranges 0-63 and fstart 0-31. For example, stickUp 0.5 above stickDown gives 32 -
		// 16 = 16. fstart bits 4-2 go to the low bits of s[1] and bits 1-0 to bits 7-6 of s[2].
		int fstart = (int)(16.0f + (settings.stickRight > settings.stickLeft ? -16.0f * settings.stickRight : 15.0f * settings.stickLeft));
		// Range 32-63 for trim 0-32.
		int trim = (int)(32.0 + 31.0 * settings.trim / 32.0);
		// Throttle occupies bits 1 and up of s[0], with bit 0 left for height bit 5. For example,
		// throttle 0.5 gives 50 << 1 = 100.
		s[0] = s[0] | (((int)(100f * settings.throttle)) << 1);
		s[0] = s[0] | ((height & 0x20) >> 5);
		s[1] = s[1] | ((height & 0x1f) << 3);
		s[1] = s[1] | ((fstart & 0x1c) >> 2);
		s[2] = s[2] | ((fstart & 0x03) << 6);
		// Trim 32-63 fits the low six bits of s[2].
		s[2] = s[2] | trim;		

		// Channel goes into bits 7-6 of s[3]: A is 01, B is 10 and C is 00.
		switch(settings.channel)
		{
		case CHANNEL_A:
			s[3] = s[3] | (0 << 7);
			s[3] = s[3] | (1 << 6);
			break;
		case CHANNEL_B:
			s[3] = s[3] | (1 << 7);
			s[3] = s[3] | (0 << 6);
			break;
		case CHANNEL_C:
			s[3] = s[3] | (0 << 7);
			s[3] = s[3] | (0 << 6);
			break;
		}		
		
		if(settings.light == 1)
		{
			s[3] = s[3] | (1 << 5);
		}
		
		// Command flags set bits 4 and 3 and are cleared here, so each press goes out in only one
		// frame.
		if(settings.command0Enabled)
		{
			s[3] = s[3] | (1 << 4);
			settings.command0Enabled = false;
		}		
		
		if(settings.command1Enabled)
		{
			s[3] = s[3] | (1 << 3);
			settings.command1Enabled = false;
		}	
		
		int crc[] = new int[4];
		for(int i = 0; i < 4; i++)
		{
			crc[i] = s[i];				
		}
		
		// The four bytes form a 32-bit value that is rotated left 29 times, carry moving from
		// crc[3] toward crc[0] and back into crc[3]. Whenever the bit leaving crc[0] is 1, crc[0]
		// is XORed with 0xa0.
		int cr = 0;
		for(int add = 0; add < 29; add++)
		{
			for(int i = 3; i >= 0; i--)
			{
				cr = (crc[i] & 0x80) >> 7;
				crc[i] = (crc[i] & 0x7f) << 1;
				crc[i] += carry;
				carry = cr;
			}
			if(cr == 1)
			{
				crc[0] = crc[0] ^ 0xa0;				
			}
		}
		// The top three bits of crc[0] (0-7) are added into bits 2-0 of s[3], which are otherwise
		// zero.
		crc[0] = crc[0] >> 5;
		s[3] += crc[0];
		
		s[4] = s[4] | (1 << 7);
		
		// During playback the live frame is not sent; only the stored one below is.
		if(settings.playing == false)
		{
			encodeBytes(s);		
		}
		
		if(settings.recording)
		{			
			s[0] = s[0] | (((int)(100f * settings.throttle + 1)) << 1);
			
			for(int i = 0; i < 4; i++)
			{
				crc[i] = s[i];				
			}			
			
			for(int add = 0; add < 29; add++)
			{
				for(int i = 3; i >= 0; i--)
				{
					cr = (crc[i] & 0x80) >> 7;
					crc[i] = (crc[i] & 0x7f) << 1;
					crc[i] += carry;
					carry = cr;
				}
				if(cr == 1)
				{
					crc[0] = crc[0] ^ 0xa0;				
				}				
			}
			crc[0] = crc[0] >> 5;
			s[3] = s[3] + crc[0];
			
			// Frames are inserted at startOffset, and then endOffset follows startOffset. For
			// example, three frames recorded from offset 0 fill indices 0-2 and leave endOffset 3.
			frameWords0.add(settings.startOffset, s[0]);
			frameWords1.add(settings.startOffset, s[1]);
			frameWords2.add(settings.startOffset, s[2]);
			frameWords3.add(settings.startOffset, s[3]);
			
			settings.startOffset++;
			settings.endOffset = settings.startOffset;
		}		
		if(settings.playing)
		{
			// Reading needs startOffset below the list size, otherwise get throws. s[4] keeps the
			// bit 7 set above.
			s[0] = ((Integer)frameWords0.get(settings.startOffset)).intValue();
			s[1] = ((Integer)frameWords1.get(settings.startOffset)).intValue();
			s[2] = ((Integer)frameWords2.get(settings.startOffset)).intValue();
			s[3] = ((Integer)frameWords3.get(settings.startOffset)).intValue();		
			settings.startOffset++;
			encodeBytes(s);		
			// Playback stops once startOffset reaches endOffset.
			if(settings.startOffset >= settings.endOffset)
			{
				settings.playing = false;	
			}
		}		
	}
}
