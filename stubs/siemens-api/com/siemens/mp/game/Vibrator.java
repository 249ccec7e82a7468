// Stand-in for the Siemens phone API (com.siemens.mp): it does nothing on the emulated phone.
package com.siemens.mp.game;

/**
 * All three calls return at once and keep no timing or state.
 */
public class Vibrator {
	public static void triggerVibrator(int ms) {
	}

	public static void startVibrator() {
	}

	public static void stopVibrator() {
	}
}
