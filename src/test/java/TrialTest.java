import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Job 12: the trial - the trial page at start, launches counted, time running out, the expired page. */
public class TrialTest
{
	static final String JAD = "MIDlet-1: DC Jump,,DCJump\nDCHOC-10: http://shop.example/buy\nDCHOC-11: 2\nDCHOC-12: 2\n";

	@Test
	public void countsLaunchesRunsOutOfTimeAndExpires() throws Exception
	{
		Emulator.start("10=http://shop.example/buy", "11=2", "12=2");
		Emulator.waitForScreen(118);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(6); // before the sound question
		assertEquals(1, launches());
		assertEquals("Welcome to the trial version of DC Jump!\\nLaunches left: 2", page());
		assertEquals("OK", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(117);
		Emulator.press(Emulator.SOFT_RIGHT);
		for (int screen : new int[] { 1, 90, 2 })
		{
			Emulator.waitForScreen(screen);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitForScreen(113);
		MenuLayout menu = ((MenuLayout[])Emulator.get("DCJump", "screenLayouts"))[113];
		assertEquals("Buy full game", ((String[])field(menu, "texts"))[0]);
		assertEquals(1003, ((int[])field(menu, "codes"))[0]);

		// the trial clock runs in the game's screens 8..99 (not the menus): the tutorial uses up the 2 seconds
		MoreGamesTest.choose("Tutorial");
		Emulator.waitForScreen(6);
		expired("Your trial time is over.");

		restart();
		assertEquals(2, launches());
		assertEquals("Welcome to the trial version of DC Jump!\\nLaunches left: 1", page());
		restart();
		assertEquals(3, launches());
		expired("You have used up all trial launches.");
	}

	/** the expired page offers only Buy and Exit; Exit ends the game */
	static void expired(String reason) throws Exception
	{
		Emulator.waitFor("the expired page", () -> page().startsWith(reason));
		assertEquals(reason + "\\nBuy the full version now and play without limits!", page());
		assertEquals("Buy", Emulator.get("GameScreen", "leftLabel"));
		assertEquals("Exit", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the game to end", () -> !Emulator.current().getClass().getName().equals("GameScreen"));
	}

	/** starts the game again with the trial's JAD properties (Emulator.restart keeps none) */
	static void restart() throws Exception
	{
		File jad = File.createTempFile("dcjump", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), JAD.getBytes("UTF-8"));
		Displayable old = Emulator.current();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "DCJump" });
		Emulator.waitFor("the game", () -> Emulator.current() != old && Emulator.current() != null && Emulator.current().getClass().getName().equals("GameScreen"));
		Emulator.waitForScreen(6);
	}

	static int launches() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("pc", false);
		int count = store.getRecord(1)[0];
		store.closeRecordStore();
		return count;
	}

	/** the text of the trial page shown */
	static String page() throws Exception
	{
		Emulator.waitFor("a trial page", () -> field(Emulator.get("DCJump", "menuScreen"), "current") != null);
		return ((String[])field(field(Emulator.get("DCJump", "menuScreen"), "current"), "texts"))[1];
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
