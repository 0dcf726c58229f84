package com.calrania.sanguoagez;

/**
 * A sound the page can play through Sanguo.createSound / playSound.
 */
public abstract class PlatformSound {
	/** How many times play() plays the sound through (at least once). */
	protected int loopCount = 1;
	/** Volume 0..100. */
	protected int volume = 100;

	public abstract void play();

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
