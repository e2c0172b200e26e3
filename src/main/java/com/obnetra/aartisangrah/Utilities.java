package com.obnetra.aartisangrah;

/**
 * Time and progress arithmetic for the player screen's labels and seek bar.
 */
public class Utilities {

	/** Milliseconds as the screen's "mm:ss" text; minutes are not wrapped into hours. */
	public String milliSecondsToTimer(long milliseconds) {
		long seconds = milliseconds / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** How far currentDuration is into totalDuration, in whole percent; 0 while the total is unknown. */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		return (int) (currentDuration * 100 / totalDuration);
	}
}
