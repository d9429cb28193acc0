package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's policy: it records the server's answer and decides access.
 */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;

	void processServerResponse(int response);

	boolean allowAccess();
}
