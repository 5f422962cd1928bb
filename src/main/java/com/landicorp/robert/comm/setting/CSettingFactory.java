package com.landicorp.robert.comm.setting;

public class CSettingFactory {
	/**
	 * Settings of the F2F project; a null param means the defaults.
	 */
	public static CSetting F2FCreate(AudioCommParam param) {
		// A given param is used, not copied, so later changes to it reach the CSetting and its
		// threads.
		return new CSetting(null != param ? param : new AudioCommParam());
	}

	/**
	 * The MH project has no modem in this library; no caller opens one.
	 */
	public static CSetting MHCreate(AudioCommParam param) {
		throw new UnsupportedOperationException("CSettingFactory : the PRJ_COMM_MH project is not supported");
	}
}
