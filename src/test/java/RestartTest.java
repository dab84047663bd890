/*
 * Sets volume 2 and the language Deutsch in Settings and submits 4321 for level 0, then restarts
 * the MIDlet. Once it is back at screen 117, the test reads the language, the soft-key label, the
 * volume and the top score by reflection to see that each was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Volume, language and highscores are kept when the game is started again. */
public class RestartTest
{
	@Test
	public void keepsSettingsAndScoresAcrossARestart() throws Exception
	{
		Emulator.toMainMenu(true);
		Emulator.choose("Settings", 114);
		Emulator.press(Emulator.LEFT);
		Emulator.waitFor("volume 2", () -> GameScreen.getVolume() == 2);
		Emulator.choose("Language", 119);
		Emulator.choose("Deutsch", 114);
		((ScoreBoard)Emulator.get("DCJump", "scoreBoard")).submitScore(0, new int[] { 4321 });

		Emulator.restart();
		Emulator.waitFor("the sound question", () ->
		{
			// Checked on every poll, so even a passing return to the language screen fails the
			// test.
			assertNotEquals("asks for the language again", 118, Emulator.screen());
			return Emulator.screen() == 117;
		});
		assertEquals(1, Emulator.get("GameScreen", "language"));
		// Ja shows that screen 117 comes up in German.
		assertEquals("Ja", Emulator.get("GameScreen", "leftLabel"));
		assertEquals(2, Emulator.get("GameScreen", "volume"));
		assertEquals(4321, ((int[][][])Emulator.get("ScoreBoard", "scores"))[0][0][0]);
	}
}
