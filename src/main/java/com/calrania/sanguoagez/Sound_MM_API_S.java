/*
 * Plays a media file through one MediaPlayer that the constructor prepares. play starts again from
 * startMs, and the completion listener replays the sound until the play count runs out. If loading
 * fails, the player is released and every later call does nothing.
 */
package com.calrania.sanguoagez;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * A sound file played with MediaPlayer: loaded when made, played from startMs loopCount times at
 * the set volume. A file that cannot be loaded plays nothing.
 */
public class Sound_MM_API_S extends PlatformSound {
	private static final String TAG = "Sound_MM_API_S";

	private final int startMs;
	private MediaPlayer player;
	/**
	 * Completions still to play in the current run. play sets it, and the completion listener
	 * counts it down.
	 */
	private int playsLeft;

	public Sound_MM_API_S(int startMs, String path) {
		this.startMs = startMs;
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (IOException e) {
			Log.w(TAG, "cannot load " + path, e);
			// Releasing here leaves player null, which every other method checks for.
			release();
			return;
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot load " + path, e);
			release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// With loopCount 3, playsLeft starts at 3. The first two completions replay from
				// startMs, and the third brings it to 0 and stops.
				if (--playsLeft > 0) {
					mp.seekTo(Sound_MM_API_S.this.startMs);
					mp.start();
				}
			}
		});
	}

	@Override
	public void play() {
		if (player == null) {
			return;
		}
		// A count of zero or less still plays once.
		playsLeft = Math.max(loopCount, 1);
		if (player.isPlaying()) {
			player.pause();
		}
		player.seekTo(startMs);
		player.start();
	}

	@Override
	public void setVolume(int volume) {
		super.setVolume(volume);
		if (player != null) {
			// Clamps the volume to 0..100 and scales it to 0..1, so 150 becomes 1.0 and 40 becomes
			// 0.4. The stored field keeps the value as given.
			float v = Math.max(0, Math.min(volume, 100)) / 100f;
			player.setVolume(v, v);
		}
	}

	private void release() {
		player.release();
		player = null;
	}
}
