package com.android.vending.licensing;

import android.util.Base64;

/**
 * Plain stand-in for the licensing library's AES obfuscator: a reversible mask of the text with a
 * key made from the salt, the package name and the device id.
 */
public class AESObfuscator implements Obfuscator {
	private final byte[] mKey;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		byte[] id = (applicationId + deviceId).getBytes();
		mKey = new byte[Math.max(1, salt.length + id.length)];
		System.arraycopy(salt, 0, mKey, 0, salt.length);
		System.arraycopy(id, 0, mKey, salt.length, id.length);
	}

	/**
	 * A plain XOR with the key, where the licensing library uses AES.
	 */
	private byte[] mask(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ mKey[i % mKey.length]);
		return out;
	}

	@Override
	public String obfuscate(String original) {
		return original == null ? null : Base64.encodeToString(mask(original.getBytes()), Base64.NO_WRAP);
	}

	@Override
	public String unobfuscate(String obfuscated) {
		return obfuscated == null ? null : new String(mask(Base64.decode(obfuscated, Base64.NO_WRAP)));
	}
}
