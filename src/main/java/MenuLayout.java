/*
 * Lays out and drives one menu, text page or dialog: init sizes the per-slot arrays, the add and
 * set calls fill slots and mark the layout dirty, and validate reruns layout before select,
 * update, keyEvent and paint use it. layout wraps every text to the box, stacks the rows, works
 * out the scrollable view and keeps a choosable row focused. keyEvent moves focus, steps sliders
 * or scrolls, and posts at most one event into pending, which update hands out once and clears.
 * paint draws the title, then only the rows inside the clipped view at the current scroll, then
 * the scroll arrows. The arrows, default fonts and animTime are static, so they are shared by
 * every layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Every menu, text page and dialog: a title and a number of row slots laid out top to bottom in a
 * box. Kind 0 is a list to choose from, kind 1 a page that scrolls when its rows are taller than the
 * box. A row holds a text with a picture (Image[] normal/focused/chosen, or a Sprite whose sequence
 * is the state: 0 normal, 1 focused, 2 chosen, 3 a slider at 0), a slider or a grid of cells. Row
 * type 0 can be chosen, type 1 is shown only; slots never filled are skipped.
 * flags and the title's alignment are MIDP anchor bits: 1 HCENTER, 2 VCENTER (content centred in
 * the box), 8 RIGHT. Style 8 draws a frame around every row that can be chosen.
 * Events from update(): {1, code} a row chosen (or a slider moved), {0, command} any other command.
 */
public final class MenuLayout
{
    /**
     * Inset on each side of the box, so inner width = width - 2 * MARGIN; also the gap between a
     * list row's picture and its text.
     */
    private static final int MARGIN = 4;
    /**
     * Space under the title block, and above and below each row of a list (kind 0).
     */
    private static final int PAD = 3;
    /**
     * Height of a slider bar; list rows keep BAR + 2 pixels under their text for it.
     */
    private static final int BAR = 6;

    /** time base of the focus animation */
    public static int animTime;
    /**
     * Static, so shared by every layout; layout only takes their heights into account when a
     * layout is next computed.
     */
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static TextRenderer defaultTitleFont;
    private static TextRenderer defaultTextFont;
    private static TextRenderer defaultFocusFont;

    /** the focused row's slot, -1 none */
    public int selectedIndex;
    /** the laid-out box height */
    public int height;

    /**
     * Only 0 matters to the code: 0 puts pictures beside text with padding; any other value stacks
     * the picture above the text.
     */
    private int kind;
    private int flags;
    private int style;
    private TextRenderer titleFont;
    private TextRenderer textFont;
    private TextRenderer focusFont;
    private String title;
    private Image titleImage;
    private int titleAlign;
    private String[] titleLines;

    /* per slot: content -1 empty, 0 text and picture, 1 slider, 2 grid */
    private int[] content;
    private int[] types;
    private int[] codes;
    private int[] values;
    private int[] minimum;
    private int[] maximum;
    private String[] texts;
    private String[][] lines;
    private Image[][] images;
    private Sprite[] sprites;
    private int[][] gridWidths;
    private int[][] gridAligns;
    private String[][] gridTexts;
    private Sprite[][] gridSprites;
    private String[][][] gridLines;
    private int[] rowY;
    private int[] rowHeight;
    /**
     * The taller of the text and focus fonts, so a row keeps its height when focus switches its
     * font.
     */
    private int lineHeight;

    /**
     * Left and right soft-key commands, -1 for none; they reach the keys only through activate.
     */
    private int[] commands = new int[2];
    private int width;
    /**
     * The height asked for in setSize; height is at most this, smaller only when packed and the
     * content is shorter.
     */
    private int boxHeight;
    private boolean packed;
    /**
     * Set by every change that alters the layout; validate turns it into a layout before the
     * layout is used.
     */
    private boolean dirty;
    /**
     * Vertical offset of title and rows when the content is centred; viewTop, viewHeight and
     * maxScroll describe the row area, scroll how far it is scrolled.
     */
    private int top;
    private int viewTop;
    private int viewHeight;
    private int scroll;
    private int maxScroll;
    /**
     * The slot last chosen, drawn in state 2 until focus moves or activate runs.
     */
    private int chosen;
    /**
     * Milliseconds since the focused row last changed; handed to that row's sprite when it is
     * painted.
     */
    private int focusTime;
    /**
     * Holds a single event: post keeps the first one until update returns it.
     */
    private int[] pending;

