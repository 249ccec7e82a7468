package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

public class SMS {
	public SMS() {
	}
	
	/**
	 * Always returns 1 and never throws, whatever number or msg hold.
	 */
	public int send(String number, String msg) throws NotAllowedException {
		return 1;
	}
}
