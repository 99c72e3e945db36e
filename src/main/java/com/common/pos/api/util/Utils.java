/*
 * Converts between hex text and byte arrays, two digits per byte.
 */
package com.common.pos.api.util;

public class Utils {

	//十六进制文本转字节，两位一个字节
	public static byte[] toBytes(String hex) {
		// An odd trailing digit is dropped: "ABC" gives one byte 0xAB; a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	//字节转大写十六进制文本
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Formatter treats a byte as unsigned for %X, so (byte) -1 prints FF.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
