package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator interface.
 */
public interface Obfuscator {
	String obfuscate(String original);

	String unobfuscate(String obfuscated);
}
