import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** Job 9: settings: the volume slider, both languages, the reset of progress (settings kept). */
public class SettingsTest
{
	@Test
	public void changesVolumeAndLanguageAndResetsProgress() throws Exception
	{
		HighscoresTest.toMainMenu();
		choose("Settings", 114);
		assertEquals("Settings", field(layout(114), "title"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("volume 2", () -> GameScreen.getVolume() == 2);

		choose("Language", 119);
		String[] languages = (String[])field(layout(119), "texts");
		assertEquals("English Deutsch", languages[0] + " " + languages[1]);
		choose("Deutsch", 114);
		assertEquals(1, GameScreen.getLanguage());
		assertEquals("Einstellungen", field(layout(114), "title"));
		assertEquals("Zur\u00fcck", Emulator.get("GameScreen", "rightLabel"));
		assertEquals(2, record("jumpset")[0]);
		assertEquals(1, record("jumpset")[1]);
		assertEquals("main menu seen", 1, record("jumpset")[6 + 113]);
		choose("Sprache", 119);
		choose("English", 114);
		assertEquals(0, GameScreen.getLanguage());
		assertEquals("Settings", field(layout(114), "title"));
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));

		// a highscore, a ghost and game data saved as a run saves them, then the reset
		((ScoreBoard)Emulator.get("DCJump", "selectorScreen")).submitScore(0, new int[] { 900 });
		DCJump.ghostData = new byte[] { 1, 2, 3 };
		GameScreen.saveRecordWithFlag("jumpgho", DCJump.ghostData, 1);
		GameScreen.saveRecordWithFlag("jumpgam", new byte[] { 4 }, 0);
		choose("Reset", 101);
		assertEquals("Yes", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113);
		assertEquals(0, ScoreBoard.getScore(0, 1)[0]);
		assertArrayEquals(new byte[20], record("hs"));
		assertNull(record("jumpgho"));
		assertNull(DCJump.ghostData);
		assertNull(record("jumpgam"));
		byte[] settings = record("jumpset");
		assertEquals(2, settings[0]);
		for (int screen = 0; screen < 130; screen++)
			assertEquals("screen " + screen + " seen", 0, settings[6 + screen]);
	}

	private static void choose(String label, int screen) throws Exception
	{
		HighscoresTest.choose(label);
		Emulator.waitForScreen(screen);
	}

	private static MenuLayout layout(int screen) throws Exception
	{
		return ((MenuLayout[])Emulator.get("DCJump", "screenLayouts"))[screen];
	}

	private static Object field(Object o, String name) throws Exception
	{
		return HighscoresTest.field(o, name);
	}

	/** the first record of a record store, null without the store */
	private static byte[] record(String name) throws Exception
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (RecordStoreNotFoundException e)
		{
			return null;
		}
	}
}
