package com.midavan.robovation.icontroller;

/**
 * Mutable settings passed to applySettings. TransmitThread keeps this same instance and re-applies
 * it every 80 ms, so field changes show up on the next pass.
 */
public final class SignalSettings {

	public int startOffset;
	public int endOffset;

	public int repeatCount;

	public int trailerCount;
	public boolean command0Enabled;

	public boolean command1Enabled;
	private boolean invertPhase = true;
	public boolean headerEnabled = true;
	public boolean trailerEnabled = true;
	public boolean dataEnabled = true;

	public int command1Repeat = 0;

	private int cursor = 0;
	private int index = 0;
	public int command0Repeat = 0;

	public float highLevel = 0;
	public float lowLevel = 0;
	public float headerLowDuration = 0;
	public float headerHighDuration = 0;
	private float scaleLow = 0;
	private float scaleHigh = 0;
	public boolean invertOutput = false;
	
	public float command1LowDuration = 0;
	public boolean mirrorOutput = false;
	public boolean pulseSync = false;
	public boolean securityEnabled = false;
	public boolean stereo = false;
	public boolean fastMode = false;
	public boolean loop = false;
	public Channel channel = Channel.CHANNEL_A;
}
