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
        this.font = font != null ? font : Font.getDefaultFont();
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
                char c = metrics.readChar();
                cellX[i] = metrics.readShort();
                cellY[i] = metrics.readShort();
                cellW[i] = metrics.readShort();
                // only cells that lie inside the glyph image are used
                if (glyphs != null && cellX[i] >= 0 && cellY[i] >= 0 && cellW[i] > 0 && glyphHeight > 0
                        && cellX[i] + cellW[i] <= glyphs.getWidth() && cellY[i] + glyphHeight <= glyphs.getHeight())
                {
                    cells.put(new Character(c), new Integer(i));
                }
            }
            metrics.close();
        }
        if (cells.isEmpty())
        {
            glyphHeight = 0;
        }
        innerHeight = Math.max(this.font.getHeight(), glyphHeight);
    }

    public int getLineHeight()
    {
        return innerHeight + 2 * pad;
    }

    public int measureWidth(String text)
    {
        int width = 2 * pad;
        int len = text.length();
        int start = 0;
        for (int i = 0; i <= len; i++)
        {
            int cell = i < len ? cellOf(text.charAt(i)) : -1;
            if (i == len || cell != -1)
            {
                // close the run of font characters before this glyph
                if (i > start)
                {
                    width += font.substringWidth(text, start, i - start);
                }
                start = i + 1;
                if (cell != -1)
                {
                    width += cellW[cell];
                }
            }
        }
        return width;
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
        int fontTop = pad + innerHeight - font.getHeight(); // font text sits on the box's bottom
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getLineHeight();
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            y -= fontTop + font.getBaselinePosition();
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= getLineHeight() / 2;
        }
        g.setFont(font);
        int glyphTop = y + pad + innerHeight - glyphHeight;
        x += pad;
        int len = text.length();
        int start = 0;
        for (int i = 0; i <= len; i++)
        {
            int cell = i < len ? cellOf(text.charAt(i)) : -1;
            if (i == len || cell != -1)
            {
                if (i > start)
                {
                    x += drawRun(g, text, start, i - start, x, y + fontTop);
                }
                start = i + 1;
                if (cell != -1)
                {
                    g.drawRegion(glyphs, cellX[cell], cellY[cell], cellW[cell], glyphHeight,
                            0 /* Sprite.TRANS_NONE */, x, glyphTop, Graphics.TOP | Graphics.LEFT);
                    x += cellW[cell];
                }
            }
        }
    }

    /** Draws text[start, start + len) with the font (outlined if wanted); returns its width. */
    private int drawRun(Graphics g, String text, int start, int len, int x, int y)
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
        return font.substringWidth(text, start, len);
    }

    private int cellOf(char c)
    {
        if (cells.isEmpty())
        {
            return -1;
        }
        Integer cell = (Integer)cells.get(new Character(c));
        return cell != null ? cell.intValue() : -1;
    }
}
