import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rule: TrialScreen counts launches in "pc" only under a launch limit, and expires once the count passes it. */
public class TrialLaunchTest
{
	@Test
	public void countsLaunchesAgainstTheLimit() throws Exception
	{
		// With a limit of 1 (property 12), the start already used the only launch.
		Emulator.start("10=nolink", "12=1");
		Emulator.waitForScreen(118); // the game's start was launch 1
		String[] properties = (String[])Emulator.get("GameScreen", "appProps");
		String welcome = "Welcome to the trial version of DC Jump!";
		String over = "You have used up all trial launches.\\nThanks for playing! The full version of DC Jump is available from your operator.";

		// Each new TrialScreen counts one launch, and count 2 past limit 1 is the expired page.
		TrialScreen second = new TrialScreen();
		assertEquals(2, GameScreen.loadRecord("pc")[0]);
		assertEquals(over, page(second));
		assertEquals("[-1, 6]", java.util.Arrays.toString((int[])Emulator.field(screen(second), "commands"))); // no link: Exit only
		// A key is taken, but the page stays expired.
		assertEquals(true, second.handleKey(2));
		assertEquals(over, page(second));

		// Property 12 is index 11. With a limit of 3, launch 3 leaves 3 - 3 + 1 = 1, the current
		// launch included.
		properties[11] = "3";
		TrialScreen third = new TrialScreen();
		assertEquals(3, GameScreen.loadRecord("pc")[0]);
		assertEquals(welcome + "\\nLaunches left: 1", page(third));

		// With a limit of 0 or none at all, launches are not counted and the page shows no count.
		for (String unlimited : new String[] { "0", null })
		{
			properties[11] = unlimited;
			assertEquals(welcome, page(new TrialScreen()));
			assertEquals(3, GameScreen.loadRecord("pc")[0]);
		}
	}

	/** the page the trial screen shows now */
	static Object screen(TrialScreen trial) throws Exception
	{
		trial.buildScreens();
		return ((Object[])Emulator.field(trial, "screens"))[(Integer)Emulator.field(trial, "state")];
	}

	static String page(TrialScreen trial) throws Exception
	{
		return ((String[])Emulator.field(screen(trial), "texts"))[1];
	}
}
