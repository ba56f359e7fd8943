/*
 * Stand-in for the book server's content: builds the zip of a unit from two small sample lessons
 * kept here in plain text (original text written for the stand-in). Every lesson of every unit
 * gets one of them, with its article name filled in, encoded the way the app's .dat reader
 * (BookDataLoader, LrcParser, DesCrypto) needs it: every line DES/CBC-encrypted and hex-written.
 * The audio is ten seconds of silent MP3 frames.
 */
package bookserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class UnitZips {

	/** The value of AppConfig.secondaryKey, the key of the .dat lines. */
	private static final String KEY = "otherowner";

	/** Lessons per unit of NCE1..NCE4; each book has six units. */
	private static final int[] UNIT_LESSONS = {24, 16, 10, 8};

	private static final Pattern UNIT = Pattern.compile("NCE([1-4])_(\\d+)_(\\d+)\\.zip");

	private static final Map<String, byte[]> zips = new ConcurrentHashMap<>();

	/*
	 * A lesson: the timed lines ("English^Chinese"), ended by "*"; the sentence/translation
	 * pairs, ended by "*"; the summary, ended by "*"; the exercises (question after "@", options
	 * split by "|", 1-based number of the right option, explanation).
	 */
	private static final String SAMPLE_ONE = """
			[00:00.50]{name} A Rainy Morning^{name} 下雨的早晨
			[00:03.00]Rain fell on the quiet street.^雨落在安静的街道上。
			[00:06.00]Tom took his red umbrella and went out.^汤姆拿上他的红伞出门了。
			*
			Rain fell on the quiet street.
			雨落在安静的街道上。
			Tom took his red umbrella and went out.
			汤姆拿上他的红伞出门了。
			*
			[b]fell[/b] is the past form of [u]fall[/u].
			[b]went out[/b] means "left the house".
			*
			@Where did the rain fall?
			in the kitchen|on the quiet street|on a bus|in the garden
			2
			The text says the rain fell on the quiet street.
			@What colour was Tom's umbrella?
			red|blue|green|black
			1
			Tom took his red umbrella.[br]Red is the colour in the text.
			""";

	private static final String SAMPLE_TWO = """
			[00:00.50]{name} A Letter from Lucy^{name} 露西的来信
			[00:02.80]Lucy wrote a short letter to her brother.^露西给她的哥哥写了一封短信。
			[00:06.20]He read it twice at breakfast.^他在早餐时读了两遍。
			*
			Lucy wrote a short letter to her brother.
			露西给她的哥哥写了一封短信。
			He read it twice at breakfast.
			他在早餐时读了两遍。
			*
			[b]wrote[/b] is the past form of [u]write[/u].
			[u]twice[/u] means "two times".
			*
			@Who did Lucy write to?
			her sister|her teacher|her brother|her friend
			3
			Lucy wrote the letter；her brother read it.
			@When did he read the letter?
			at lunch|at breakfast|at night|on the bus
			2
			He read it twice at breakfast.
			""";

	/**
	 * The zip served for a unit's file name, e.g. "NCE1_1_24.zip" (lessons 1-24 of NCE1), or null
	 * when the name is no unit. The same name always gives the same bytes.
	 */
	public static byte[] unitZip(String name) throws IOException {
		Matcher m = UNIT.matcher(name);
		if (!m.matches()) {
			return null;
		}
		int book = Integer.parseInt(m.group(1));
		int first = Integer.parseInt(m.group(2));
		int last = Integer.parseInt(m.group(3));
		int n = UNIT_LESSONS[book - 1];
		if ((first - 1) % n != 0 || last != first + n - 1 || last > 6 * n) {
			return null;
		}
		byte[] zip = zips.get(name);
		if (zip == null) {
			zip = buildZip(book, first, last);
			zips.put(name, zip);
		}
		return zip;
	}

	/**
	 * "NCE<b>/" first (the app's unzipper makes folders only from directory entries), then for
	 * each article of the unit NCE<b>/<article>.dat and .mp3 and their am_ forms. Articles are
	 * named NCE<b*1000+number>; an NCE1 article holds two lessons, so lessons 1-24 are
	 * NCE1001..NCE1012, while NCE2 lessons 17-32 are NCE2017..NCE2032.
	 */
	private static byte[] buildZip(int book, int first, int last) throws IOException {
		int from = book == 1 ? first / 2 + 1 : first;
		int to = book == 1 ? last / 2 : last;
		byte[] mp3 = silentMp3();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String dir = "NCE" + book + "/";
		put(zip, dir, null);
		for (int number = from; number <= to; number++) {
			String article = "NCE" + (book * 1000 + number);
			String text = (number % 2 == 1 ? SAMPLE_ONE : SAMPLE_TWO).replace("{name}", article);
			byte[] dat = encode(text);
			for (String prefix : new String[] {"", "am_"}) {
				put(zip, dir + prefix + article + ".dat", dat);
				put(zip, dir + prefix + article + ".mp3", mp3);
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		// a fixed time keeps the bytes the same from run to run, so a resumed download fits
		entry.setTime(946684800000L);
		zip.putNextEntry(entry);
		if (data != null) {
			zip.write(data);
		}
		zip.closeEntry();
	}

	/** Each line encrypted as DesCrypto.decrypt expects it: DES/CBC/PKCS5, key and IV the first 8 key chars, hex. */
	private static byte[] encode(String text) throws IOException {
		try {
			byte[] key = KEY.substring(0, 8).getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
					new IvParameterSpec(key));
			StringBuilder out = new StringBuilder();
			for (String line : text.split("\n")) {
				for (byte b : cipher.doFinal(line.getBytes(StandardCharsets.UTF_8))) {
					out.append(String.format("%02x", b & 0xff));
				}
				out.append("\n");
			}
			return out.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ten seconds of silence: 383 MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) of 417
	 * bytes each, a frame header followed by zeros.
	 */
	private static byte[] silentMp3() {
		byte[] mp3 = new byte[383 * 417];
		for (int i = 0; i < mp3.length; i += 417) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xFB;
			mp3[i + 2] = (byte) 0x90;
			mp3[i + 3] = (byte) 0xC0;
		}
		return mp3;
	}
}
