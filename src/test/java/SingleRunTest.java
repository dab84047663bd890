/*
 * Plays one run without input, recording each change of GameView.gameState while polling until the
 * screen leaves 40. It then checks the score on the result screen (41), at rank 1 of level 0 and
 * as the first int of the "hs" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A single run from Play to its end, its score in the highscores. */
public class SingleRunTest
{
	@Test
	public void playsOneRunAndPutsItsScoreInTheHighscores() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.playRuns(1);
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
		List<Integer> states = new ArrayList<Integer>();
		Emulator.waitFor("the end of the run", () ->
		{
			int s = GameView.gameState;
			// A state is added only when it differs from the last one kept.
			if (states.isEmpty() || states.get(states.size() - 1) != s) states.add(s);
			return Emulator.screen() != 40 && Emulator.screen() != -1;
		}, 60000);
		// State 6 is cut from the string first, so [1, 2, 3, 5, 6, 7, -1] and [1, 2, 3, 5, 7, -1]
		// both pass.
		assertEquals("[1, 2, 3, 5, 7, -1]", states.toString().replace("6, ", ""));
		assertEquals(41, Emulator.afterAchievements());

		int score = DCJump.getScore();
		assertTrue("score " + score, score > 0);
		assertTrue(Emulator.dialog(), Emulator.dialog().startsWith("New record!|Distance: " + score + " m\\n"));
		assertEquals(score, ScoreBoard.getScore(0, 1)[0]);
		// The first four bytes of "hs" read as a big-endian int give the best score.
		assertEquals(score, new DataInputStream(new ByteArrayInputStream(Emulator.record("hs"))).readInt());
		Emulator.confirm(41);
		Emulator.waitForScreen(120);
	}
}
