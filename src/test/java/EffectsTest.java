import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A spawned effect is drawn at its place while alive and gone after its time; the sky covers the screen. */
public class EffectsTest
{
	/**
	 * The image is filled with this colour first. Any other pixel was drawn, so effects must never
	 * draw exactly this colour.
	 */
	private static final int MARKER = 0xFFFF00FE;

	@Test
	public void effectsLiveAtTheirPlaceAndTheSkyCoversTheScreen() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		// camera: one world pixel (256) per screen pixel, world (0, 0) at the screen's centre
		GameView.screenWidth = 240;
		GameView.screenHeight = 320;
		GameView.viewWidth = 240 << 8;
		GameView.viewHeight = 320 << 8;
		GameView.cameraX = GameView.cameraY = 0;
		// Screen x is 120 + (-40 << 8) / 256 = 80, and screen y is 160 + (60 << 8) / 256 = 100.
		int x = -40 << 8, y = 60 << 8; // on the screen at (80, 100)

		// Each line pairs one spawn with the update that ages it and the layer that draws it.
		lives(() -> Effects.spawnRing(x, y, 8), Effects::updateRings, Effects::drawSky);
		lives(() -> Effects.spawnBurst(x, y, 40, 0, 2), Effects::updateFlashes, Effects::drawOverlay);
		lives(() -> Effects.spawnPuff(x, y, 4096), Effects::updateSmoke, Effects::drawBack);
		lives(() -> Effects.spawnImpact(x, y, 3, 0), Effects::updateDust, Effects::drawGround);
		lives(() -> Effects.spawnSparks(x, y, 200, 1), Effects::updateSparks, Effects::drawFront);

		for (int background = 0; background < 4; background++)
		{
			for (int sky : new int[] { -3000, 0, 3000 })
			{
				int b = background;
				// After each draw, no marker pixel may be left anywhere on the 240 x 320 image,
				// for any background and sky offset.
				int[] rgb = paint(g -> Effects.drawAura(g, sky, sky, b));
				for (int i = 0; i < rgb.length; i++)
					assertTrue("sky " + b + " at " + sky + " leaves " + i % 240 + "," + i / 240, rgb[i] != MARKER);
			}
		}
	}

	/** Spawns at screen (80, 100): drawn near there at first, nothing left after a second. */
	private static void lives(Runnable spawn, IntConsumer update, Consumer<Graphics> draw)
	{
		Effects.preload(0);
		spawn.run();
		// There are 15 steps of 100 ms. The effect must show within the first 300 ms and must be
		// gone from 1000 ms on.
		for (int ms = 0; ms < 1500; ms += 100)
		{
			int[] rgb = paint(draw);
			int drawn = 0;
			for (int i = 0; i < rgb.length; i++)
			{
				if (rgb[i] == MARKER) continue;
				drawn++;
				// Every drawn pixel must lie within 60 px of (80, 100).
				assertTrue("drawn at " + i % 240 + "," + i / 240, Math.abs(i % 240 - 80) < 60 && Math.abs(i / 240 - 100) < 60);
			}
			if (ms < 300)
				assertTrue(drawn > 0);
			if (ms >= 1000)
				assertEquals(0, drawn);
			// The update follows the paint, so ms is the age of the effect at the moment it is
			// painted.
			update.accept(100);
		}
	}

	private static int[] paint(Consumer<Graphics> draw)
	{
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(MARKER);
		g.fillRect(0, 0, 240, 320);
		draw.accept(g);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}
}
