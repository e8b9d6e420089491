/*
 * A plain mutable record of controller state that is passed to SignalGenerator.applySettings. Its
 * public fields are read and written directly. By default all three channel flags are true and
 * CHANNEL_A is selected.
 */
package com.midavan.robovation.icontroller;

public final class SignalSettings {

	public int startOffset;
	public int endOffset;

	public int turbo;

	public int demo;
	public boolean command0Enabled;

	public boolean command1Enabled;
	private boolean invertPhase = true;
	public boolean channelAFlag = true;
	public boolean channelBFlag = true;
	public boolean channelCFlag = true;

	public int trim = 0;

	private int cursor = 0;
	private int index = 0;
	public int light = 0;

	/**
	 * Stick and throttle values are floats starting at 0; no range is enforced here.
	 */
	public float stickDown = 0;
	public float stickUp = 0;
	public float stickLeft = 0;
	public float stickRight = 0;
	private float scaleLow = 0;
	private float scaleHigh = 0;
	public boolean playing = false;
	
	public float throttle = 0;
	public boolean playArmed = false;
	public boolean recording = false;
	public boolean recordArmed = false;
	public boolean stereo = false;
	public boolean powerOn = false;
	public boolean headsetPlugged = false;
	public Channel channel = Channel.CHANNEL_A;
}
