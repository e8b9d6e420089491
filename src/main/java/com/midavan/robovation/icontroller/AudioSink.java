/*
 * Wraps a streaming 16-bit stereo AudioTrack at 24000 Hz. The constructor sizes it to the minimum
 * buffer, routes the sound to one side, and starts playback, so writeSamples can push float sample
 * lists as PCM right away.
 */
package com.midavan.robovation.icontroller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.ArrayList;

public final class AudioSink {

	AudioTrack track;
	private int bufferSize = 0;
	private short[] buffer = new short[2048];
	private String manufacturer = Build.MANUFACTURER;
	private String product = Build.PRODUCT;
	private String model = Build.MODEL;

	public AudioSink() {
		bufferSize = AudioTrack.getMinBufferSize(24000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 24000,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);

		// Only one side gets volume: left on releases starting with "2.3", otherwise right unless
		// some device strings switch it.
		if (Build.VERSION.RELEASE.startsWith("2.3")) {
			track.setStereoVolume(1.0f, 0);

		} else {

			track.setStereoVolume(0.0f, 1.0f);
			if (manufacturer.indexOf("lge") != -1)
				track.setStereoVolume(1.0f, 0.0f);

			if(product.indexOf("pecan") != -1)
				track.setStereoVolume(0.0f, 1.0f);
		}

		track.play();
	}

	public final void writeSamples(ArrayList sampleBuffer) {

		buffer = new short[sampleBuffer.size()];

		for (int i = 0; i < sampleBuffer.size(); i++) {
			// Inputs lie in [-1, 1] because appendTone clamps them, so scaling by 32767 stays in
			// short range; a non-Float element throws ClassCastException.
			buffer[i] = (short) ((Float) sampleBuffer.get(i) * 32767);
		}

		track.write(buffer, 0, sampleBuffer.size());
	}
}
