/*
 * A TimerTask that starts the given MediaPlayer when the timer fires; the host reference is stored
 * alongside it.
 */
package com.midavan.robovation.icontroller;

import android.media.MediaPlayer;

import java.util.TimerTask;

final class PlayerStartTask extends TimerTask {
	private MediaPlayer player = null;
	private MediaPlayerHost owner;
	
	PlayerStartTask(MediaPlayerHost parent, MediaPlayer mediaPlayer) {
		super();
		owner = parent;
		player = mediaPlayer;
	}

	@Override
	public final void run() {
		player.start();
	}
};
