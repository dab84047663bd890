/*
 * Starts the game with a property holding four link entries separated by "!.!" and opens More
 * games (5). The test pages through the link pages with left and right, which wrap at both ends,
 * and uses Get on an empty entry and on a real link. A Message listener records what the emulator
 * reports, which is how the opened link is seen. The shows helper polls MenuController's
 * currentMenu until its title and text match.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The more-games links - a page per link, left / right, a link opened, the "no link" page. */
public class MoreGamesTest
{
	@Test
	public void showsAPagePerLinkAndOpensThem() throws Exception
	{
		List<String> opened = new Vector<String>();
		// Keeps each reported message's text, so the opened link can be checked at the end.
		Message.addListener((level, title, text, e) -> opened.add(text));
		Emulator.toMainMenu(false, "5=http://a.example/x!.!none!.!!.!http://b.example/y");
		Emulator.choose("More games", 5);
		shows("Top hit", "Our most popular game.\\nGet it now!");
		assertEquals("Get", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("Back", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.RIGHT);
		shows("Classic", "A timeless classic.\\nGet it now!"); // "none" dropped, the empty entry kept
		Emulator.press(Emulator.RIGHT);
		shows("More games", "Discover even more great games!");
		Emulator.press(Emulator.RIGHT);
		// Right on the last page wraps to the first; two lefts from there reach the second page.
		shows("Top hit", "Our most popular game.\\nGet it now!");
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		shows("Classic", "A timeless classic.\\nGet it now!");

		// Get on the page of the empty entry shows the no-link page, and Get there returns to that
		// entry's page.
		Emulator.press(Emulator.SOFT_LEFT);
		shows("More games", "No games available at the moment.\\nPlease try again later.");
		Emulator.press(Emulator.SOFT_LEFT);
		shows("Classic", "A timeless classic.\\nGet it now!");
		Emulator.press(Emulator.RIGHT);
		shows("More games", "Discover even more great games!");
		// Get on the last page opens b.example/y with the query parameters seen in the expected
		// message appended.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113); // the headless phone takes the link without ending the game
		Emulator.waitFor("the link opened", () -> opened.contains(
				"MIDlet requests that the device handle the following URL: http://b.example/y&aid=APP_ID&clk=0&car=null&lng=en"));
	}

	static void shows(String title, String text) throws Exception
	{
		Emulator.waitFor("the page " + title + ": " + text, () ->
		{
			Object page = Emulator.field(MenuController.class, "currentMenu");
			String[] texts = page == null ? null : (String[])Emulator.field(page, "texts");
			// When a page's first text is null, its text sits in row 1, so that row is compared
			// instead.
			return page != null && title.equals(Emulator.field(page, "title")) && text.equals(texts[texts[0] == null ? 1 : 0]);
		}, 3000);
	}
}
