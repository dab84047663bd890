/*
 * Drives the emulated MIDlet from the main menu (113) into the exit confirmation (100) twice. The
 * first time, No returns to the menu, and the exiting flag and byte 6 + 100 of the "jumpset"
 * record stay unset. The second time, Yes must end the game thread, hand the display back and save
 * that byte as 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks first; No goes back to the main menu, Yes saves and ends the MIDlet. */
public class ExitTest
{
	@Test
	public void asksThenSavesAndEnds() throws Exception
	{
		Emulator.toMainMenu(true);
		assertEquals("Exit", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(100);
		assertEquals("No", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);
		assertFalse(GameMidlet.getInstance().exiting);
		// Byte 6 + screen id of "jumpset" holds that screen's seen flag, so 6 + 100 belongs to the
		// confirmation.
		assertEquals("confirmation not yet saved as seen", 0, Emulator.record("jumpset")[6 + 100]);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(100);
		assertEquals("Yes", Emulator.get("GameScreen", "leftLabel"));
		// The thread is taken before Yes is pressed, so the wait below can watch it end.
		Thread game = (Thread)Emulator.get("GameMidlet", "gameThread");
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor("the game thread to end", () -> !game.isAlive(), 5000);
		assertTrue(GameMidlet.getInstance().exiting);
		Emulator.waitFor("the emulator to take the display back", () -> !(Emulator.current() instanceof GameScreen), 5000);
		assertEquals("settings saved on exit", 1, Emulator.record("jumpset")[6 + 100]);
	}
}
