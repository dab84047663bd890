import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** A landscape screen shows the "turn the phone" notice and pauses the game; upright again, it goes on. */
public class LandscapeTest
{
	@Test
	public void landscapeShowsTheTurnNoticeAndPausesTheRun() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.playRuns(1);
		Emulator.confirm(60);
		Emulator.waitForScreen(40);

		// Width 320 over height 240 turns the screen to landscape.
		turn(320, 240);
		// GameScreen sets uprightNotice before it wraps the notice's lines
		Emulator.waitFor("the notice", () -> (Boolean)Emulator.get("GameScreen", "uprightNotice")
				&& Emulator.get("GameScreen", "noticeLines") != null);
		assertEquals("Please hold your phone upright to play DC Jump.",
				String.join(" ", (String[])Emulator.get("GameScreen", "noticeLines")));
		Emulator.waitForScreen(115);
		// The clock is read once screen 115 is up, so it must stand still from here on.
		int time = GameView.elapsedTime;
		Emulator.press(Emulator.FIRE);
		Emulator.pause(300);
		// Fire leaves the game paused and the clock unchanged.
		assertEquals(115, Emulator.screen());
		assertEquals(time, GameView.elapsedTime);

		turn(240, 320);
		Emulator.waitFor("the game again", () -> !(Boolean)Emulator.get("GameScreen", "uprightNotice"));
		// Upright again, fire leaves screen 115 for the run, whose clock must move on.
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(40);
		Emulator.waitFor("the run going on", () -> GameView.elapsedTime != time);
	}

	/** turns the phone: the emulator's display gets the size, the canvas hears of it */
	private static void turn(int width, int height)
	{
		DeviceDisplayImpl display = (DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay();
		// Both the display and its paintable area get the new size before the canvas is told.
		display.setDisplayRectangle(new Rectangle(0, 0, width, height));
		display.setDisplayPaintable(new Rectangle(0, 0, width, height));
		Emulator.display().sizeChanged();
	}
}
