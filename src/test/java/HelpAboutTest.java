/*
 * Walks the help list (102), each of its three pages and the About page (116). Titles and texts
 * are read by reflection from the layout the emulator keeps for each screen id, through the two
 * helpers at the end. Each entry in pages gives the menu label, the screen id as a string and the
 * start of the page's first text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three help pages, each back to the help list, and the About page. */
public class HelpAboutTest
{
	@Test
	public void opensEachHelpPageAndAbout() throws Exception
	{
		Emulator.toMainMenu(true);
		Emulator.choose("Help", 102);
		assertEquals("Help", title(102));
		String[][] pages = { { "How to play", "106", "Your car races down" }, { "Controls", "109", "Hold 5" },
				{ "Runs & records", "110", "Choose 1 to 4 runs" } };
		for (String[] page : pages)
		{
			int screen = Integer.parseInt(page[1]);
			Emulator.choose(page[0], screen);
			assertEquals(page[0], title(screen));
			assertTrue(text(screen, 0), text(screen, 0).startsWith(page[2]));
			// The right soft key must lead back to the list (102) before the next entry is chosen.
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitForScreen(102);
		}
		// From the list itself the right soft key returns to the main menu (113).
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);

		Emulator.choose("About", 116);
		assertEquals("About", title(116));
		// The texts hold a backslash followed by n, as the escaped "\\n" shows, not newline
		// characters.
		assertEquals("DC Jump\\nVersion 1.0.0\\nRace down the hills and launch your driver as far as you can!", text(116, 0));
		assertEquals("\u00a9 DC Jump developers\\nThanks for playing!", text(116, 2));
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);
	}

	/**
	 * Reads the title field of the layout shown for that screen id.
	 */
	private static String title(int screen) throws Exception
	{
		return (String)Emulator.field(Emulator.layout(screen), "title");
	}

	/**
	 * About's texts are read at rows 0 and 2.
	 */
	private static String text(int screen, int row) throws Exception
	{
		return ((String[])Emulator.field(Emulator.layout(screen), "texts"))[row];
	}
}
