/*
 * Submits 800 and then 1500 for level 0 and opens Highscores (4). The shown layout is read from
 * the board's current field, and its five rows must come out best first, with the empty places
 * showing 0 m.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The highscores page lists the table, best first, and goes back to the main menu. */
public class HighscoresTest
{
	@Test
	public void showsTheScoreTableBestFirstAndGoesBack() throws Exception
	{
		Emulator.toMainMenu(true);
		ScoreBoard board = (ScoreBoard)Emulator.get("DCJump", "scoreBoard");
		board.submitScore(0, new int[] { 800 });
		board.submitScore(0, new int[] { 1500 });

		Emulator.choose("Highscores", 4);
		MenuLayout page = (MenuLayout)Emulator.field(board, "current");
		assertEquals("Highscores", Emulator.field(page, "title"));
		String rows = ((String[])Emulator.field(page, "texts"))[0];
		// Rows are separated by a space and a backslash-n; turning each separator into "|" lets
		// the whole order be checked in one string.
		assertEquals("1. 1500 m|2. 800 m|3. 0 m|4. 0 m|5. 0 m", rows.replace(" \\n", "|").trim());
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);
	}
}
