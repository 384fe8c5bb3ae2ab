/*
 * Returns the MD5 digest of the bytes as 32 lowercase hex characters, two per byte with b & 0xff
 * giving 0 to 255, or null if MD5 is unavailable.
 */
package com.zenlebex.omniksolar.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5EncodeUtil {

	public static String MD5Encode(byte[] source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source);
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
