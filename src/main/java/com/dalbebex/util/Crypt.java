package com.dalbebex.util;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String ALGORITHM_MD5 = "MD5";
	public static final String ALGORITHM_SHA1 = "SHA1";
	public static final String ALGORITHM_TRIPLE_DES = "DESede";
	public static final String ALGORITHM_TRIPLE_DES_CBC = "DESede/CBC/PKCS5Padding";
	public static final int RADIX = 16;

	public static String sha1(String text) throws Exception {
		return hexDigest(text, ALGORITHM_SHA1, ENCODING_UTF8, RADIX);
	}

	public static String md5(String text) throws Exception {
		return hexDigest(text, ALGORITHM_MD5, ENCODING_UTF8, RADIX);
	}

	public static byte[] encryptTripleDesCBC(String unencryptedString, String encryptionKey) throws Exception {
		if (encryptionKey.length() > 24) {
			encryptionKey = encryptionKey.substring(0, 24);
		}
		final String vectorString = md5(encryptionKey);
		byte[] keyBytes = encryptionKey.getBytes(ENCODING_UTF8);
		byte[] ivBytes = vectorString.substring(0, 8).getBytes(ENCODING_UTF8);
		byte[] text = unencryptedString.getBytes(ENCODING_UTF8);
		
		Cipher cipher = Cipher.getInstance(ALGORITHM_TRIPLE_DES_CBC);
	
		// Create a TripleDES key from the raw key bytes 
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM_TRIPLE_DES);
		
		// Create an IvParameterSpec from the raw IV bytes
		final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		
		// Initialize the cipher for encryption
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		
		// Encrypt the text
		return cipher.doFinal(text);
	}

	public static String decryptTripleDesCBC(byte[] encryptedData, String decryptionKey) throws Exception {
		if (decryptionKey.length() > 24) {
			decryptionKey = decryptionKey.substring(0, 24);
		}
		final String vectorString = md5(decryptionKey);
		byte[] keyBytes = decryptionKey.getBytes(ENCODING_UTF8);
		byte[] ivBytes = vectorString.substring(0, 8).getBytes(ENCODING_UTF8);
		
		Cipher decipher = Cipher.getInstance(ALGORITHM_TRIPLE_DES_CBC);

		// Create a TripleDES key from the raw key bytes 
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM_TRIPLE_DES);
		// Create an IvParameterSpec from the raw IV bytes
		final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		// Initialize the cipher for decryption
		decipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		final byte[] decipheredText = decipher.doFinal(encryptedData);
		
		return new String(decipheredText, ENCODING_UTF8);
	}

	// Hex digest of the text, left-padded with zeros to the digest's full length
	private static String hexDigest(String text, String algorithm, String encoding, int radix) throws Exception {
		MessageDigest mDigest = MessageDigest.getInstance(algorithm); 
		byte[] result = mDigest.digest(text.getBytes(encoding));

		BigInteger number = new BigInteger(1,result);
		String hashText = number.toString(radix);
		while (hashText.length() < result.length * 2) {
			hashText = "0" + hashText;
		}
		return hashText;
	}

}
