/*
 * Builds PCM waveforms for a pulse-coded frame from sine half-cycles and streams them through an
 * AudioSink. buildSignals must run first: it records the device strings that detectPolarity reads,
 * creates every sample list, calls the subclass setup() to fill the duration fields, and
 * pre-renders the header, trailer and one/zero bit pieces at 48 samples per millisecond.
 * encodeBytes then joins those cached pieces bit by bit and writes the frame, while
 * buildSecuritySignal and sendSecurity render and play a fixed burst. The shared amplitude field
 * is reset and recomputed by each segment before its tone is generated.
 */
package com.midavan.robovation.icontroller;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This abstract class generated the PCM audio data that is output into the AudioTrack sink.
 */
public abstract class SignalGenerator {

	/**
	 * Base amplitude for the tone wave that output to AudioTrack.
	 */
	protected float amplitude = 0.6f;
	
	/**
	 * Extra gain on HEADER_L, COMMAND0_L and COMMAND1_L, applied after pairing, so a low half is
	 * at most 0.9 of full scale.
	 */
	private static float lowHalfScale = 0.9f;

	/**
	 * Device name, manufacture, model
	 */
	private String product, manufacturer, device, model;

	/**
	 * Generated list of PCM float values that will represent the waveforms for
	 * each segment of a frame.
	 */
	private ArrayList headerSamples, trailerSamples;
	/**
	 * Full bit waveforms, high half then low half, used for every bit except the 33rd.
	 */
	private ArrayList oneBitSamples, zeroBitSamples;
	/**
	 * Bit waveforms holding only the high half; encodeBytes uses one of them for bit 33 to end the
	 * frame.
	 */
	private ArrayList oneBitTailSamples, zeroBitTailSamples;

	/**
	 * Created by buildSignals and filled by buildSecuritySignal, so that order is required.
	 */
	private ArrayList securitySamples;

	/**
	 * List of all the PCM float values that will become the frame signal
	 * in the stream.
	 */
	private ArrayList frameSamples;

	/**
	 * Single instance of AudioSink that encapsulates AudioTrack method calls
	 * and hardware configuration.
	 * @see AudioSink
	 */
	private AudioSink audio = new AudioSink();
	
	/** Offset added to each sine sample before scaling. */
	private static float offset = 0.0f;
	/** Correction factor applied to tone frequency and length. */
	private static float ratio = 1.0f;
	
	/**
	 * Implemented by subclasses to encode the given settings.
	 * @param settings the settings to encode
	 */
	protected abstract void applySettings(SignalSettings settings);

	/**
	 * Called from buildSignals before any waveform is rendered; subclasses set the duration fields
	 * here.
	 */
	protected abstract void setup();

	

	/**
	 * Durations in milliseconds: each gives duration*48 samples and a tone of 1000/(2*duration)
	 * Hz, which is one half-cycle. A zero duration skips that half.
	 */
	protected float command0HighDuration = 0;
	protected float command0LowDuration = 0;
	protected float command1HighDuration = 0;
	protected float command1LowDuration = 0;
	protected float headerHighDuration = 0;
	protected float headerLowDuration = 0;
	private float preambleLowDuration = 0;
	private float preambleHighDuration = 0;

	
	/**
	 * Appends numSamples values of -(sin(angle)+offset)*polarity*amplitude, clamped to [-1, 1],
	 * advancing the angle by 2*pi*freq*ratio/48000 per sample. With freq 500, duration 48 and
	 * ratio 1, the angle moves pi, one half-cycle from startingPhase. With freq 0 the angle never
	 * moves, so phase 0 and offset 0 give silence.
	 */
	private void appendTone(int freq, int duration, int polarity,
			double startingPhase, ArrayList list) {
		
		float scaling = (float) (2.0 * Math.PI * freq * ratio / 48000);
		int numSamples = 0;
		// ratio lengthens silence and shortens tones by the same amount; at the default 1.0 both
		// counts equal duration.
		if (freq == 0){
			numSamples = (int) (duration * ratio);
		}
		else{
			numSamples = (int) (duration * (2.0f - ratio));
		}
		
		double val;
		double angle = startingPhase;
		for (int i = 0; i < numSamples; i++) {

			// The leading minus combined with the default polarity of -1 gives +sin; polarity +1
			// flips the wave.
			val = -(Math.sin(angle) + offset) * polarity * amplitude;
			if (val > 1.0)
				val = 1.0;
			else if (val < -1.0)
				val = -1.0;
			list.add(new Float(val));
			angle += scaling;
		}
	}
	
