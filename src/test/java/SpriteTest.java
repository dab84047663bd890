/*
 * Loads the three-frame table 0x60021 and steps a one-shot and a looping Sprite through it with
 * update. Frame indexes are compared with the pair entries t[6], t[8] and t[10]. The four digit
 * slots of table 0x30088 are checked through DCJump.findFrameOffsets. assertDrawn renders the
 * current frame on a padded image and rebuilds the expected pixels part by part from atlas 0x30000
 * and region table 0x30001.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A sprite table from the resources animates to its end, draws its parts where it says, holds its markers. */
public class SpriteTest
{
	/**
	 * Fills both images, so pixels outside the parts compare equal.
	 */
	private static final int BACKGROUND = 0xFF123456;

	@Test
	public void countdownAnimatesToItsEndAndDrawsItsPartsWhereTheTableSays() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		short[] t = Sprite.loadData(0x60021);
		Sprite countdown = new Sprite(t, false);
		assertEquals(3, countdown.getFrameCount());
		assertDrawn(countdown);
		// After 999 the first frame still shows, and one more step brings the second, so the first
		// frame ends at 1000.
		countdown.update(999);
		assertEquals(t[6], countdown.getFrameIndex());
		countdown.update(1);
		assertEquals(t[8], countdown.getFrameIndex());
		// 2500 more runs past the end; the one-shot sprite stops on its last frame with loops at
		// 1.
		countdown.update(2500);
		assertTrue(countdown.isDone());
		assertEquals(1, countdown.loops);
		assertEquals(t[10], countdown.getFrameIndex());
		assertDrawn(countdown);

		// A looping sprite given 3000 wraps back to the first frame, counts one loop and is not
		// done.
		Sprite looping = new Sprite(t, true);
		looping.update(3000);
		assertFalse(looping.isDone());
		assertEquals(1, looping.loops);
		assertEquals(t[6], looping.getFrameIndex());

		// the distance counter's digit slots 0..3, inside its box left of the anchor
		Sprite counter = new Sprite(Sprite.loadData(0x30088), true);
		for (int slot = 0; slot < 4; slot++)
		{
			int[] r = DCJump.findFrameOffsets(counter, slot);
			// Each slot's x, y, width and height lie in the box left of the anchor: x no less than
			// -offsetX, right edge at most 0, y at least 0 and height positive.
			assertTrue(-counter.getOffsetX() <= r[0] && r[0] + r[2] <= 0 && r[1] >= 0 && r[3] > 0);
		}
		// Slot 4 is past the four digits and yields null.
		assertNull(DCJump.findFrameOffsets(counter, 4));
		assertDrawn(counter);
	}

	/** Draws the sprite's current frame and compares every pixel with the atlas regions its table names. */
	private static void assertDrawn(Sprite sprite)
	{
		short[] t = sprite.getData();
		// Ten pixels of padding on each side; the anchor sits at 10 plus t[2] and t[3].
		int w = t[0] + 20, h = t[1] + 20, ax = 10 + t[2], ay = 10 + t[3];
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, w, h);
		sprite.draw(g, ax, ay);
		int[] drawn = new int[w * h];
		image.getRGB(drawn, 0, w, 0, 0, w, h);

		Image atlas = GameScreen.loadImage(0x30000);
		short[] regions = Sprite.loadData(0x30001);
		int[] expected = new int[w * h];
		Arrays.fill(expected, BACKGROUND);
		int p = sprite.getFrameIndex();
		int parts = 0;
		// From the frame offset, t[p] counts five-short parts: id, x, y, width, height.
		for (int n = t[p++]; --n >= 0; p += 5)
		{
			// Parts with ids below 256 are expected to leave the background untouched.
			if (t[p] < 256) continue;
			int r = t[p] - 256, pw = t[p + 3], ph = t[p + 4];
			int[] part = new int[pw * ph];
			// Region r's atlas x and y are at regions[1 + 2r] and regions[2 + 2r], after the count
			// at index 0.
			atlas.getRGB(part, 0, pw, regions[1 + 2 * r], regions[2 + 2 * r], pw, ph);
			for (int y = 0; y < ph; y++)
				System.arraycopy(part, y * pw, expected, (ay + t[p + 2] + y) * w + ax + t[p + 1], pw);
			parts++;
		}
		// A frame with no region parts would make the pixel check pass vacuously.
		assertTrue(parts > 0);
		assertArrayEquals(expected, drawn);
	}
}
