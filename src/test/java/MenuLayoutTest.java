import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The main menu's Play row and Settings' back command, a long page that scrolls, ScoreBoard's difficulty list, a grid of texts and sprites. */
public class MenuLayoutTest
{
	@Test
	public void menusAnswerChoicesAndCommandsAndLongPagesScroll() throws Exception
	{
		Emulator.toMainMenu(true);

		// Play (1008) asks "tutorial first?" on the first play; no -> runs 120; back -> the main menu
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(123);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(120);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);
		// Play, Achievements, Tutorial, Highscores, Settings: its back command 5 on the right soft key
		for (int i = 0; i < 4; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(114);
		assertEquals(5, Emulator.get("GameScreen", "rightCommandId"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(113);

		// a page of the game's help texts in a box too small for them
		MenuLayout page = new MenuLayout();
		page.init(1, 1, 1);
		// The three help texts are joined by the literal backslash-n break, giving more lines than
		// the 120 px box holds.
		page.addItem(0, 1, GameScreen.loadString(13) + "\\n" + GameScreen.loadString(21) + "\\n" + GameScreen.loadString(23), null, -1);
		page.setSize(240, 120);
		int[] top = paint(page);
		page.keyEvent(Emulator.DOWN, 0);
		// With a single row, DOWN scrolls the page instead of moving a focus.
		int scrolled = scroll(page);
		assertTrue(scrolled > 0);
		assertFalse(Arrays.equals(top, paint(page)));
		// 100 presses are more than the page needs. One more press at the end leaves scroll
		// unchanged, since it stops there.
		for (int i = 0; i < 100; i++)
			page.keyEvent(Emulator.DOWN, 0);
		int end = scroll(page);
		page.keyEvent(Emulator.DOWN, 0);
		assertEquals(end, scroll(page));
		assertTrue(end > scrolled);
		for (int i = 0; i < 100; i++)
			page.keyEvent(Emulator.UP, 0);
		// 100 UP presses bring the page back to the top, pixel for pixel.
		assertArrayEquals(top, paint(page));

		// a grid with more sprites than texts: the cells past the texts hold their sprite alone
		MenuLayout grid = new MenuLayout();
		grid.init(1, 1, 1);
		Sprite bar = new Sprite(Sprite.loadData(0x70006), false);
		// Two cells share one text, and the second cell holds only a sprite. This passes as long
		// as painting does not throw.
		grid.addGrid(0, new int[] { 50, 50 }, null, new String[] { "Spin" }, new Sprite[] { null, bar });
		grid.setSize(240, 120);
		paint(grid);

		// ScoreBoard.buildScreens' difficulty list with three labels: select (command 0) reports the index, back {0, 5}
		MenuLayout list = new MenuLayout();
		list.init(0, 3, 0);
		list.setTitle(GameScreen.loadString(161), null, 1);
		for (int i = 0; i < 3; i++)
			list.addItem(i, 0, GameScreen.loadString(141 + i), null, i);
		list.setCommand(0, 0);
		list.setCommand(5, 1);
		list.setSize(240, 320);
		list.keyEvent(Emulator.DOWN, 0);
		list.keyEvent(Emulator.DOWN, 1);
		// Only the two DOWN events with 0 move the focus, so it ends on row 2.
		list.keyEvent(Emulator.DOWN, 0);
		list.keyEvent(0, 3);
		// Command 0 comes out as {1, index}.
		assertArrayEquals(new int[] { 1, 2 }, list.update(16));
		list.keyEvent(5, 3);
		assertArrayEquals(new int[] { 0, 5 }, list.update(16));
		// A result is given once; the next update returns null.
		assertNull(list.update(16));
	}

	private static int[] paint(MenuLayout layout)
	{
		Image image = Image.createImage(240, 120);
		layout.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[240 * 120];
		// Rows 20 to 99 are read so that the scroll arrows, which change with scrolling, stay out
		// of the comparisons.
		image.getRGB(rgb, 0, 240, 0, 20, 240, 80); // the rows, between the scroll arrows
		return rgb;
	}

	private static int scroll(MenuLayout layout) throws Exception
	{
		return (Integer)Emulator.field(layout, "scroll");
	}
}
