package com.example.strawberry.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密
 */
public class MD5 {

	/**
	 * 小写十六进制MD5，重复times次
	 */
	public static String md5(String text, int times) {
		String result = text;
		try {
			for (int i = 0; i < times; i++) {
				byte[] digest = MessageDigest.getInstance("MD5").digest(result.getBytes("utf-8"));
				StringBuilder builder = new StringBuilder();
				for (byte b : digest) {
					builder.append(String.format("%02x", b & 0xff));
				}
				result = builder.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
