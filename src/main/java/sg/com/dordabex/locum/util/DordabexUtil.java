/*
 * Static helpers that share only one time-seeded Random. They render BBCode as an HTML page,
 * convert bytes to and from Base64 and hex, and Base64-encode or decode whole streams in large
 * chunks. They also build or check small string, date and URL values. The Base64 work goes through
 * a Base64 class in the same package, and the stream methods run until their input reports end of
 * stream.
 */
package sg.com.dordabex.locum.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kefirsf.bb.BBProcessorFactory;
import org.kefirsf.bb.TextProcessor;

public class DordabexUtil {

	/**
	 * Shared by every getRandomString call and seeded with the clock at class load, so two loads
	 * in the same millisecond produce the same letter sequence.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public static String getHTMLfromBBCode(String bbcode) {
		// The style block puts a coloured box around blockquote elements; the background image URL
		// is relative and resolves against whatever base the page is loaded with.
		String head = "<head>";
		head += "<style>";
		head += "blockquote {";
		head += "  font: 14px/20px italic Times, serif;";
		head += "  padding: 8px;";
		head += "  background-color: #C2EBFF;";
		head += "  border-top: 1px solid #3399FF;";
		head += "  border-bottom: 1px solid #3399FF;";
		head += "  margin: 5px;";
		head += "  background-image: url(openquote1.gif);";
		head += "  background-position: top left;";
		head += "  background-repeat: no-repeat;";
		head += "  text-indent: 15px;";
		head += "}";
		head += "</style>";
		head += "</head>";

		Log.e("BBCODE", bbcode);
		TextProcessor processor = BBProcessorFactory.getInstance().create();
		// The page has a head and a body but no html element, and the processor's output is placed
		// in the body without further escaping.
		String html = head + "<body>" + processor.process(bbcode) + "</body>";
		Log.e("HTML", html);

		return html;
	}

	public static String byteArrayToBase64String(byte[] byteArray) {
		return Base64.encodeToString(byteArray, false);
	}

	public static byte[] base64StringToByteArray(String base64String) {
		return Base64.decode(base64String);
	}

	public static void byteStreamToBase64Stream(InputStream inputStream,
			OutputStream outputStream) throws IOException {
		// A multiple of 3, so that only the last chunk's encoding is padded.
		byte[] buffer = new byte[65535];
		int read;
		int more;

		// The loop stops at end of stream. An IOException is passed on to the caller, and neither
		// stream is closed here.
		do {
			try {
				read = inputStream.read(buffer, 0, buffer.length);
				// A read may return fewer bytes, so the buffer is filled before it is encoded.
				while (read > 0 && read < buffer.length
						&& (more = inputStream.read(buffer, read, buffer.length - read)) > 0) {
					read += more;
				}

				if (read > 0) {
					byte[] chunk = new byte[read];

					System.arraycopy(buffer, 0, chunk, 0, read);

					outputStream.write(Base64.encodeToByte(chunk, false));
				}
			} catch (IOException e) {
				throw e;
			}

		} while (read >= 0);
	}

	/**
	 * The same loop, decoding each chunk that is read. An IOException is passed on to the caller.
	 */
	public static void base64StreamToByteStream(InputStream inputStream,
			OutputStream outputStream) throws IOException {
		// A multiple of 4, so that a full buffer of Base64 without line breaks holds whole
		// four-character groups.
		byte[] buffer = new byte[65536];
		int read;
		int more;

		// Each full buffer is decoded on its own, so only the final, shorter chunk can end in
		// padding characters.
		do {
			try {
				read = inputStream.read(buffer, 0, buffer.length);
				while (read > 0 && read < buffer.length
						&& (more = inputStream.read(buffer, read, buffer.length - read)) > 0) {
					read += more;
				}

				if (read > 0) {
					byte[] chunk = new byte[read];

					System.arraycopy(buffer, 0, chunk, 0, read);

					outputStream.write(Base64.decode(chunk));
				}
			} catch (IOException e) {
				throw e;
			}

		} while (read >= 0);
	}

