/*
 * Drives SignalEncoder and AudioSink directly and reads back what reached AudioTrack through
 * RecordingAudioTrack. decode parses a captured frame into its four bytes and checks the frame's
 * tail and length. ControllerScreenTest reuses decode on frames sent by the screen's thread. Build
 * fields set through ShadowBuild choose the frame trailer, the pulse polarity and the audible
 * channel.
 */
package com.nordatra.rd2.icontroller.codec;

import static com.nordatra.rd2.icontroller.udi.RecordingAudioTrack.writes;
import static org.junit.Assert.*;

import com.midavan.robovation.icontroller.AudioSink;
import com.midavan.robovation.icontroller.Channel;
import com.midavan.robovation.icontroller.SignalSettings;
import com.nordatra.rd2.icontroller.udi.RecordingAudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The frame rules: SignalEncoder's bytes, SignalGenerator's waveforms, AudioSink's channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class SignalEncoderTest {
	@Before
	public void clear() {
		writes.clear();
	}

	static short[] last() {
		return writes.get(writes.size() - 1);
	}

	/**
	 * Reads the four data bytes of a frame: a 152-sample header, then per bit 55 samples
	 * high for the first 36 (1) or 37 high for the first 18 (0), the 36-sample tail bit 1, the
	 * trailer and an even pad.
	 */
	public static int[] decode(short[] frame, int trailer) {
		int[] bytes = new int[4];
		// Bits are read most significant first. Sample 25 falls inside a 1 bit's 36 high samples
		// but after a 0 bit's 18, so its sign tells the two apart.
		int p = 152;
		for (int i = 0; i < 32; i++) {
			boolean one = frame[p + 25] > 0;
			bytes[i / 8] = bytes[i / 8] << 1 | (one ? 1 : 0);
			p += one ? 55 : 37;
		}
		assertTrue(frame[p + 25] > 0);
		// The length must be p + 36 + trailer, rounded up to even. For example, after 32 one bits
		// p = 152 + 32 × 55 = 1912, so the expected length is 1948 with trailer 0.
		assertEquals((p + 36 + trailer + 1) / 2 * 2, frame.length);
		return bytes;
	}

	@Test
	public void packsSettingsIntoFrameBytes() {
		SignalEncoder encoder = new SignalEncoder();
		SignalSettings s = new SignalSettings();
		s.throttle = 0.5f; // throttle: 50 << 1
		s.stickUp = 0.5f; // height 16
		s.stickRight = 0.5f; // fstart 8
		s.trim = 16; // trim: 47
		s.light = 1; // light
		s.command0Enabled = true;
		s.command1Enabled = true;
		// Byte 3: channel in bits 6-7, light bit 5, the one-shot commands in bits 4 and 3 (first
		// frame only), the 3-bit check in bits 0-2, which the previous frame's carry seeds.
		int[] byte3 = { 0x40 | 0x20 | 0x18 | 1, 0x80 | 0x20 | 4, 0x20 | 5 };
		// Bytes 0 to 2 stay the same on every channel; the command bits appear only in the first
		// frame because applySettings clears both flags.
		for (Channel channel : Channel.values()) {
			s.channel = channel;
			encoder.applySettings(s);
			assertArrayEquals(new int[] { 100, 130, 47, byte3[channel.ordinal()] }, decode(last(), 0));
			assertFalse(s.command0Enabled || s.command1Enabled);
		}
	}

	@Test
	public void replaysRecordedFramesInsteadOfTheLiveOnes() {
		SignalEncoder encoder = new SignalEncoder();
		SignalSettings s = new SignalSettings();
		s.recording = true;
		s.throttle = 0.2f;
		encoder.applySettings(s);
		s.throttle = 0.4f;
		encoder.applySettings(s);
		assertEquals(2, s.endOffset);

		s.recording = false;
		s.playing = true;
		s.startOffset = 0;
		s.throttle = 0f;
		int sent = writes.size();
		// While playing, the recorded frames go out in place of the live throttle 0, and playing
		// clears itself after the last one.
		encoder.applySettings(s);
		assertEquals(43, decode(last(), 0)[0]); // recorded as (20 | 21) << 1 | height bit
		encoder.applySettings(s);
		assertEquals(83, decode(last(), 0)[0]);
		assertFalse(s.playing);
		assertEquals(sent + 2, writes.size());
	}

	@Test
	public void gtI9000FramesEndWithA40msTrailer() {
		ShadowBuild.setDevice("GT-I9000");
		new SignalEncoder().applySettings(new SignalSettings());
		// Trailer 1920 makes decode expect the frame to be 1920 samples longer, and each of those
		// samples must be 0.
		decode(last(), 1920);
		for (int i = 1; i <= 1920; i++) {
			assertEquals(0, last()[last().length - i]);
		}
	}

	@Test
	public void securityBurstIsThreePulsesSevenBitsAndSilence() {
		new SignalEncoder().sendSecurity();
		short[] burst = last();
		assertEquals(336 + 2 * 28 + 5 * 13 + 480 + 1, burst.length);
		// Checks positive pulses at 0, 144 and 288, negative samples in the bit section from 336,
		// and 481 zero samples at the end.
		assertTrue(burst[24] > 0 && burst[144 + 24] > 0 && burst[288 + 24] > 0);
		assertTrue(burst[336 + 12] < 0 && burst[336 + 28 + 4] < 0 && burst[336 + 28 + 5 * 13 + 12] < 0);
		for (int i = 1; i <= 481; i++) {
			assertEquals(0, burst[burst.length - i]);
		}
	}

	@Test
	public void polarityFollowsTheDevice() {
		// Each row gives manufacturer, product, model and the expected sign of sample 24, inside
		// the first pulse. All three fields are reset for every row.
		String[][] devices = { { "unknown", "", "", "1" }, { "HTC", "", "", "-1" },
				{ "HTC", "htc_vision", "", "1" }, { "HTC", "", "HTC EVO 3D", "1" },
				{ "Sony", "", "E16i", "-1" }, { "Sony", "", "X8", "1" } };
		for (String[] device : devices) {
			ShadowBuild.setManufacturer(device[0]);
			ShadowBuild.setProduct(device[1]);
			ShadowBuild.setModel(device[2]);
			new SignalEncoder().sendSecurity();
			assertEquals(device[0] + device[1] + device[2], Integer.parseInt(device[3]), Integer.signum(last()[24]));
		}
	}

	@Test
	public void audioSinkKeepsOneChannelAudible() {
		new AudioSink();
		// A difference of exactly 1 means one side is at full volume and the other silent. Build
		// fields accumulate across the four sinks: lge, then lge with pecan, then also 2.3.6.
		assertEquals("right", 1f, RecordingAudioTrack.right - RecordingAudioTrack.left, 0f);
		ShadowBuild.setManufacturer("lge");
		new AudioSink();
		assertEquals("lge: left", 1f, RecordingAudioTrack.left - RecordingAudioTrack.right, 0f);
		ShadowBuild.setProduct("pecan");
		new AudioSink();
		assertEquals("pecan: right", 1f, RecordingAudioTrack.right - RecordingAudioTrack.left, 0f);
		ShadowBuild.setVersionRelease("2.3.6");
		new AudioSink();
		assertEquals("2.3: left", 1f, RecordingAudioTrack.left - RecordingAudioTrack.right, 0f);
	}
}
