/*
 * Maps a stored interval index to a fixed interval value, so settings keep an index rather than
 * the value itself.
 */
package ru.oblerex.dialog;

public class TrackIntervals {
	private static final long[] INTERVALS = {0, 1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 660, 720, 780, 840, 900, 960, 1020, 1080,1140, 1200, 1260, 1320, 1380, 1440};
	public static int defaultIndex = 12; // index into INTERVALS
	
	public static int getIntervalCount() {
		return INTERVALS.length;
	}
	
	/**
	 * With 36 entries, -3 returns 0 and 99 returns 1440.
	 */
	public static long getInterval(int i) { // index is clamped to the array bounds
		if(i < 0) {
			return INTERVALS[0];
		}
		else if(i >= INTERVALS.length) {
			return INTERVALS[INTERVALS.length-1];
		}
		else {
			return INTERVALS[i];
		}
	}
}
