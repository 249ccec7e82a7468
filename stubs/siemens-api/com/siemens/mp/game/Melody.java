// Stand-in for the Siemens phone API (com.siemens.mp): the emulated phone plays no melody, so
// this does nothing.
package com.siemens.mp.game;

public class Melody {
	public void play() {
	}

	public static void stop() {
	}
}
