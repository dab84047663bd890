import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Animated sprite drawn from sprite tables (short[]), whose image parts come from the
 * shared archive: an atlas image (0x30000) and its region table (0x30001: count, then x, y
 * of each region in the atlas).
 *
 * Table: width, height, anchor x, anchor y (the anchor's distance from the box's left and
 * top edge), sequence count, then per sequence its frame count and per frame its offset in
 * the table and its duration in ms. A frame: element count, then per element id, x, y,
 * width, height, x and y relative to the anchor. An id from 256 on draws archive region
 * id - 256; a smaller id is a place marker that is not drawn.
 */
public final class Sprite
{
    private static Image atlas;
    private static short[] regions;

    private short[][] tables;
    private short[] table;
    private int sequenceStart;
    private int frame;
    private int frameTime;
    private int loopLimit;
    private boolean holdLast;
    private boolean done;
    /** passes completed through the current sequence */
    public int loops;

    public Sprite(short[] table, boolean looping)
    {
        this(new short[][] { table }, looping);
    }

    public Sprite(short[][] tables, boolean looping)
    {
        this.tables = tables;
        setAnimation(0, looping ? -1 : 1, true);
    }

    public static short[] loadData(int id)
    {
        byte[] data = GameScreen.loadData(id);
        short[] table = new short[data.length >> 1];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = (short)(data[i << 1] << 8 | data[(i << 1) + 1] & 0xFF);
        }
        return table;
    }

    public static short[][] loadFrames(int[] ids)
    {
        short[][] tables = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
        {
            tables[i] = loadData(ids[i]);
        }
        return tables;
    }

    public static void loadArchive() throws IOException
    {
        atlas = GameScreen.loadImage(0x30000);
        regions = loadData(0x30001);
    }

    /** The given frame of a sequence drawn into an image with a transparent background. */
    public static Image loadImage(int id, int sequence, int frame)
    {
        Sprite sprite = new Sprite(loadData(id), false);
        sprite.setSequence(sequence);
        sprite.setFrame(frame);
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);
        sprite.draw(g, sprite.getOffsetX(), sprite.table[3]);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++)
        {
            if ((rgb[i] & 0xFFFFFF) == 0xFF00FF) rgb[i] = 0;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int fill)
    {
        if (fill != 0)
        {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
        else
        {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x3, y3, x1, y1);
        }
    }

    /** Plays a sequence loopCount times (-1 without end); holdLast keeps its last frame once done. */
    public void setAnimation(int sequence, int loopCount, boolean holdLast)
    {
        loopLimit = loopCount;
        this.holdLast = holdLast;
        setSequence(sequence);
    }

    /** Starts a sequence, numbered through the tables one after another, from its first frame. */
    public void setSequence(int sequence)
    {
        for (int i = 0; i < tables.length; i++)
        {
            table = tables[i];
            if (sequence < table[4] || i == tables.length - 1) break;
            sequence -= table[4];
        }
        int pos = 5;
        while (--sequence >= 0)
        {
            pos += 1 + (table[pos] << 1);
        }
        sequenceStart = pos;
        setFrame(0);
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
        frameTime = 0;
        loops = 0;
        done = false;
    }

    public int getFrameCount()
    {
        return table[sequenceStart];
    }

    /** Runs the animation on by the elapsed milliseconds. */
    public void update(int ms)
    {
        if (done) return;
        frameTime += ms;
        int duration;
        while (frameTime >= (duration = table[sequenceStart + 2 + (frame << 1)]) && duration > 0)
        {
            frameTime -= duration;
            if (++frame >= getFrameCount())
            {
                loops++;
                if (loopLimit != -1 && loops >= loopLimit)
                {
                    frame = getFrameCount() - 1;
                    done = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isDone()
    {
        return done;
    }

    /** Draws the current frame with the sprite's anchor at x, y. */
    public void draw(Graphics g, int x, int y)
    {
        if (done && !holdLast) return;
        int pos = getFrameIndex();
        int count = table[pos++];
        for (; --count >= 0; pos += 5)
        {
            int region = table[pos] - 256;
            if (region < 0) continue;
            g.drawRegion(atlas, regions[1 + (region << 1)], regions[2 + (region << 1)], table[pos + 3], table[pos + 4], 0,
                    x + table[pos + 1], y + table[pos + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getWidth()
    {
        return table[0];
    }

    public int getHeight()
    {
        return table[1];
    }

    /** the anchor's distance from the left edge */
    public int getOffsetX()
    {
        return table[2];
    }

    /** the table of the current sequence */
    public short[] getData()
    {
        return table;
    }

    /** the current frame's offset in the table: its element count, then the elements */
    public int getFrameIndex()
    {
        return table[sequenceStart + 1 + (frame << 1)];
    }

    public void release()
    {
        tables = null;
        table = null;
    }
}
