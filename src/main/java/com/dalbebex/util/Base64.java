package com.dalbebex.util;

/**
 * Base64 encoding (RFC 4648, padded, no line breaks) on top of Android's codec.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
