/*
 * Runs the Settings screen (114): two steps left and one right must leave volume 2. Choosing
 * Deutsch and then English switches the screen's title and the back label, and "jumpset" records
 * the change. The test then stores a highscore, a ghost and a "jumpgam" record and confirms Reset
 * (101). Scores, ghost and game data must be gone, the volume byte kept and every screen's seen
 * flag cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Settings: the volume slider, both languages, the reset of progress (settings kept). */
public class SettingsTest
{
	@Test
	public void changesVolumeAndLanguageAndResetsProgress() throws Exception
	{
		Emulator.toMainMenu(true);
		Emulator.choose("Settings", 114);
		assertEquals("Settings", Emulator.field(Emulator.layout(114), "title"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("volume 2", () -> GameScreen.getVolume() == 2);

		Emulator.choose("Language", 119);
		String[] languages = (String[])Emulator.field(Emulator.layout(119), "texts");
		assertEquals("English Deutsch", languages[0] + " " + languages[1]);
		Emulator.choose("Deutsch", 114);
		assertEquals(1, GameScreen.getLanguage());
		assertEquals("Einstellungen", Emulator.field(Emulator.layout(114), "title"));
		assertEquals("Zur\u00fcck", Emulator.get("GameScreen", "rightLabel"));
		// In "jumpset", byte 0 holds the volume and byte 1 the language, and from byte 6 on there
		// is one seen flag per screen id.
		assertEquals(2, Emulator.record("jumpset")[0]);
		assertEquals(1, Emulator.record("jumpset")[1]);
		assertEquals("main menu seen", 1, Emulator.record("jumpset")[6 + 113]);
		Emulator.choose("Sprache", 119);
		Emulator.choose("English", 114);
		assertEquals(0, GameScreen.getLanguage());
		assertEquals("Settings", Emulator.field(Emulator.layout(114), "title"));
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));

		// a highscore, a ghost and game data saved as a run saves them, then the reset
		((ScoreBoard)Emulator.get("DCJump", "scoreBoard")).submitScore(0, new int[] { 900 });
		// The field is set along with the record, so the reset's clearing of ghostData can be seen
		// too.
		DCJump.ghostData = new byte[] { 1, 2, 3 };
		GameScreen.saveRecordWithFlag("jumpgho", DCJump.ghostData, 1);
		GameScreen.saveRecordWithFlag("jumpgam", new byte[] { 4 }, 0);
		Emulator.choose("Reset", 101);
		assertEquals("Yes", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113);
		assertEquals(0, ScoreBoard.getScore(0, 1)[0]);
		// The reset leaves "hs" as 20 zero bytes.
		assertArrayEquals(new byte[20], Emulator.record("hs"));
		assertNull(Emulator.record("jumpgho"));
		assertNull(DCJump.ghostData);
		assertNull(Emulator.record("jumpgam"));
		byte[] settings = Emulator.record("jumpset");
		// The volume of 2 outlives the reset.
		assertEquals(2, settings[0]);
		// Ids 0 to 129 are checked, so bytes 6 to 135 must all be 0.
		for (int screen = 0; screen < 130; screen++)
			assertEquals("screen " + screen + " seen", 0, settings[6 + screen]);
	}
}
