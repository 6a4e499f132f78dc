/*
 * Produces lowercase hex MD5 digests of strings; the key and parameter helpers both hash through
 * md5Pwd.
 */
package cn.welvivik.manager;

import java.security.MessageDigest;

/**
 * 加密与签名
 */
public class SecurityManager {

	private static final String KEY = "welvivik_app_key";

	/**
	 * 字符串UTF-8字节的MD5，小写十六进制
	 */
	public static String md5Pwd(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(ConstantManager.ENCODING));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff and using %02x gives two digits per byte: -1 becomes ff and 10
				// becomes 0a, so the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions from the encoding or the digest lookup are rethrown as unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 签名用的key
	 */
	public static String md5Key() {
		return md5Pwd(KEY);
	}

	/**
	 * 参数串的签名
	 */
	public static String md5Parmers(String s) {
		return md5Pwd(s);
	}
}
