import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 14: the more-games links - a page per link, left / right, a link opened, the "no link" page. */
public class MoreGamesTest
{
	@Test
	public void showsAPagePerLinkAndOpensThem() throws Exception
	{
		List<String> opened = new Vector<String>();
		Message.addListener((level, title, text, e) -> opened.add(text));
		toMainMenu("5=http://a.example/x!.!none!.!!.!http://b.example/y");
		choose("More games");
		Emulator.waitForScreen(5);
		shows("Top hit", "Our most popular game.\\nGet it now!");
		assertEquals("Get", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.RIGHT);
		shows("Classic", "A timeless classic.\\nGet it now!"); // "none" dropped, the empty entry kept
		Emulator.press(Emulator.RIGHT);
		shows("More games", "Discover even more great games!");
		Emulator.press(Emulator.RIGHT);
		shows("Top hit", "Our most popular game.\\nGet it now!");
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		shows("Classic", "A timeless classic.\\nGet it now!");

		Emulator.press(Emulator.SOFT_LEFT);
		shows("More games", "No games available at the moment.\\nPlease try again later.");
		Emulator.press(Emulator.SOFT_LEFT);
		shows("Classic", "A timeless classic.\\nGet it now!");
		Emulator.press(Emulator.RIGHT);
		shows("More games", "Discover even more great games!");
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113); // the headless phone takes the link without ending the game
		Emulator.waitFor("the link opened", () -> opened.contains(
				"MIDlet requests that the device handle the following URL: http://b.example/y&aid=APP_ID&clk=0&car=null&lng=en"));
	}

	static void shows(String title, String text) throws Exception
	{
		Emulator.waitFor("the page " + title + ": " + text, () ->
		{
			Object page = field(MenuController.class, "currentMenu");
			String[] texts = page == null ? null : (String[])field(page, "texts");
			return page != null && title.equals(field(page, "title")) && text.equals(texts[texts[0] == null ? 1 : 0]);
		}, 3000);
	}

	static void toMainMenu(String... properties) throws Exception
	{
		Emulator.start(properties);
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

	/** moves the focus down to the main menu row showing label and chooses it */
	static void choose(String label) throws Exception
	{
		MenuLayout menu = ((MenuLayout[])Emulator.get("DCJump", "screenLayouts"))[113];
		String[] texts = (String[])field(menu, "texts");
		for (int i = 0; i < texts.length && !label.equals(texts[menu.selectedIndex]); i++)
			Emulator.press(Emulator.DOWN);
		assertEquals(label, texts[menu.selectedIndex]);
		Emulator.press(Emulator.FIRE);
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}
}
