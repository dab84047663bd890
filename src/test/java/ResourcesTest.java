/*
 * Starts the emulator up to the language screen (118) and checks resources through GameScreen and
 * Sprite. It covers string ids 0 to 167 in both languages, the listed images, count-sized blocks
 * and blocks ending in two 16-bit numbers. It also covers four MIDI blocks, one fixed-size block
 * and every sprite table named in TABLES, whose frame structure is walked with each offset
 * bounds-checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Both languages found, and every resource id the code loads resolves to a block of its kind. */
public class ResourcesTest
{
	/** pack, then the blocks (hex) of every sprite table the code loads */
	private static final String[] TABLES = {
		"2 06 09",
		"3 0B 0D 0F 11 13 15 17 19 1B 1D 1F 21 23 25 27 29 2B 2D 2F 31 36 38 3B 3D 3F 41 43 44 46 48 49 4A 82 88 8A 95 9A 9E A0 A7 A9 AB",
		"4 00 4E 54", "5 06 09 0E 14 18 1C 1E 20 22 25 26 2B 2C 2D", "6 00 01 02 03 04 05 07 0E 21 2D", "7 01 05 06 07 08 09 0A 0B" };

	@Test
	public void bothLanguagesAndEveryBlockOfItsKind() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		String[][] languages = GameScreen.getLanguageTable();
		assertEquals(2, languages.length);
		String[] names = { "English", "Deutsch" }, codes = { "en", "de" };
		int language = GameScreen.getLanguage();
		for (int l = 0; l < 2; l++)
		{
			GameScreen.setLanguage(l);
			assertEquals(names[l], languages[l][0]);
			// String 1 of each language is its code, en or de.
			assertEquals(codes[l], GameScreen.loadString(1));
			for (int id = 0; id <= 167; id++)
				assertNotNull("string " + id + " language " + l, GameScreen.loadString(id));
		}
		// Restores the language in effect before the loop, so later loads use it.
		GameScreen.setLanguage(language);

		for (int id : new int[] { 0x10000, 0x10001, 0x10002, 0x10003, 0x10004, 0x10005, 0x10006, 0x10007, 0x10008, 0x1000A, 0x1000C, 0x30000 })
			assertNotNull(Integer.toHexString(id), GameScreen.loadImage(id));
		for (int id = 0x10009; id <= 0x1000D; id += 2)
		{
			// After a skipped short, the second short counts 8-byte entries behind the 4 header
			// bytes: a count of 3 means 4 + 24 = 28 bytes.
			DataInputStream metrics = GameScreen.openStream(id);
			metrics.readShort();
			assertEquals(4 + 8 * metrics.readShort(), GameScreen.loadData(id).length);
		}
		for (int id = 0x1000E; id <= 0x1001B; id++)
		{
			byte[] b = GameScreen.loadData(id);
			int n = b.length;
			// The last four bytes are two big-endian unsigned 16-bit values whose product is the
			// length before them: 0, 4, 0, 5 at the end means 20 bytes.
			assertEquals(n - 4, ((b[n - 4] & 255) << 8 | b[n - 3] & 255) * ((b[n - 2] & 255) << 8 | b[n - 1] & 255));
		}
		for (int id = 0x20000; id <= 0x20003; id++)
			assertEquals("MThd", new String(GameScreen.loadData(id), 0, 4, "ISO-8859-1"));
		assertEquals(29 * 16 * 4, GameScreen.loadData(0x20004).length);

		// Element 0 of the region table is the region count, which bounds the part ids below.
		int regions = Sprite.loadData(0x30001)[0];
		for (String pack : TABLES)
		{
			String[] blocks = pack.split(" ");
			for (int b = 1; b < blocks.length; b++)
			{
				// The pack goes into the high 16 bits and the block into the low, so "3 0B" gives
				// 0x3000B.
				int id = Integer.parseInt(blocks[0], 16) << 16 | Integer.parseInt(blocks[b], 16);
				short[] t = Sprite.loadData(id);
				String at = "table " + Integer.toHexString(id);
				// t[4] counts the entries read from index 5 on, each a frame count followed by
				// that many pairs.
				assertTrue(at, t.length > 5 && t[0] > 0 && t[1] > 0 && t[4] > 0);
				int p = 5;
				for (int s = 0; s < t[4]; s++)
				{
					int frames = t[p++];
					assertTrue(at, frames > 0);
					for (int f = 0; f < frames; f++, p += 2)
					{
						int frame = t[p];
						// Each pair is a frame offset into t and a positive value; at that offset,
						// t[frame] counts five-short parts, which must all fit inside t.
						assertTrue(at, frame > 0 && frame < t.length && frame + 1 + 5 * t[frame] <= t.length && t[p + 1] > 0);
						for (int e = frame + 1; e < frame + 1 + 5 * t[frame]; e += 5)
							assertTrue(at, t[e] < 256 + regions);
					}
				}
			}
		}
	}
}
