package com.inventec.dreye;

/** Plain stand-in for the Dr.eye SDK's dictionary flags (SDK not to be had). */
public class DictFlag {
	public static final int ECCE_CHT = 0x4000;
	public static final int ECCE_CHS = 0x0000;
}
