import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 8: the highscores page lists the table, best first, and goes back to the main menu. */
public class HighscoresTest
{
	@Test
	public void showsTheScoreTableBestFirstAndGoesBack() throws Exception
	{
		toMainMenu();
		ScoreBoard board = (ScoreBoard)Emulator.get("DCJump", "selectorScreen");
		board.submitScore(0, new int[] { 800 });
		board.submitScore(0, new int[] { 1500 });

		choose("Highscores");
		Emulator.waitForScreen(4);
		MenuLayout page = (MenuLayout)field(board, "current");
		assertEquals("Highscores", field(page, "title"));
		String rows = ((String[])field(page, "texts"))[0];
		assertEquals("1. 1500 m|2. 800 m|3. 0 m|4. 0 m|5. 0 m", rows.replace(" \\n", "|").trim());
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);
	}

	static void toMainMenu() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(117);
		Emulator.press(Emulator.SOFT_LEFT);
		for (int screen : new int[] { 1, 90, 2 })
		{
			Emulator.waitForScreen(screen);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitForScreen(113);
	}

	/** moves the focus down to the row showing label and chooses it */
	static void choose(String label) throws Exception
	{
		MenuLayout menu = ((MenuLayout[])Emulator.get("DCJump", "screenLayouts"))[Emulator.screen()];
		String[] texts = (String[])field(menu, "texts");
		for (int i = 0; i < texts.length && !label.equals(texts[menu.selectedIndex]); i++)
			Emulator.press(Emulator.DOWN);
		assertEquals(label, texts[menu.selectedIndex]);
		Emulator.press(Emulator.FIRE);
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
