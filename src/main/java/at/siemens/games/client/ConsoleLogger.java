/*
 * Prints tagged lines to standard output; while muted, every method returns without printing.
 */
package at.siemens.games.client;

import at.siemens.games.net.Logger;

public class ConsoleLogger implements Logger {

	protected boolean muted;

	public ConsoleLogger() {
		this.muted = false;
	}

	public void unmute() {
		muted = false;

	}

	public void mute() {
		muted = true;
	}

	public void debug(Object o) {
		if (muted == true) {
			return;
		}// if

		// A null argument throws from toString while unmuted.
		System.out.println("DBG:" + o.toString());
	}// debug

	public void error(Exception e) {
		if (muted == true) {
			return;
		}// if

		System.out.println("EXC:" + e.getMessage());
		// The stack trace follows the EXC line.
		e.printStackTrace();
	}// error
	
	public void profile(Object o) {
		if (muted == true) {
			return;
		}// if

		System.out.println("PROF:" + o.toString());
	}// profile

	
}//class
