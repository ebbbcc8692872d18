/*
 * Each method picks a java.util.Base64 codec and returns its result directly. Both encoders keep
 * '=' padding, so 1 byte gives 4 characters ending in ==.
 */
package sg.com.dordabex.locum.util;

/**
 * Base64 for DordabexUtil, handed on to java.util.Base64. With lineSep the output is broken into
 * MIME lines of 76 characters ending in CRLF. Decoding takes both forms.
 */
public class Base64 {

	public static String encodeToString(byte[] bytes, boolean lineSep) {
		return new String(encodeToByte(bytes, lineSep), java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static byte[] encodeToByte(byte[] bytes, boolean lineSep) {
		if (lineSep) {
			return java.util.Base64.getMimeEncoder().encode(bytes);
		}
		return java.util.Base64.getEncoder().encode(bytes);
	}

	/**
	 * The MIME decoder skips line separators and any other character outside the Base64 alphabet
	 * instead of failing on them.
	 */
	public static byte[] decode(String base64) {
		return java.util.Base64.getMimeDecoder().decode(base64);
	}

	public static byte[] decode(byte[] base64) {
		return java.util.Base64.getMimeDecoder().decode(base64);
	}
}
