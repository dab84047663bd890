import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 15: the cheat code and its screen, then energy and fast forward in a run. */
public class CheatTest
{
	@Test
	public void cheatCodeShowsItsScreenThenAddsEnergyAndSwitchesFastForward() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(117);
		Emulator.press(Emulator.SOFT_RIGHT);
		for (int screen : new int[] { 1, 90, 2 })
		{
			Emulator.waitForScreen(screen);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitForScreen(113);
		for (char digit : "26376437".toCharArray())
			Emulator.press(digit);
		Emulator.waitForScreen(99);
		assertTrue(dialogTexts().contains("Cheat mode on!"));
		confirm();
		Emulator.waitForScreen(113);
		Emulator.press('0'); // no run yet: nothing to add energy to, the keys must go on working

		// the digit 2 (up) took the focus from Play to the last row: back down to Play; no tutorial, one run
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(123);
		Emulator.press(Emulator.SOFT_RIGHT);
		for (int screen : new int[] { 120, 125 })
		{
			Emulator.waitForScreen(screen);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitForScreen(60);
		confirm();
		Emulator.waitForScreen(40);
		int energy = energy();
		Emulator.press('0');
		assertEquals(energy + 1000, energy());
		Emulator.press('*');
		assertTrue(DCJump.fastForward);
		Emulator.press('#');
		assertFalse(DCJump.fastForward);
	}

	private static int energy()
	{
		return GameView.objectData[GameView.objectIndex[GameView.playerIndex] + 12];
	}

	/** the texts of the dialog DCJump shows */
	private static List<String> dialogTexts() throws Exception
	{
		Field texts = MenuLayout.class.getDeclaredField("texts");
		texts.setAccessible(true);
		return Arrays.asList((String[])texts.get(DCJump.currentLayout));
	}

	/** fire once the dialog has opened */
	private static void confirm() throws Exception
	{
		Emulator.waitFor("the dialog", () -> DCJump.transitionProgress == 600);
		Emulator.press(Emulator.FIRE);
	}
}
