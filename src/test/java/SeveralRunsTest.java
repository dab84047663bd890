/*
 * Plays two runs in a row: the first without input, the second with fire held. Each run's score is
 * read from DCJump and found in its result dialog on screen 41. After both, screen 61 must rank
 * them best first, and run 2 must beat run 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Two runs in a row, each with its result, then their ranking. */
public class SeveralRunsTest
{
	@Test
	public void playsTwoRunsAndRanksThem() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.playRuns(2);
		// Size 3, so the runs index it as 1 and 2 and index 0 is unused.
		int[] scores = new int[3];
		for (int run = 1; run <= 2; run++)
		{
			Emulator.waitForScreen(60);
			assertTrue(Emulator.dialog(), Emulator.dialog().startsWith("Run " + run + "\\nGet ready!"));
			Emulator.confirm(60);
			Emulator.waitForScreen(40);
			if (run == 2)
				Emulator.keyDown(Emulator.FIRE); // fire held: the driver is launched sooner and flies further
			assertEquals(41, Emulator.afterAchievements());
			Emulator.keyUp(Emulator.FIRE);
			scores[run] = DCJump.getScore();
			assertTrue(Emulator.dialog(), Emulator.dialog().contains("Distance: " + scores[run] + " m"));
			Emulator.confirm(41);
		}
		// Once the last result is confirmed, the ranking screen follows.
		assertEquals(61, Emulator.afterAchievements());
		assertTrue(scores[2] + " > " + scores[1], scores[2] > scores[1]);
		assertEquals("Ranking\\n1. Run 2: " + scores[2] + " m\\n2. Run 1: " + scores[1] + " m", Emulator.dialog());
		Emulator.confirm(61);
		Emulator.waitForScreen(120);
	}
}
