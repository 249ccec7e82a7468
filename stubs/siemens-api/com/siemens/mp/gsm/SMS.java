// Stand-in for the Siemens phone API (com.siemens.mp): the emulated phone has no network to send
// an SMS on, so the message goes to the console instead.
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

public class SMS {
	public SMS() {
	}
	
	/**
	 * Always returns 1 and never throws, whatever number or msg hold.
	 */
	public int send(String number, String msg) throws NotAllowedException {
		System.out.println("SMS to " + number + ": " + msg);
		return 1;
	}
}
