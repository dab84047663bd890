import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu: resume, pausing by hiding the screen, volume, restart, quit with its confirmation. */
public class PauseTest
{
	@Test
	public void pauseMenuResumesSetsTheVolumeRestartsAndQuitsAfterConfirmation() throws Exception
	{
		Emulator.toMainMenu(true);
		Emulator.playRuns(1);
		getReady();

		// the pause soft key: the run stands still; Resume (the first row) goes on with it
		assertEquals("Pause", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(115);
		// The menu is up before the time is read, so 300 ms later an unchanged elapsedTime shows
		// the run's clock is stopped while paused.
		int time = GameView.elapsedTime;
		Emulator.pause(300);
		assertEquals(time, GameView.elapsedTime);
		// On the pause menu the right soft key reads Quit, and the quit steps below press that
		// key.
		assertEquals("Quit", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(40);

		// another screen in front of the game (a call) pauses it too
		Displayable game = Emulator.current();
		// Another Displayable put in front must send the game to the pause menu (115), so bringing
		// the game back waits for 115, not 40.
		Emulator.display().setCurrent(new Form("call"));
		Emulator.pause(200);
		Emulator.display().setCurrent(game);
		Emulator.waitForScreen(115);

		// the volume slider (third row), then Restart (second row): a new run (39) waits on get ready
		assertEquals(3, GameScreen.getVolume());
		// Two DOWNs go from Resume to the third row, the slider; LEFT then lowers the volume from
		// 3 to 2.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor("volume 2", () -> GameScreen.getVolume() == 2);

		// One UP from the slider is the second row, Restart.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		getReady();

		// Quit asks first: No goes back to the pause menu, Yes to the main menu
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(115);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(121);
		assertEquals("Yes", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("No", Emulator.get("GameScreen", "rightLabel"));
		// The right soft key is No and goes back to 115; the second time, the left key (Yes) goes
		// to the main menu (113).
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(115);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(121);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113);
	}

	/** a new run waits on get ready (60), fire starts it (40) */
	private static void getReady() throws Exception
	{
		Emulator.waitForScreen(60);
		assertEquals(0, GameView.gameState); // a run not yet begun
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
	}
}
