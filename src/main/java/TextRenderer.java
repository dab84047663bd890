import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with a bitmap font where the metrics map a character, and with a
 * phone font (optionally outlined) for every other character.
 */
public final class TextRenderer
{
    private final Image glyphs;
    private final Font font;
    private final int color;
    private final int outline;      // outline colour, -1 for none
    private final int pad;          // 1 pixel of outline around the text, else 0
    private final int innerHeight;  // max(font height, glyph height)
    private int glyphHeight;
    private final Hashtable cells = new Hashtable(); // Character -> Integer index into the arrays
    private short[] cellX, cellY, cellW;

    public TextRenderer(Image glyphs, DataInputStream metrics, Font font, int color, int outline) throws IOException
    {
        this.glyphs = glyphs;
        this.font = font;
        this.color = color;
        this.outline = outline;
        pad = outline != -1 ? 1 : 0;
        if (metrics != null)
        {
            glyphHeight = metrics.readShort();
            int count = metrics.readShort();
            cellX = new short[count];
            cellY = new short[count];
            cellW = new short[count];
            for (int i = 0; i < count; i++)
            {
                cells.put(new Character(metrics.readChar()), new Integer(i));
                cellX[i] = metrics.readShort();
                cellY[i] = metrics.readShort();
                cellW[i] = metrics.readShort();
            }
            metrics.close();
        }
        if (cells.isEmpty())
        {
            glyphHeight = 0;
        }
        innerHeight = Math.max(font.getHeight(), glyphHeight);
    }

    public int getLineHeight()
    {
        return innerHeight + 2 * pad;
    }

    public int measureWidth(String text)
    {
        return run(null, text, 0, 0) + 2 * pad;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= measureWidth(text) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= measureWidth(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getLineHeight();
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            y -= pad + innerHeight - font.getHeight() + font.getBaselinePosition();
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= getLineHeight() / 2;
        }
        g.setFont(font);
        run(g, text, x + pad, y + pad);
    }

    /**
     * Goes through the text in runs of font characters and single glyphs, drawing them when g is
     * not null (glyphs and font text sit on the bottom of the line); returns the width.
     */
    private int run(Graphics g, String text, int x, int y)
    {
        int left = x;
        int len = text.length();
        int start = 0;
        for (int i = 0; i <= len; i++)
        {
            Integer cell = i < len ? (Integer)cells.get(new Character(text.charAt(i))) : null;
            if (i == len || cell != null)
            {
                if (i > start)
                {
                    if (g != null)
                    {
                        drawRun(g, text, start, i - start, x, y + innerHeight - font.getHeight());
                    }
                    x += font.substringWidth(text, start, i - start);
                }
                start = i + 1;
                if (cell != null)
                {
                    int c = cell.intValue();
                    if (g != null)
                    {
                        g.drawRegion(glyphs, cellX[c], cellY[c], cellW[c], glyphHeight,
                                0 /* Sprite.TRANS_NONE */, x, y + innerHeight - glyphHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    x += cellW[c];
                }
            }
        }
        return x - left;
    }

    /** Draws text[start, start + len) with the font, outlined if wanted. */
    private void drawRun(Graphics g, String text, int start, int len, int x, int y)
    {
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (outline != -1)
        {
            g.setColor(outline);
            g.drawSubstring(text, start, len, x - 1, y, anchor);
            g.drawSubstring(text, start, len, x, y - 1, anchor);
            g.drawSubstring(text, start, len, x + 1, y, anchor);
            g.drawSubstring(text, start, len, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawSubstring(text, start, len, x, y, anchor);
    }
}
