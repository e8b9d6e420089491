/*
 * A Robolectric shadow that replaces AudioTrack's native calls. Each 16-bit write is copied into
 * the static writes list, and the last stereo volume pair is kept in left and right. Test classes
 * enable it through @Config and clear writes themselves.
 */
package com.nordatra.rd2.icontroller.udi;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow: keeps the 16-bit writes and the stereo volume that Robolectric's own AudioTrack
 * shadow drops.
 */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
	/**
	 * Synchronized because the screen's transmit thread adds to the list while the test thread
	 * reads and clears it.
	 */
	public static final List<short[]> writes = Collections.synchronizedList(new ArrayList<short[]>());
	public static float left, right;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Copies only the written range and reports the whole size as written.
		writes.add(Arrays.copyOfRange(data, offset, offset + size));
		return size;
	}

	@Implementation
	protected void native_setVolume(float leftVolume, float rightVolume) {
		left = leftVolume;
		right = rightVolume;
	}
}
