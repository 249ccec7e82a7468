// Stand-in for the Siemens phone API (com.siemens.mp): it does nothing on the emulated phone.
package com.siemens.mp.game;

public class MelodyComposer {
	private static final Melody song = new Melody();
	public static final int TONE_PAUSE = 0;
	/**
	 * Every tone and length constant is 0 in this stub, so notes cannot be told apart, unlike the
	 * Siemens API, whose constants differ.
	 */
	public static final int TONE_C0 = 0;
	public static final int TONE_CIS0 = 0;
	public static final int TONE_D0 = 0;
	public static final int TONE_DIS0 = 0;
	public static final int TONE_E0 = 0;
	public static final int TONE_F0 = 0;
	public static final int TONE_FIS0 = 0;
	public static final int TONE_G0 = 0;
	public static final int TONE_GIS0 = 0;
	public static final int TONE_A0 = 0;
	public static final int TONE_AIS0 = 0;
	public static final int TONE_H0 = 0;
	public static final int TONE_C1 = 0;
	public static final int TONE_CIS1 = 0;
	public static final int TONE_D1 = 0;
	public static final int TONE_DIS1 = 0;
	public static final int TONE_E1 = 0;
	public static final int TONE_F1 = 0;
	public static final int TONE_FIS1 = 0;
	public static final int TONE_G1 = 0;
	public static final int TONE_GIS1 = 0;
	public static final int TONE_A1 = 0;
	public static final int TONE_AIS1 = 0;
	public static final int TONE_H1 = 0;
	public static final int TONE_C2 = 0;
	public static final int TONE_CIS2 = 0;
	public static final int TONE_D2 = 0;
	public static final int TONE_DIS2 = 0;
	public static final int TONE_E2 = 0;
	public static final int TONE_F2 = 0;
	public static final int TONE_FIS2 = 0;
	public static final int TONE_G2 = 0;
	public static final int TONE_GIS2 = 0;
	public static final int TONE_A2 = 0;
	public static final int TONE_AIS2 = 0;
	public static final int TONE_H2 = 0;
	public static final int TONE_C3 = 0;
	public static final int TONE_CIS3 = 0;
	public static final int TONE_D3 = 0;
	public static final int TONE_DIS3 = 0;
	public static final int TONE_E3 = 0;
	public static final int TONE_F3 = 0;
	public static final int TONE_FIS3 = 0;
	public static final int TONE_G3 = 0;
	public static final int TONE_GIS3 = 0;
	public static final int TONE_A3 = 0;
	public static final int TONE_AIS3 = 0;
	public static final int TONE_H3 = 0;
	public static final int TONE_C4 = 0;
	public static final int TONE_CIS4 = 0;
	public static final int TONE_D4 = 0;
	public static final int TONE_DIS4 = 0;
	public static final int TONE_E4 = 0;
	public static final int TONE_F4 = 0;
	public static final int TONE_FIS4 = 0;
	public static final int TONE_G4 = 0;
	public static final int TONE_GIS4 = 0;
	public static final int TONE_A4 = 0;
	public static final int TONE_STOP = 0;
	public static final int TONE_MARK = 0;
	public static final int TONE_REPEAT = 0;
	public static final int TONE_REPEAT_MARK = 0;
	public static final int TONE_REPON = 0;
	public static final int TONE_REPON_MARK = 0;
	public static final int TONE_REPEV = 0;
	public static final int TONE_REPEV_MARK = 0;
	public static final int TONELENGTH_1_1 = 0;
	public static final int TONELENGTH_DOTTED_1_1 = 0;
	public static final int TONELENGTH_1_2 = 0;
	public static final int TONELENGTH_DOTTED_1_2 = 0;
	public static final int TONELENGTH_1_4 = 0;
	public static final int TONELENGTH_DOTTED_1_4 = 0;
	public static final int TONELENGTH_1_8 = 0;
	public static final int TONELENGTH_DOTTED_1_8 = 0;
	public static final int TONELENGTH_1_16 = 0;
	public static final int TONELENGTH_1_32 = 0;
	public static final int TONELENGTH_1_64 = 0;
	public static int NO_TONE = 0;
	public static int BPM = 60;

	public void resetMelody() {
	}

	/**
	 * Notes are dropped here and length() stays 0, whereas the Siemens class records each note.
	 */
	public void appendNote(int tone, int length) {
	}

	public int length() {
		return 0;
	}

	public static int maxLength() {
		return 0;
	}

	/**
	 * Returns one shared Melody built at class load whatever was appended, unlike the Siemens
	 * class, which builds it from the notes.
	 */
	public Melody getMelody() {
		return song;
	}

	public void setBPM(int bpm) {
	}

}
