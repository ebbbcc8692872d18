/*
 * Round-trips data through DordabexUtil's Base64 and hex helpers, for arrays and for streams. It
 * also checks that streamed Base64 matches the one-shot encoding character for character.
 */
package sg.com.dordabex.locum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

import sg.com.dordabex.locum.util.DordabexUtil;

public class DordabexUtilTest
{
	@Test
	public void base64RoundTripsArraysAndStreamsOverOneChunk() throws Exception
	{
		byte[] data = new byte[200001];
		new Random(7).nextBytes(data);
		// Lengths 0 to 3 cover the padding cases: 1 byte gives two characters and ==, 2 bytes give
		// three and =, 3 bytes need none. 200001 is a multiple of 3, so the full array ends
		// without padding.
		for (int length : new int[] { 0, 1, 2, 3, 200001 }) {
			byte[] part = java.util.Arrays.copyOf(data, length);
			assertArrayEquals(part, DordabexUtil.base64StringToByteArray(DordabexUtil.byteArrayToBase64String(part)));
		}

		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		DordabexUtil.byteStreamToBase64Stream(new ByteArrayInputStream(data), encoded);
		// A stream encoder that padded each block it read would put = inside the text. Equality
		// with the array encoding rules that out.
		assertTrue("padding inside the stream", DordabexUtil.byteArrayToBase64String(data).equals(encoded.toString()));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		DordabexUtil.base64StreamToByteStream(new ByteArrayInputStream(encoded.toByteArray()), decoded);
		assertArrayEquals(data, decoded.toByteArray());

		encoded.reset();
		// Reads of 1001 bytes are not a multiple of 3, and 1001 characters are not a multiple of
		// 4. Each read therefore ends mid-group, and the helpers must carry the remainder into the
		// next read.
		DordabexUtil.byteStreamToBase64Stream(trickle(data), encoded);
		assertTrue("padding inside the stream", DordabexUtil.byteArrayToBase64String(data).equals(encoded.toString()));
		decoded.reset();
		DordabexUtil.base64StreamToByteStream(trickle(encoded.toByteArray()), decoded);
		assertArrayEquals(data, decoded.toByteArray());
	}

	/** Hands out at most 1001 bytes a read, as file and network streams may. */
	private static InputStream trickle(byte[] data)
	{
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1001));
			}
		};
	}

	@Test
	public void hexRoundTripsEveryByteValue()
	{
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		String hex = DordabexUtil.byteArrayToHexString(all);
		assertEquals(512, hex.length());
		// Each byte becomes two lower-case digits, read as unsigned: 10 is 0a, -128 is 80, -1 is
		// ff.
		assertEquals("000a7f80ff", DordabexUtil.byteArrayToHexString(new byte[] { 0, 10, 127, -128, -1 }));
		assertArrayEquals(all, DordabexUtil.hexStringToByteArray(hex));
		// Decoding accepts upper-case digits as well.
		assertArrayEquals(all, DordabexUtil.hexStringToByteArray(hex.toUpperCase()));
	}
}