	/**
	 * One security bit: an inverted tone (24 samples at 1000 Hz for 1, or 9 samples at 2500 Hz for
	 * 0), then a 4-sample 5000 Hz separator.
	 */
	private void appendSecurityCommand(ArrayList list, int bit){
		
		if (bit > 0)
			appendInvertedSegment(list, FrameSegment.SECURITY_COMMAND_L_H, 24);
		else
			appendInvertedSegment(list, FrameSegment.SECURITY_COMMAND_L_L, 9);
		appendSegmentType(list, FrameSegment.SECURITY_HEADER_S, 4);
	}
	/**
	 * Picks the frequency, sets amplitude from the bit's two durations, scales low halves, then
	 * renders with the device polarity. Example: a 0.5 ms COMMAND0_H gives 1000/(2*0.5) = 1000 Hz
	 * over 24 samples, exactly one half-cycle.
	 */
	private void appendSegment(ArrayList list, int numSamples,
			double startingPhase, FrameSegment elem) {

		int freq = 0;

		switch (elem) {

		case HEADER_L_PR:
			freq = (int) (1000 / (headerHighDuration * 2));
			break;
		case HEADER_H:
			freq = (int) (1000 / (headerHighDuration * 2));
			break;
		case HEADER_L:
			freq = (int) (1000 / (headerLowDuration * 2));
			break;
		case COMMAND1_H:
			freq = (int) (1000 / (command1HighDuration * 2));
			break;
		case COMMAND1_L:
			if (command1LowDuration == 0)
				freq = (int) (1000 / (command1HighDuration * 2));
			else
				freq = (int) (1000 / (command1LowDuration * 2));
			break;
		case COMMAND0_H:
			freq = (int) (1000 / (command0HighDuration * 2));
			break;
		case COMMAND0_L:
			if (command0LowDuration == 0)
				freq = (int) (1000 / (command0HighDuration * 2));
			else
				freq = (int) (1000 / (command0LowDuration * 2));
			break;

		// Security segments use fixed frequencies that do not depend on setup().
		case SECURITY_HEADER_H:
			freq = 500;
			break;
		case SECURITY_HEADER_L_L:
			freq = 2;
			break;
		case SECURITY_HEADER_S:
			freq = 5000;
			break;
		case SECURITY_COMMAND_L_H:
			freq = 1000;
			break;
		case SECURITY_COMMAND_L_L:
			freq = 2500;
			break;
		case SECURITY_S:
			freq = 0;
			break;
		}
		
		// Reset on every call so no earlier segment's value carries over; header high halves and
		// all security segments stay at 1.0.
		amplitude = 1.0f;
		
		switch (elem) {
		case COMMAND1_H:
			// If this element is longer than its pair, scale it down.
			if (command1HighDuration > command1LowDuration){

				// Example: high 1.2 ms and low 0.4 ms give 0.333, which is raised to the 0.6
				// floor.
				amplitude = command1LowDuration / command1HighDuration;
				
				if (amplitude < 0.6f)
					amplitude = 0.6f;
			}
			break;
			
		case COMMAND1_L:
			// If this element is longer than its pair, scale it down.
			if (command1LowDuration > command1HighDuration){
				
				// A low half has no floor: high 0.3 ms and low 1.2 ms give 0.25, then 0.225 after
				// lowHalfScale.
				amplitude = command1HighDuration / command1LowDuration;
				break;
			}
				
			if (command1LowDuration == 0)
				if (command1HighDuration > command0HighDuration) {
					
					amplitude = command0HighDuration / command1HighDuration;
					break;
				}
				else{
					amplitude = command1HighDuration / command0HighDuration;
					break;
				}
			break;
					
		case COMMAND0_H:
			// If this element is longer than its pair, scale it down.
			if (command0HighDuration > command0LowDuration){

				amplitude = command0LowDuration / command0HighDuration;
				
				if (amplitude < 0.6f)
					amplitude = 0.6f;
			}
			break;
			
		case COMMAND0_L:
			// If this element is longer than its pair, scale it down.
			if (command0LowDuration > command0HighDuration){

				amplitude = command0HighDuration / command0LowDuration;
				
				break;
			}
			
			if (command0LowDuration == 0)
				if (command1HighDuration > command0HighDuration) {

					amplitude = command0HighDuration / command1HighDuration;
					break;
				}
				else{
					amplitude = command1HighDuration / command0HighDuration;
					break;
				}
			
		}
		
	
		// Runs after the pairing above, so a low half ends at 0.9 times its paired value.
		switch(elem){
		case HEADER_L:
		case COMMAND0_L:
		case COMMAND1_L:
			
			amplitude *= lowHalfScale;
			break;
		}
		// Depends only on the device strings set in buildSignals.
		int polarity = detectPolarity();

		appendTone(freq, numSamples, polarity, startingPhase, list);
	}

	private void appendSegmentType(ArrayList list, FrameSegment elem,
			int numSamples) {
		appendSegment(list, numSamples, 0.0, elem);
	}

