import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: a single run from Play to its end, its score in the highscores. */
public class SingleRunTest
{
	@Test
	public void playsOneRunAndPutsItsScoreInTheHighscores() throws Exception
	{
		toMainMenu();
		playRuns(1);
		confirm(60);
		Emulator.waitForScreen(40);
		List<Integer> states = new ArrayList<Integer>();
		Emulator.waitFor("the end of the run", () ->
		{
			int s = GameView.gameState;
			if (states.isEmpty() || states.get(states.size() - 1) != s) states.add(s);
			return Emulator.screen() != 40 && Emulator.screen() != -1;
		}, 60000);
		assertEquals("[1, 2, 3, 5, 7, -1]", states.toString().replace("6, ", ""));
		assertEquals(41, afterAchievements());

		int score = DCJump.getScore();
		assertTrue("score " + score, score > 0);
		assertTrue(dialog(), dialog().startsWith("New record!|Distance: " + score + " m\\n"));
		assertEquals(score, ScoreBoard.getScore(0, 1)[0]);
		RecordStore hs = RecordStore.openRecordStore("hs", false);
		assertEquals(score, new DataInputStream(new ByteArrayInputStream(hs.getRecord(1))).readInt());
		hs.closeRecordStore();
		confirm(41);
		Emulator.waitForScreen(120);
	}

	static void toMainMenu() throws Exception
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
	}

	/** from the main menu: Play, no tutorial, the number of runs, the first car; up to the get-ready dialog */
	static void playRuns(int runs) throws Exception
	{
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(123);
		assertEquals("No", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(120);
		for (int i = 1; i < runs; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(125);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(60);
	}

	/** waits for the dialog of the screen to open fully and confirms it with fire */
	static void confirm(int screen) throws Exception
	{
		Emulator.waitForScreen(screen);
		Emulator.waitFor("the dialog", () -> DCJump.transitionProgress == 600);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the dialog to close", () -> DCJump.transitionProgress < 600);
	}

	/** waits for the end of the run or the dialog, confirms the achievement dialogs (33) and returns the screen then */
	static int afterAchievements() throws Exception
	{
		Emulator.waitFor("the end of the run", () -> Emulator.screen() > 40 || Emulator.screen() == 33, 60000);
		while (Emulator.screen() == 33)
		{
			confirm(33);
			Emulator.waitFor("the next dialog", () -> Emulator.screen() > 40 || Emulator.screen() == 33);
		}
		return Emulator.screen();
	}

	/** the texts of the dialog shown */
	static String dialog() throws Exception
	{
		return String.join("|", (String[])field(DCJump.currentLayout, "texts")).replace("|null", "");
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