	public static String byteArrayToHexString(byte[] byteArray) {
		StringBuilder buffer = new StringBuilder(byteArray.length * 2);
		for (byte b : byteArray) {
			// Masking with 0xFF makes negative bytes positive first: byte -1 gives "ff", and byte
			// 10 gives "a", which is then padded to "0a".
			String hs = Integer.toHexString(b & 0xFF);
			if (hs.length() == 1) {
				// Prepend a zero
				buffer.append('0');
			} else if (hs.length() == 0) {
				buffer.append("00");
			}
			buffer.append(hs);
		}
		return buffer.toString();
	}

	@SuppressLint("DefaultLocale")
	public static byte[] hexStringToByteArray(String hexString) {
		String hexstring = hexString.toLowerCase();
		
		int len = hexstring.length();
		// Two characters make one byte, so an odd-length string drops its last character: "abc"
		// yields one byte.
		byte[] buffer = new byte[len / 2];
		for (int i = 0; i < buffer.length; i++) {
			int digit1 = hexstring.charAt(i * 2);
			int digit2 = hexstring.charAt(i * 2 + 1);
			if (digit1 >= '0' && digit1 <= '9')
				digit1 -= '0';
			else if (digit1 >= 'a' && digit1 <= 'f')
				digit1 -= 'a' - 10;
			if (digit2 >= '0' && digit2 <= '9')
				digit2 -= '0';
			else if (digit2 >= 'a' && digit2 <= 'f')
				digit2 -= 'a' - 10;

			// Worked example: "1F" becomes "1f"; '1' gives 1, and 'f' minus ('a' - 10), that is
			// 102 - 87, gives 15; (1 << 4) + 15 = 31.
			buffer[i] = (byte) ((digit1 << 4) + digit2);
		}
		return buffer;
	}

	public static String encodeUsernamePassword(String username, String password) {
		String credentials = username + ":" + password;

		// The result is Base64 of "username:password" in the platform default charset, the form
		// used by HTTP Basic authentication.
		return byteArrayToBase64String(credentials.getBytes());
	}

	public static String getRandomString(int size) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < size; i++) {
			// nextDouble is in [0, 1), so the floor of it times 26 is 0 to 25, and each character
			// is 'A' to 'Z'; a size of zero or less gives "".
			char ch = (char) (Math.floor(random.nextDouble() * 26) + (int) 'A');
			builder.append(ch);
		}

		return builder.toString();
	}

	public static String getRandomFilename(int fileNameLength,
			String originalFilename, String additionalExtension) {
		String originalExtension = "";

		// A dot at index 0 does not count, so ".profile" gets no extension. "photo.jpg" with
		// length 8 and ".tmp" gives eight letters followed by ".jpg.tmp".
		if (originalFilename.lastIndexOf(".") > 0)
			originalExtension = originalFilename.substring(originalFilename.lastIndexOf("."));

		return getRandomString(fileNameLength) + originalExtension + additionalExtension;
	}

	protected static String[] splitUsingTokenizer(String Subject,
			String Delimiters) {
		// Runs of delimiters produce no empty tokens, so "a,,b" split on "," gives two strings.
		StringTokenizer strTokenizer = new StringTokenizer(Subject, Delimiters);
		ArrayList<String> arrList = new ArrayList<String>(Subject.length());

		while (strTokenizer.hasMoreTokens()) {
			arrList.add(strTokenizer.nextToken());
		}

		return arrList.toArray(new String[0]);
	}

	public static boolean isUsernameValid(String s) {
		Pattern pattern = Pattern.compile("\\s");
		Matcher matcher = pattern.matcher(s);
		// Accepts any string without whitespace, including the empty string.
		return !matcher.find();
	}

	public static boolean isEmailValid(String s) {
		Pattern pattern = Pattern.compile("\\s");
		Matcher matcher = pattern.matcher(s);
		return !matcher.find();
	}

	public static boolean isPhoneNumberValid(String s) {
		return true;
	}

	public static long getDateDiffInHour(Date start, Date end) {
		long diffInMillies = end.getTime() - start.getTime();
		// Floor rounds toward negative infinity: 90 minutes gives 1, and end 30 minutes before
		// start gives -1.
		return (long) Math.floor((diffInMillies / (1000.0 * 60 * 60)));
	}

	public static String concatHostNameAndPort(String hostname, String port) {
		String scheme = "http://";

		if (port.equals("443") || port.equals("8443")) {
			scheme = "https://";
		}

		String base = scheme + hostname + ":" + port + "/";

		return base;
	}

}
