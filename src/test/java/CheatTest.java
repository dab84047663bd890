import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat code and its screen, then energy and fast forward in a run. */
public class CheatTest
{
	@Test
	public void cheatCodeShowsItsScreenThenAddsEnergyAndSwitchesFastForward() throws Exception
	{
		Emulator.toMainMenu(false);
		for (char digit : "26376437".toCharArray())
			Emulator.press(digit);
		Emulator.waitForScreen(99);
		assertTrue(Emulator.dialogTexts().contains("Cheat mode on!"));
		Emulator.confirm(99);
		Emulator.waitForScreen(113);
		// The press must come after screen 113 is up, or the cheat dialog could still take the
		// key.
		Emulator.press('0'); // no run yet: nothing to add energy to, the keys must go on working

		// the digit 2 (up) took the focus from Play to the last row: back down to Play; no tutorial, one run
		Emulator.press(Emulator.DOWN);
		Emulator.playRuns(1);
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
		int energy = energy();
		Emulator.press('0');
		// Each press of 0 adds exactly 1000 energy during a run.
		assertEquals(energy + 1000, energy());
		Emulator.press('*');
		assertTrue(DCJump.fastForward);
		Emulator.press('#');
		assertFalse(DCJump.fastForward);
	}

	private static int energy()
	{
		// objectIndex gives where the player's fields start in objectData; offset 12 is the value
		// this test adds to.
		return GameView.objectData[GameView.objectIndex[GameView.playerIndex] + 12];
	}
}