	/**
	 * Starts at phase pi, so the half-cycle has the opposite sign to an appendSegmentType half of
	 * the same frequency; this forms the high/low pairs.
	 */
	private void appendInvertedSegment(ArrayList list, FrameSegment elem,
			int numSamples) {
		appendSegment(list, numSamples, Math.PI, elem);
	}

	private void appendPulse(ArrayList list, int freq, int numSamples) {
		appendPhasedPulse(list, freq, numSamples, 0);
	}

	/**
	 * Unlike appendSegment, pulses always use full amplitude, with no pairing or low-half scaling.
	 */
	private void appendPhasedPulse(ArrayList list, int freq, int numSamples,
			double startingPhase) {

		int polarity = detectPolarity();
		amplitude = 1.0f;

		appendTone(freq, numSamples, polarity, startingPhase, list);

	}

	/**
	 * Build the signals before trasmission.
	 */
	public final void buildSignals() {
		// These strings drive detectPolarity and the trailer choice, so every append below depends
		// on them.
		manufacturer = Build.MANUFACTURER;
		product = Build.PRODUCT;
		device = Build.DEVICE;
		model = Build.MODEL;
		
		// Fresh lists on each call, so rebuilding after a duration change drops the old waveforms.
		headerSamples = new ArrayList();
		trailerSamples = new ArrayList();
		oneBitSamples = new ArrayList();
		zeroBitSamples = new ArrayList();
		securitySamples = new ArrayList();
		oneBitTailSamples = new ArrayList();
		zeroBitTailSamples = new ArrayList();

		// Must come before the appends, because the durations stay 0 until setup() sets them.
		setup();

		// Header
		appendInvertedSegment(headerSamples, FrameSegment.HEADER_L_PR,
				(int) (headerHighDuration * 48));

		// After the unguarded inverted lead half-cycle, the high and low halves are added only
		// when their durations are positive.
		if (headerHighDuration > 0) {

			appendSegmentType(headerSamples, FrameSegment.HEADER_H,
					(int) (headerHighDuration * 48));
		}
		if (headerLowDuration > 0) {
			appendInvertedSegment(headerSamples, FrameSegment.HEADER_L,
					(int) (headerLowDuration * 48));
		}
		headerSamples.trimToSize();
		
			// Only this one device string gets a trailer; for every other device the trailer list
			// stays empty.
			if (device.equals("GT-I9000")){
				if (preambleHighDuration > 0) {
					appendPulse(trailerSamples, (int)(1000 /
						(preambleHighDuration * 2)), (int)(preambleHighDuration * 48));
				}
				if (preambleLowDuration > 0) {
					appendPhasedPulse(trailerSamples, (int)(1000 /
						(preambleLowDuration * 2)),
					(int)(preambleLowDuration * 48), Math.PI);
				}
				// 1920 samples at 48 per millisecond is 40 ms of silence.
				appendPulse(trailerSamples, 0, 1920);
				trailerSamples.trimToSize();
			}
			else{
				trailerSamples.trimToSize();

			}
		

		// Command 0
		if(command0HighDuration > 0){ 
	 		// The high half goes into both the full and the tail waveform; only the full one gets
	 		// the low half below.
	 		appendSegmentType(zeroBitSamples, FrameSegment.COMMAND0_H, (int)(command0HighDuration * 48));
	 		appendSegmentType(zeroBitTailSamples, FrameSegment.COMMAND0_H, (int)(command0HighDuration * 48));
		}
	 	if(command0LowDuration > 0)
			appendInvertedSegment(zeroBitSamples, FrameSegment.COMMAND0_L, (int)(command0LowDuration * 48));
		
	 	zeroBitSamples.trimToSize();
	 	zeroBitTailSamples.trimToSize();
		
		// Command 1
		if (command1HighDuration > 0){
			appendSegmentType(oneBitSamples, FrameSegment.COMMAND1_H, (int)(command1HighDuration * 48));
			appendSegmentType(oneBitTailSamples, FrameSegment.COMMAND1_H, (int)(command1HighDuration * 48));
		}
		if (command1LowDuration > 0)
			appendInvertedSegment(oneBitSamples, FrameSegment.COMMAND1_L,(int)(command1LowDuration * 48));
		
		oneBitSamples.trimToSize();
		oneBitTailSamples.trimToSize();
	}
	
