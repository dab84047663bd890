/*
 * Serves as the game's single full-screen canvas and the layer between the game logic in
 * GameMidlet and the device. It draws frames, soft-key labels and an upright-orientation notice,
 * and forwards key presses to the midlet. It loads packed resource files from the jar, with
 * per-language strings and per-language remapping of resource ids. It also plays music through the
 * media API and saves or loads byte records in the record store. All state is static and shared
 * through the one instance created by setMidlet. initialize must run after setMidlet and before
 * any string or resource lookup, because it builds the caches and the language tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements PlayerListener
{
	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg"  };
	/**
	 * The only resourceMode value loadResource handles; any other mode loads nothing.
	 */
	private static final int RESOURCES_JAVA = 0;

	static
	{
		// file extensions matching mimeTypes
		String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };
	}

	/**
	 * Created once by setMidlet; static drawing and audio helpers use it for size queries and as
	 * the player listener.
	 */
	private static GameScreen instance;
	private static GameMidlet midlet;

	/**
	 * Landscape frame target of splitWidth by screen height, created on first landscape paint and
	 * reused afterwards.
	 */
	private static Image offscreenBuffer;
	private static int bufferX;
	private static int bufferY;

	/**
	 * Set while the canvas is hidden on purpose, so hideNotify does not pause the midlet.
	 */
	private static boolean suppressPause;

	private static int resourceMode;
	/**
	 * Name of the resource file whose whole contents sit in resourceData; only one file is held at
	 * a time.
	 */
	private static String loadedName;
	private static byte[] resourceData;
	
	private static Player idlePlayer;

	private static Player musicPlayer;
	private static int musicId;
	/**
	 * Zero means music is off; other values are scaled by 20 to a VolumeControl level.
	 */
	private static int volume;
	private static int loopCount;

	/* preferences */
	private static Hashtable stringCache;
	
	private static boolean saveDisabled;
	private static TrialScreen settings;
	
	/* layout - menu bar */
	private static int layoutMode; // 0: landscape, 1: portrait
	/**
	 * Width of the game area in landscape, three quarters of the screen width.
	 */
	private static int splitWidth;
	private static int lastWidth, lastHeight;
	private static TextRenderer textRenderer;
	private static boolean uprightNotice;
	private static String[] noticeLines;
	private static Font menuFont;
	private static int barHeight;
	private static int leftCommandId, rightCommandId;
	private static int leftPriority, rightPriority;
	private static Image leftIcon, rightIcon;
	private static String leftLabel, rightLabel;
	/**
	 * Maps packed keys (a tag in bits 24 and up, ORed with the command id) to a command's label
	 * id, label text, icon and priority.
	 */
	private static Hashtable menuItems;
	
	private static int language;
	private static String[] languageCodes;
	private static String[][] languages;
	
	private static Hashtable imageCache;
	
	/**
	 * Stack of keys currently held down; heldKeyTop is the top index, and -1 means empty.
	 */
	private static int[] heldKeys;
	private static int heldKeyTop;

    /**
     * Gates paint so that only repaints started by repaintScreen draw anything.
     */
    private static boolean repainting;
    private static Image[] tileImages;
	
    /**
     * Application properties indexed by property number minus one.
     */
    private static String[] appProps;
	
	/**
	 * Maps language code plus decimal resource id to a replacement id, where -1 means no resource;
	 * null means no remapping at all.
	 */
	private static Hashtable overrides;

	public GameScreen()
	{
		if (getWidth() < getHeight())
		{
			layoutMode = 1;
		}
		else
		{
			layoutMode = 0;
			// Division comes before the multiply, so a 321-pixel width gives 321/4=80, then 240.
			splitWidth = getWidth() / 4 * 3;
			uprightNotice = true;
		}
		heldKeys = new int[5];
		heldKeyTop = -1;
	}

	public static void setMidlet(GameMidlet midlet)
	{
		// Only the first call creates the canvas; later calls just swap the midlet reference.
		if (instance == null) instance = new GameScreen();
		GameScreen.midlet = midlet;
	}

	public static void setCanvasShown(boolean shown)
	{
		if (shown)
		{
			GameScreen.suppressPause = false;
			GameMidlet.setDisplay(instance);
		}
		else
		{
			GameScreen.suppressPause = true;
		}
	}

	public final void showNotify()
	{
		try
		{
			// Errors from the midlet are swallowed so that a showNotify callback cannot throw into
			// the platform.
			midlet.startApp();
		}
		catch (Throwable t)
		{
		}
	}

	public final void hideNotify()
	{
		try
		{
			// Skipped while setCanvasShown(false) is in effect, so switching to another
			// displayable does not pause the game.
			if (!suppressPause) midlet.pauseApp();
		}
		catch (Throwable t)
		{
		}
	}

	// Nokia specific for resources, store, back key
	public static int designHeight()
	{
		// Fixed reference size the game lays out for; paint also uses it as the height of the
		// landscape side tile.
		return 320;
	}

	public static int designWidth()
	{
		return 240;
	}

    public static byte[] loadRecord(String name)
	{
		// Tells the midlet that the next frame will be late because of blocking I/O.
		GameMidlet.skipNextFrame();
		byte[] data = null;
        try
		{
			RecordStore store;
            // Reads record id 1 only and never creates the store; a missing store or record gives
            // null.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
        }
		catch (Exception e)
		{
		}
        return data;
    }

	public static DataInputStream openStream(int resource)
	{
		if (resource != -1)
		{
			return new DataInputStream(new ByteArrayInputStream(loadData(resource)));
		}
		return null;
	}

	public static byte[] loadData(int resource)
	{
		byte[] data = null;
		if (resource != -1)
		{
			if (overrides != null)
			{
				// Keys are the language code joined with the decimal id, matching how initialize
				// fills overrides.
				Integer ov = (Integer)overrides.get(currentLanguageCode() + resource);
				if (ov != null)
				{
					if ((resource = ov.intValue()) == -1) return null;
				}
			}
			// Raw bytes and decoded images share one cache keyed by id; the instanceof test tells
			// them apart.
			Object cached = imageCache.get(new Integer(resource));
			if (cached instanceof byte[]) data = (byte[])cached;
			if (data == null)
			{
				// The high 16 bits pick the file "r<id>" and the low 16 bits pick the block, so
				// 0x00020005 reads block 5 of "r2".
				int resourceId = resource >>> 16;
				int resourceSubId = resource & 0xFFFF;
				loadResource("r" +resourceId);
				data = readResourceBlock(resourceSubId);
				// loadImage later replaces this entry with an Image, so a later loadData call for
				// the same id reads the file again.
				imageCache.put(new Integer(resource), data);
			}
        }
		return data;
	}

	public static Image loadImage(int resource)
	{
		Image image = null;
		if (resource != -1)
		{
			if (overrides != null)
			{
				Integer ov = (Integer)overrides.get(currentLanguageCode() + resource);
				if (ov != null)
				{
					if ((resource = ov.intValue()) == -1) return null;
				}
			}
			Object cached = imageCache.get(new Integer(resource));
			if (cached instanceof Image) image = (Image)cached;
			if (image == null)
			{
				// Fetches bytes through loadData, which also checks the overrides table.
				byte[] data = loadData(resource);
				image = Image.createImage(data, 0, data.length);
				imageCache.put(new Integer(resource), image);
			}
		}
		return image;
	}

	public static void playMusic(int resource, int loop)
	{
		// With volume 0 or no resource, any current music keeps playing or stays stopped.
		if (volume != 0 && resource != -1)
		{
            // Both players are closed before the new one starts, so only one track plays at a
            // time.
            releaseIdlePlayer();
            releaseMusic();
			loopCount = loop;
			musicPlayer = createAndPlay(resource, loop, volume);
			musicId = resource;
		}
	}

	public static void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				// Stops without closing, so resumeMusic can restart the same player later.
				musicPlayer.stop();
			}
			catch (Exception e) {}
		}
	}

	public static void releaseMusic()
	{
		closePlayer(musicPlayer);
		// musicId is reset to -1 so a later resume has nothing to rebuild.
		musicId = -1;
		musicPlayer = null;
	}

	private static void resumeMusic()
	{
		if (volume == 0 || musicPlayer == null) return;
		try
		{
            // A closed player cannot restart; it is rebuilt from the remembered id and loop count.
            if (musicPlayer.getState() == Player.CLOSED)
			{
				musicPlayer = createAndPlay(musicId, loopCount, volume);
                return;
            }
            musicPlayer.start();
        }
		catch (Exception e) {}
	}

	public static void setVolume(int volume)
	{
		GameScreen.volume = volume;
		if (volume == 0)
		{
			releaseMusic();
		}
		else
		{
			// Closing first moves the player to the CLOSED state, so resumeMusic rebuilds it and
			// applies the new volume level.
			closePlayer(musicPlayer);
			resumeMusic();
		}
	}

	private static Player createPlayer(int resource)
	{
		try
		{
			// Any failure, such as a missing resource or an unsupported type, gives null instead
			// of an exception.
			Player player = Manager.createPlayer(new ByteArrayInputStream(loadData(resource)), mimeTypes[getPlayerType()]);
			player.addPlayerListener(instance);
			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Player createAndPlay(int resource, int loop, int volume)
	{
		Player player = null;
		try
		{
            // If createPlayer returned null, getState throws, the catch swallows it, and null is
            // returned.
            if ((player = createPlayer(resource)).getState() != Player.PREFETCHED) player.prefetch();
			player.setLoopCount(loop);
            VolumeControl volCtrl = (VolumeControl)player.getControl("VolumeControl");
			// Scales volume steps to the 0 to 100 level range, so volume 3 gives level 60.
			if (volCtrl != null) volCtrl.setLevel(volume * 20);
            player.start();
        }
        catch (Exception e) {}
        return player;
    }
	
	/** index into mimeTypes of the audio format in use */
	private static int getPlayerType()
	{
		return 0;
	}

	private static void closePlayer(Player player)
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e) {}
		}
	}

	public static int getBottomInset()
	{
		// Only the portrait layout keeps a bar at the bottom; landscape draws commands over the
		// right side.
		return layoutMode == 0 ? 0 : barHeight;
	}

	private static String currentLanguageCode()
	{
		// Needs languageCodes, which initialize builds, and a language index below its length.
		return languageCodes[language];
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
	}

	public static void initialize()
	{
		GameMidlet.skipNextFrame();
		appProps = new String[21];

		// Nokia specific for OTA/OMJ format for resources
		try
		{
			// Resource "p" holds records of a one-byte property number, starting at 1, followed by
			// a UTF value; the read stops at end of stream.
			InputStream is = instance.getClass().getResourceAsStream("p");
			if (is != null)
			{
				DataInputStream dis = new DataInputStream(is);
				try
				{
					while (true)
					{
						int property = dis.readByte();
						appProps[property - 1] = dis.readUTF();
					}
				}
				catch (EOFException ee)
				{
					dis.close();
				}
			}
		}
		catch (Exception ee)
		{}
		
		// try overwriting with added OTA app properties
		for (int i = 1; i < 21; i++)
		{
			// Application descriptor entries numbered 1 to 20 replace values read from the file.
			String value = GameMidlet.getInstance().getAppProperty("DCHOC-" +i);
			if (value != null) appProps[i - 1] = value;
		}

		// Nokia specific end

		imageCache = new Hashtable();
		stringCache = new Hashtable();
		
		Vector v = new Vector();
		// count languages
		int i = 0;
		// Each pass reads string ids 0, 1 and 78 for language i, then checks whether file
		// "l<i+1>_0" exists to decide whether another language follows.
		do
		{
			setLanguage(i);
			v.addElement(loadString(0));
			v.addElement(loadString(1));
			v.addElement(loadString(78));
			i++;
		}
		while (loadResource("l" + i + "_0"));

		// The vector holds three strings per language, in the order the do-loop added them.
		languages = new String[i][2];
		languageCodes = new String[i];
		int k = 0;
		int language = 0;
		for (i = 0; i < languages.length; i++)
		{
			languages[i][0] = (String)v.elementAt(k++);
			languageCodes[i] = (String)v.elementAt(k++);
			// Property 7 names the starting language by its code; with no match, language 0 is
			// used.
			if (languageCodes[i].equals(appProps[6]))
			{
				language = i;
			}
			languages[i][1] = (String)v.elementAt(k++);
		}
		setLanguage(language);
		
		overrides = new Hashtable();
		try
		{
			// The overrides table is still empty here, so this read itself is not remapped. The
			// stream holds entries of a code, a source id and a target id.
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(loadData(0x0007000D)));
			try
			{
				while (true)
				{
					String code = din.readUTF();
					if ("void".equals(code))
					{
						// A "void" code turns remapping off entirely by nulling the table.
						overrides = null;
						break;
					}
					int from = din.readInt();
					int to = din.readInt();
					overrides.put(code + from, new Integer(to));
				}
			}
			catch (EOFException e)
			{}
			din.close();
		}
		catch (Exception e)
		{}
		
		menuItems = new Hashtable();
		leftCommandId = rightCommandId = -1;
		menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Two pixels of padding plus room for the icon background; a 12-pixel font gives 18.
		barHeight = 2 + menuFont.getHeight() + /*top/bottom icon background padding=*/2 + 2;
	}

	public static void setMenuBar(TextRenderer menuBar)
	{
		textRenderer = menuBar;
		if (textRenderer != null)
		{
			int h = textRenderer.getLineHeight() + /*top/bottom icon background padding=*/2 + 2;
			// The bar only grows, so it always fits the taller of the font and the renderer line.
			if (h > barHeight) barHeight = h;
		}
	}

	private static void drawBottomSoftKeys(Graphics g)
	{
		int x = 0, y = 0;
		int clipWidth = instance.getWidth();
		int clipHeight = instance.getHeight();
		// Clip is reset to the whole screen because midlet painting may have left a smaller one.
		g.setClip(0, 0, clipWidth, clipHeight);
		int textY = clipHeight - 2;
		
		g.setFont(menuFont);

		if (leftCommandId != -1)
		{
			if (leftIcon != null)
			{
				// The icon is placed with a top anchor at textY minus its height, so its bottom
				// edge sits two pixels above the screen bottom.
				g.drawImage(leftIcon, 2, textY - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			if (textRenderer != null)
			{
				textRenderer.drawString(g, leftLabel, 2, textY, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				// black outline, white text
				x = 2;
				y = textY - 1;
				g.setColor(0x000000);
				g.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);
				// Drawing at four offsets around x+1,y in black, then in white at the centre,
				// gives a one-pixel outline.
				g.drawString(leftLabel, x + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftLabel, x + 2, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftLabel, x + 1, y + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xFFFFFF);
				g.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if (rightCommandId != -1)
		{
			if (rightIcon != null)
			{
				g.drawImage(rightIcon, clipWidth - 2 - rightIcon.getWidth(), textY - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			if (textRenderer != null)
			{
				x = clipWidth - 2 - textRenderer.measureWidth(rightLabel);
				textRenderer.drawString(g, rightLabel, x, textY, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				x = clipWidth - 2;
				y = textY - 1;
				g.setColor(0x000000);
				g.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xFFFFFF);
				g.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	private static void drawTopSoftKeys(Graphics g)
	{
		int x = 0, y = 0;
		int clipWidth = instance.getWidth();
		int clipHeight = instance.getHeight();
		g.setClip(0, 0, clipWidth, clipHeight);
		
		g.setFont(menuFont);

		int cmdId = rightCommandId;
		Image icon = rightIcon;
		String label = rightLabel;

		// right command goes to the top right corner
		if (cmdId != -1)
		{
			if (icon != null)
			{
				// Command 9's icon is turned 90 degrees with the platform DirectGraphics API to
				// suit the sideways layout.
				if (cmdId == 9)
				{
					// this command's icon is drawn rotated
					DirectGraphics gd;
					gd = DirectUtils.getDirectGraphics(g);
					gd.drawImage(icon, clipWidth - 2, 2, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_90);
				}
				else // no rotation
				{
					g.drawImage(icon, clipWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
				}
			}
			else
			if (textRenderer != null)
			{
				textRenderer.drawString(g, label, clipWidth - 2  - textRenderer.measureWidth(label), 2, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				x = clipWidth - 2 - 1;
				y = 1;
				g.setColor(0x000000);
				g.drawString(label, x - 1, y + 2, Graphics.TOP | Graphics.RIGHT);
				g.drawString(label, x, y + 1, Graphics.TOP | Graphics.RIGHT);
				g.drawString(label, x + 1, y + 2, Graphics.TOP | Graphics.RIGHT);
				g.drawString(label, x, y + 3, Graphics.TOP | Graphics.RIGHT);
				g.setColor(0xFFFFFF);
				g.drawString(label, x, y + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}

		// left command goes to the bottom right corner
		if (leftCommandId != -1)
		{
			int textY = clipHeight - 2;
			if (leftIcon != null)
			{
				g.drawImage(leftIcon, clipWidth - 2 - leftIcon.getWidth(), textY - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			if (textRenderer != null)
			{
				textRenderer.drawString(g, leftLabel, clipWidth - 2 - textRenderer.measureWidth(leftLabel), textY, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				x = clipWidth - 2;
				y = textY - 1;
				g.setColor(0x000000);
				g.drawString(leftLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(leftLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(leftLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xFFFFFF);
				g.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** Checks for a changed screen size, then repaints the screen at once. */
	public static void repaintScreen()
	{
		// The first call only records the size, so startup never counts as a rotation.
		if (lastWidth == 0 && lastHeight == 0)
		{
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
		}
		else if (lastWidth != instance.getWidth() || lastHeight != instance.getHeight())
		{
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
			if (lastWidth < lastHeight)
			{
				layoutMode = 1;
				// The portrait switch calls setState(1) and clears the notice only on the first
				// change after a landscape one.
				if (uprightNotice)
				{
					midlet.setState(1);
					uprightNotice = false;
				}
			}
			else
			{
				uprightNotice = true;
				midlet.setState(0);
				// The notice is wrapped to five sixths of the new width, narrower than the
				// first-paint wrap in drawUprightNotice.
				noticeLines = wrapText(formatText(loadString(148), new String[] { loadString(2) }), lastWidth - (lastWidth / 6), menuFont);
				layoutMode = 0;
				splitWidth = instance.getWidth() / 4 * 3;
			}
		}
		repainting = true;
		instance.repaint();
		// serviceRepaints makes paint run now, while repainting is still true.
		instance.serviceRepaints();
		repainting = false;
	}

	public final void paint(Graphics g)
	{
		// Repaints asked for by the system are ignored; the game loop draws through repaintScreen.
		if (!repainting) return;
		if (uprightNotice)
		{
			drawUprightNotice(g);
		}
		else
		{
			if (layoutMode != 1)
			{
				// landscape: game drawn into a buffer, the rest filled with background tiles
				if (offscreenBuffer == null)
				{
					// Sized from splitWidth at creation and not rebuilt if the layout changes
					// later.
					offscreenBuffer = Image.createImage(splitWidth, instance.getHeight());
				}
				midlet.paint(offscreenBuffer.getGraphics());
				if (tileImages == null)
				{
					bufferX = bufferY = 0;
					tileImages = new Image[4];
					// Only slot 3 is created: a strip for the width left of splitWidth,
					// designHeight tall, placed at the right edge.
					tileImages[3] = Image.createImage(instance.getWidth() - splitWidth, designHeight());
				}
				g.setClip(0, 0, instance.getWidth(), instance.getHeight());
				g.drawImage(offscreenBuffer, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < tileImages.length; i++)
				{
					if (tileImages[i] == null) continue;
					// Each tile is repainted by the midlet on every frame before it is copied to
					// the screen.
					midlet.paintBackground(tileImages[i].getGraphics(), tileImages[i].getWidth(), tileImages[i].getHeight());
					int x = 0, y = 0;
					if (i == 1) y = getHeight() - tileImages[i].getHeight();
					else if (i == 2) y = bufferY;
					else if (i == 3)
					{
						x = getWidth() - tileImages[i].getWidth();
						y = bufferY;
					}
					g.drawImage(tileImages[i], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				midlet.paint(g);
			}
			if (layoutMode == 0) drawTopSoftKeys(g); else drawBottomSoftKeys(g); // Nokia style
		}
	}

	private static void drawUprightNotice(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, lastWidth, lastHeight);
		g.setColor(0x000000);
		g.setFont(menuFont);

		if (noticeLines == null)
		{
			noticeLines = wrapText(formatText(loadString(148), new String[] { loadString(2) }), lastWidth - (lastWidth / 8), menuFont);
		}

		// Centers the text block vertically; a 240-pixel height with 3 lines of a 12-pixel font
		// starts at 120-18=102.
		int y = lastHeight / 2  - noticeLines.length * menuFont.getHeight() / 2;
		for (int i = 0; i < noticeLines.length; i++)
		{
			int x = lastWidth / 2 - menuFont.stringWidth(noticeLines[i]) / 2;
			g.drawString(noticeLines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += menuFont.getHeight();
		}
	}

	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/** Passes key events on: 0 pressed, 1 released, 2 repeated, 3 soft key command. */
	public final void keyPressed(int keyCode)
	{
		releaseAllKeys(3);
		if (uprightNotice) return;

		// The array grows by one slot when full, so any number of held keys fits.
		heldKeyTop++;
		if (heldKeyTop >= heldKeys.length)
		{
			int[] old;
			heldKeys = new int[(old = heldKeys).length + 1];
			System.arraycopy(old, 0, heldKeys, 0, old.length);
		}
		heldKeys[heldKeyTop] = keyCode;

		// soft keys send their assigned commands
		if (keyCode == KEY_SOFT_LEFT)
		{
			// Soft keys send the assigned command id with type 3 instead of the raw key code; with
			// no command they are dropped.
			if (leftCommandId != -1) midlet.onKeyEvent(leftCommandId, 3);
			return;
		}
		if (keyCode == KEY_SOFT_RIGHT)
		{
			if (rightCommandId != -1) midlet.onKeyEvent(rightCommandId, 3);
			return;
		}
		
		midlet.onKeyEvent(keyCode, 0);
	}

	public final void keyReleased(int keyCode)
	{
		if (uprightNotice) return;

		// remove all entries of this key from the held keys
		int i;
		int hole = 0;
		// Counts matches in hole and copies the entry hole places ahead into slot i; releasing B
		// from A,B,C leaves A,C with heldKeyTop 1.
		for (i = 0; i <= heldKeyTop; i++)
		{
			if (heldKeys[i] == keyCode) hole++;
			if (i + hole <= heldKeyTop) heldKeys[i] = heldKeys[i + hole];
		}
		heldKeyTop -= hole;

		// Soft keys send their command on press only, so their release is not passed on.
		if (keyCode == KEY_SOFT_LEFT) return;
		if (keyCode == KEY_SOFT_RIGHT) return;
		
		midlet.onKeyEvent(keyCode, 1);
	}

	public final void keyRepeated(int keyCode)
	{
		if (uprightNotice) return;

		if (keyCode == KEY_SOFT_LEFT) return;
		if (keyCode == KEY_SOFT_RIGHT) return;
		
		midlet.onKeyEvent(keyCode, 2);
	}

	public static int mapGameKey(int keyCode)
	{
		// Digit, star and pound codes pass through unchanged; other keys map by game action to the
		// keypad digit for that direction.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) return keyCode;
		int gameAction = 0;
		try
		{
			gameAction = instance.getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		if (gameAction != 0)
		{
			int key = 0;
			if (gameAction == Canvas.FIRE) key = Canvas.KEY_NUM5;
			else if (gameAction == Canvas.UP) key = Canvas.KEY_NUM2;
			else if (gameAction == Canvas.LEFT) key = Canvas.KEY_NUM4;
			else if (gameAction == Canvas.DOWN) key = Canvas.KEY_NUM8;
			else if (gameAction == Canvas.RIGHT) key = Canvas.KEY_NUM6;
			return key;
		}
		// Keys with no game action, or where getGameAction throws, give 0.
		return 0;
	}

	public static void setLanguage(int language)
	{
		GameScreen.language = language;
		// Cached strings belong to the old language, so they are dropped.
		stringCache.clear();
	}

    public static int getLanguage()
    {
        return language;
    }

    public static String[][] getLanguageTable()
    {
        return languages;
    }

	public static void putMenuItem(int command, int label, Image icon, int priority)
	{
		// Commands must stay below 0x1000000 or their keys would clash with the other tags.
		menuItems.put(new Integer(0x0000000 | command), new Integer(label));
		// The label text is loaded now in the current language and is not reloaded if the language
		// changes later.
		menuItems.put(new Integer(0x1000000 | command), loadString(label));
		if (icon != null) menuItems.put(new Integer(0x2000000 | command), icon);
		menuItems.put(new Integer(0x3000000 | command), new Integer(priority));
	}

	/** softKey: 0 chooses by priority, 1 left, any other right */
	public static void setSoftKey(int command, int softKey)
	{
		String label = (String)menuItems.get(new Integer(0x1000000 | command));
		Image icon = (Image)menuItems.get(new Integer(0x2000000 | command));
		// putMenuItem must have been called for this command first, or the unboxing of a missing
		// priority throws.
		int priority = ((Integer)menuItems.get(new Integer(0x3000000 | command))).intValue();

		boolean onLeft = true;
		
		if (softKey == 0)
		{
			int displacedCmd = -1;
			// priorities 0 and 1 belong on the left soft key
			if (priority == 0 || priority == 1)
			{
				if (leftCommandId != -1)
				{
					// A lower priority value wins the left key and pushes the current one aside;
					// otherwise the new command goes right.
					if (priority < leftPriority) displacedCmd = leftCommandId; else onLeft = false;
				}
			}
			else
			{
				// Other priorities take an empty right key, or displace a right command of lower
				// value; otherwise they fall back to the left.
				if (rightCommandId == -1) onLeft = false;
				else if (priority > rightPriority)
				{
					displacedCmd = rightCommandId;
					onLeft = false;
				}
			}
			if (displacedCmd != -1)
			{
				// move the displaced command to the other soft key
				clearSoftKeys();
				// Soft key 3 means right here, so the displaced command lands opposite the new
				// one.
				if (onLeft) setSoftKey(displacedCmd, 3); else setSoftKey(displacedCmd, 1);
			}
		}
		else if (softKey != 1)
		{
			onLeft = false;
		}
		
		if (onLeft)
		{
			leftCommandId = command;
			leftIcon = icon;
			leftLabel = label;
			leftPriority = priority;
		}
		else
		{
			rightCommandId = command;
			rightIcon = icon;
			rightLabel = label;
			rightPriority = priority;
		}
	}

	public static void setMenuLabel(int command, String literal)
	{
		menuItems.put(new Integer(0x1000000 | command), literal);
		// Updates a label already on screen as well as the stored entry.
		if (leftCommandId == command) leftLabel = literal;
		if (rightCommandId == command) rightLabel = literal;
	}

	public static void clearSoftKeys()
	{
		leftCommandId = -1;
		leftIcon = null;
		leftLabel = null;
		
		rightCommandId = -1;
		rightIcon = null;
		rightLabel = null;
	}

	private static String[] wrapText(String text, int width, Font font)
	{
	    int start = 0;
	    int end = 0;
	    int textLen = text.length();
		Vector v = new Vector();

	    // Empty text still yields one empty line, so callers always get at least one.
	    if (text.length()==0) v.addElement(text);
	    while (end < textLen)
	    {
	        // lines are separated by the two characters '\' and 'n'
	        if ((end = text.indexOf("\\n", start)) == -1) end = textLen;
	        boolean lineDone = false;
	        while (!lineDone)
	        {
	            int k = start;
	            int lineWidth = 0;
	            int last = -1;
	            // Adds character widths until the limit is reached; last records the index just
	            // past the latest space.
	            while (lineWidth < width && k < end)
	            {
		            char c = text.charAt(k);
		            lineWidth += font.charWidth(c);
		            k++;
		            if (c == ' ') last = k;
	            }
	            // With 6-pixel characters and width 20, "ab cd" stops at c with 24 pixels, breaks
	            // at the space to give "ab", then gives "cd".
	            if (k == end && lineWidth <= width)
	            {
	                lineDone = true;
	            }
	            else if (last != -1)
	            {
	                // break at the last space
	                k = last - 1;
	            }
	            else
	            {
	                // With no space, the character that overflowed is moved to the next line.
	                k--;
	            }
	            v.addElement(text.substring(start, k));
	            if (lineDone && k < textLen)
	            {
	                // skip the line separator
	                k += 2;
	            }
	            else if (last != -1)
	            {
	                // skip the space
	                k++;
	            }
	            start = k;
	        }
	    }
		String[] lines = new String[v.size()];
		for (int i = 0; i < lines.length; i++)
		{
        	lines[i] = (String)v.elementAt(i);
        }
	    return lines;
	}

	/** Releases all held keys when called with 0. */
	public static void releaseAllKeys(int reason)
	{
		// Only reason 0 does anything; each held key gets a release event, then the stack is
		// emptied.
		if (reason == 0)
		{
			for (int i = 0; i <= heldKeyTop; i++)
			{
				midlet.onKeyEvent(heldKeys[i], 1);
			}
			heldKeyTop = -1;
		}
	}

	public static void releaseIdlePlayer()
	{
    	closePlayer(idlePlayer);
    	idlePlayer = null;
    }

    public static TrialScreen getSettings()
    {
    	if (settings == null) settings = new TrialScreen();
        return settings;
    }

    public static ScoreBoard createScoreBoard()
    {
        return new ScoreBoard();
    }

	/** reading resources from the jar */
	public static String loadString(int resource)
	{
		String string = null;
		// -1 means no string and -2 means an empty one; neither reads a file.
		if (resource == -1) return null;
		if (resource == -2) return "";
		string = (String)stringCache.get(new Integer(resource));
		if (string == null)
		{
			try
			{
				int fileId = (resource >>> 16);
				int blockId = resource & 0xFFFF;
				loadResource("l" + language + "_" + fileId);
				byte[] data = readResourceBlock(blockId);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				string = dis.readUTF();
				dis.close();
			}
			catch (Exception e)
			{}
			// Failed reads return null and are not cached, so they are retried on the next call.
			if (string != null) stringCache.put(new Integer(resource), string);
		}
		return string;
	}

	public static String formatText(String string, String[] parameters)
	{
		try
		{
		    // replace parameters
		    if (parameters.length == 1)
		    {
		    	// A single parameter fills "%U"; several fill "%0U", "%1U" and so on, so "Score
		    	// %0U of %1U" with 3 and 5 becomes "Score 3 of 5".
		    	string = replaceFirst(string, "%U", parameters[0]);
		    }
		    else
		    {
		    	for (int i = 0; i<parameters.length; i++)
		    	{
		    		string = replaceFirst(string, "%" +i +"U", parameters[i]);
				}
		    }
		}
		catch (Exception e) {}
	    return string;
	}

	private static String replaceFirst(String s, String what, String byWhat)
	{
		int i;
	    if ((i = s.indexOf(what))>=0)
	    {
	    	// Only the first occurrence is replaced.
	    	s =	        s.substring(0, i) + byWhat + s.substring(i + what.length());
	    }
	    return s;
	}

    public static String getAppProperty2(int property)
    {
    	// Property numbers start at 1.
    	return appProps[property - 1];
    }

    public static void clearCaches()
    {
		imageCache.clear();
		stringCache.clear();
		// Forgetting the loaded file forces the next lookup to read it from the jar again.
		loadedName = null;
		resourceData = null;
    }

	// Nokia specific for resources
	private static boolean loadResource(String filename)
	{
		boolean result = false;
		// Asking for the file already held returns at once, so lookups that stay within one file
		// are cheap.
		if (filename.equals(loadedName))
		{
			result = true;
		}
		else
		{
			GameMidlet.skipNextFrame();
			// The old data is dropped first, so a failed load leaves no file marked as held.
			loadedName = null;
			resourceData = null;
			try
			{
				// read header
				switch (resourceMode)
				{
					case RESOURCES_JAVA:
						resourceData = new byte[4];
						InputStream is = instance.getClass().getResourceAsStream(filename);
						if (is != null)
						{
							// The first four bytes give the whole file size, header included, as a
							// big-endian int.
							is.read(resourceData, 0, 4);
							int size = readIntAt(0);
							int src = 4;
							resourceData = new byte[size];
							// Reading restarts at offset 4, so bytes 0 to 3 of the new buffer stay
							// zero; offsets that follow count from the file start.
							while (src < size)
							{
								src += is.read(resourceData, src, size - src);
							}
							is.close();
							loadedName = filename;
							result = true;
						}
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	private static byte[] readResourceBlock(int id)
	{
		int length = resourceData.length;
		// Offset 4 holds the block count and offset 8 onward a table of block start offsets, four
		// bytes each.
		int count = readIntAt(4);
		int pos = readIntAt(8 + id * 4);
		int size;
		if (id == count - 1)
		{
			// Each block ends where the next one starts, and the last ends at the end of the file;
			// with 3 blocks, block 1 runs from the offset at 12 to the offset at 16.
			size = length - pos; // last block
		}
		else
		{
			size = readIntAt(8 + (id * 4) + 4) - pos;
		}
        byte[] data = new byte[size];
		System.arraycopy(resourceData, pos, data, 0, size);
		return data;
	}

	private static int readIntAt(int offset)
	{
		// Big-endian, the same byte order DataInputStream uses.
		return (resourceData[offset] & 0xFF) << 24 |
				(resourceData[offset + 1] & 0xFF) << 16 |
				(resourceData[offset + 2] & 0xFF) << 8 |
				(resourceData[offset + 3] & 0xFF);
	}

	public static void saveRecord(String name, byte[] data)
	{
		GameMidlet.skipNextFrame();
		if (saveDisabled) return;
        // Null data deletes the whole store.
        if (data == null) try
		{
            RecordStore.deleteRecordStore(name);
        }
		catch (Exception e)
		{
		}
        if (data != null)
		{
            try
			{
				// the old record stays until the new one is written over it
				RecordStore store = RecordStore.openRecordStore(name, true);
                // The record is added in a new store and overwritten at id 1 otherwise, so the
                // store keeps a single record.
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            }
			catch (Exception e)
			{
            }
        }
    }

	public static void saveRecordWithFlag(String name, byte[] data, int saveFlag)
	{
		GameMidlet.skipNextFrame();
		// Flag 1 saves even while saving is off.
		if (saveDisabled && saveFlag != 1) return;
        try
		{
            // The store is deleted and rebuilt, so the data becomes record 1 of a fresh store.
            RecordStore.deleteRecordStore(name);
        }
		catch (Exception e)
		{
		}
        if (data != null)
		{
            try
			{
				RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
			catch (Exception e)
			{
            }
        }
    }

	public static void setSaveDisabled(boolean enabled)
	{
		// The argument means enabled, so passing true turns saving on.
		saveDisabled = !enabled;
	}

	public static int getVolume()
	{
		return volume;
	}


}
