/*
 * Builds a glyph image and a metrics stream for two characters and hands both to TextRenderer with
 * a phone font. It checks that the measured width adds glyph widths to the font width of unmapped
 * text. It then draws "AxyB" under three anchors and sorts every non-white pixel into the A cell,
 * the B cell or the font run between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Glyphs where the metrics map a character, the phone font elsewhere, at the anchor given. */
public class TextRendererTest
{
	private static final int WHITE = 0xFFFFFFFF, A = 0xFF00FF00, B = 0xFF0000FF;

	@Test
	public void measuresAndDrawsMappedAndUnmappedCharactersAtTheAnchor() throws Exception
	{
		Emulator.start();
		Emulator.waitForScreen(118);
		// glyph image: 'A' a 6 x 10 green cell, 'B' an 8 x 10 blue cell beside it
		Image glyphs = Image.createImage(14, 10);
		Graphics gg = glyphs.getGraphics();
		gg.setColor(A);
		gg.fillRect(0, 0, 6, 10);
		gg.setColor(B);
		gg.fillRect(6, 0, 8, 10);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds two shorts, 10 and the cell count 2, then for each cell a char followed
		// by its x, y and width as shorts.
		out.writeShort(10);
		out.writeShort(2);
		for (int[] cell : new int[][] { { 'A', 0, 0, 6 }, { 'B', 6, 0, 8 } })
		{
			out.writeChar(cell[0]);
			out.writeShort(cell[1]);
			out.writeShort(cell[2]);
			out.writeShort(cell[3]);
		}
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		TextRenderer text = new TextRenderer(glyphs, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), font, 0xFF0000, -1);
		int x = font.stringWidth("xy");
		// A adds 6, the unmapped "xy" adds the font's width, and B adds 8.
		assertEquals(6 + x + 8, text.measureWidth("AxyB"));
		int line = text.getLineHeight();
		assertTrue(line >= 10 && line >= font.getHeight());

		for (int anchor : new int[] { Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.BOTTOM | Graphics.LEFT })
		{
			Image image = Image.createImage(120, 60);
			text.drawString(image.getGraphics(), "AxyB", 50, 30, anchor);
			// 17 is TOP|HCENTER (16|1), so the run of width 14 + x is centred on x = 50; 36 is
			// BOTTOM|LEFT (32|4), so the line ends at y = 30.
			int left = anchor == 17 ? 50 - (14 + x) / 2 : 50, top = anchor == 36 ? 30 - line : 30;
			int[] rgb = new int[120 * 60];
			image.getRGB(rgb, 0, 120, 0, 0, 120, 60);
			int a = 0, b = 0, f = 0;
			for (int i = 0; i < rgb.length; i++)
			{
				int px = i % 120, py = i / 120;
				if (rgb[i] == WHITE) continue;
				assertTrue("pixel " + px + "," + py + " anchor " + anchor, py >= top && py < top + line);
				if (rgb[i] == A && px >= left && px < left + 6) a++;
				else if (rgb[i] == B && px >= left + 6 + x && px < left + 14 + x) b++;
				else if (px >= left + 6 && px < left + 6 + x) f++;
				else throw new AssertionError("pixel " + px + "," + py + " anchor " + anchor + ": " + Integer.toHexString(rgb[i]));
			}
			// Each glyph cell is drawn in full: 6 × 10 = 60 green pixels and 8 × 10 = 80 blue
			// pixels.
			assertEquals(60, a);
			assertEquals(80, b);
			assertTrue(f > 0);
		}
	}
}