	/**
	 * Renders the fixed burst; buildSignals must have run, since it creates securitySamples and
	 * sets the device strings.
	 */
	protected final void buildSecuritySignal(){

		
		securitySamples.clear();
		
		// Three 48-sample 500 Hz half-cycles (1 ms each) separated by 96-sample inverted 2 Hz
		// segments. Those move only about 0.025 rad from pi, so they stay near zero.
		appendSegmentType(securitySamples, FrameSegment.SECURITY_HEADER_H, 48);
		
		appendInvertedSegment(securitySamples, FrameSegment.SECURITY_HEADER_L_L, 96);
		
		appendSegmentType(securitySamples, FrameSegment.SECURITY_HEADER_H, 48);
		
		appendInvertedSegment(securitySamples, FrameSegment.SECURITY_HEADER_L_L, 96);
		
		appendSegmentType(securitySamples, FrameSegment.SECURITY_HEADER_H, 48);
	
		// Seven bits in order: 1 0 0 0 0 0 1.
		appendSecurityCommand(securitySamples, 1);
		appendSecurityCommand(securitySamples, 0);
		
		appendSecurityCommand(securitySamples, 0);
		appendSecurityCommand(securitySamples, 0);
		appendSecurityCommand(securitySamples, 0);
		appendSecurityCommand(securitySamples, 0);
	
		appendSecurityCommand(securitySamples, 1);
		
		// SECURITY_S has frequency 0, so this adds 480 samples (10 ms) of silence.
		appendSegmentType(securitySamples, FrameSegment.SECURITY_S, 480);
			
		
		// The stereo track at 24000 Hz takes 48000 interleaved shorts per second, matching 48
		// samples per millisecond; an even count keeps left/right pairs whole.
		if ((securitySamples.size() % 2) != 0) {
			securitySamples.add(new Float(0));
		}
	}
	
	
	/**
	 * Defaults to -1. For certain manufacturer strings it becomes +1, unless a product or model
	 * exception matches; the map only records whether such an exception was found.
	 */
	private int detectPolarity(){
		
		int polarity = -1;
		//Detect polarity for HTC / Sony
			HashMap deviceFilterMap = new HashMap();
			
			if(manufacturer.indexOf("HTC") != -1){
			
				if(product.indexOf("htc_vision") != -1) deviceFilterMap.put("HTC", "htc_vision");
	            else if(product.indexOf("htc_bliss") != -1) deviceFilterMap.put("HTC", "htc_bliss");
	            else if(product.indexOf("htc_shooteru") != -1) deviceFilterMap.put("HTC", "htc_shooteru");
								
				polarity = (deviceFilterMap.get("HTC") == null) ? (1) : (-1);
				
	            if(model.indexOf("HTC EVO 3D") != -1)
	            	polarity = -1;
			}
			
			if(manufacturer.indexOf("Sony") != -1){
				if(model.indexOf("X10i") != -1)
					polarity = 1;
				else if(model.indexOf("E15i") != -1)
					polarity = 1;
				else if(model.indexOf("E16i") != -1)
					polarity = 1;
			}
			
			return polarity;
	}

	/**
	 * Joins the cached pieces: the header, then each byte from its top bit down, then the trailer,
	 * padded to even length and written. With five or more bytes only 33 bits are sent, the last
	 * being bit 7 of data[4] in tail form; with fewer than five, every bit uses the full form.
	 * Example: data[0] = 0x80 adds oneBitSamples, then seven zeroBitSamples.
	 */
	protected final void encodeBytes(int[] data) {
		if (frameSamples == null)
			frameSamples = new ArrayList();

		// One list is reused, cleared on each call so frames never build up.
		frameSamples.clear();
		frameSamples.addAll(headerSamples);

		

		int dataI = 0;
		int bit = 0;

		boolean done = false;

		// Bit 33 (first bit of the fifth byte) uses the tail waveform and ends the frame.
		for (dataI = 0; dataI < data.length; dataI++) {
			for (bit = 7; bit >= 0; bit--) {
				if (((data[dataI] >> bit) & 1) > 0) {
					if (dataI == 4 && bit == 7) {
						frameSamples.addAll(oneBitTailSamples);

					} else {
						frameSamples.addAll(oneBitSamples);

					}
				} else {
					if (dataI == 4 && bit == 7) {
						frameSamples.addAll(zeroBitTailSamples);

					} else {
						frameSamples.addAll(zeroBitSamples);

					}
				}

				// Leaves both loops right after the tail bit, so any further bytes are ignored.
				if (dataI == 4 && bit == 7) {

					done = true;
					break;
				}

			}
			if (done)
				break;
		}

		frameSamples.addAll(trailerSamples);

		if ((frameSamples.size() % 2) != 0) {
			frameSamples.add(new Float(0));
		}
		// writeSamples converts the list into a new short array, so frameSamples can be cleared on
		// the next call.
		audio.writeSamples(frameSamples);
		audio.track.flush();

	}
	
	/**
	 * Plays whatever buildSecuritySignal last rendered; the list exists only after buildSignals.
	 */
	public final void sendSecurity(){
		
		audio.writeSamples(securitySamples);
		audio.track.flush();
	}
}
