import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** DCJump started in MicroEmulator's headless runner (240 x 320), driven as a player drives it. */
final class Emulator
{
	/**
	 * home is set only once, so later starts and restart find the same record stores; a new jad is
	 * written on each start.
	 */
	private static File home, jad;

	/**
	 * The soft keys use negative codes; the directions and fire use the characters of the digit
	 * keys.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

	/** Starts the game; each property is "n=value" for the JAD property DCHOC-n. */
	static void start(String... properties) throws Exception
	{
		jad = File.createTempFile("dcjump", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder("MIDlet-1: DC Jump,,DCJump\nMIDlet-Name: DC Jump\n");
		for (String p : properties)
		{
			int eq = p.indexOf('=');
			// Each property is split at its first '=', so a value may itself contain '='. For
			// example, "5=x" becomes "DCHOC-5: x".
			text.append("DCHOC-").append(p, 0, eq).append(": ").append(p.substring(eq + 1)).append('\n');
		}
		try (FileOutputStream out = new FileOutputStream(jad))
		{
			out.write(text.toString().getBytes("UTF-8"));
		}
		if (home == null)
		{
			// record stores in files of this test's own, so that a restart finds them
			home = Files.createTempDirectory("dcjump").toFile();
			// This must be set before Headless starts, because the file record stores are kept
			// under user.home.
			System.setProperty("user.home", home.getPath());
		}
		// With the system class loader, the game's classes are the test's own, so tests can read
		// statics like GameView directly.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(),
				"--resizableDevice", "240", "320", "DCJump" });
		waitFor("the game's canvas", () -> current() instanceof GameScreen);
	}

	/** Ends the game and starts it again from fresh classes with the JAD properties of start, as a phone starts it anew. */
	static void restart() throws Exception
	{
		Displayable old = current();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "DCJump" });
		// A class name test is used because the fresh classes come from another loader and are not
		// instanceof the test's GameScreen.
		waitFor("the game's canvas", () -> current() != old && current() != null && current().getClass().getName().equals("GameScreen"));
	}

	/** Starts the game and goes through language (English), sound (yes or no), title and intro to the main menu 113. */
	static void toMainMenu(boolean sound, String... properties) throws Exception
	{
		start(properties);
		waitForScreen(118);
		press(FIRE);
		soundToMainMenu(sound);
	}

	/** answers the sound question (117) and goes through title and intro to the main menu 113 */
	static void soundToMainMenu(boolean sound) throws Exception
	{
		waitForScreen(117);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitForScreen(1);
		press(FIRE);
		// The intro may be on any screen from 90 to 96.
		waitFor("the intro", () -> screen() >= 90 && screen() <= 96);
		press(FIRE);
		waitForScreen(2);
		press(FIRE);
		waitForScreen(113);
	}

	/** moves the focus down to the row of the menu shown that reads label, chooses it and waits for the screen it opens */
	static void choose(String label, int screen) throws Exception
	{
		MenuLayout menu = layout(screen());
		String[] texts = (String[])field(menu, "texts");
		// The focus is read again after each press. At most one press is made per row, so a
		// missing label ends the loop and the next assert reports it.
		for (int i = 0; i < texts.length && !label.equals(texts[menu.selectedIndex]); i++)
			press(DOWN);
		assertEquals(label, texts[menu.selectedIndex]);
		press(FIRE);
		// This is the parameter, the screen the choice opens. Above, screen() is the screen
		// currently shown.
		waitForScreen(screen);
	}

	/** from the main menu: Play, no tutorial, the number of runs, the first car; up to the get-ready dialog */
	static void playRuns(int runs) throws Exception
	{
		press(FIRE);
		waitForScreen(123);
		assertEquals("No", get("GameScreen", "rightLabel"));
		press(SOFT_RIGHT);
		waitForScreen(120);
		// The list starts at one run. For example, 3 runs take two DOWN presses.
		for (int i = 1; i < runs; i++)
			press(DOWN);
		press(FIRE);
		waitForScreen(125);
		press(FIRE);
		waitForScreen(60);
	}

	/** waits for the dialog of the screen to open fully and confirms it with fire */
	static void confirm(int screen) throws Exception
	{
		waitForScreen(screen);
		// Fire is pressed only once the dialog is fully open at 600. Waiting for the progress to
		// drop keeps the next wait from seeing the dialog that is closing.
		waitFor("the dialog", () -> DCJump.transitionProgress == 600);
		press(FIRE);
		waitFor("the dialog to close", () -> DCJump.transitionProgress < 600);
	}

	/** waits for the end of the run or the dialog, confirms the achievement dialogs (33) and returns the screen then */
	static int afterAchievements() throws Exception
	{
		// Screens above 40 end the run. Several achievement dialogs 33 can follow one another.
		waitFor("the end of the run", () -> screen() > 40 || screen() == 33, 60000);
		while (screen() == 33)
		{
			confirm(33);
			waitFor("the next dialog", () -> screen() > 40 || screen() == 33);
		}
		return screen();
	}

	/** the texts of the dialog DCJump shows */
	static List<String> dialogTexts() throws Exception
	{
		return Arrays.asList((String[])field(DCJump.currentLayout, "texts"));
	}

	/** the texts of the dialog shown, joined by | */
	static String dialog() throws Exception
	{
		// A null text joins as "null" and is removed together with its separator.
		return String.join("|", dialogTexts()).replace("|null", "");
	}

	/** the layout of a menu screen */
	static MenuLayout layout(int screen) throws Exception
	{
		return ((MenuLayout[])get("DCJump", "screenLayouts"))[screen];
	}

	/** a field of an object, or a static one of a class */
	static Object field(Object o, String name) throws Exception
	{
		Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	/** the first record of a record store, null without the store */
	static byte[] record(String store) throws Exception
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		}
		catch (RecordStoreNotFoundException e)
		{
			return null;
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		// This is null while no MIDlet or display exists, for example during start or after
		// destroyApp.
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	/** Presses and releases a key on the current screen. */
	static void press(int keyCode)
	{
		display().keyPressed(keyCode);
		// The key stays down for 60 ms so the game's loop can see it held before the release.
		pause(60);
		display().keyReleased(keyCode);
		pause(60);
	}

	/** Presses a key and keeps it down. */
	static void keyDown(int keyCode)
	{
		display().keyPressed(keyCode);
	}

	static void keyUp(int keyCode)
	{
		display().keyReleased(keyCode);
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, Condition condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds())
		{
			// The timeout is checked only after the condition fails, so a condition that already
			// holds never fails.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (screen " + screen() + ")");
			pause(20);
		}
	}

	/** the screen DCJump shows (DCJump.changeScreen numbers) once its transition is over */
	static int screen() throws Exception
	{
		// This reads -1 while a transition to targetScreen runs, so waits match a screen only once
		// it is fully shown.
		return ((Integer)get("DCJump", "targetScreen")).intValue() != -1 ? -1 : ((Integer)get("DCJump", "currentScreen")).intValue();
	}

	static void waitForScreen(int screen) throws Exception
	{
		waitFor("screen " + screen, () -> screen() == screen);
	}

	/** a static field of a game class, as the running game holds it */
	static Object get(String className, String name) throws Exception
	{
		// Loading through the current canvas's loader reads the running classes' statics, which
		// after restart are not the test's copies.
		Field f = current().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
