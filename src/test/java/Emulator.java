import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** DCJump started in MicroEmulator's headless runner (240 x 320), driven as a player drives it. */
final class Emulator
{
	private static File home;

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

	/** Starts the game; each property is "n=value" for the JAD property DCHOC-n. */
	static void start(String... properties) throws Exception
	{
		File jad = File.createTempFile("dcjump", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder("MIDlet-1: DC Jump,,DCJump\nMIDlet-Name: DC Jump\n");
		for (String p : properties)
		{
			int eq = p.indexOf('=');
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
			System.setProperty("user.home", home.getPath());
		}
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(),
				"--resizableDevice", "240", "320", "DCJump" });
		waitFor("the game's canvas", () -> current() instanceof GameScreen);
	}

	/** Ends the game and starts it again from fresh classes, as a phone starts it anew. */
	static void restart() throws Exception
	{
		Displayable old = current();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320",
				"--appclasspath", new File("target/classes").getAbsolutePath(), "DCJump" });
		waitFor("the game's canvas", () -> current() != old && current() != null && current().getClass().getName().equals("GameScreen"));
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	/** Presses and releases a key on the current screen. */
	static void press(int keyCode)
	{
		display().keyPressed(keyCode);
		pause(60);
		display().keyReleased(keyCode);
		pause(60);
	}

	/** Holds a key down for a while. */
	static void hold(int keyCode, long ms)
	{
		display().keyPressed(keyCode);
		pause(ms);
		display().keyReleased(keyCode);
		pause(60);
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
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (screen " + screen() + ")");
			pause(20);
		}
	}

	/** the screen DCJump shows (DCJump.changeScreen numbers) once its transition is over */
	static int screen() throws Exception
	{
		return ((Integer)get("DCJump", "targetScreen")).intValue() != -1 ? -1 : ((Integer)get("DCJump", "currentScreen")).intValue();
	}

	static void waitForScreen(int screen) throws Exception
	{
		waitFor("screen " + screen, () -> screen() == screen);
	}

	/** a static field of a game class, as the running game holds it */
	static Object get(String className, String name) throws Exception
	{
		Field f = current().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
