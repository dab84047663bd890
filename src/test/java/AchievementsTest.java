/*
 * Drives the game from the main menu into the achievements screen (124), pages through it with
 * right and left, then plays one run with fire held and checks the unlock dialog (33) and the
 * page's reached text after it. shown waits until page differs from the page it last read, kept in
 * the static last, so each call must land on a different page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Browsing the achievements, and one unlocked by a run shown after it. */
public class AchievementsTest
{
	@Test
	public void browsesAchievementsAndShowsOneUnlockedByARun() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.press(Emulator.DOWN);
		assertEquals("1. Rookie|Reach 1000 m in one run.\\nProgress: 0", shown(Emulator.FIRE));
		assertEquals("2. High flyer|Reach 4000 m in one run.\\nProgress: 0", shown(Emulator.RIGHT));
		// Left from page 1 gives page 10.
		shown(Emulator.LEFT);
		assertEquals("10. Globetrotter|Travel 150000 m in total.\\nProgress: 0", shown(Emulator.LEFT));
		// From page 10 these reach pages 1, 2 and 3, so the next right shows page 4.
		for (int i = 0; i < 3; i++)
			shown(Emulator.RIGHT);
		assertEquals("4. Quick launch|Launch your driver within 15 seconds.\\nProgress: not reached", shown(Emulator.RIGHT));

		// play from there: a run with fire held launches the driver within 15 s
		Emulator.playRuns(1);
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
		Emulator.keyDown(Emulator.FIRE);
		// Either the dialog (33) or the screen after the run (41) ends the wait; the assert below
		// needs the dialog first.
		Emulator.waitFor("the end of the run", () -> Emulator.screen() == 33 || Emulator.screen() == 41, 60000);
		Emulator.keyUp(Emulator.FIRE);
		assertEquals(33, Emulator.screen());
		assertEquals("Achievement unlocked!| |\\n|Launch your driver within 15 seconds.", Emulator.dialog());
		Emulator.confirm(33);
		Emulator.confirm(41);
		Emulator.waitForScreen(120);
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		assertEquals("4. Quick launch|Your driver was launched within 15 seconds!", shown(Emulator.SOFT_RIGHT));
	}

	private static String last;

	/** presses the key and returns the other achievement shown then: title|text */
	static String shown(int key) throws Exception
	{
		Emulator.press(key);
		// Comparing with last keeps a press that has not taken effect yet from returning the old
		// page.
		Emulator.waitFor("another achievement", () -> Emulator.screen() == 124 && !page().equals(last));
		return last = page();
	}

	static String page() throws Exception
	{
		MenuLayout page = Emulator.layout(124);
		// Only the first text is read; description and progress are joined there by a literal
		// backslash and n.
		return Emulator.field(page, "title") + "|" + ((String[])Emulator.field(page, "texts"))[0];
	}
}
