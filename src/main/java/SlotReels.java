/*
 * Keeps a lazily filled array of sprites and plays three animation sequences, A, B and C, over
 * fixed slots of it. Each sequence has a reset step that zeroes spinOffset and rewinds its
 * sprites, a spin step that adds dt to spinOffset and advances them, and a draw step that turns
 * spinOffset into slide-in offsets. initReels can be called repeatedly with a rising percentage to
 * load the sprites in stages, and spinComplete turns true at 100. The sequence methods assume
 * their slots are loaded, and releaseReels frees everything.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotReels
{
    public static Sprite[] reels;
    public static int spinOffset;
    private static int leftShift = 0;
    private static int rightShift = 1;
    private static int tileSpacing = 2;
    public static boolean spinComplete;

    public static final boolean isSpinComplete()
    {
        return spinComplete;
    }

    // Loads the share of sprites given by percentage; bit n of loopMask is passed to sprite n.
    private static void createReels(int[] reelIds, int loopMask, int percentage)
    {
        // The array is kept across calls, so a later call with a higher percentage only loads the
        // slots still empty.
        if (reels == null)
            reels = new Sprite[reelIds.length];

        if (percentage >= 100)
        {
            percentage = 100;
            spinComplete = true;
        }

        // The number of loaded slots is percentage*length/100. For example, 50 with 13 ids loads
        // 650/100=6 slots, 0 through 5. Slots with id -1 always stay null.
        for (int reelIdx = 0; reelIdx < percentage * reelIds.length / 100; reelIdx++)
        {
            if (reels[reelIdx] == null && reelIds[reelIdx] != -1)
            {
                // Bit n of loopMask sets the boolean passed to the constructor of sprite n.
                Sprite sprite = new Sprite(Sprite.loadData(reelIds[reelIdx]), (loopMask & 1 << reelIdx) != 0);
                reels[reelIdx] = sprite;
            }
        }
    }

    public static void releaseReels()
    {
        if (reels != null)
        {
            spinComplete = false;

            for (int i = 0; i < reels.length; i++)
            {
                if (reels[i] != null)
                    reels[i].release();
            }

            reels = null;
        }
    }

    public static void initReels(int percentage)
    {
        int[] reelSpriteIds = new int[]{327723, 327724, 327725, 393216, 393223, 393218, 393219, 393220, 327718, 393217, 393230, -1, 393221};
        int loopMask = 1652;
        createReels(reelSpriteIds, loopMask, percentage);
    }

    private static void drawTiledReel(Graphics g, int x, int y, int reelIdx)
    {
        int screenWidth = GameScreen.designWidth();
        int reelWidth = reels[reelIdx].getWidth();
        // Draws about half of screenWidth/tileSpacing copies, rounded up, on each side. For
        // example, 240/50=4 gives (4+0)>>1=2, plus 1 makes 3, so the loop adds 2 copies per side.
        // Each copy is pulled in by leftShift or rightShift per step.
        int tileCount = (screenWidth / tileSpacing + (screenWidth / tileSpacing & 1) >> 1) + 1;
        reels[reelIdx].draw(g, x, y);

        for (int i = 1; i < tileCount; i++)
        {
            reels[reelIdx].draw(g, x - reelWidth * i + leftShift * i, y);
            reels[reelIdx].draw(g, x + reelWidth * i + rightShift * i, y);
        }
    }

    public static boolean prepareReelsA()
    {
        spinOffset = 0;
        reels[3].setSequence(0);
        reels[0].setSequence(0);
        reels[1].setSequence(0);
        reels[2].setSequence(0);
        int frameIdx = reels[3].getFrameIndex();
        short[] frameData = reels[3].getData();
        // Entries 2 and 4 of the current frame data are used as the element's x position and width
        // inside the sprite.
        short elemX = frameData[frameIdx + 2];
        short elemWidth = frameData[frameIdx + 4];
        int rightOverflow = reels[3].getWidth() - elemWidth - elemX;
        // Margins are removed so that tiles butt edge to edge. For example, width 60, x 5 and
        // element width 48 give an overflow of 7 and shifts of 12 and -12, so copies land at x-48i
        // and x+48i. These values stay set for the later B and C draws.
        leftShift = elemX + rightOverflow;
        rightShift = -elemX - rightOverflow;
        tileSpacing = elemWidth;
        return reels[3].isDone();
    }

    public static boolean spinReelsA(int dt)
    {
        spinOffset += dt;
        reels[3].update(dt);
        reels[0].update(dt);
        reels[1].update(dt);
        reels[2].update(dt);
        return reels[3].isDone();
    }

    public static void drawReelsA(Graphics g, int x, int y)
    {
        int w0 = reels[0].getWidth();
        int w1 = reels[1].getWidth();
        // Layer 0 slides in from w0 to 0 over 9000 units of spinOffset. For example, at 4500 its
        // offset is w0/2.
        int scrollOffset0 = Math.max(9000 - spinOffset, 0) * w0 / 9000;
        // Layer 1 reaches its final offset of -145 at spinOffset 6000. Its tiles are spaced at 9/8
        // of its width.
        int scrollOffset1 = Math.max(6000 - spinOffset, 0) * w1 / 9000 - 145;
        int screenWidth = GameScreen.designWidth();
        int repeatCount = (screenWidth / w0 >> 1) + 2;

        for (int i = 1; i < repeatCount + 1; i++)
        {
            reels[0].draw(g, x - w0 * i + scrollOffset0, y);
            reels[0].draw(g, x + w0 * i + scrollOffset0, y);
        }

        reels[0].draw(g, x + scrollOffset0, y);
        int scrollRepeat = Math.max(2, screenWidth / w1 + 1);

        for (int i = 0; i < scrollRepeat; i++)
        {
            int scrollTile = (w1 * 9 >> 3) * i;
            reels[1].draw(g, x + scrollTile + scrollOffset1, y);
            reels[2].draw(g, x + scrollTile + scrollOffset1, y);
        }

        drawTiledReel(g, x, y, 3);
    }

    public static void resetReelsB()
    {
        spinOffset = 0;
        reels[7].setSequence(0);
        reels[9].setSequence(0);
        reels[5].setSequence(0);
        reels[6].setSequence(0);
        reels[8].setSequence(0);
    }

    public static boolean spinReelsB(int dt)
    {
        spinOffset += dt;
        reels[7].update(dt);
        reels[9].update(dt);
        reels[5].update(dt);
        reels[6].update(dt);
        reels[8].update(dt);
        // Sequences B and C end when slot 8 finishes, not when the other slots finish.
        return reels[8].isDone();
    }

    public static void drawReelsB(Graphics g, int x, int y)
    {
        int slideDistance = 100;
        int animDuration = 2000;
        // The slide shrinks from 100 to 0 over 2000 units. For example, at spinOffset 1000 it is
        // 50. Slot 9 enters from the left, slot 5 from the right and slot 6 from below.
        int scrollOffset = Math.max(animDuration - spinOffset, 0) * slideDistance / animDuration;
        reels[7].draw(g, x, y);
        reels[9].draw(g, x - scrollOffset, y);
        reels[5].draw(g, x + scrollOffset, y);
        reels[6].draw(g, x, y + scrollOffset);
        drawTiledReel(g, x, y, 8);
    }

    public static void resetReelsC()
    {
        spinOffset = 0;
        reels[12].setSequence(0);
        reels[4].setSequence(0);
        reels[10].setSequence(0);
        reels[8].setSequence(0);
    }

    public static boolean spinReelsC(int dt)
    {
        spinOffset += dt;
        reels[12].update(dt);
        reels[4].update(dt);
        reels[10].update(dt);
        reels[8].update(dt);
        return reels[8].isDone();
    }

    public static void drawReelsC(Graphics g, int x, int y)
    {
        int reelWidth = reels[12].getWidth();
        // Slot 12 is tiled repeatCount times on each side and once in the middle, and slots 4 and
        // 10 are drawn over it at the center.
        int repeatCount = ((GameScreen.designWidth() / reelWidth >> 1) + 1);

        for (int i = 1; i < repeatCount + 1; i++)
        {
            reels[12].draw(g, x - reelWidth * i, y);
            reels[12].draw(g, x + reelWidth * i, y);
        }

        reels[12].draw(g, x, y);
        reels[4].draw(g, x, y);
        reels[10].draw(g, x, y);
        drawTiledReel(g, x, y, 8);
    }
}
