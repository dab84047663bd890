import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: two runs in a row, each with its result, then their ranking. */
public class SeveralRunsTest
{
	@Test
	public void playsTwoRunsAndRanksThem() throws Exception
	{
		SingleRunTest.toMainMenu();
		SingleRunTest.playRuns(2);
		int[] scores = new int[3];
		for (int run = 1; run <= 2; run++)
		{
			Emulator.waitForScreen(60);
			assertTrue(SingleRunTest.dialog(), SingleRunTest.dialog().startsWith("Run " + run + "\\nGet ready!"));
			SingleRunTest.confirm(60);
			Emulator.waitForScreen(40);
			if (run == 2)
				Emulator.display().keyPressed(Emulator.FIRE); // fire held: the driver is launched sooner and flies further
			assertEquals(41, SingleRunTest.afterAchievements());
			Emulator.display().keyReleased(Emulator.FIRE);
			scores[run] = DCJump.getScore();
			assertTrue(SingleRunTest.dialog(), SingleRunTest.dialog().contains("Distance: " + scores[run] + " m"));
			SingleRunTest.confirm(41);
		}
		assertEquals(61, SingleRunTest.afterAchievements());
		assertTrue(scores[2] + " > " + scores[1], scores[2] > scores[1]);
		assertEquals("Ranking\\n1. Run 2: " + scores[2] + " m\\n2. Run 1: " + scores[1] + " m", SingleRunTest.dialog());
		SingleRunTest.confirm(61);
		Emulator.waitForScreen(120);
	}
}
