/*
 * Turns text into its hex MD5 digest. Any failure, including a null s, is caught and answered with
 * null after the stack trace is printed.
 */
package com.selriria.avatar;

import java.security.MessageDigest;

/**
 * Digests that the server expects in place of the plain text.
 */
public class EncoderUtils {

	/**
	 * The MD5 of the UTF-8 bytes of s, as 32 lowercase hex digits.
	 */
	public static String encodeByMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// The mask gives 0 to 255 instead of a negative value for bytes above 0x7f, and a
				// one-digit result gets a leading zero, so 0x0a becomes "0a" and every byte takes
				// two digits.
				String hex = Integer.toHexString(digest[i] & 0xff);
				if (hex.length() == 1)
					sb.append("0");
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
