/*
 * Starts the emulator, confirms the two-language screen with fire, presses the soft key labelled
 * Yes, then follows the screens shown until screen 113. It checks the order they came in, the
 * volume left at 3 and the Select and Exit labels.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Loading, the first-start language choice, the sound question, title and intro to the main menu. */
public class StartTest
{
	@Test
	public void startsThroughLanguageSoundTitleAndIntroToTheMainMenu() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		assertEquals(2, ((String[][])Emulator.get("GameScreen", "languages")).length);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(117);
		assertEquals("Yes", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);

		List<Integer> seen = new ArrayList<Integer>();
		Emulator.waitFor("the main menu", () ->
		{
			int screen = Emulator.screen();
			// Skips -1 and repeats of the last entry, so each screen is listed once per visit, in
			// order.
			if (screen != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != screen)) seen.add(screen);
			return screen == 113;
		}, 60000);
		assertEquals("[1, 90, 91, 92, 93, 94, 95, 96, 2, 113]", seen.toString());
		assertEquals(3, Emulator.get("GameScreen", "volume"));
		assertEquals("Select", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("Exit", Emulator.get("GameScreen", "rightLabel"));
	}
}