    public static void setArrows(Sprite up, Sprite down)
    {
        // Static: applies to every layout, including ones already laid out.
        arrowUp = up;
        arrowDown = down;
    }

    public static void setDefaultFonts(TextRenderer title, TextRenderer text, TextRenderer focus)
    {
        defaultTitleFont = title;
        defaultTextFont = text;
        defaultFocusFont = focus;
    }

    /** Splits a text into lines at the two characters '\' 'n' and at spaces so that each fits the width. */
    public static String[] wrapText(String text, TextRenderer font, int width)
    {
        // A null text gives length -1, so the loop never runs and no lines come back; an empty
        // text gives one empty line.
        Vector v = new Vector();
        int length = text != null ? text.length() : -1;
        int start = 0;
        while (length >= 0)
        {
            // The Java literal is the two characters backslash and n, not a newline character; the
            // part up to it is wrapped on its own.
            int end = text.indexOf("\\n", start);
            if (end == -1)
                end = length;
            do
            {
                int cut = end;
                // A part that fits whole keeps cut = end and becomes one line.
                if (start < end && measure(font, text.substring(start, end)) > width)
                {
                    // the longest run of words that fits, else as many characters as fit (at least one)
                    cut = -1;
                    // Walks the spaces left to right and keeps the last one whose prefix still
                    // fits, stopping at the first that is past the part or too wide.
                    for (int k = text.indexOf(' ', start); k != -1 && k < end && measure(font, text.substring(start, k)) <= width; k = text.indexOf(' ', k + 1))
                        cut = k;
                    if (cut <= start)
                    {
                        // Taking at least one character makes start advance every pass, so even a
                        // character wider than width cannot loop forever.
                        cut = start + 1;
                        while (cut < end && measure(font, text.substring(start, cut + 1)) <= width)
                            cut++;
                    }
                }
                v.addElement(text.substring(start, cut));
                start = cut;
                // Drops one space at the break so the next line does not start with it.
                if (start < end && text.charAt(start) == ' ')
                    start++;
            }
            while (start < end);
            // a closing line break adds no empty line
            start = end + 2;
            // Skips the two break characters; two breaks in a row give an empty line between them,
            // as the inner loop then adds the empty substring once.
            if (start >= length)
                break;
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Must come before every other instance call, since all slot arrays are made here; it resets
     * fonts to the defaults, so setFonts goes after it.
     */
    public void init(int kind, int rows, int flags)
    {
        this.kind = kind;
        this.flags = flags;
        content = new int[rows];
        for (int i = 0; i < rows; i++)
            content[i] = -1;
        types = new int[rows];
        codes = new int[rows];
        values = new int[rows];
        minimum = new int[rows];
        maximum = new int[rows];
        texts = new String[rows];
        lines = new String[rows][];
        images = new Image[rows][];
        sprites = new Sprite[rows];
        gridWidths = new int[rows][];
        gridAligns = new int[rows][];
        gridTexts = new String[rows][];
        gridSprites = new Sprite[rows][];
        gridLines = new String[rows][][];
        rowY = new int[rows];
        rowHeight = new int[rows];
        commands[0] = commands[1] = -1;
        titleFont = defaultTitleFont;
        textFont = defaultTextFont;
        focusFont = defaultFocusFont;
        selectedIndex = -1;
        chosen = -1;
        dirty = true;
    }

    public void setTitle(String title, Image image, int align)
    {
        this.title = title;
        titleImage = image;
        titleAlign = align;
        dirty = true;
    }

    public void addItem(int row, int type, String text, Image[] images, int code)
    {
        setRow(row, 0, type, text, code, images, null);
    }

    public void addSpriteItem(int row, int type, String text, Sprite sprite, int code)
    {
        setRow(row, 0, type, text, code, null, sprite);
    }

    public void addSlider(int row, String text, Sprite sprite, int min, int max, int code)
    {
        // A slider is type 0, so it can take focus; its value starts at min.
        setRow(row, 1, 0, text, code, null, sprite);
        minimum[row] = min;
        maximum[row] = max;
        values[row] = min;
    }

    public void setSliderValue(int row, int value)
    {
        // Clamps into min..max and posts no event; e.g. min 0, max 4, value 7 stores 4.
        values[row] = Math.max(minimum[row], Math.min(maximum[row], value));
    }

    public int getItemValue(int row)
    {
        return values[row];
    }

    /** A table of cells, widths.length per line: widths in percent of the box, MIDP alignment per cell. */
    public void addGrid(int row, int[] widths, int[] aligns, String[] texts, Sprite[] sprites)
    {
        // Type 1 and code -1: a grid can never be focused or chosen.
        setRow(row, 2, 1, null, -1, null, null);
        gridWidths[row] = widths;
        gridAligns[row] = aligns;
        gridTexts[row] = texts;
        gridSprites[row] = sprites;
    }

    public void setItemFrame(int row, int frame)
    {
        // Calls setFrame on the row's sprite, so the row must hold one.
        sprites[row].setFrame(frame);
    }

    /** side 0 the left soft key, 1 the right one; -1 none */
    public void setCommand(int command, int side)
    {
        // side indexes the two-slot array, so only 0 and 1 are valid.
        commands[side] = command;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        boxHeight = height;
        // Unlike the other setters this lays out at once, so the fonts should be set first.
        scroll = 0;
        layout();
    }

    /** The box shrinks to the height of its content. */
    public void pack()
    {
        // Takes effect at the next layout, where height becomes the smaller of the box and the
        // title plus rows.
        packed = true;
        dirty = true;
    }

    /** Focuses the row or the next one that can be chosen. */
    public void select(int row)
    {
        validate();
        int n = content.length;
        for (int i = 0; i < n; i++)
        {
            // Searches forward from row and wraps; with 5 slots, select(3), rows 3 and 4
            // shown-only and row 1 choosable, it tries 3, 4, 0, 1 and focuses 1.
            int r = (Math.max(0, row) + i) % n;
            if (isChoosable(r))
            {
                setFocus(r);
                return;
            }
        }
        // No focus switches keyEvent to scrolling the page instead of moving between rows.
        selectedIndex = -1;
    }

    public void setFonts(TextRenderer title, TextRenderer text, TextRenderer focus)
    {
        titleFont = title;
        textFont = text;
        focusFont = focus;
        dirty = true;
    }

    public void setStyle(int style)
    {
        // No layout needed: the style only changes painting.
        this.style = style;
    }

    /** Puts the layout's commands on the soft keys. */
    public void activate()
    {
        // Soft-key slots 1 and 2 take the left and right commands.
        GameScreen.clearSoftKeys();
        if (commands[0] != -1)
            GameScreen.setSoftKey(commands[0], 1);
        if (commands[1] != -1)
            GameScreen.setSoftKey(commands[1], 2);
        // Drops an event and chosen state left over from an earlier showing.
        pending = null;
        chosen = -1;
    }

    /** Runs the animations on; returns the pending event or null. */
    public int[] update(int ms)
    {
        validate();
        animTime += ms;
        focusTime += ms;
        for (int i = 0; i < content.length; i++)
        {
            // Only shown-only list sprites run on time here; choosable ones are driven from
            // focusTime in paintRow.
            if (content[i] == 0 && types[i] == 1 && sprites[i] != null)
                sprites[i].update(ms);
        }
        int[] event = pending;
        pending = null;
        return event;
    }

    /** type 0 pressed, 1 released, 2 repeated with a key code; 3 a soft-key command. */
    public void keyEvent(int key, int type)
    {
        validate();
        int row = selectedIndex;
        if (type == 3)
        {
            // Command 0 with a focused row acts like choosing it; any other command, or 0 with no
            // focus, goes out as {0, command}.
            if (key == 0 && row >= 0)
                choose();
            else
                post(new int[] { 0, key });
            return;
        }
        // Releases do nothing; presses and repeats both move focus and sliders.
        if (type == 1)
            return;
        int action = GameScreen.mapGameKey(key);
        // 50 steps backward and 56 forward through the slots, wrapping around; if no other row is
        // choosable, focus stays put.
        if (action == 50 || action == 56)
        {
            int step = action == 50 ? -1 : 1;
            if (row >= 0)
            {
                int n = content.length;
                for (int r = (row + step + n) % n; r != row; r = (r + step + n) % n)
                {
                    if (isChoosable(r))
                    {
                        setFocus(r);
                        break;
                    }
                }
            }
            else
            {
                // Without focus the page scrolls by a line, at least 12 pixels: a 10-pixel font
                // scrolls 12, a 16-pixel one 16.
                scroll = Math.max(0, Math.min(maxScroll, scroll + step * Math.max(12, lineHeight(textFont))));
            }
        }
        else if ((action == 52 || action == 54) && row >= 0 && content[row] == 1)
        {
            int value = values[row];
            setSliderValue(row, value + (action == 52 ? -1 : 1));
            // Posts only when the value changed, so holding a key at either end posts nothing.
            if (values[row] != value)
                post(new int[] { 1, codes[row] });
        }
        else if (action == 53 && type == 0 && row >= 0)
        {
            // Only on press, so a held key does not choose again on repeat.
            choose();
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        validate();
        int clipX = g.getClipX();
        // Saved because the row area is clipped below; restored afterwards for the caller.
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int inner = width - 2 * MARGIN;
        int ty = y + top;
        if (titleImage != null)
        {
            g.drawImage(titleImage, alignX(x + MARGIN, inner, titleImage.getWidth(), titleAlign), ty, Graphics.TOP | Graphics.LEFT);
            ty += titleImage.getHeight();
        }
        for (int i = 0; i < titleLines.length; i++)
        {
            drawLine(g, titleFont, titleLines[i], x + MARGIN, inner, ty, titleAlign);
            ty += lineHeight(titleFont);
        }
        int vy = y + viewTop;
        g.clipRect(x, vy, width, viewHeight);
        for (int i = 0; i < content.length; i++)
        {
            int ry = vy + rowY[i] - scroll;
            // rowY is relative to the row area; rows wholly outside the view are skipped.
            if (content[i] != -1 && ry < vy + viewHeight && ry + rowHeight[i] > vy)
                paintRow(g, i, x, ry);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (maxScroll > 0)
        {
            // The up arrow sits in the space layout reserved above the view, the down arrow right
            // under it.
            drawArrow(g, arrowUp, scroll > 0, x + (width >> 1), vy - spriteHeight(arrowUp));
            drawArrow(g, arrowDown, scroll < maxScroll, x + (width >> 1), vy + viewHeight);
        }
    }

    private void setRow(int row, int kind, int type, String text, int code, Image[] images, Sprite sprite)
    {
        // Overwrites whatever the slot held before; content alone decides how the slot is read.
        content[row] = kind;
        types[row] = type;
        texts[row] = text;
        codes[row] = code;
        this.images[row] = images;
        sprites[row] = sprite;
        dirty = true;
    }

    private boolean isChoosable(int row)
    {
        return content[row] != -1 && types[row] == 0;
    }

    private void post(int[] event)
    {
        // Later events are dropped until update takes the first.
        if (pending == null)
            pending = event;
    }

    private void choose()
    {
        // Callers only get here with selectedIndex >= 0.
        chosen = selectedIndex;
        post(new int[] { 1, codes[selectedIndex] });
    }

    /** Focuses a row and scrolls it into view (the first and last choosable rows scroll to the ends). */
    private void setFocus(int row)
    {
        // Refocusing the same row, as layout does, keeps its animation running.
        if (row != selectedIndex)
            focusTime = 0;
        selectedIndex = row;
        chosen = -1;
        int first = -1;
        int last = -1;
        for (int i = 0; i < content.length; i++)
        {
            if (isChoosable(i))
            {
                if (first == -1)
                    first = i;
                last = i;
            }
        }
        // Snapping the first and last choosable rows to the ends also shows shown-only rows above
        // or below them. Otherwise the row just comes into view: rowY 40, height 20, viewHeight
        // 50, scroll 0 gives 60 > 50, so scroll becomes 10.
        if (row == first)
            scroll = 0;
        else if (row == last)
            scroll = maxScroll;
        else if (rowY[row] < scroll)
            scroll = rowY[row];
        else if (rowY[row] + rowHeight[row] > scroll + viewHeight)
            scroll = rowY[row] + rowHeight[row] - viewHeight;
        scroll = Math.max(0, Math.min(maxScroll, scroll));
    }

    private void validate()
    {
        if (dirty)
            layout();
    }

    /** Wraps the texts to the box and places the title and rows. */
    private void layout()
    {
        // Cleared first because select and setFocus below call validate, which would otherwise
        // re-enter layout.
        dirty = false;
        int inner = width - 2 * MARGIN;
        lineHeight = Math.max(lineHeight(textFont), lineHeight(focusFont));
        titleLines = wrapText(title, titleFont, inner);
        int titleHeight = titleLines.length * lineHeight(titleFont) + (titleImage != null ? titleImage.getHeight() : 0);
        if (titleHeight > 0)
            titleHeight += PAD;
        int y = 0;
        for (int i = 0; i < content.length; i++)
        {
            int h = 0;
            rowY[i] = y;
            if (content[i] == 2)
            {
                int[] widths = gridWidths[i];
                int columns = widths.length;
                // Cells come in row-major order, widths.length per line, as many as the longer of
                // the texts and sprites arrays.
                int cells = Math.max(gridTexts[i] != null ? gridTexts[i].length : 0, gridSprites[i] != null ? gridSprites[i].length : 0);
                gridLines[i] = new String[cells][];
                // Each cell wraps to its column's share: widths {50, 50} with inner 120 give 60
                // pixels per cell.
                for (int k = 0; k < cells; k++)
                    gridLines[i][k] = wrapText(gridTexts[i] != null && k < gridTexts[i].length ? gridTexts[i][k] : null, textFont, widths[k % columns] * inner / 100);
                for (int c = 0; c < cells; c += columns)
                    h += gridLineHeight(i, c) + 2;
            }
            else if (content[i] != -1)
            {
                int pictureWidth = pictureSize(i, false);
                int pictureHeight = pictureSize(i, true);
                TextRenderer font = types[i] == 0 ? focusFont : textFont;
                if (kind == 0)
                {
                    lines[i] = wrapText(texts[i], font, inner - (pictureWidth > 0 ? pictureWidth + MARGIN : 0));
                    // A list row is the taller of its picture and its text (plus the slider bar),
                    // padded above and below.
                    h = Math.max(pictureHeight, lines[i].length * lineHeight + (content[i] == 1 ? BAR + 2 : 0)) + 2 * PAD;
                }
                else
                {
                    lines[i] = wrapText(texts[i], font, inner);
                    h = pictureHeight + lines[i].length * lineHeight;
                }
            }
            rowHeight[i] = h;
            y += h;
        }
        // A packed layout can still overflow, since it never grows past boxHeight.
        height = packed ? Math.min(boxHeight, titleHeight + y) : boxHeight;
        int area = Math.max(0, height - titleHeight);
        top = 0;
        viewTop = titleHeight;
        viewHeight = area;
        maxScroll = 0;
        // Overflow: the arrows take their heights from the area. Area 100, rows 150, arrows 8
        // each: viewTop moves down 8, viewHeight 84, maxScroll 66.
        if (y > area)
        {
            int up = spriteHeight(arrowUp);
            viewTop += up;
            viewHeight = Math.max(0, area - up - spriteHeight(arrowDown));
            maxScroll = y - viewHeight;
        }
        else if ((flags & Graphics.VCENTER) != 0)
        {
            // Centring shares the spare space: area 100, rows 60 gives top 20, and paint moves the
            // title down by top as well.
            top = area - y >> 1;
            viewTop += top;
            viewHeight = y;
        }
        // Keeps the old scroll within the new range, then puts focus back on a choosable row.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        if (selectedIndex < 0 || selectedIndex >= content.length || !isChoosable(selectedIndex))
            select(0);
        else
            setFocus(selectedIndex);
    }

    private void paintRow(Graphics g, int row, int x, int y)
    {
        int h = rowHeight[row];
        boolean focused = row == selectedIndex;
        if (focused)
        {
            // a box pulsing between two golds
            int t = animTime % 1000;
            // t rises 0..500 and falls back each second, blending each channel between the two
            // golds.
            t = t < 500 ? t : 1000 - t;
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int from = 0xF0A020 >> shift & 0xFF;
                color |= from + ((0xFFE070 >> shift & 0xFF) - from) * t / 500 << shift;
            }
            g.setColor(color);
            g.fillRoundRect(x + 2, y + 1, width - 4, h - 2, 8, 8);
            g.setColor(0x804000);
            // Outline one pixel narrower and shorter than the fill, as drawRoundRect covers width
            // + 1 by height + 1 pixels.
            g.drawRoundRect(x + 2, y + 1, width - 5, h - 3, 8, 8);
        }
        else if ((style & 8) != 0 && isChoosable(row))
        {
            g.setColor(0x808080);
            g.drawRoundRect(x + 2, y + 1, width - 5, h - 3, 8, 8);
        }
        int inner = width - 2 * MARGIN;
        int left = x + MARGIN;
        if (content[row] == 2)
        {
            int[] widths = gridWidths[row];
            String[][] cells = gridLines[row];
            // Same line stepping as layout, lineH + 2 per line, so painted rows match their
            // computed heights.
            for (int c = 0; c < cells.length; c += widths.length)
            {
                int lineH = gridLineHeight(row, c);
                int cellX = left;
                for (int k = c; k < c + widths.length && k < cells.length; k++)
                {
                    int cellWidth = widths[k - c] * inner / 100;
                    int align = gridAligns[row] != null && k < gridAligns[row].length ? gridAligns[row][k] : 0;
                    Sprite sprite = cellSprite(row, k);
                    int cellHeight = cellHeight(row, k);
                    // VCENTER and BOTTOM bits place a shorter cell within its line; otherwise the
                    // cell sits at the top.
                    int cy = y + ((align & Graphics.VCENTER) != 0 ? lineH - cellHeight >> 1 : (align & Graphics.BOTTOM) != 0 ? lineH - cellHeight : 0);
                    if (sprite != null)
                    {
                        drawSprite(g, sprite, alignX(cellX, cellWidth, sprite.getWidth(), align), cy);
                        cy += sprite.getHeight();
                    }
                    for (int l = 0; l < cells[k].length; l++, cy += lineHeight)
                        drawLine(g, textFont, cells[k][l], cellX, cellWidth, cy, align);
                    cellX += cellWidth;
                }
                y += lineH + 2;
            }
            return;
        }
        // Chosen beats focused; a single-image array serves every state through the clamp below.
        int state = row == chosen ? 2 : focused ? 1 : 0;
        Sprite sprite = sprites[row];
        Image image = null;
        if (images[row] != null && images[row].length > 0)
            image = images[row][Math.min(state, images[row].length - 1)];
        if (sprite != null && types[row] == 0)
        {
            // A slider whose value is exactly 0 shows sequence 3 in place of its state.
            sprite.setSequence(content[row] == 1 && values[row] == 0 ? 3 : state);
            if (focused)
                sprite.update(focusTime);
        }
        int pictureWidth = pictureSize(row, false);
        int pictureHeight = pictureSize(row, true);
        TextRenderer font = focused ? focusFont : textFont;
        String[] text = lines[row];
        int ty;
        int textLeft = left;
        int textWidth = inner;
        if (kind == 0)
        {
            // Picture vertically centred at the left; the text block with its slider bar is
            // centred the same way below.
            int pictureY = y + (h - pictureHeight >> 1);
            if (image != null)
                g.drawImage(image, left, pictureY, Graphics.TOP | Graphics.LEFT);
            else if (sprite != null)
                drawSprite(g, sprite, left, pictureY);
            if (pictureWidth > 0)
            {
                textLeft += pictureWidth + MARGIN;
                textWidth -= pictureWidth + MARGIN;
            }
            ty = y + (h - text.length * lineHeight - (content[row] == 1 ? BAR + 2 : 0) >> 1);
        }
        else
        {
            // Non-list rows place the picture by flags on top, text underneath.
            int pictureX = alignX(left, inner, pictureWidth, flags);
            if (image != null)
                g.drawImage(image, pictureX, y, Graphics.TOP | Graphics.LEFT);
            else if (sprite != null)
                drawSprite(g, sprite, pictureX, y);
            ty = y + pictureHeight;
        }
        for (int i = 0; i < text.length; i++, ty += lineHeight)
        {
            // Lines outside the clip are not drawn.
            if (ty + lineHeight >= g.getClipY() && ty < g.getClipY() + g.getClipHeight())
                drawLine(g, font, text[i], textLeft, textWidth, ty, flags);
        }
        if (content[row] == 1)
        {
            // the slider: one segment per step, filled up to the value
            int steps = Math.max(1, maximum[row] - minimum[row]);
            int barWidth = Math.min(textWidth, 100);
            int barX = alignX(textLeft, textWidth, barWidth, flags);
            int filled = (values[row] - minimum[row]) * barWidth / steps;
            g.setColor(0x303030);
            g.fillRect(barX, ty + 2, barWidth, BAR);
            g.setColor(focused ? 0xFFFFFF : 0xE0E0E0);
            g.fillRect(barX, ty + 2, filled, BAR);
            g.setColor(0x303030);
            for (int i = 1; i < steps; i++)
                g.drawLine(barX + i * barWidth / steps, ty + 2, barX + i * barWidth / steps, ty + 1 + BAR);
            g.setColor(0);
            g.drawRect(barX, ty + 2, barWidth - 1, BAR - 1);
        }
    }

    private Sprite cellSprite(int row, int cell)
    {
        Sprite[] cells = gridSprites[row];
        // No sprite when the row has no sprites array or the cell is past its end.
        return cells != null && cell < cells.length ? cells[cell] : null;
    }

    /** the tallest cell of the grid line starting at cell first */
    private int gridLineHeight(int row, int first)
    {
        // Used by both layout and paintRow, so computed and painted heights agree.
        int h = 0;
        String[][] cells = gridLines[row];
        for (int k = first; k < first + gridWidths[row].length && k < cells.length; k++)
            h = Math.max(h, cellHeight(row, k));
        return h;
    }

    /** a grid cell's height: its sprite with its text lines below it */
    private int cellHeight(int row, int cell)
    {
        return gridLines[row][cell].length * lineHeight + spriteHeight(cellSprite(row, cell));
    }

    /** the size of a row's picture: its width, or its height when height is set */
    private int pictureSize(int row, boolean height)
    {
        // Sizes come from the first image, so every state image is placed as if it had that size;
        // an image takes precedence over a sprite.
        Image image = images[row] != null && images[row].length > 0 ? images[row][0] : null;
        if (image != null)
            return height ? image.getHeight() : image.getWidth();
        if (sprites[row] == null)
            return 0;
        return height ? sprites[row].getHeight() : sprites[row].getWidth();
    }

    private static int spriteHeight(Sprite sprite)
    {
        return sprite != null ? sprite.getHeight() : 0;
    }

    /** Draws a sprite with its box's top-left corner at x, y. */
    private static void drawSprite(Graphics g, Sprite sprite, int x, int y)
    {
        // Adds the sprite's own offsets (getOffsetX and element 3 of getData), so callers pass the
        // box corner.
        sprite.draw(g, x + sprite.getOffsetX(), y + sprite.getData()[3]);
    }

    /** Draws a scroll arrow centred at x below y: sequence 1 while there is more to scroll to, else 0. */
    private static void drawArrow(Graphics g, Sprite arrow, boolean active, int x, int y)
    {
        if (arrow != null)
        {
            arrow.setSequence(active ? 1 : 0);
            drawSprite(g, arrow, x - (arrow.getWidth() >> 1), y);
        }
    }

    private static int alignX(int x, int width, int itemWidth, int align)
    {
        // HCENTER wins over RIGHT; width 100, item 40 centred lands at x + 30, right-aligned at x
        // + 60.
        if ((align & Graphics.HCENTER) != 0)
            return x + (width - itemWidth >> 1);
        if ((align & Graphics.RIGHT) != 0)
            return x + width - itemWidth;
        return x;
    }

    private static void drawLine(Graphics g, TextRenderer font, String text, int x, int width, int y, int align)
    {
        // Blank lines from wrapText and a missing font draw nothing.
        if (font == null || text.length() == 0)
            return;
        if ((align & Graphics.HCENTER) != 0)
            font.drawString(g, text, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
        else if ((align & Graphics.RIGHT) != 0)
            font.drawString(g, text, x + width, y, Graphics.TOP | Graphics.RIGHT);
        else
            font.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int lineHeight(TextRenderer font)
    {
        // A missing font counts as zero height here and zero width in measure, so every text then
        // fits on one line.
        return font != null ? font.getLineHeight() : 0;
    }

    private static int measure(TextRenderer font, String text)
    {
        return font != null ? font.measureWidth(text) : 0;
    }
}
