import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trial - the trial page at start, launches counted, time running out, the expired page. */
public class TrialTest
{
	@Test
	public void countsLaunchesRunsOutOfTimeAndExpires() throws Exception
	{
		// With a launch limit of 2 (property 12), the launches left are 2 - count + 1.
		Emulator.start("10=http://shop.example/buy", "11=2", "12=2");
		Emulator.waitForScreen(118);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(6); // before the sound question
		assertEquals(1, launches());
		// Launch 1 of 2 leaves 2.
		assertEquals("Welcome to the trial version of DC Jump!\\nLaunches left: 2", page());
		assertEquals("OK", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.soundToMainMenu(false);
		MenuLayout menu = Emulator.layout(113);
		// A link is set, so the main menu opens with Buy (code 1003).
		assertEquals("Buy full game", ((String[])Emulator.field(menu, "texts"))[0]);
		assertEquals(1003, ((int[])Emulator.field(menu, "codes"))[0]);

		// the trial clock runs in the game's screens 8..99 (not the menus): the tutorial uses up the 2 seconds
		Emulator.choose("Tutorial", 6);
		expired("Your trial time is over.");

		// The welcome page shows again at launch 2 even though the trial time was used up.
		Emulator.restart();
		Emulator.waitForScreen(6);
		assertEquals(2, launches());
		assertEquals("Welcome to the trial version of DC Jump!\\nLaunches left: 1", page());
		// Launch 3 passes the limit of 2.
		Emulator.restart();
		Emulator.waitForScreen(6);
		assertEquals(3, launches());
		expired("You have used up all trial launches.");
	}

	/** the expired page offers only Buy and Exit; Exit ends the game */
	static void expired(String reason) throws Exception
	{
		Emulator.waitFor("the expired page", () -> page().startsWith(reason));
		assertEquals(reason + "\\nBuy the full version now and play without limits!", page());
		assertEquals("Buy", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("Exit", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		// The game has ended once the current Displayable is no longer a GameScreen.
		Emulator.waitFor("the game to end", () -> !Emulator.current().getClass().getName().equals("GameScreen"));
	}

	static int launches() throws Exception
	{
		return Emulator.record("pc")[0];
	}

	/** the text of the trial page shown */
	static String page() throws Exception
	{
		// Waits until the trial page is built before its text is read.
		Emulator.waitFor("a trial page", () -> Emulator.field(Emulator.get("DCJump", "menuScreen"), "current") != null);
		return ((String[])Emulator.field(Emulator.field(Emulator.get("DCJump", "menuScreen"), "current"), "texts"))[1];
	}
}
