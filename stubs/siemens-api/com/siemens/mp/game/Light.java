// Stand-in for the Siemens phone API (com.siemens.mp): the emulated phone has no backlight to
// switch, so this does nothing.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}
}
