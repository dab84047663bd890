/*
 * Runs the game as a state machine of numbered screens: currentScreen picks what updateGame
 * advances each tick, what paint draws and where onKeyEvent sends input. changeScreen only records
 * targetScreen. updateGame then calls stepTransition on each tick, loading assets in 5 percent
 * chunks, until runScreenAction builds the target's dialog or MenuLayout, makes it current, and
 * sets its soft keys and music. Key presses and menu commands are folded into the inputFlags bit
 * set, which the screen code reads and clears. Statistics from each run are checked against
 * levelTable to unlock levels. Settings, progress and the best replay are written to the
 * "jumpset", "jumpgam" and "jumpgho" records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so one game runs per process. The only instance fields are keyHeld
 * and keyReleased, which onKeyEvent and updateGame use together to keep a quick tap of the select
 * key visible for one logic tick.
 */
public class DCJump extends GameMidlet
{

    /**
     * Seeded from the clock by the static initializer and advanced only by nextRandom.
     */
    private static int rngState;
    /**
     * Cache from resource ID (boxed Integer) to the short[] returned by Sprite.loadData, filled by
     * loadShortArray and emptied by resetScreenState so later loads read the data again.
     */
    private static Hashtable shortArrayCache;
    /**
     * Created at step 0 of initSprites. On screen 40, once the run-end state has lasted 2 s, paint
     * plays it when the score beats 60 percent of the top score, and jumpSprite otherwise.
     */
    public static Sprite ghostSprite;
    public static Sprite jumpSprite;
    /**
     * Comes from GameScreen.getLanguageTable. Column 0 of each row is listed on the language
     * screens 118 and 119, and column 1 becomes the menu label on 118. A length of 1 lets
     * loadSaveData skip the language screen.
     */
    public static String labelTable[][];
    /**
     * Every sprite made by loadSpriteSet is added here so resetScreenState can release them all
     * together.
     */
    private static Vector loadedSprites;
    private static Hashtable imageCache;
    /**
     * Eight frame pieces for dialogs, loaded at loading phase 50. drawDialogArea tiles [5], [6],
     * [7] and [0] as the left, right, top and bottom edges and draws [3], [4], [1] and [2] as
     * corners. dialogPadding sizes itself from [1].
     */
    private static Sprite hudSprites[];
    /**
     * Bit set of input. A press of game key 50, 52, 54 or 56 sets a held bit (4, 1, 2 or 8) plus a
     * latched bit (0x10, 0x40, 0x80 or 0x20); release clears only the held bit. Latched bits stay
     * set until a screen clears them or changeScreen zeroes the whole set. Commands set 0x100
     * (confirm), 0x200, 0x400 (pause), 0x800, 0x1000 and higher bits.
     */
    public static int inputFlags;
    /**
     * Loaded from string 34 when a menu layout is built, and used by getString to format numbers.
     * It is null until then.
     */
    private static String helpText;
    private static int cheatCode;
    /**
     * While set, scores are not submitted, game data is not saved, progress is saved as zeros, and
     * every level's art and text are shown as unlocked.
     */
    public static boolean cheatEnabled;
    /**
     * With cheats on, the '*' game key sets this and '#' clears it, but only on play screens 40
     * and 43.
     */
    public static boolean fastForward;
    /**
     * Total of the frame times passed to updateGame, never reset in this class.
     */
    public static long elapsedTime;
    /**
     * Replay bytes of the best run. They are loaded from "jumpgho", replaced by submitScore on a
     * new top score, and given to GameView.loadReplay at the start of each run.
     */
    public static byte ghostData[];
    /**
     * Increments without bound; only its low three bits are used, to pick one of the eight
     * slotBuffers.
     */
    private static int cacheIndex;
    /**
     * Eight reusable 4-int results for findFrameOffsets. A returned array is overwritten eight
     * calls later, so callers must read it before making more calls.
     */
    private static int slotBuffers[][] = new int[8][4];
    /**
     * Marks each screen ID ever committed by runScreenAction, and is saved with progress.
     */
    private static boolean unlockedScreens[] = new boolean[130];
    /**
     * Entry 0 records that screen 123 has been shown once. The 1008 action and the level browser
     * route through 123 only while it is false.
     */
    private static boolean achievedFlags[] = new boolean[4];
    /**
     * Indexed by screen minus 60 for screens 60 and 61: [0] is a text ID for the default dialog,
     * [1] is the screen to open after that dialog is confirmed (60 goes to 40, 61 goes to 120).
     */
    private static final int menuOptions[][] = {
        {
            -1, 40
        }, {
            -1, 120
        }
    };
    /**
     * Lifetime counters, saved with progress: [0] and [1] from GameView's bump and flip counts,
     * [2] bonuses, [3] hits, [4] total distance, [5] distance on screen 40 in the current run, [6]
     * runs ending without a crash, and [7], [8], [9] finished matches with 2, 3 and 4 players.
     */
    private static int statCounters[] = new int[10];
    /**
     * Becomes true at the first bonus of a run. Until then accumulateStats adds each tick count to
     * penalty, so penalty measures the stretch before the first bonus.
     */
    private static boolean perfectRun;
    private static int penalty;
    /**
     * Bumps and flips counted only on screen 40 during the current run; the result dialog on
     * screen 41 shows both.
     */
    public static int totalBumps;
    private static int totalFlips;
    /**
     * Left [0] and right [1] arrows on screens 124 and 125. A press sets the arrow's frame to 0 so
     * it replays its animation from the start.
     */
    private static Sprite buttonSprites[];
    /**
     * Placeholder art shown on screen 124 for levels that are still locked.
     */
    private static Sprite defaultSprite;
    private static Sprite activeSprite;
    /**
     * Level whose unlock dialog screen 33 shows, taken from findNextUnlocked.
     */
    private static int targetIndex;
    /**
     * Screen to open once every pending unlock dialog has been confirmed; resetLevelStats sets it
     * back to -1.
     */
    private static int pendingScreen = -1;
    /**
     * Level shown on screen 124. Left and right wrap it within 0 to levelTable.length - 1.
     */
    private static int levelIndex;
    /**
     * One row per level: [0] unlock condition type (0 to 8, see canUnlockLevel), [1] target value,
     * [2] title text ID, [3] condition text ID, [4] art resource, [5] art frame, [6] text shown
     * once unlocked. For type 8 the target is divided by 1000 for display, so 15000 shows as 15.
     */
    private static final int levelTable[][] = {
        {
            6, 1000, 106, 121, 0x5000e, 0, 126
        }, {
            6, 4000, 107, 121, 0x5000e, 1, 127
        }, {
            0, 5, 108, 124, 0x50014, 0, 128
        }, {
            8, 15000, 109, 123, 0x50014, 1, 129
        }, {
            1, 1, 110, 116, 0x50018, 0, 130
        }, {
            2, 3, 111, 117, 0x50018, 1, 131
        }, {
            3, 5, 112, 118, 0x5001c, 0, 132
        }, {
            5, 500, 113, 120, 0x5001c, 1, 133
        }, {
            4, 2000, 114, 119, 0x5001e, 0, 134
        }, {
            7, 150000, 115, 125, 0x5001e, 1, 135
        }
    };
    /**
     * Per level: 0 locked, 1 condition met with a banner pending, 2 waiting for its unlock dialog,
     * 3 announced. loadSaveData turns any nonzero saved value into 3.
     */
    private static int levelStatus[] = new int[levelTable.length];
    /**
     * For each of 29 levels, up to four values that loadLevelData derives from the level and slot
     * numbers, kept within 0 to 19.
     */
    private static int tileAlpha[][] = new int[29][4];
    /**
     * Three difficulty rows chosen on screen 125 through stateCounters[13]. Confirming copies a
     * row into gaugeValues[0..3], and buildScreenLayout maps each value to one of six bar images.
     */
    public static final int difficultyTable[][] = {
        {
            50, 80, 30, 25
        }, {
            50, 40, 80, 30
        }, {
            40, 60, 30, 100
        }
    };
    /**
     * Nine HUD sprites, loaded in proportion to the loading step. drawHud uses [3] and [4] for the
     * progress bar and its end, [5] for threshold ticks, [1] and [2] for the player's and the
     * other markers, [0] once past the end, [6] for the score panel, [7] for digits and [8] for
     * the fast-motion digit.
     */
    private static Sprite gaugeSprites[];
    /**
     * Score that maps to the full screen width on the progress bar. initSprites derives it from
     * scoreThresholds.
     */
    private static int gaugeMax;
    /**
     * Only row 4 is read. [0] is 1 while a banner shows, [2] is milliseconds since the banner
     * started, and [3] is the score last seen while no banner was up.
     */
    private static int bonusTimers[][] = new int[5][4];
    private static String bonusLines[];
    /**
     * Row 0 holds ascending score thresholds; row 1 holds the banner text ID shown when each
     * threshold is passed.
     */
    private static int scoreThresholds[][];
    /**
     * Screen being loaded, or -1 when no change is pending. While it is set, updateGame runs only
     * the transition and onKeyEvent only records flags.
     */
    private static int targetScreen;
    private static int currentScreen;
    /**
     * Screen that was active when the pause screen 115 was requested. returnAltScreen holds the
     * target that was pending then (-1 if none), so action 1005 can resume a change cut off
     * mid-load.
     */
    private static int returnScreen;
    private static int returnAltScreen;
    private static Image menuIcons[];
    /**
     * True when the settings screen reports type 4. In demo mode nothing is saved and loadGameData
     * skips reloading level data.
     */
    public static boolean isDemo;
    public static long nowMillis;
    public static long lastTickMillis;
    /**
     * Raw milliseconds since the last logic tick; updateGame also passes it to the layout update.
     */
    public static int frameDelta;
    public static int screenStartTime;
    /**
     * Cached layout per screen ID. It is rebuilt on demand and dropped in bulk when a rebuild is
     * requested or the language changes.
     */
    private static MenuLayout screenLayouts[] = new MenuLayout[130];
    /**
     * Screen to go back to from each screen, recorded the first time the screen is built (a stored
     * 0 counts as unset).
     */
    private static byte returnScreenMap[] = new byte[130];
    /**
     * Last highlighted row per screen, restored whenever the screen's layout is built again.
     */
    public static byte selectedRows[] = new byte[130];
    private static Hashtable imageArrayCache;
    public static Sprite backgroundSprites[];
    private static Image titleImage;
    private static Sprite logoSprite;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static String creditLines[];
    /**
     * Shared counters: [0] loading phase/percent, [1] nonzero once no language choice is needed,
     * [2] language index, [5] set to 2 on each change and decremented every tick, [6] screen to
     * open after the settings screen, [8] redraw-game-under-dialog flag, [9] rebuild request, [10]
     * and [12] the current player index, [13] difficulty row.
     */
    public static int stateCounters[] = new int[14];
    /**
     * Score of each player in a multi-player match, indexed by stateCounters[12].
     */
    public static int scoreRecords[] = new int[4];
    private static TextRenderer titleFont;
    public static TextRenderer mainFont;
    private static TextRenderer shadowFont;
    /**
     * Starts at 1 and is incremented when a full reset is confirmed on screen 101. It is saved
     * with progress.
     */
    private static int saveVersion;
    private static ScoreBoard scoreBoard;
    private static TrialScreen menuScreen;
    public static int currentMusic = -1;
    /**
     * 29 rows of 17 ints. The first 16 columns come from resource 0x20004, with column 15 reduced
     * by one; a "jumpgam" record overwrites all 17. Row 28 supplies the run parameters passed to
     * GameView.startRun.
     */
    public static int levelStats[][];
    /**
     * 17 saved ints. loadLevelData sets [0..3] to 99 and [4..6] to 0 as defaults; [0..3] hold the
     * chosen difficulty passed to startRun.
     */
    public static int gaugeValues[] = new int[17];
    private static int levelCount;
    private static int maxLevel;
    /**
     * Dialog opening progress from 0 to 600, advanced by advanceTimer. Contents are drawn and
     * accepted only at exactly 600.
     */
    public static int transitionProgress;
    public static MenuLayout currentLayout;
    public static Sprite dialogIcon;
    /**
     * Dialog [0] width, [1] height, [2] first text ID and [3] second text ID, set by the dialog
     * builders.
     */
    public static int dialogSize[] = new int[4];
    /**
     * Loading progress of a screen change, from 0 to 100 in steps of 5. 101 or more means loading
     * is finished or not running. paint shows a progress bar while it is below 101.
     */
    public static int transitionStep = 101;
    /**
     * Longest single-run score, used as progress toward type 6 levels and saved with progress.
     */
    private static int bestDistance = 0;
    public boolean keyHeld = false;
    public boolean keyReleased = false;
    private static int lastRank;
    private static int playerCount;
    /**
     * Screen that screen 123 opens when its command 7 is chosen.
     */
    public static int pendingChoice;
    /**
     * Text ID to String[]. A one-element entry holds the raw text; wrapTextLines replaces it with
     * the wrapped lines.
     */
    public static Hashtable textCache;

    static {
        // Truncating the clock to int still gives a different seed on each start.
        rngState = (int) System.currentTimeMillis();
        shortArrayCache = new Hashtable();
        loadedSprites = new Vector();
        imageCache = new Hashtable();
        new Vector();
    }

    /**
     * Handles cheat input for every key press. Each press shifts the previous code left by four
     * bits and puts (key - 48) & 0xf in the low nibble, so digit '2' (50) adds nibble 2 and '*'
     * (42) adds 10. Only the last eight presses remain in the int. Matching the sequence turns
     * cheats on and opens the cheat dialog screen 99.
     */
    static public void handleKey(int keyCode)
    {
        // the last eight digit keys pressed, one per nibble; the sequence 26376437 enables cheats
        cheatCode = (keyCode - 48 & 0xf) | cheatCode << 4;
        if(cheatCode == 0x26376437)
        {
            cheatEnabled = true;
            changeScreen(99);
        }
        if(cheatEnabled)
        {
            // On a play screen with cheats on, key '0' adds 1000 to the player's object entry at
            // offset 12.
            if(keyCode == 48 && (currentScreen == 40 || currentScreen == 43))
                GameView.objectData[GameView.objectIndex[GameView.playerIndex] + 12] += 1000;
            int gameKey;
            if((gameKey = GameScreen.mapGameKey(keyCode)) == 42 && (currentScreen == 40 || currentScreen == 43))
                fastForward = true;
            if(gameKey == 35 && (currentScreen == 40 || currentScreen == 43))
                fastForward = false;
        }
    }

    /**
     * Submits a score to board 0 and returns its rank. With cheats on the board is skipped and the
     * rank stays 20, so no replay is stored. Rank 1 captures the replay and saves it to "jumpgho",
     * except with cheats or in demo mode. The rank is kept in lastRank to choose the result dialog
     * text.
     */
    static private int submitScore(int score) {
        int rank = 20;
        if(!cheatEnabled)
            rank = scoreBoard.submitScore(0, new int[] {
                score
            });
        if(rank == 1)
        {
            ghostData = GameView.serializeReplay();
            if(ghostData != null && !cheatEnabled && !isDemo)
                GameScreen.saveRecordWithFlag("jumpgho", ghostData, 1);
        }
        return rank;
    }

    /**
     * Performs one loading chunk for targetScreen and returns true while more chunks remain.
     * Starting from 0 it runs 21 times (steps 0, 5, ..., 100) before reaching 105. Cases that set
     * transitionStep to 101 still add 5, and the result becomes false at once.
     */
    static private boolean stepTransition()
    {
        if(transitionStep < 101)
        {
            switch(targetScreen)
            {
            case 40:
            case 60:
                prepareScreen(3);
                break;

            case 43:
                prepareScreen(2);
                break;

            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                // The reel screens load their reels chunk by chunk until the spin reports
                // complete, which ends loading early.
                if(SlotReels.isSpinComplete())
                    transitionStep = 101;
                else
                    SlotReels.initReels(transitionStep);
                break;

            case 113:
                // Loading the main menu first frees the reels and resets the player counters, so
                // leftover match state cannot leak into the menu.
                if(transitionStep == 0)
                {
                    SlotReels.releaseReels();
                    stateCounters[12] = 0;
                    stateCounters[10] = 0;
                }
                Effects.preload(transitionStep);
                GameView.loadPanels(transitionStep);
                GameView.loadTreeFrames(transitionStep);
                break;

            default:
                transitionStep = 101;
                break;
            }
            // Step 0 of any transition stops music, so updateMusic can start the right track once
            // the screen is committed.
            if(transitionStep == 0)
            {
                if(currentMusic != -1)
                {
                    GameScreen.releaseMusic();
                    currentMusic = -1;
                }
                if(currentScreen != 1)
                    GameScreen.setSoftKey(9, 0);
            }
            transitionStep += 5;
        }
        return transitionStep < 101;
    }

    /**
     * Loads the play assets in chunk i for step transitionStep: mode 3 is used for screens 40 and
     * 60, mode 2 for 43. If GameView is already prepared, loading ends at once by setting
     * transitionStep to 101.
     */
    static public void prepareScreen(int i)
    {
        Effects.preload(transitionStep);
        if(!GameView.isReady())
        {
            refreshAssets(transitionStep);
            initSprites(i, transitionStep);
            // Entries of -1 are skipped by preloadImages, so their positions only keep the share
            // of IDs loaded per step the same.
            preloadImages(new int[] {
                -1, -1, 94, 95, 96, 97, 98, 99, 100, -1, 
                104, 56, 57, 58, 59, 60, 61, 62
            }, transitionStep);
            // Mode 2 also caches four sprite data sets on the last step, so the screen does not
            // read them later.
            if(i == 2 && transitionStep == 100)
            {
                loadShortArray(0x50009);
                loadShortArray(0x40054);
                loadShortArray(0x50006);
                loadShortArray(0x4004e);
                return;
            }
        } else
        {
            transitionStep = 101;
        }
    }

    /**
     * Receives input events: type 0 is a press, 1 a release, 2 is ignored after nothing, and 3 is
     * a command code in i. Presses and releases update the held and latched bits in inputFlags.
     * Commands set single bits. The event is then passed to the current screen's controller or
     * layout, but only when no screen change is pending.
     */
    public final void onKeyEvent(int i, int j)
    {
        int k;
        int l;
        MenuLayout sky;
        if(j == 0)
            handleKey(i);
        if(j == 2)
            return;
        k = GameScreen.mapGameKey(i);
        l = 0;
        if(j == 0)
        {
            switch(k)
            {
            case 50:
                l = 0x14;
                break;

            case 52:
                l = 0x41;
                break;

            // keyHeld records that the press arrived within the current tick. If the release
            // arrives before updateGame runs, 0x100 is kept until the end of that tick, so even a
            // very quick tap is seen once.
            case 53:
                l = 0x100;
                keyHeld = true;
                keyReleased = false;
                break;

            case 54:
                l = 0x82;
                break;

            case 56:
                l = 0x28;
                break;
            }
            inputFlags |= l;
        } else
        if(j == 1)
        {
            switch(k)
            {
            case 50:
                l = 4;
                break;

            case 52:
                l = 1;
                break;

            case 53:
                if(keyHeld)
                    keyReleased = true;
                else
                    l = 0x100;
                break;

            case 54:
                l = 2;
                break;

            case 56:
                l = 8;
                break;
            }
            inputFlags &= ~l;
        } else
        if(j == 3)
        {
            switch(i)
            {
            case 1:
                l = 0x100;
                break;

            case 2:
                l = 0x2000;
                break;

            case 5:
                l = 0x8000;
                break;

            case 7:
                l = 0x4000;
                break;

            // The pause command also stops music right away, before the pause screen is shown.
            case 9:
                l = 1024;
                GameScreen.releaseMusic();
                break;

            case 11:
                l = 0x10000;
                break;

            case 13:
                l = 4096;
                break;

            case 14:
                l = 2048;
                break;

            case 23:
            case 32:
                l = 512;
                break;
            }
            inputFlags |= l;
        }
        // During a transition, events only change flags. Layouts are being rebuilt then, so
        // routing to them could act on a half-built screen.
        if(targetScreen != -1)
            return;
        switch(currentScreen)
        {
        case 3:
            if(GameScreen.getAppProperty2(6) != null)
            {
                SmsScreen.pointerEvent(i, j);
                return;
            }
            break;

        case 4:
            scoreBoard.pointerEvent(i, j);
            return;

        // Without app property 5, screen 5 falls through and is handled by the settings screen
        // like screen 6.
        case 5:
            if(GameScreen.getAppProperty2(5) != null)
            {
                MenuController.handleKey(i, j);
                return;
            }
            // fall through

        case 6:
            menuScreen.pointerEvent(i, j);
            return;
        }
        // Screens with a cached layout take the event first. On the language list 118, the menu
        // label then shows column 1 of the highlighted language row.
        if((sky = screenLayouts[currentScreen]) != null)
        {
            sky.keyEvent(i, j);
            if(currentScreen == 118)
                GameScreen.setMenuLabel(0, labelTable[selectedRows[currentScreen]][1]);
            return;
        }
        if(currentLayout != null)
            currentLayout.keyEvent(i, j);
    }

    /**
     * Run at loading phase 60, before level data loads at phase 70, because loadLevelData reads
     * isDemo.
     */
    private static final void loadHelpers()
    {
        scoreBoard = GameScreen.createScoreBoard();
        menuScreen = GameScreen.getSettings();
        isDemo = menuScreen.getScreenType() == 4;
    }

    /**
     * Builds the intro menu when app property 5 is set. Setting transitionStep to 1, 50 and then
     * 100, each followed by a repaint, makes paint show a progress bar while the strings and icons
     * load. It ends at 101 so paint returns to normal. The icons are kept in menuIcons until the
     * menu finishes.
     */
    private static final void loadIntroScreen()
    {
        if(GameScreen.getAppProperty2(5) == null)
            return;
        GameScreen.clearSoftKeys();
        GameScreen.releaseMusic();
        transitionStep = 1;
        GameScreen.repaintScreen();
        String s[] = {
            GameScreen.loadString(66), GameScreen.loadString(68), GameScreen.loadString(64), GameScreen.loadString(63)
        };
        String s1[] = {
            GameScreen.loadString(67), GameScreen.loadString(69), GameScreen.loadString(65), GameScreen.loadString(93)
        };
        if(menuIcons == null)
            menuIcons = (new Image[] {
                GameScreen.loadImage(0x10003), GameScreen.loadImage(0x10004), GameScreen.loadImage(0x10005), null
            });
        transitionStep = 50;
        GameScreen.repaintScreen();
        MenuController.initMenu(s, null, s1, menuIcons);
        transitionStep = 100;
        GameScreen.repaintScreen();
        transitionStep = 101;
    }

    /**
     * Reacts to a state code from the framework: 2 restarts loading on screen 0, 4 requests a full
     * layout rebuild and a redraw, 0 resets menu animation and requests the pause screen, 1 only
     * resets the animation, and 5 opens the settings screen with the main menu 113 as its
     * follow-up. Any other code does nothing.
     */
    public final void setState(int i)
    {
        if(i == 2)
        {
            changeScreen(0);
            return;
        }
        if(i == 4)
        {
            stateCounters[9] = 1;
            stateCounters[8] = 1;
            return;
        }
        if(i == 0)
        {
            MenuLayout.animTime = 0;
            inputFlags |= 0x400;
            return;
        } else
        if(i == 1)
        {
            MenuLayout.animTime = 0;
            return;
        } else
        if(i == 5)
        {
            // The follow-up screen is written after changeScreen, which does not read it, and
            // before updateGame reads it when the settings screen finishes.
            changeScreen(6);
            stateCounters[6] = 113;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Restarts the framework's frame timing and the tick base, so time spent loading a screen does
     * not arrive as one huge first tick.
     */
    public static final void updateTimer()
    {
        try
        {
            GameMidlet.getInstance().resetTiming();
            lastTickMillis = System.currentTimeMillis();
        }
        catch(Exception _ex) { }
    }

    public final String[][] getLabels()
    {
        return (new String[][] {
            {
                GameScreen.loadString(9)
            }
        });
    }

    /**
     * Formats helpText with the number as its only argument. The result dialog uses it to present
     * scores, and it depends on a menu layout having loaded helpText.
     */
    public final String getString(int i)
    {
        return GameScreen.formatText(helpText, new String[] {
            Integer.toString(i)
        });
    }

    /**
     * Main per-frame entry. A pending rebuild is handled first, then a pause request, then a
     * screen transition. Otherwise game logic runs once at least 25 ms have passed since the last
     * logic tick, dispatched on currentScreen. Screen code reads the latched bits in inputFlags
     * and calls changeScreen to move on.
     */
    public final void updateGame(int frameTime)
    {
        // Screens below 8 and from 100 up ask the framework to skip the next frame.
        if(currentScreen < 8 || currentScreen >= 100)
            GameMidlet.skipNextFrame();
        // Sleeping for zero milliseconds gives other threads a chance to run on every frame.
        try {Thread.sleep(0L);} catch(Exception _ex) {}
        elapsedTime += frameTime;
        // Rebuild request: every cached layout is dropped. Controller screens are rebuilt in
        // place; play and dialog screens (33, 41, 42 and up) are entered again through
        // changeScreen. The tick then ends so nothing uses a missing layout.
        if(stateCounters[9] != 0)
        {
            screenLayouts = new MenuLayout[130];
            switch(currentScreen)
            {
            case 3:
                if(GameScreen.getAppProperty2(6) != null)
                {
                    showHelpDialog();
                    break;
                }
                // fall through

            case 5:
                if(GameScreen.getAppProperty2(5) != null)
                {
                    loadIntroScreen();
                    break;
                }
                // fall through

            case 6:
                menuScreen.buildScreens();
                break;

            case 4:
                break;

            default:
                if(currentScreen >= 42 || currentScreen == 33 || currentScreen == 41)
                    changeScreen(currentScreen);
                break;
            }
            stateCounters[9] = 0;
            return;
        }
        // Pause request: the current screen and any pending target are remembered and the pause
        // screen 115 opens. Loading, title, menu, settings, language, quit and pause screens are
        // left as they are. The bit is cleared in every case so the request is handled once.
        if((inputFlags & 0x400) != 0)
        {
            int screen = currentScreen;
            if(targetScreen != -1)
            {
                screen = targetScreen;
            }
            switch(screen)
            {
            case -1:
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 99:
            case 101:
            case 114:
            case 115:
            case 117:
            case 118:
            case 119:
            case 121:
            case 122:
                break;

            default:
                returnScreen = currentScreen;
                returnAltScreen = targetScreen;
                changeScreen(115);
                break;
            }
            inputFlags &= ~0x400;
        }
        // While a change is pending, loading chunks run until stepTransition reports completion.
        // The switch is then committed within that same tick, and no screen logic runs during the
        // transition.
        if(targetScreen != -1)
        {
            if(stepTransition())
            {
                return;
            }
            runScreenAction();
            return;
        }
        nowMillis = System.currentTimeMillis();
        int elapsed;
        // Logic runs only after 25 ms. The step passed to screens is capped at 200 ms, so after a
        // 500 ms stall frameDelta is 500 but the game advances only 200.
        if((elapsed = (int)(nowMillis - lastTickMillis)) >= 25)
        {
            frameDelta = elapsed;
            int l = Math.min(frameDelta, 200);
            lastTickMillis = nowMillis;

            int screenTime = (int)lastTickMillis - screenStartTime;
            // Either confirm source (0x100 or 0x800) counts as confirm for dialogs.
            int confirmPressed = (inputFlags & 0x100) != 0 || (inputFlags & 0x800) != 0 ? 1 : 0;
            switch(currentScreen)
            {
            case 0:
                loadPhaseAssets();
                break;

            case 1:
                // The title stays up for at least 3 s unless confirm is pressed; it then opens the
                // reel sequence at 90.
                if(screenTime < 3000 && (inputFlags & 0x100) == 0)
                    break;
                changeScreen(90);
                break;

            case 3:
                if(GameScreen.getAppProperty2(6) != null)
                {
                    if(SmsScreen.handleInput(l) != 0)
                    {
                        SmsScreen.setMessage(null);
                        changeScreen(113);
                    }
                    break;
                }
                // fall through

            case 2:
                // The splash moves to the main menu after 4 s or on confirm.
                if(screenTime >= 4000 || (inputFlags & 0x100) != 0)
                    changeScreen(113);
                break;

            case 4:
                if(scoreBoard.handleInput(l) == 1)
                    changeScreen(113);
                break;

            case 5:
                if(GameScreen.getAppProperty2(5) != null)
                {
                    int menuResult = MenuController.updateMenu(l);
                    int l6 = 0;
                    if(menuResult != 0)
                    {
                        menuIcons = null;
                        changeScreen(113);
                    }
                    break;
                }
                // fall through

            case 6:
                int l2;
                // A nonzero result closes the settings screen, and a result of 4 means demo mode.
                // Clearing screen 116's cached layout makes it reload its text, which depends on
                // isDemo.
                if((l2 = menuScreen.handleInput(l)) != 0)
                {
                    isDemo = l2 == 4;
                    screenLayouts[116] = null;
                    if(l2 == 3 && stateCounters[7] != 0)
                        changeScreen(113);
                    else
                        changeScreen(stateCounters[6]);
                    stateCounters[7] = 0;
                }
                break;

            // Full reset: both game records are erased, progress arrays are replaced and saved as
            // zeros, level data is reloaded and the score boards are cleared before returning to
            // the main menu.
            case 7:
                GameScreen.saveRecordWithFlag("jumpgam", null, 0);
                ghostData = null;
                GameScreen.saveRecordWithFlag("jumpgho", null, 1);
                unlockedScreens = new boolean[130];
                achievedFlags = new boolean[4];
                statCounters = new int[10];
                levelStatus = new int[levelTable.length];
                bestDistance = 0;
                saveProgress();
                levelIndex = 0;
                loadGameData();
                ScoreBoard.clearScores();
                changeScreen(113);
                break;

            case 33:
                // Each unlock dialog, once fully open and confirmed, leads to the next level
                // waiting for its dialog, or to pendingScreen when none is left.
                if(advanceTimer(l) && confirmPressed != 0)
                {
                    activeSprite = null;
                    if(findNextUnlocked(0) > -1)
                    {
                        targetIndex = findNextUnlocked(0);
                        changeScreen(33);
                    } else
                    {
                        changeScreen(pendingScreen);
                    }
                }
                break;

            case 39:
                startNewRun();
                changeScreen(60);
                break;

            case 40:
                int pad = 0;
                // A result of -1 ends the run. Statistics are gathered every tick, so levels can
                // unlock during the run and show their banner.
                int gameResult = GameView.updateGame(l, inputFlags);
                accumulateStats();
                if(gameResult == -1)
                {
                    if(GameView.getCrashCount() == 0)
                        statCounters[6]++;
                    if(currentScreen == 40)
                    {
                        // At the end of a run, the score is ranked and the best distance kept
                        // before checking unlocks, so type 6 progress and the unlock checks see
                        // this run. Any unlock dialogs are chained before the result screen 41,
                        // which is reached through pendingScreen.
                        lastRank = submitScore(getScore());
                        if(getScore() > bestDistance)
                            bestDistance = getScore();
                        findUnlockableLevel(-1);
                        if(findNextUnlocked(0) > -1)
                        {
                            targetIndex = findNextUnlocked(0);
                            pendingScreen = 41;
                            changeScreen(33);
                        } else
                        {
                            changeScreen(41);
                        }
                        saveGame();
                    }
                }
                updateBonus(l);
                break;

            case 41:
                boolean timerDone = advanceTimer(l);
                // Confirming the result: a single player returns to the menu 120. In a match the
                // player index advances, and the next player starts at 39 until every player has
                // played. The finished match is then counted by player count, unlocks are checked,
                // and the standings screen 61 opens.
                if(timerDone && confirmPressed != 0)
                {
                    saveGame();
                    if(playerCount == 1)
                    {
                        changeScreen(120);
                    } else
                    {
                        stateCounters[12]++;
                        if(stateCounters[12] == playerCount)
                        {
                            if(playerCount == 2)
                                statCounters[7]++;
                            else
                            if(playerCount == 3)
                                statCounters[8]++;
                            else
                            if(playerCount == 4)
                                statCounters[9]++;
                            findUnlockableLevel(-1);
                            if(findNextUnlocked(0) > -1)
                            {
                                targetIndex = findNextUnlocked(0);
                                pendingScreen = 61;
                                changeScreen(33);
                            } else
                            {
                                changeScreen(61);
                            }
                        } else
                        {
                            changeScreen(39);
                        }
                    }
                } else
                if(timerDone && playerCount == 1 && (inputFlags & 0x200) != 0)
                {
                    saveGame();
                    startNewRun();
                    changeScreen(60);
                }
                break;

            case 43:
                // Screen 43 plays until GameView returns -1, then goes back to the main menu.
                if(processCombo(l) == -1)
                    changeScreen(113);
                break;

            // Starts a mode 2 run from the difficulty values and level row 28, then moves to its
            // play screen 43.
            case 44:
                buildSmsDialogEntry();
                changeScreen(43);
                break;

            case 80:
            case 82:
            case 83:
            case 84:
            case 85:
                // Dialogs 80 to 85 return to play on screen 43 once open and confirmed, except 81,
                // which leads to dialog 82.
                if(advanceTimer(l) && confirmPressed != 0)
                    changeScreen(43);
                break;

            case 81:
                if(advanceTimer(l) && confirmPressed != 0)
                    changeScreen(82);
                break;

            // Screens 90 to 96 alternate 4-second dialogs with reel spins that end when their spin
            // method returns true. Confirm or 0x800 (mask 0x900) skips straight to the splash
            // screen 2.
            case 90:
                if(screenTime > 4000)
                    changeScreen(91);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 91:
                if(SlotReels.spinReelsA(l))
                    changeScreen(92);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 92:
                if(screenTime > 4000)
                    changeScreen(93);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 93:
                if(SlotReels.spinReelsB(l))
                    changeScreen(94);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 94:
                if(screenTime > 4000)
                    changeScreen(95);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 95:
                if(SlotReels.spinReelsC(l))
                    changeScreen(96);
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 96:
                if(screenTime > 4000)
                {
                    SlotReels.releaseReels();
                    changeScreen(2);
                }
                if((inputFlags & 0x900) != 0)
                    changeScreen(2);
                break;

            case 99:
                if(advanceTimer(l) && confirmPressed != 0)
                    changeScreen(113);
                break;

            default:
                if(screenLayouts[currentScreen] != null)
                {
                    // Level browser: the latched left (0x40) and right (0x80) bits move levelIndex
                    // with wrap-around, so left from 0 gives 9. Re-entering 124 rebuilds the page
                    // for the new level. The bits are cleared here because the rebuild would not
                    // happen again until the next press.
                    if(currentScreen == 124)
                    {
                        if((inputFlags & 0x40) != 0)
                        {
                            inputFlags &= ~0x40;
                            levelIndex--;
                            if(levelIndex < 0)
                                levelIndex = levelTable.length - 1;
                            buttonSprites[0].setFrame(0);
                            changeScreen(124);
                        }
                        if((inputFlags & 0x80) != 0)
                        {
                            inputFlags &= ~0x80;
                            levelIndex++;
                            if(levelIndex >= levelTable.length)
                                levelIndex = 0;
                            buttonSprites[1].setFrame(0);
                            changeScreen(124);
                        }
                        // Leaving the browser records 124 as screen 120's return screen; the first
                        // time, screen 123 is shown on the way.
                        if(confirmPressed != 0 || (inputFlags & 0x200) != 0)
                        {
                            returnScreenMap[120] = 124;
                            if(!achievedFlags[0])
                            {
                                achievedFlags[0] = true;
                                pendingChoice = 120;
                                changeScreen(123);
                            } else
                            {
                                changeScreen(120);
                            }
                        }
                    }
                    if(currentScreen == 125)
                    {
                        // Difficulty selector: the row wraps within 0 to 2 in both directions.
                        if((inputFlags & 0x40) != 0)
                        {
                            inputFlags &= ~0x40;
                            stateCounters[13]--;
                            if(stateCounters[13] < 0)
                                stateCounters[13] = 2;
                            if(buttonSprites != null)
                                buttonSprites[0].setFrame(0);
                            changeScreen(125);
                        }
                        if((inputFlags & 0x80) != 0)
                        {
                            inputFlags &= ~0x80;
                            stateCounters[13]++;
                            if(stateCounters[13] >= 3)
                                stateCounters[13] = 0;
                            if(buttonSprites != null)
                                buttonSprites[1].setFrame(0);
                            changeScreen(125);
                        }
                        // Confirming copies the chosen row into gaugeValues for startRun and drops
                        // this layout, so the next visit starts from a fresh build.
                        if(confirmPressed != 0 || (inputFlags & 0x200) != 0)
                        {
                            gaugeValues[2] = difficultyTable[stateCounters[13]][2];
                            gaugeValues[0] = difficultyTable[stateCounters[13]][0];
                            gaugeValues[1] = difficultyTable[stateCounters[13]][1];
                            gaugeValues[3] = difficultyTable[stateCounters[13]][3];
                            changeScreen(39);
                            screenLayouts[125] = null;
                        }
                    }
                    if(currentScreen == 115)
                        GameMidlet.skipNextFrame();
                    if(screenLayouts[currentScreen] != null)
                    {
                        // Remembers the highlighted row so a rebuild of the screen restores it; -1
                        // (no selection) is stored as 0.
                        selectedRows[currentScreen] = (byte)screenLayouts[currentScreen].selectedIndex;
                        if(selectedRows[currentScreen] == -1)
                            selectedRows[currentScreen] = 0;
                    }
                    if(screenLayouts[currentScreen] != null)
                        handleLayoutResult(l);
                    break;
                }
                // Plain dialog screens from 60 up, once open and confirmed, go to the screen
                // listed in menuOptions.
                if(currentScreen >= 60 && advanceTimer(l) && confirmPressed != 0)
                {
                    changeScreen(menuOptions[currentScreen - 60][1]);
                }
                break;
            }
            // Counts down once per logic tick after changeScreen sets it to 2.
            stateCounters[5]--;
        }
        // Ends the window of a press that arrived in this tick. A release already seen in the
        // window clears the confirm bit now, after all screen code has read it.
        if(keyHeld)
            keyHeld = false;
        if(keyReleased)
            inputFlags &= ~0x100;
    }

    /**
     * Advances play on screen 43 and opens the dialog screen tied to certain results: 11, 14, 16,
     * 18 and 20 open screens 80, 81, 83, 84 and 85. Results 1 and 3 put GameView into state 10.
     * The raw result is returned so the caller can detect -1.
     */
    static public int processCombo(int j)
    {
        int i;
        switch(i = GameView.updateGame(j, inputFlags))
        {
        case 1:
        case 3:
            GameView.setState(10);
            break;

        case 11:
            changeScreen(80);
            break;

        case 14:
            changeScreen(81);
            break;

        case 16:
            changeScreen(83);
            break;

        case 18:
            changeScreen(84);
            break;

        case 20:
            changeScreen(85);
            break;
        }
        return i;
    }

    /**
     * Loads HUD sprites for mode j at loading percent k. For each step, the first 9 * k / 100
     * gauge sprites exist, so 50 percent gives indices 0 to 3. Null checks mean repeated steps
     * never load a sprite twice. At 100 the animations start, and mode 3 also sets the score
     * thresholds and the gauge scale.
     */
    static public void initSprites(int j, int k)
    {
        if(k == 0)
        {
            ghostSprite = new Sprite(Sprite.loadData(0x6002d), false);
            jumpSprite = new Sprite(Sprite.loadData(0x70001), false);
            ghostSprite.setAnimation(0, 1, false);
            jumpSprite.setAnimation(0, 1, false);
        }
        int ai[] = {
            196768, 196762, 196779, 196775, 196777, 196766, 196744, 196746, 196757
        };
        if(gaugeSprites == null || gaugeSprites.length != ai.length)
            gaugeSprites = new Sprite[ai.length];
        for(int l = 0; l < (ai.length * k) / 100; l++)
            if(gaugeSprites[l] == null)
                gaugeSprites[l] = new Sprite(Sprite.loadData(ai[l]), true);

        if(k == 100)
        {
            gaugeSprites[0].setAnimation(0, -1, true);
            gaugeSprites[1].setAnimation(0, 1, true);
            gaugeSprites[2].setAnimation(0, 1, true);
            if(j == 3)
            {
                scoreThresholds = (new int[][] {
                    {
                        200, 700, 1300, 1850, 2400, 3200, 4000
                    }, {
                        56, 57, 58, 59, 60, 61, 62
                    }
                });
                gaugeMax = 1500;
                int i1 = GameScreen.designWidth();
                int j1 = 0;
                // Width that the highest threshold may use, so its tick sits to the left of the
                // bar's end sprite.
                int l1 = i1 - gaugeSprites[4].getOffsetX() - gaugeSprites[4].getWidth();
                // Each threshold at or above the current gaugeMax stretches gaugeMax so that
                // threshold maps to x = l1. Example with width 176 and l1 160: 1850 gives 2035,
                // then 2400 gives 2640, 3200 gives 3520 and 4000 gives 4400, so 4000 lands at 4000
                // * 176 / 4400 = 160. The thresholds must be ascending.
                for(int j2 = 0; j2 < scoreThresholds[0].length; j2++)
                {
                    int i2;
                    if((i2 = scoreThresholds[0][j2]) >= gaugeMax)
                        gaugeMax = i2 * GameScreen.designWidth() / l1;
                }

            }
        }
    }

    /**
     * One loading chunk of shared effects and game-view progress. At step 0 the framework also
     * skips a frame.
     */
    final static private void refreshAssets(int j)
    {
        if(j == 0)
            GameMidlet.skipNextFrame();
        Effects.preload(j);
        Effects.load(j);
        GameView.loadProgress(j);
    }

    static private void buildSmsDialogEntry()
    {
        GameView.startRun(gaugeValues[2], gaugeValues[0], gaugeValues[1], gaugeValues[3], levelStats[28][7], levelStats[28][8], levelStats[28][9], -1, 0, levelStats[28][15], 2, getZero());
    }

    /**
     * The order matters: assets and run counters are cleared before the ghost replay is loaded and
     * the mode 3 run starts with the chosen difficulty and level row 28.
     */
    static private void startNewRun()
    {
        resetScreenState();
        resetLevelStats();
        GameView.loadReplay(ghostData);
        GameView.startRun(gaugeValues[2], gaugeValues[0], gaugeValues[1], gaugeValues[3], levelStats[28][7], levelStats[28][8], levelStats[28][9], -1, 0, levelStats[28][15], 3, getZero());
    }

    /**
     * Drains GameView's per-tick counters into the lifetime totals every tick on play screens.
     * Distance, bumps and flips for the current run are counted only on screen 40. Unlocks are
     * checked at the end of every call, so a level can unlock during a run.
     */
    static private void accumulateStats()
    {
        int i;
        int j;
        int k;
        int l;
        int i1;
        i = GameView.takeDistanceDelta();
        j = GameView.takeBonusCount();
        k = GameView.takeBumpCount();
        l = GameView.takeFlipCount();
        i1 = GameView.takeTickCount();
        // Once any bonus happens, penalty stops growing for the rest of the run; type 8 levels
        // need that and a penalty within the target.
        if(j > 0)
            perfectRun = true;
        else
        if(!perfectRun)
            penalty += i1;
        statCounters[4] += i;
        statCounters[2] += j;
        statCounters[3] += GameView.takeHitCount();
        statCounters[0] += k;
        statCounters[1] += l;
        if(currentScreen == 40)
        {
            statCounters[5] += i;
            totalBumps += k;
            totalFlips += l;
        }
        findUnlockableLevel(-1);
    }

    /**
     * Clears per-run values before a new run: pending unlock screen, bonus tracking, run counts
     * and every banner timer.
     */
    public static void resetLevelStats()
    {
        pendingScreen = -1;
        perfectRun = false;
        penalty = 0;
        totalBumps = 0;
        totalFlips = 0;
        statCounters[5] = 0;
        bonusLines = null;
        for(int j = 0; j < 5; j++)
            for(int k = 0; k < 4; k++)
                bonusTimers[j][k] = 0;

    }

    /**
     * Only records the change. Loading restarts at step 0 and the switch is committed later by
     * updateGame. Zeroing inputFlags drops keys still held from the old screen, and calling this
     * again mid-load replaces the target. The open dialog is discarded right away through
     * resetProgressState.
     */
    public static final void changeScreen(int i)
    {
        transitionStep = 0;
        targetScreen = i;
        GameScreen.clearSoftKeys();
        stateCounters[5] = 2;
        inputFlags = 0;
        resetProgressState();
    }

    /**
     * Builds the layout for targetScreen: the level browser 124 and the difficulty selector 125
     * are built here, and others through buildMenuLayout. Cached layouts are reused except for
     * screens 113, 114 and 115, which are built again every time. The screen's last highlighted
     * row is then restored.
     */
    static final private void buildScreenLayout()
    {
        if(returnScreenMap[targetScreen] == 0)
            returnScreenMap[targetScreen] = (byte)currentScreen;
        int i;
        int k;
        i = targetScreen;
        int j;
        j = GameScreen.designWidth();
        k = GameScreen.designHeight();
        if(i == 124)
        {
            if(screenLayouts[i] == null)
            {
                screenLayouts[i] = new MenuLayout();
                screenLayouts[i].init(1, 8, 3);
            }
            if(defaultSprite == null)
                defaultSprite = loadSprite(0x50020);
            if(buttonSprites == null || buttonSprites[0] == null || buttonSprites[1] == null)
            {
                buttonSprites = new Sprite[2];
                buttonSprites[0] = loadSprite(0x50022);
                buttonSprites[1] = loadSprite(0x50025);
                buttonSprites[0].setAnimation(0, 1, true);
                buttonSprites[1].setAnimation(0, 1, true);
                buttonSprites[0].setFrame(1);
                buttonSprites[1].setFrame(1);
            }
            int j1 = 0;
            if(buttonSprites != null)
                j1 = buttonSprites[0].getWidth() << 1;
            // The condition text is formatted with the target and the title with the 1-based level
            // number, so levelIndex 2 is shown as level 3.
            String s = GameScreen.loadString(levelTable[levelIndex][3]);
            String s1 = GameScreen.formatText(GameScreen.loadString(levelTable[levelIndex][2]), new String[] {
                Integer.toString(levelIndex + 1)
            });
            int l1 = levelTable[levelIndex][1];
            if(levelTable[levelIndex][0] == 8)
                l1 /= 1000;
            String s2 = GameScreen.formatText(s, new String[] {
                Integer.toString(l1)
            });
            // Progress is shown as a number, or as text 102 when getLevelProgress returns -1, as
            // it does for type 8 levels.
            String s3 = (new StringBuffer()).append(GameScreen.loadString(101)).append(" ").append(getLevelProgress(levelIndex) >= 0 ? Integer.toString(getLevelProgress(levelIndex)) : GameScreen.loadString(102)).toString();
            String s4;
            // Levels that are unlocked, or every level with cheats on, show their unlock text and
            // art. Others show the condition with the current progress and the placeholder art.
            if(levelStatus[levelIndex] == 3 || cheatEnabled)
                s4 = GameScreen.loadString(levelTable[levelIndex][6]);
            else
                s4 = (new StringBuffer()).append(s2).append("\\n").append(s3).toString();
            screenLayouts[i].setTitle(s1, null, 1);
            screenLayouts[i].addItem(0, 1, s4, null, -1);
            screenLayouts[i].addItem(1, 1, " ", null, -1);
            if(levelStatus[levelIndex] == 3 || cheatEnabled)
                activeSprite = new Sprite(Sprite.loadFrames(new int[] {
                    levelTable[levelIndex][4]
                }), true);
            else
                activeSprite = defaultSprite;
            screenLayouts[i].addSpriteItem(2, 1, null, activeSprite, -1);
            screenLayouts[i].pack();
            screenLayouts[i].setCommand(5, 1);
            screenLayouts[i].setCommand(32, 0);
            // The layout is narrowed by two arrow widths so the arrows drawn at the sides do not
            // cover it.
            screenLayouts[i].setSize(j - j1, k);
        } else
        if(i == 125)
        {
            if(screenLayouts[i] == null)
            {
                screenLayouts[i] = new MenuLayout();
                screenLayouts[i].init(1, 5, 3);
            }
            screenLayouts[i].setTitle(GameScreen.loadString(140), null, 1);
            int ai[] = {
                141, 142, 143
            };
            // Heading like "2. " plus the level name when row 1 is chosen, since the row index is
            // shown 1-based.
            String s5 = (new StringBuffer()).append(stateCounters[13] + 1).append(". ").append(GameScreen.loadString(ai[stateCounters[13]])).append("\\n").toString();
            screenLayouts[i].addItem(0, 1, s5, null, -1);
            int ai1[] = {
                45, 10, 45
            };
            int ai2[] = {
                4, 1, 2, 4, 1, 2, 4, 1, 2
            };
            String s6[] = {
                GameScreen.loadString(144), " ", null, GameScreen.loadString(145), " ", null, GameScreen.loadString(146), " ", null
            };
            int ai3[] = {
                0x70006, 0x70007, 0x70008, 0x70009, 0x7000a, 0x7000b
            };
            // Each difficulty value picks a bar image with 6 * value / 100, capped at 5: 80 gives
            // index 4, 25 gives 1, and 100 gives 6, which is capped to 5.
            Sprite sprite = new Sprite(Sprite.loadData(ai3[Math.min(5, (6 * difficultyTable[stateCounters[13]][1]) / 100)]), false);
            Sprite sprite1 = new Sprite(Sprite.loadData(ai3[Math.min(5, (6 * difficultyTable[stateCounters[13]][2]) / 100)]), false);
            Sprite sprite2 = new Sprite(Sprite.loadData(ai3[Math.min(5, (6 * difficultyTable[stateCounters[13]][3]) / 100)]), false);
            Sprite sprite3[] = {
                null, null, sprite, null, null, sprite1, null, null, sprite2
            };
            screenLayouts[i].addGrid(1, ai1, ai2, s6, sprite3);
            Sprite sprite4 = null;
            if((sprite4 = loadSprite(0x70005)) != null)
                screenLayouts[i].addSpriteItem(2, 1, null, sprite4, -1);
            if(buttonSprites == null || buttonSprites[0] == null || buttonSprites[1] == null)
            {
                buttonSprites = new Sprite[2];
                buttonSprites[0] = loadSprite(0x50022);
                buttonSprites[1] = loadSprite(0x50025);
                buttonSprites[0].setAnimation(0, 1, true);
                buttonSprites[1].setAnimation(0, 1, true);
                buttonSprites[0].setFrame(1);
                buttonSprites[1].setFrame(1);
            }
            int k1 = 0;
            if(buttonSprites != null)
                k1 = buttonSprites[0].getWidth() << 1;
            screenLayouts[i].pack();
            screenLayouts[i].setCommand(5, 1);
            screenLayouts[i].setCommand(32, 0);
            screenLayouts[i].setSize(j - k1, k);
        } else
        if(screenLayouts[i] == null || i == 115 || i == 113 || i == 114)
            buildMenuLayout();
        // select runs before selectedRows[120] is zeroed, so a row set for screen 120 by screen
        // 125 is still applied when 120 itself is built.
        screenLayouts[i].select(selectedRows[i]);
        selectedRows[120] = 0;
        // Entering the main menu frees the title-screen image, logo and credit lines.
        if(targetScreen == 113)
        {
            titleImage = null;
            logoSprite = null;
            creditLines = null;
        }
        MenuLayout.animTime = 0;
    }

    /**
     * Builds a generic menu for targetScreen from its row in the table below, indexed by screen
     * minus 100. Item rows count from 0 for each entry, even for entries that are skipped, so row
     * numbers stay aligned with the table.
     */
    static private void buildMenuLayout()
    {
        helpText = GameScreen.loadString(34);
        int k = getPanelHeight();
        int i;
        MenuLayout sky;
        i = targetScreen;
        // one row per menu screen starting at 100: layout kind/flags, title, two soft keys, then the items
        int ai[][] = {
            {
                65539, 28, 2, 7, 8, -1
            }, {
                65539, 32, 2, 7, 33, -1
            }, {
                0, 11, 0, 5, 12, 196637, 106, 20, 196637, 109, 
                22, 196637, 110
            }, {
                0, 9, 0, 5, 3, 196641, 111
            }, {
                65539, -2, 1, -1, -2, -1
            }, {
                65536, 38, -1, 5, 38, -1
            }, {
                65536, 12, -1, 5, 13, -1
            }, {
                65536, 14, -1, 5, 15, -1, 16, -1, 17, -1, 
                18, -1, 19, -1
            }, {
                65536, -1, -1, 5, -1, -1, -1, -1, -1, -1, 
                -1, -1
            }, {
                65536, 20, -1, 5, 21, -1
            }, {
                65536, 22, -1, 5, 23, -1
            }, {
                65536, 9, -1, 5
            }, {
                65536, -1, -1, 5
            }, {
                0, -1, 0, 6, -1, 196635, 1003, 10, 196633, 1005, 
                3, 196649, 1008, 24, 196667, 124, 4, 196664, 1010, 
                9, 196641, 103, 6, 196655, 114, 63, 196635, (GameScreen.getAppProperty2(5) != null ? 5 : -1), 
                70, 196662, (GameScreen.getAppProperty2(6) != null ? 3 : -1), 11, 196637, 102, 27, 196631, 116, 
                -1, 196635, -1
            }, {
                0, 6, 0, 5, 75, 196645, 1002, 7, 196639, 119, 
                32, 196651, 101
            }, {
                0, 29, 0, 13, 30, 196633, 1005, 31, 196653, 1007, 
                75, 196645, 1002
            }, {
                65536, 27, -1, 5, 36, -1, -1, 196619, 37, -1
            }, {
                65539, -1, 2, 7, -1, 196669, 76, -1
            }, {
                3, -1, 0, -1
            }, {
                3, 7, 0, 5
            }, {
                0, 3, 0, 5, 40, 196657, 1012, 41, 196643, 1012, 
                42, 196643, 1012, 43, 196643, 1012
            }, {
                65539, 45, 2, 7, 46, -1
            }, {
                65539, 45, 2, 7, 46, -1
            }, {
                65539, 4, 2, 7, 5, -1
            }
        };
        sky = new MenuLayout();
        // Example: screen 100's row {65539, 28, 2, 7, 8, -1} gives kind 1 with flags 3, title text
        // 28, commands 2 and 7 on the two soft keys, and one item with text 8 and no image.
        int spec[] = ai[i - 100];
        int kind = spec[0] >> 16;
        sky.init(kind, 15, spec[0] & 0xffff);
        sky.setTitle(GameScreen.loadString(spec[1]), null, 1);
        sky.setCommand(spec[2], 0);
        sky.setCommand(spec[3], 1);
        int i2 = 4;
        int k2 = 0;
        while(i2 < spec.length)
        {
            // Kind 1 entries are (text, image) pairs. Other kinds use (text, sprite, action)
            // triples, where an action of -1 drops the item and actions below 130 name a screen.
            if(kind == 1)
            {
                int kk = spec[i2++];
                int kk2 = spec[i2++];
                // Screen 116 shows text 35 instead of 36 in demo mode.
                if(i == 116 && kk == 36 && isDemo)
                    kk = 35;
                Image image = getCachedImage(kk2);
                sky.addItem(k2, 1, GameScreen.loadString(kk), image != null ? new Image[] {
                    image, image, image
                } : null, -1);
            } else
            {
                int l = spec[i2++];
                int i1 = spec[i2++];
                int k1 = spec[i2++];
                String s = null;
                if(k1 != -1)
                {
                    s = GameScreen.loadString(l);
                    // Main menu: action 1003 shows the settings screen's own caption, text 10 is
                    // always dropped, and action 103 is changed to open screen 4.
                    if(i == 113)
                    {
                        if(k1 == 1003)
                        {
                            s = menuScreen.getCaption();
                        } else
                        if(l != 10)
                        {
                            if(k1 == 103)
                                k1 = 4;
                            else
                            if(GameScreen.getAppProperty2(5) != null && k1 == 5 ? GameScreen.getAppProperty2(5) == null : GameScreen.getAppProperty2(6) != null && k1 == 3 && GameScreen.getAppProperty2(6) == null)
                                s = null;
                        } else
                        {
                            s = null;
                        }
                    } else
                    if(i == 114 || i == 115)
                    {
                        String s1[] = {
                            GameScreen.loadString(74), GameScreen.loadString(73)
                        };
                        // In the options screens, the volume entry becomes a 0 to 5 slider set to
                        // the current volume instead of a plain item.
                        if(k1 == 1002)
                        {
                            int j2 = GameScreen.getVolume();
                            sky.addSlider(k2, s, getLevelSprite(i1), 0, 5, k1);
                            sky.setSliderValue(k2, j2);
                            s = null;
                        } else
                        if(k1 == 119 ? labelTable.length == 0 : k1 == 1007 && !isSpecialLevel(returnScreen))
                            s = null;
                    }
                }
                if(s != null && s.length() != 0)
                    sky.addSpriteItem(k2, 0, s, getLevelSprite(i1), k1);
            }
            k2++;
        }
        // The main menu is shortened by the overlay image height plus 8, so paint has room to draw
        // the image above it.
        if(overlayImage != null && i == 113)
            k -= overlayImage.getHeight() + 8;
        else
        if(i == 115)
            selectedRows[115] = 0;
        else
        if(i == 117)
            sky.setFonts(mainFont, shadowFont, shadowFont);
        else
        if(i == 119 || i == 118)
        {
            // Screens 118 and 119 list every language. Choosing one gives action 1000 on 118
            // (first choice) or 1001 on 119 (change).
            int l1 = 1001;
            if(i == 118)
            {
                l1 = 1000;
                sky.setFonts(mainFont, shadowFont, shadowFont);
                sky.setStyle(8);
            }
            for(int j3 = 0; j3 < labelTable.length; j3++)
                sky.addItem(j3, 0, labelTable[j3][0], null, l1);

        }
        sky.setSize(GameScreen.designWidth(), k);
        screenLayouts[i] = sky;
    }

    /**
     * Commits the pending screen change once loading has finished: it sets up the target's
     * content, then makes it current, marks it visited, and sets soft keys, music, the redraw
     * flag, timing and the screen start time. If any step throws, the rest is skipped and
     * targetScreen stays set, so the next tick calls this again.
     */
    static private final void runScreenAction()
    {
        try
        {
            GameMidlet.skipNextFrame();
            switch(targetScreen)
            {
            case 0:
                stateCounters[0] = 0;
                stateCounters[8] = 1;
                break;

            case 2:
                break;

            case 5:
                if(GameScreen.getAppProperty2(5) != null)
                {
                    loadIntroScreen();
                    break;
                }
                // fall through

            case 3:
                if(GameScreen.getAppProperty2(6) != null)
                {
                    showHelpDialog();
                    break;
                }
                // fall through

            case 6:
                menuScreen.buildScreens();
                break;

            case 4:
                scoreBoard.handleInput(1);
                break;

            case 33:
                // The level is marked announced before its dialog is built, so findNextUnlocked
                // moves on to the next level.
                levelStatus[targetIndex] = 3;
                showResultDialog(targetIndex);
                break;

            case 41:
            {
                int score = getScore();
                scoreRecords[stateCounters[12]] = score;
                // Total distance is rounded down to a multiple of 10 at each result, so 1237
                // becomes 1230.
                statCounters[4] = (statCounters[4] / 10) * 10;
                int recordTextID = -1;
                if(lastRank == 1)
                    recordTextID = 50;
                // The dialog shows rank text 50 only for a new top score, and formats the score,
                // the pre-bonus penalty in thousands, bumps, flips and crashes.
                showDialog(null, recordTextID, 51, new String[] {
                    GameMidlet.getInstance().getString(score), Integer.toString(penalty / 1000), Integer.toString(totalBumps), Integer.toString(totalFlips), Integer.toString(GameView.getCrashCount())
                });
                break;
            }

            case 42:
                showDialogWithText(null, -1, -1, null);
                break;

            case 60:
            {
                String args[] = null;
                int runTextID;
                // In a match, the heading names the 1-based player about to play. The ghost line
                // appears only when a replay exists.
                if(playerCount > 1)
                {
                    args = (new String[] {
                        Integer.toString(stateCounters[12] + 1)
                    });
                    runTextID = 47;
                } else
                {
                    runTextID = 48;
                }
                int ghostTextID;
                if(ghostData != null)
                    ghostTextID = 49;
                else
                    ghostTextID = -1;
                showDialog(null, runTextID, ghostTextID, args);
                break;
            }

            case 61:
            {
                int players = playerCount;
                int textID = 52;
                if(players == 3)
                    textID = 53;
                else
                if(players == 4)
                    textID = 54;
                String args[] = new String[players * 3];
                int order[] = new int[players];
                for(int i = 0; i < players; i++)
                    order[i] = i;

                int scores[] = new int[players];
                for(int i = 0; i < players; i++)
                    scores[i] = scoreRecords[i];

                // Exchange sort over all pairs: it swaps whenever a later pass finds a lower score
                // at j than at i, giving descending scores with order following along. Example:
                // scores 3, 1, 2 end as 3, 2, 1 with players 1, 3, 2.
                for(int i = 0; i < players; i++)
                {
                    for(int j = 0; j < players; j++)
                    {
                        if(scores[j] < scores[i])
                        {
                            int swap = scores[i];
                            scores[i] = scores[j];
                            scores[j] = swap;
                            swap = order[i];
                            order[i] = order[j];
                            order[j] = swap;
                        }
                    }

                }

                // Arguments alternate 1-based player number and formatted score, best first; text
                // 52, 53 or 54 is chosen by player count.
                int n = 0;
                for(int i = 0; i < players; i++)
                {
                    args[n++] = Integer.toString(order[i] + 1);
                    args[n++] = GameMidlet.getInstance().getString(scores[i]);
                }

                showDialog(null, -1, textID, args);
                break;
            }

            case 80:
                Sprite sprite = null;
                sprite = null;
                showDialogWithText(sprite, 95, -1, null);
                break;

            case 81:
                Sprite sprite1 = null;
                sprite1 = loadSprite(262228);
                showDialogWithText(sprite1, 96, -1, null);
                break;

            case 82:
                Sprite sprite2 = null;
                sprite2 = loadSprite(327689);
                showDialogWithText(sprite2, 97, -1, null);
                break;

            case 83:
                Sprite sprite3 = null;
                sprite3 = null;
                showDialogWithText(sprite3, 98, -1, null);
                break;

            case 84:
                Sprite sprite4 = null;
                sprite4 = loadSprite(327686);
                showDialogWithText(sprite4, 99, -1, null);
                break;

            case 85:
                Sprite sprite5 = null;
                sprite5 = loadSprite(262222);
                showDialogWithText(sprite5, 100, -1, null);
                break;

            case 90:
                showFullDialog(null, 136, -1, null);
                break;

            case 91:
                SlotReels.prepareReelsA();
                break;

            case 92:
                showFullDialog(null, 137, -1, null);
                break;

            case 93:
                SlotReels.resetReelsB();
                break;

            case 94:
                showFullDialog(null, 138, -1, null);
                break;

            case 95:
                SlotReels.resetReelsC();
                break;

            case 96:
                showFullDialog(null, 139, -1, null);
                break;

            case 99:
                showDialog(null, -1, 38, null);
                break;

            // Entering the player menu resets the player index, then falls through to build the
            // layout.
            case 120:
                stateCounters[10] = 2;
                stateCounters[12] = 0;
                // fall through

            default:
                // Screens from 100 up are layouts; screens 60 to 99 without a case above get a
                // plain dialog from menuOptions.
                if(targetScreen >= 100)
                    buildScreenLayout();
                else
                if(targetScreen >= 60)
                    showDialog(null, menuOptions[targetScreen - 60][0], -1, null);
                break;
            }
            // Both IDs are equal until targetScreen is cleared below, which updateSoftKeys relies
            // on when it activates the layout.
            currentScreen = targetScreen;
            unlockedScreens[currentScreen] = true;
            updateSoftKeys();
            updateMusic();
            targetScreen = -1;
            stateCounters[8] = 1;
            updateTimer();
            screenStartTime = (int)System.currentTimeMillis();
        }
        catch(Exception _ex)
        {}
    }

    /**
     * Used only when app property 6 is set: fills text 39 with the top score of board 0 and hands
     * it to SmsScreen.
     */
    static private final void showHelpDialog()
    {
        if(GameScreen.getAppProperty2(6) == null)
            return;
        String s = GameScreen.formatText(GameScreen.loadString(39), new String[] {
            (new StringBuffer()).append("").append(ScoreBoard.getScore(0, 1)[0]).toString()
        });
        SmsScreen.buildScreens();
        SmsScreen.setMessage(s);
    }

    /**
     * Animates the background and the current layout, then acts on the layout's result. result[0]
     * == 1 means an item was chosen, with action code result[1]; result[0] == 0 means a soft-key
     * command on the current screen. Codes below 130 open that screen with its highlight reset;
     * codes from 1000 up are menu actions.
     */
    static private final void handleLayoutResult(int delta)
    {
        updateSprites(backgroundSprites, delta);
        MenuLayout layout;
        int result[] = (layout = screenLayouts[currentScreen]).update(frameDelta);
        if((currentScreen == 124 || currentScreen == 125) && buttonSprites != null)
        {
            buttonSprites[0].update(delta);
            buttonSprites[1].update(delta);
        }
        if(result != null)
            if(result[0] == 1)
            {
                int code = result[1];
                if(code < 130)
                {
                    selectedRows[code] = 0;
                    if(code == 4)
                        scoreBoard.onKey(0);
                    changeScreen(code);
                    return;
                }
                switch(code)
                {
                // First language choice: apply it, reload the logo and command labels, rebuild the
                // score boards, save, then continue start-up.
                case 1000:
                    stateCounters[2] = layout.selectedIndex;
                    GameScreen.setLanguage(stateCounters[2]);
                    overlayImage = GameScreen.loadImage(0x10001);
                    registerNotifications();
                    scoreBoard.buildScreens();
                    saveProgress();
                    resumeOrStartScreen();
                    break;

                // Choosing the current language just goes back. A new one drops cached texts and
                // layouts, reloads the game's texts, saves, and reopens the options screen 114.
                case 1001:
                    stateCounters[2] = layout.selectedIndex;
                    if(GameScreen.getLanguage() == stateCounters[2])
                    {
                        changeScreen(returnScreenMap[currentScreen]);
                        break;
                    }
                    textCache = null;
                    GameView.reloadTexts();
                    GameScreen.setLanguage(stateCounters[2]);
                    overlayImage = GameScreen.loadImage(0x10001);
                    registerNotifications();
                    screenLayouts = new MenuLayout[130];
                    saveProgress();
                    changeScreen(114);
                    scoreBoard.buildScreens();
                    break;

                // The slider value becomes the volume. When it is nonzero the menu track is
                // restarted at once, so the new level can be heard.
                case 1002:
                {
                    boolean musicOn;
                    GameScreen.setVolume(layout.getItemValue(layout.selectedIndex));
                    musicOn = GameScreen.getVolume() != 0;
                    if(musicOn)
                        GameScreen.releaseMusic();
                    if(musicOn)
                        GameScreen.playMusic(0x20003, 1);
                    break;
                }

                case 1003:
                    stateCounters[6] = 113;
                    menuScreen.handleKey(4);
                    changeScreen(6);
                    break;

                // Resume from pause. If the pause interrupted a screen change, currentScreen is
                // restored and the interrupted target is requested again; otherwise the paused
                // screen is entered again.
                case 1005:
                    saveProgress();
                    if(returnAltScreen != -1)
                    {
                        currentScreen = returnScreen;
                        changeScreen(returnAltScreen);
                    } else
                    {
                        changeScreen(returnScreen);
                    }
                    break;

                case 1007:
                    saveProgress();
                    changeScreen(39);
                    break;

                // Player-count menu: records the main menu as its return screen and shows screen
                // 123 the first time.
                case 1008:
                    returnScreenMap[120] = 113;
                    if(!achievedFlags[0])
                    {
                        achievedFlags[0] = true;
                        pendingChoice = 120;
                        changeScreen(123);
                    } else
                    {
                        changeScreen(120);
                        pendingChoice = 120;
                    }
                    break;

                // Shows a progress bar and silence at once while the mode 2 run loads.
                case 1010:
                    GameScreen.releaseMusic();
                    GameScreen.clearSoftKeys();
                    transitionStep = 1;
                    GameScreen.repaintScreen();
                    achievedFlags[0] = true;
                    pendingChoice = 44;
                    changeScreen(44);
                    break;

                case 1011:
                    changeScreen(39);
                    break;

                // The highlighted row of 120 gives the player count, so row 0 means one player;
                // difficulty then starts at row 0.
                case 1012:
                    playerCount = selectedRows[120] + 1;
                    stateCounters[13] = 0;
                    changeScreen(125);
                    break;

                default:
                    break;
                }
            } else
            if(result[0] == 0)
            {
                int command = result[1];
                switch(currentScreen)
                {
                case 100:
                    if(command == 2)
                    {
                        saveProgress();
                        ((GameMidlet)GameMidlet.getInstance()).exiting = true;
                        break;
                    }
                    changeScreen(returnScreenMap[currentScreen]);
                    break;

                case 101:
                    if(command == 2)
                    {
                        saveVersion++;
                        changeScreen(7);
                        break;
                    }
                    changeScreen(returnScreenMap[currentScreen]);
                    break;

                case 104:
                    break;

                case 113:
                    changeScreen(100);
                    break;

                case 114:
                    saveProgress();
                    changeScreen(113);
                    break;

                // Leaving the pause screen with command 0x1000: a run in progress goes to the quit
                // screen 121, anything else to the main menu.
                case 115:
                    if((inputFlags & 0x1000) != 0)
                    {
                        switch(returnScreen)
                        {
                        case 2:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 94:
                        case 95:
                        case 96:
                            changeScreen(113);
                            break;

                        case 39:
                        case 40:
                        case 60:
                            changeScreen(121);
                            break;

                        default:
                            changeScreen(113);
                            break;
                        }
                    }
                    break;

                // Command 2 turns sound on at volume 3 unless a volume is already set; any other
                // command mutes. Either way the choice is saved and the title screen opens.
                case 117:
                    if(command == 2)
                    {
                        if(GameScreen.getVolume() == 0)
                            GameScreen.setVolume(3);
                    } else
                    {
                        GameScreen.setVolume(0);
                    }
                    saveProgress();
                    changeScreen(1);
                    break;

                // Back from the player menu returns to the level browser if that is where it was
                // opened from, else to the main menu.
                case 120:
                    if(command == 5)
                        if(returnScreenMap[currentScreen] == 124)
                            changeScreen(124);
                        else
                            changeScreen(113);
                    break;

                case 121:
                case 122:
                    if(command == 2)
                        changeScreen(113);
                    else
                    if(command == 7)
                        changeScreen(115);
                    break;

                case 123:
                    if(command == 2)
                        changeScreen(44);
                    else
                    if(command == 7)
                        changeScreen(pendingChoice);
                    break;

                case 125:
                    if(command == 5)
                    {
                        selectedRows[120] = (byte)(playerCount - 1);
                        changeScreen(120);
                    }
                    break;

                default:
                    if(command == 5)
                        changeScreen(returnScreenMap[currentScreen]);
                    break;
                }
            }
    }

    /**
     * Builds the title, main and shadow text renderers. Each gets an image, a data stream and a
     * platform monospace font, either bold small, bold medium or plain small (face 32, style 1
     * bold, size 8 small, 0 medium). On an IOException the remaining renderers stay null. The
     * results become the menu bar and default layout fonts.
     */
    static private final void loadFonts()
    {
        Font font = Font.getFont(32, 0, 8);
        Font font1 = Font.getFont(32, 1, 8);
        Font font2 = Font.getFont(32, 1, 0);
        Font.getFont(32, 0, 8);
        try
        {
            titleFont = new TextRenderer(GameScreen.loadImage(0x10008), GameScreen.openStream(0x10009), font1, 0xffffff, 0);
            new TextRenderer(GameScreen.loadImage(0x1000a), GameScreen.openStream(0x1000b), font, 0xffffff, -1);
            mainFont = new TextRenderer(GameScreen.loadImage(0x1000c), GameScreen.openStream(0x1000d), font2, 0xffffff, 0);
            shadowFont = new TextRenderer(null, null, font, 0, -1);
        }
        catch(IOException _ex) { }
        GameScreen.setMenuBar(titleFont);
        MenuLayout.setDefaultFonts(mainFont, titleFont, titleFont);
    }

    /**
     * Runs one loading phase per logic tick on screen 0 and adds 10 to stateCounters[0], which
     * paint also shows as the bar percent. Phase 10 must come first because it loads the fonts,
     * language table and saved settings that the later phases use. At 100 start-up moves on to the
     * language screen if none is chosen yet, else to the resume flow.
     */
    static private final void loadPhaseAssets()
    {
        switch(stateCounters[0])
        {
        case 10:
            try
            {
                Sprite.loadArchive();
            }
            catch(IOException _ex) { }
            backgroundImage = GameScreen.loadImage(0x10000);
            labelTable = GameScreen.getLanguageTable();
            loadFonts();
            MenuLayout.setArrows(new Sprite(Sprite.loadFrames(new int[] {
                196625, 196627
            }), false), new Sprite(Sprite.loadFrames(new int[] {
                196621, 196623
            }), false));
            loadSaveData();
            registerNotifications();
            break;

        case 20:
            titleImage = GameScreen.loadImage(0x10002);
            logoSprite = new Sprite(Sprite.loadData(0x20006), true);
            overlayImage = GameScreen.loadImage(0x10001);
            break;

        case 30:
            break;

        case 40:
            backgroundSprites = (new Sprite[] {
                new Sprite(Sprite.loadData(0x20009), true)
            });
            break;

        case 50:
            hudSprites = (new Sprite[] {
                new Sprite(Sprite.loadData(196671), true), new Sprite(Sprite.loadData(196675), true), new Sprite(Sprite.loadData(196680), true), new Sprite(Sprite.loadData(196673), true), new Sprite(Sprite.loadData(196682), true), new Sprite(Sprite.loadData(196678), true), new Sprite(Sprite.loadData(196681), true), new Sprite(Sprite.loadData(196676), true)
            });
            break;

        case 60:
            loadHelpers();
            break;

        case 70:
            loadLevelData(true);
            break;

        case 80:
            scoreBoard.buildScreens();
            break;

        default:
            break;
        }
        if(stateCounters[0] == 100)
            if(stateCounters[1] == 0)
                changeScreen(118);
            else
                resumeOrStartScreen();
        stateCounters[0] += 10;
    }

    /**
     * Reloads level data from the resource and records, but not in demo mode.
     */
    static private final void loadGameData()
    {
        loadLevelData(false);
    }

    /**
     * Fills levelStats and gaugeValues from the base resource, then lets the "jumpgam" record
     * overwrite them. The flag forces loading even in demo mode. Read errors are caught silently:
     * values read before the error stay, and the rest keep defaults (zero in the base table).
     */
    static private final void loadLevelData(boolean flag)
    {
        if(!isDemo || flag)
        {
            levelStats = new int[29][17];
            DataInputStream datainputstream = GameScreen.openStream(0x20004);
            int j = 0;
            try
            {
                for(int k = 0; k < 29; k++)
                {
                    for(int i1 = 0; i1 < 16; i1++)
                    {
                        levelStats[k][i1] = datainputstream.readInt();
                        if(i1 == 15)
                            levelStats[k][i1]--;
                    }

                }

            }
            catch(Exception _ex) { }
            levelCount = 29;
            gaugeValues[0] = 99;
            gaugeValues[1] = 99;
            gaugeValues[2] = 99;
            gaugeValues[3] = 99;
            gaugeValues[4] = 0;
            gaugeValues[5] = 0;
            gaugeValues[6] = 0;
            ghostData = GameScreen.loadRecord("jumpgho");
            byte abyte0[] = GameScreen.loadRecord("jumpgam");
            if(abyte0 != null)
                try
                {
                    DataInputStream datainputstream1 = new DataInputStream(new ByteArrayInputStream(abyte0));
                    for(int l = 0; l < 17; l++)
                        gaugeValues[l] = datainputstream1.readInt();

                    for(int i2 = 0; i2 < 29; i2++)
                    {
                        for(int j2 = 0; j2 < 17; j2++)
                            levelStats[i2][j2] = datainputstream1.readInt();

                    }

                    levelCount = datainputstream1.read();
                }
                catch(Exception _ex) { }
            for(int i1 = 0; i1 < 29; i1++)
            {
                int k1 = 3;
                int l1 = 0;
                // l1 falls from 19 for level 0 to 1 for level 28, and k1 shrinks so l1 + k1 never
                // exceeds 19. Level 0 gets k1 = 0 (value 19); level 28 gets values 1 to 4. The
                // hashed byte times (k1 + 1) shifted right by 8 always lies within 0 to k1.
                if((l1 = 19 - (i1 * 19) / 29) + 3 > 19)
                    k1 = 19 - l1;
                // pseudo-random offsets derived from the level and slot index
                for(int i2 = 0; i2 < levelStats[i1][14]; i2++)
                    tileAlpha[i1][i2] = l1 + ((k1 + 1) * ((((-1644122275 * i2 + i1) * -1644122275 - 1644122275) * -1644122275 - 1644122275) * -1644122275 - 1644122275 >> 10 & 0xff) >> 8);
            }

        }
        // The highest level index is never negative, even when the record stores a count of 0.
        maxLevel = levelCount - 1;
        if(maxLevel < 0)
            maxLevel = 0;
    }

    /**
     * If the settings screen wants to be shown, it runs first with screen 117 as its follow-up;
     * otherwise 117 opens directly.
     */
    static private final void resumeOrStartScreen()
    {
        if(menuScreen.handleKey(2))
        {
            changeScreen(6);
            stateCounters[6] = 117;
        } else
        {
            changeScreen(117);
        }
    }

    /**
     * Settings and progress are always saved. Game data is written only outside cheat and demo
     * mode, in exactly the order loadLevelData reads it: 17 ints, 29 rows of 17 ints, then one
     * byte holding levelCount.
     */
    static private final void saveGame()
    {
        saveProgress();
        if(cheatEnabled || isDemo)
            return;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream;
        try
        {
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int j = 0;
            for(int k = 0; k < 17; k++)
                dataoutputstream.writeInt(gaugeValues[k]);

            for(int i1 = 0; i1 < 29; i1++)
            {
                for(int j1 = 0; j1 < 17; j1++)
                    dataoutputstream.writeInt(levelStats[i1][j1]);

            }

            dataoutputstream.write(levelCount);
            dataoutputstream.close();
        }
        catch(IOException _ex) { }
        GameScreen.saveRecordWithFlag("jumpgam", bytearrayoutputstream.toByteArray(), 0);
    }

    /**
     * Writes the "jumpset" record in the order loadSaveData reads it: volume byte, language byte,
     * save version, 130 visited flags, 4 achievement flags, one byte per level status, the 10
     * counters and the best distance. In cheat or demo mode every progress value is written as
     * zero or false, so nothing earned then carries over.
     */
    static private final void saveProgress()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.write(GameScreen.getVolume());
            dataoutputstream.write(stateCounters[2]);
            dataoutputstream.writeInt(saveVersion);
            int j = 0;
            for(int k = 0; k < 130; k++)
                if(cheatEnabled || isDemo)
                    dataoutputstream.writeBoolean(false);
                else
                    dataoutputstream.writeBoolean(unlockedScreens[k]);

            for(int i1 = 0; i1 < 4; i1++)
                if(cheatEnabled || isDemo)
                    dataoutputstream.writeBoolean(false);
                else
                    dataoutputstream.writeBoolean(achievedFlags[i1]);

            for(int j1 = 0; j1 < levelStatus.length; j1++)
                if(cheatEnabled || isDemo)
                    dataoutputstream.write(0);
                else
                    dataoutputstream.write(levelStatus[j1]);

            for(int k1 = 0; k1 < statCounters.length; k1++)
                if(cheatEnabled || isDemo)
                    dataoutputstream.writeInt(0);
                else
                    dataoutputstream.writeInt(statCounters[k1]);

            if(cheatEnabled || isDemo)
                dataoutputstream.writeInt(0);
            else
                dataoutputstream.writeInt(bestDistance);
            dataoutputstream.close();
        }
        catch(IOException _ex) { }
        GameScreen.saveRecordWithFlag("jumpset", bytearrayoutputstream.toByteArray(), 1);
    }

    /**
     * Sets the soft keys for currentScreen. Play screens get command 9 (pause), a single-player
     * result also gets command 23 (retry), reel screens get 14, and layouts set their own. Dialog
     * screens from 60 up get command 1 only when fully open, which is why advanceTimer calls this
     * again at that moment.
     */
    final static private void updateSoftKeys()
    {
        try
        {
            GameScreen.clearSoftKeys();
            int j = -1;
            int l = -1;
            switch(currentScreen)
            {
            case 4:
                j = 5;
                break;

            case 33:
            case 42:
                j = 1;
                break;

            case 40:
            case 43:
                l = 9;
                break;

            case 41:
                if(playerCount == 1)
                    l = 23;
                j = 1;
                break;

            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                j = 14;
                break;

            default:
                if(screenLayouts[currentScreen] != null)
                {
                    screenLayouts[targetScreen].activate();
                    break;
                }
                if(currentScreen >= 60 && transitionProgress == 600)
                    j = 1;
                break;
            }
            if(j != -1)
                GameScreen.setSoftKey(j, 0);
            if(l != -1)
                GameScreen.setSoftKey(l, 0);
        }
        catch(Exception _ex) { }
    }

    /**
     * Picks the track for currentScreen: silence for menus and prompts, 0x20001 for the splash and
     * reels, 0x20000 for play and its dialogs, and 0x20002 otherwise; 39 and 44 keep the current
     * track. Nothing happens unless the track changes. With volume 0 the choice is recorded
     * without playing.
     */
    static private final void updateMusic()
    {
        try
        {
            int i = -1;
            switch(currentScreen)
            {
            case -1:
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 99:
            case 100:
            case 101:
            case 104:
            case 114:
            case 115:
            case 117:
            case 118:
            case 119:
            case 121:
            case 122:
                break;

            case 2:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                i = 0x20001;
                break;

            case 39:
            case 44:
                i = currentMusic;
                break;

            case 40:
            case 43:
            case 60:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                i = 0x20000;
                break;

            default:
                i = 0x20002;
                break;
            }
            if(i != currentMusic)
            {
                if(GameScreen.getVolume() != 0)
                    if(i == -1)
                        GameScreen.releaseMusic();
                    else
                    {
                        GameScreen.playMusic(i, -1);
                        GameScreen.clearCaches();
                    }
                currentMusic = i;
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Loads "jumpset" over defaults: volume 3, save version 1 and the platform's language. The
     * language screen is skipped when app property 7 is set, when there is a single language, or
     * when a record exists. A read error keeps whatever was read before it.
     */
    static private final void loadSaveData()
    {
        byte abyte0[] = GameScreen.loadRecord("jumpset");
        GameScreen.setVolume(3);
        saveVersion = 1;
        stateCounters[2] = GameScreen.getLanguage();
        stateCounters[1] = 0;
        if(GameScreen.getAppProperty2(7) != null || labelTable.length == 1)
            stateCounters[1] = 1;
        achievedFlags = new boolean[4];
        if(abyte0 != null)
            try
            {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                GameScreen.setVolume(datainputstream.read());
                stateCounters[1] = 1;
                stateCounters[2] = datainputstream.read();
                GameScreen.setLanguage(stateCounters[2]);
                saveVersion = datainputstream.readInt();
                int j = 0;
                for(int k = 0; k < 130; k++)
                    unlockedScreens[k] = datainputstream.readBoolean();

                for(int i1 = 0; i1 < 4; i1++)
                    achievedFlags[i1] = datainputstream.readBoolean();

                for(int j1 = 0; j1 < levelStatus.length; j1++)
                {
                    // Any nonzero saved status becomes 3, so a level met but not yet announced
                    // when saving is treated as announced.
                    levelStatus[j1] = datainputstream.read();
                    if(levelStatus[j1] != 0)
                        levelStatus[j1] = 3;
                }

                for(int k1 = 0; k1 < statCounters.length; k1++)
                    statCounters[k1] = datainputstream.readInt();

                bestDistance = datainputstream.readInt();
            }
            catch(Exception _ex) { }
    }

    /**
     * Fills the backdrop and, when asked, centers the logo overlay on it.
     */
    public final static void drawScreenBackground(Graphics g, boolean flag)
    {
        int height = GameScreen.designHeight();
        int width = GameScreen.designWidth();
        drawBackdrop(g);
        if(overlayImage != null && flag)
            g.drawImage(overlayImage, width >> 1, height >> 1, 3);
    }

    /**
     * Draws the current screen. While a rebuild is pending the screen is black. During loading it
     * shows the backdrop and a progress bar, except at step 0. The redraw flag is cleared at the
     * end, so scenes behind dialogs are drawn only on the first paint after a change and later
     * paints redraw only the dialog over them.
     */
    public final void paint(Graphics g)
    {
        int k;
        int l;
        MenuLayout layout;
        k = GameScreen.designWidth();
        l = GameScreen.designHeight();
        if(stateCounters[9] != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, k, l);
            return;
        }
        if(transitionStep < 101)
        {
            if(transitionStep > 0)
            {
                drawScreenBackground(g, true);
                drawProgressBar(g, transitionStep, false);
            }
            return;
        }
        // Screens 2 and 3 (without app property 6) leave the switch with a plain break and reach
        // the splash drawing after it. Every other case uses break screen to skip it.
        screen:
        {
            switch(currentScreen)
            {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, k, l);
                drawProgressBar(g, stateCounters[0], true);
                break screen;

            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, k, l);
                g.drawImage(titleImage, k >> 1, l >> 1, 3);
                break screen;

            case 2:
                break;

            case 3:
                if(GameScreen.getAppProperty2(6) != null)
                {
                    drawScreenBackground(g, false);
                    SmsScreen.paint(g);
                    break screen;
                }
                break;

            case 4:
                drawScreenBackground(g, false);
                scoreBoard.paint(g);
                break screen;

            case 5:
                if(GameScreen.getAppProperty2(5) != null)
                {
                    drawScreenBackground(g, false);
                    MenuController.renderMenu(g);
                    break screen;
                }
                drawScreenBackground(g, false);
                menuScreen.paint(g);
                break screen;

            case 6:
                drawScreenBackground(g, false);
                menuScreen.paint(g);
                break screen;

            case 33:
                if(stateCounters[8] != 0)
                {
                    GameView.render(g);
                    drawHud(g);
                }
                drawDialogArea(g);
                break screen;

            case 40:
            {
                int gameState = GameView.render(g);
                drawHud(g);
                g.setClip(0, 0, k, l);
                // When the run has ended (state 7), the closing animation starts 2 s later. It
                // draws the final frame and then the animation played from frame 0, advanced by
                // the time past 2 s. The ghost version is used when the score is above 60 percent
                // of the top score: with a best of 1000, above 600.
                if(gameState == 7)
                {
                    int stateTime = GameView.elapsedTime - GameView.stateStartTime;
                    if(ghostSprite != null && jumpSprite != null && stateTime > 2000)
                    {
                        int best[] = ScoreBoard.getScore(0, 1);
                        if(getScore() > (60 * best[0]) / 100)
                        {
                            ghostSprite.setFrame(ghostSprite.getFrameCount() - 1);
                            ghostSprite.draw(g, k / 2, l);
                            ghostSprite.setFrame(0);
                            ghostSprite.update(stateTime - 2000);
                            ghostSprite.draw(g, k / 2, l);
                        } else
                        {
                            jumpSprite.setFrame(jumpSprite.getFrameCount() - 1);
                            jumpSprite.draw(g, k / 2, l);
                            jumpSprite.setFrame(0);
                            jumpSprite.update(stateTime - 2000);
                            jumpSprite.draw(g, k / 2, l);
                        }
                    }
                    drawCenteredText(g, 94, mainFont, k / 2, l / 2);
                }
                break screen;
            }

            case 41:
            case 60:
            case 61:
                if(stateCounters[8] != 0)
                {
                    GameView.render(g);
                    drawHud(g);
                }
                drawDialogArea(g);
                break screen;

            case 43:
            {
                int gameState = GameView.render(g);
                if(gameState == 7)
                    drawCenteredText(g, 94, mainFont, k / 2, l / 2);
                break screen;
            }

            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                if(stateCounters[8] != 0)
                    GameView.render(g);
                drawDialogArea(g);
                break screen;

            case 90:
            case 92:
            case 94:
            case 96:
                g.setColor(0);
                g.fillRect(0, 0, k, l);
                currentLayout.paint(g, k - dialogSize[0] >> 1, l - dialogSize[1] - GameScreen.getBottomInset() >> 1);
                break screen;

            case 91:
                g.setColor(0);
                g.fillRect(0, 0, k, l);
                SlotReels.drawReelsA(g, k >> 1, l >> 1);
                break screen;

            case 93:
                g.setColor(0);
                g.fillRect(0, 0, k, l);
                SlotReels.drawReelsB(g, k >> 1, l >> 1);
                break screen;

            case 95:
                g.setColor(0);
                g.fillRect(0, 0, k, l);
                SlotReels.drawReelsC(g, k >> 1, l >> 1);
                break screen;

            case 99:
                drawDialogArea(g);
                break screen;

            case 39:
            default:
                if((layout = screenLayouts[currentScreen]) != null)
                {
                    // Layouts are anchored to the bottom. The bottom inset is added to their
                    // height except on 124 and 125, so with screen height 208, layout height 150
                    // and inset 20 the layout starts at y = 38. A pause layout taller than the
                    // screen starts at 0.
                    int layoutX = 0;
                    int layoutHeight = layout.height;
                    if(currentScreen != 124 && currentScreen != 125)
                        layoutHeight += GameScreen.getBottomInset();
                    if(currentScreen == 118 || currentScreen == 117)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, k, l);
                    } else
                    {
                        drawScreenBackground(g, false);
                        // On the main menu, the overlay is centered in the space above the layout.
                        if(overlayImage != null && currentScreen == 113)
                            g.drawImage(overlayImage, k >> 1, l - layoutHeight >> 1, 3);
                        if(currentScreen == 124)
                        {
                            if(buttonSprites != null)
                            {
                                layoutX = buttonSprites[0].getWidth();
                                buttonSprites[0].draw(g, buttonSprites[0].getWidth(), l >> 1);
                                buttonSprites[1].draw(g, k - buttonSprites[1].getWidth(), l >> 1);
                            }
                            if(levelTable[levelIndex][5] < activeSprite.getFrameCount())
                                activeSprite.setFrame(levelTable[levelIndex][5]);
                        } else
                        if(currentScreen == 125)
                        {
                            if(buttonSprites != null)
                            {
                                layoutX = buttonSprites[0].getWidth();
                                buttonSprites[0].draw(g, buttonSprites[0].getWidth(), l >> 1);
                                buttonSprites[1].draw(g, k - buttonSprites[1].getWidth(), l >> 1);
                            }
                            layout.setItemFrame(2, stateCounters[13]);
                        }
                    }
                    layout.paint(g, layoutX, currentScreen != 115 || l >= layoutHeight ? l - layoutHeight : 0);
                }
                break screen;
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, k, l);
            if(logoSprite != null)
            {
                logoSprite.draw(g, k >> 1, l >> 1);
                if(overlayImage != null)
                    g.drawImage(overlayImage, k >> 1, ((l >> 1) - overlayImage.getHeight() / 2) + 64, 17);
            } else
            if(overlayImage != null)
            {
                g.drawImage(overlayImage, k >> 1, l >> 1, 3);
            } else
            {
                drawTextBlock(g, creditLines, 0, l, mainFont);
            }
        }
        stateCounters[8] = 0;
    }

    /**
     * Caches the raw text for the first share of the IDs given by the percentage, skipping -1
     * entries and IDs already cached. With 18 IDs at 50 percent, the first 9 are considered.
     * Percentages above 100 count as 100.
     */
    public static void preloadImages(int resIDs[], int percentage)
    {
        if(percentage > 100)
            percentage = 100;
        if(textCache == null)
            textCache = new Hashtable();
        for(int j = 0; j < (percentage * resIDs.length) / 100; j++)
            if(!textCache.containsKey(new Integer(resIDs[j])) && resIDs[j] != -1)
                textCache.put(new Integer(resIDs[j]), (new String[] {
                    GameScreen.loadString(resIDs[j])
                }));
    }

    /**
     * Centers the wrapped lines of a cached text vertically on y, using the renderer's line
     * height. Lines are wrapped and drawn with mainFont. Nothing is drawn for -1 or an uncached
     * ID.
     */
    public static void drawCenteredText(Graphics g, int textID, TextRenderer renderer, int x, int y)
    {
        String textLines[];
        if(textID != -1 && (textLines = wrapTextLines(textID, mainFont, GameScreen.designWidth())) != null)
        {
            y -= (textLines.length * renderer.getLineHeight()) / 2;
            for(int k = 0; k < textLines.length; k++)
            {
                mainFont.drawString(g, textLines[k], x, y, 17);
                y += renderer.getLineHeight();
            }

        }
    }

    /**
     * Wraps a cached text on first use and stores the lines in place of the raw text, so later
     * calls return the same lines whatever width they pass. It returns null for -1 or an uncached
     * ID, and it needs textCache to exist.
     */
    public static String[] wrapTextLines(int textID, TextRenderer renderer, int width)
    {
        String texts[] = null;
        if(textID != -1)
        {
            Integer key = new Integer(textID);
            if((texts = (String[])textCache.get(key)) != null && texts.length == 1)
            {
                texts = MenuLayout.wrapText(texts[0], renderer, width);
                textCache.put(key, texts);
            }
        }
        return texts;
    }

    /**
     * Fills sky blue and draws every background sprite centered. The sprites must already be
     * loaded, which happens at loading phase 40.
     */
    final static private void drawBackdrop(Graphics g)
    {
        int width = GameScreen.designWidth();
        int height = GameScreen.designHeight();
        int centerX = width >> 1;
        int centerY = height >> 1;
        g.setColor(0x2797f7);
        g.fillRect(0, 0, width, height);
        for(int i = 0; i < backgroundSprites.length; i++)
            backgroundSprites[i].draw(g, centerX, centerY);

    }

    /**
     * Draws the in-run HUD: the distance bar along the bottom of the play area, a milestone
     * banner, and a four-digit score panel at the top right. The clip keeps drawing out of the
     * soft-key inset.
     */
    final static private void drawHud(Graphics g)
    {
        int k = GameScreen.designWidth();
        int l = GameScreen.getBottomInset();
        int i1 = GameScreen.designHeight() - l;
        int l1;
        if((l1 = getScore()) < 0)
            l1 = 0;
        g.setClip(0, 0, k, i1);
        int k1 = i1;
        int i2;
        // Score maps to x = score * width / gaugeMax. The bar is drawn only while the player's
        // marker is left of the end sprite; past it, only sprite 0 is drawn.
        if((i2 = (l1 * k) / gaugeMax) < k - gaugeSprites[4].getOffsetX())
        {
            int j2 = gaugeSprites[3].getWidth();
            int k2 = k - gaugeSprites[4].getOffsetX() + (gaugeSprites[4].getWidth() >> 1);
            int ai[] = findFrameOffsets(gaugeSprites[3], 0);
            g.setColor(0);
            g.fillRect(j2, k1 + ai[1], k2 - j2, ai[3]);
            ai = findFrameOffsets(gaugeSprites[3], 1);
            g.setColor(0xffffff);
            g.drawLine(j2, k1 + ai[1], k2, k1 + ai[1]);
            gaugeSprites[4].draw(g, k, k1);
            for(int l2 = 0; l2 < scoreThresholds[0].length; l2++)
            {
                int i3;
                if((i3 = scoreThresholds[0][l2]) > 0)
                    gaugeSprites[5].draw(g, (i3 * k) / gaugeMax, k1);
            }

            // Other positions are scaled from screen x divided by 10 to match getScore. They, like
            // the player's marker, are clamped so no marker is drawn left of the bar's first
            // half-sprite.
            int ai1[] = GameView.getVisibleScreenXs();
            for(int j3 = 0; j3 < ai1.length; j3++)
            {
                int k3;
                if((k3 = ai1[j3] / 10) < 0)
                    k3 = 0;
                int l3;
                if((l3 = (k3 * k) / gaugeMax) > (gaugeSprites[3].getWidth() >> 1) - gaugeSprites[3].getOffsetX())
                    gaugeSprites[2].draw(g, l3, i1);
                else
                    gaugeSprites[2].draw(g, (gaugeSprites[3].getWidth() >> 1) - gaugeSprites[3].getOffsetX(), i1);
            }

            if(i2 > (gaugeSprites[3].getWidth() >> 1) - gaugeSprites[3].getOffsetX())
                gaugeSprites[1].draw(g, i2, k1);
            else
                gaugeSprites[1].draw(g, (gaugeSprites[3].getWidth() >> 1) - gaugeSprites[3].getOffsetX(), k1);
        } else
        {
            gaugeSprites[0].draw(g, k, k1);
        }
        // Banner timeline: for 0 to 250 ms a white strip grows to 33 percent of a line height,
        // from 250 to 2250 ms the text shows, and from 2250 to 2500 ms the strip shrinks again.
        // With a 30 px line the full strip is 9 px; at 125 ms it is 4 px, and above 3 px it gets a
        // yellow border.
        if(bonusTimers[4][0] > 0)
        {
            // The banner sits 30 percent of the play height above the bottom, so at height 200 it
            // is at y = 140.
            int k2 = i1 - (i1 * 30) / 100;
            if(bonusTimers[4][2] < 250)
            {
                int l2 = k2 + (mainFont.getLineHeight() >> 1);
                int i3;
                if((i3 = (((mainFont.getLineHeight() * 33) / 100) * bonusTimers[4][2]) / 250) > 3)
                {
                    g.setColor(0xffde00);
                    g.fillRect(0, l2 - (i3 >> 1) - 1, k, i3 + 2);
                }
                g.setColor(0xffffff);
                g.fillRect(0, l2 - (i3 >> 1), k, i3);
            } else
            if(bonusTimers[4][2] < 2250)
            {
                int startY = k >> 1;
                int lineHeight = k2;
                int textHeight = mainFont.getLineHeight();
                k2 = lineHeight - (((bonusLines.length - 1) * textHeight) >> 1);
                for(int j2 = 0; j2 < bonusLines.length; j2++)
                {
                    GameView.shakeOffsetX = 0;
                    GameView.shakeActive = false;
                    mainFont.drawString(g, bonusLines[j2], startY, k2 + j2 * textHeight, 17);
                }

            } else
            {
                int l2 = k2 + (mainFont.getLineHeight() >> 1);
                int i3;
                if((i3 = (((mainFont.getLineHeight() * 33) / 100) * (2500 - bonusTimers[4][2])) / 250) > 3)
                {
                    g.setColor(0xffde00);
                    g.fillRect(0, l2 - (i3 >> 1) - 1, k, i3 + 2);
                }
                g.setColor(0xffffff);
                g.fillRect(0, l2 - (i3 >> 1), k, i3);
            }
        }
        // Score digits from thousands to ones, capped at 9999. A digit is replaced by the
        // fast-motion sprite when speed reaches 60000, 30000, 9000 or 3000 for each digit in turn
        // and the score has that many digits. Example: score 1234 at speed 35000 shows 1 normally
        // and blurs 2, 3 and 4. A ones digit of 0 is never blurred.
        int j2 = k;
        gaugeSprites[6].draw(g, j2, 0);
        int k2 = GameView.getPlayerVelocityX();
        int l2 = Math.min(l1, 9999);
        int ai2[] = findFrameOffsets(gaugeSprites[6], 0);
        int i3 = l2 / 1000;
        l2 -= i3 * 1000;
        if(k2 >= 60000 && l1 >= 1000)
            gaugeSprites[8].draw(g, j2 + ai2[0], 0 + ai2[1]);
        else
        {
            gaugeSprites[7].setFrame(i3);
            gaugeSprites[7].draw(g, j2 + ai2[0], 0 + ai2[1]);
        }
        ai2 = findFrameOffsets(gaugeSprites[6], 1);
        i3 = l2 / 100;
        l2 -= i3 * 100;
        if(k2 >= 30000 && l1 >= 100)
            gaugeSprites[8].draw(g, j2 + ai2[0], 0 + ai2[1]);
        else
        {
            gaugeSprites[7].setFrame(i3);
            gaugeSprites[7].draw(g, j2 + ai2[0], 0 + ai2[1]);
        }
        ai2 = findFrameOffsets(gaugeSprites[6], 2);
        i3 = l2 / 10;
        l2 -= i3 * 10;
        if(k2 >= 9000 && l1 >= 10)
            gaugeSprites[8].draw(g, j2 + ai2[0], 0 + ai2[1]);
        else
        {
            gaugeSprites[7].setFrame(i3);
            gaugeSprites[7].draw(g, j2 + ai2[0], 0 + ai2[1]);
        }
        ai2 = findFrameOffsets(gaugeSprites[6], 3);
        i3 = l2;
        if(k2 >= 3000 && i3 != 0)
        {
            gaugeSprites[8].draw(g, j2 + ai2[0], 0 + ai2[1]);
        } else
        {
            gaugeSprites[7].setFrame(i3);
            gaugeSprites[7].draw(g, j2 + ai2[0], 0 + ai2[1]);
        }
        g.setClip(0, 0, k, i1);
    }

    /**
     * Advances the banner timer and ends the banner after 2500 ms. While no banner shows, levels
     * whose condition was just met move from status 1 to 2 and show text 104. On screen 40 it also
     * animates the gauge sprites and shows a banner for a passed threshold.
     */
    final static private void updateBonus(int j)
    {
        bonusTimers[4][2] += j;
        if(bonusTimers[4][0] > 0 && bonusTimers[4][2] > 2500)
        {
            bonusLines = null;
            bonusTimers[4][0] = 0;
        }
        boolean flag = false;
        if(bonusTimers[4][0] == 0)
        {
            for(int k = 0; k < levelStatus.length; k++)
                if(levelStatus[k] == 1)
                {
                    levelStatus[k] = 2;
                    flag = true;
                }

            if(flag)
            {
                bonusTimers[4][2] = 0;
                bonusTimers[4][0] = 1;
                bonusLines = wrapTextLines(104, mainFont, GameScreen.designWidth());
            }
        }
        if(currentScreen == 40)
        {
            gaugeSprites[0].update(j);
            gaugeSprites[8].update(j);
            for(int i1 = 6; i1 < 9; i1++)
                gaugeSprites[i1].update(j);

            if(bonusTimers[4][0] == 0)
            {
                // A threshold counts as passed when the last score seen while idle was below it
                // and the current score is at or above it. If several pass in one tick, the last
                // one's text wins. The last score seen is updated only while idle, so thresholds
                // passed during a banner are caught after it ends.
                for(int l = 0; l < scoreThresholds[0].length; l++)
                    if(bonusTimers[4][3] < scoreThresholds[0][l] && getScore() >= scoreThresholds[0][l])
                    {
                        bonusTimers[4][2] = 0;
                        bonusTimers[4][0] = 1;
                        bonusLines = wrapTextLines(scoreThresholds[1][l], mainFont, GameView.screenWidth);
                    }

                bonusTimers[4][3] = getScore();
            }
        }
    }

    /**
     * Gives GameScreen each command code with a label text ID (-2 for three codes), an optional
     * icon and a trailing code. It runs again after a language change so labels are reloaded in
     * the new language.
     */
    private final static void registerNotifications()
    {
        GameScreen.putMenuItem(3, -2, null, 1);
        GameScreen.putMenuItem(4, 86, null, 1);
        GameScreen.putMenuItem(8, -2, null, 4);
        GameScreen.putMenuItem(10, 87, null, 2);
        GameScreen.putMenuItem(21, 89, null, 0);
        GameScreen.putMenuItem(13, 84, null, 2);
        GameScreen.putMenuItem(1, 77, null, 0);
        GameScreen.putMenuItem(0, 78, null, 0);
        GameScreen.putMenuItem(2, 79, null, 0);
        GameScreen.putMenuItem(5, 80, null, 2);
        GameScreen.putMenuItem(6, 81, null, 3);
        GameScreen.putMenuItem(7, 82, null, 2);
        GameScreen.putMenuItem(9, 83, getCachedImage(0x30015), 2);
        GameScreen.putMenuItem(11, 85, null, 2);
        GameScreen.putMenuItem(14, 88, null, 0);
        GameScreen.putMenuItem(26, 90, null, 0);
        GameScreen.putMenuItem(32, 91, null, 0);
        GameScreen.putMenuItem(23, 92, null, 2);
        GameScreen.putMenuItem(12, -2, null, 0);
    }

    /**
     * Only screen 40 qualifies; the options menus use this to show the 1007 entry only when
     * pausing from it.
     */
    final static private boolean isSpecialLevel(int levelScreen)
    {
        switch(levelScreen)
        {
        default:
            return false;

        case 40:
            return true;
        }
    }

    final static private int getPanelHeight()
    {
        return GameScreen.designHeight() - GameScreen.getBottomInset();
    }

    /**
     * Loads a menu image once, caching it under its resource ID with the same load parameters each
     * time. -1 gives null.
     */
    final static private Image getCachedImage(int resId)
    {
        if(resId != -1)
        {
            Integer key = new Integer(resId);
            if(imageCache.get(key) == null)
                imageCache.put(key, Sprite.loadImage(resId, 0, 1));
            return (Image)imageCache.get(key);
        } else
        {
            return null;
        }
    }

    /**
     * Builds and caches a four-frame sprite that repeats one image, except that 0x30025 gets
     * 0x30027 as its fourth frame. -1 gives null.
     */
    final static private Sprite getLevelSprite(int resId)
    {
        if(resId != -1)
        {
            if(imageArrayCache == null)
                imageArrayCache = new Hashtable();
            Integer key = new Integer(resId);
            if(imageArrayCache.get(key) == null)
            {
                int ai[] = {
                    resId, resId, resId, resId
                };
                if(resId == 0x30025)
                    ai[3] = 0x30027;
                imageArrayCache.put(key, new Sprite(Sprite.loadFrames(ai), false));
            }
            return (Sprite)imageArrayCache.get(key);
        } else
        {
            return null;
        }
    }

    public final void paintBackground(Graphics g, int width, int height)
    {
        if(backgroundImage != null)
            tileImage(g, backgroundImage, 0, 0, width, height);
    }

    /**
     * Tiles the image over the area from the top-left anchor (TOP | LEFT = 20). Partial tiles at
     * the edges overdraw beyond width and height.
     */
    public final static void tileImage(Graphics g, Image image, int x, int y, int width, int height)
    {
        int right = x + width;
        int imageWidth = image.getWidth();
        for(int bottom = y + height; y < bottom; y += image.getHeight())
            for(int tileX = x; tileX < right; tileX += imageWidth)
                g.drawImage(image, tileX, y, 20);

    }

    /**
     * Sprite version of tileImage, used with width or height 1 to draw dialog edges, which then
     * repeat one sprite along one axis.
     */
    public final static void tileSprite(Graphics g, Sprite sprite, int x, int y, int width, int height)
    {
        int right = width + x;
        int spriteWidth = sprite.getWidth();
        int bottom = height + y;
        for(; y < bottom; y += sprite.getHeight())
            for(int tileX = x; tileX < right; tileX += spriteWidth)
                sprite.draw(g, tileX, y);
    }

    /**
     * Bar is 118/176 of the screen wide and 3/208 of its height tall, at least 3 px. On 240 by 320
     * that is 160 by 4. The bordered form is centered with a black fill; the other sits above the
     * soft keys, pushed below the overlay image, and fills red. At least 1 px is always filled,
     * even at 0 percent.
     */
    public final static void drawProgressBar(Graphics g, int percentage, boolean border)
    {
        int i1 = Math.min(percentage, 100);
        int j1 = GameScreen.designWidth();
        int k1 = GameScreen.designHeight();
        int l1 = (118 * j1) / 176;
        int i2 = Math.max((3 * k1) / 208, 3);
        int j2 = i2 + 2;
        int k2 = j1 - l1 >> 1;
        int l2 = k1 - GameScreen.getBottomInset() - j2;
        if(border)
        {
            l2 = k1 - j2 >> 1;
            g.setColor(0);
            g.drawRect(k2 - 2, l2 - 2, l1 + 3, i2 + 3);
        } else
        {
            l2 -= k1 / 100;
            int i3;
            if(overlayImage != null && (i3 = (k1 - overlayImage.getHeight() >> 1) + overlayImage.getHeight()) >= l2)
                l2 = i3 + 1;
            g.setColor(0x95c0d7);
            g.fillRect(k2 - 1, l2 - 1, l1 + 2, j2);
            g.setColor(0);
            g.fillRect(k2, l2, l1, i2);
            g.setColor(0xde0006);
        }
        g.fillRect(k2, l2, Math.max(1, (l1 * i1) / 100), i2);
    }

    /**
     * Centers the lines vertically within y1 to y1 + y2 (y2 is a height) and horizontally on the
     * screen middle, with TOP | HCENTER anchors.
     */
    public final static void drawTextBlock(Graphics g, String lines[], int y1, int y2, TextRenderer font)
    {
        int j1;
        y1 += (y2 - (j1 = font.getLineHeight()) * lines.length) >> 1;
        y2 = GameScreen.designWidth() >> 1;
        for(int k1 = 0; k1 < lines.length; k1++)
            font.drawString(g, lines[k1], y2, y1 + k1 * j1, 17);

    }

    public final static Sprite loadSprite(int resID) {
        return loadSpriteSet(new int[] {
            resID
        });
    }

    /**
     * Builds a sprite from cached data for each ID and tracks it for release. If any ID is -1 the
     * result is null, although data for the other IDs has been cached by then.
     */
    public final static Sprite loadSpriteSet(int spriteIDs[]) {
        short sprites[][];

        boolean emptyRes = false;
        sprites = new short[spriteIDs.length][];
        for(int l = 0; l < sprites.length; l++)
            if(spriteIDs[l] != -1)
                sprites[l] = loadShortArray(spriteIDs[l]);
            else
                emptyRes = true;

        if(emptyRes)
            return null;
        Sprite sprite = new Sprite(sprites, true);
        loadedSprites.addElement(sprite);
        return sprite;
    }

    public static final short[] loadShortArray(int shortArrayID)
    {
        Integer key = new Integer(shortArrayID);
        if(shortArrayCache.get(key) == null)
            shortArrayCache.put(key, Sprite.loadData(shortArrayID));
        return (short[])shortArrayCache.get(key);
    }

    /**
     * Frees screen resources before a run: all tracked sprites and cached sprite data, the reels
     * and the level browser sprites. Loading progress at or past 100 goes back to 0 so a later
     * return to screen 0 restarts loading from its first phase.
     */
    public static final void resetScreenState()
    {
        if(stateCounters[0] >= 100)
            stateCounters[0] = 0;
        resetProgressState();
        for(int i = 0; i < loadedSprites.size(); i++)
            if(loadedSprites.elementAt(i) != null)
                ((Sprite) (loadedSprites.elementAt(i))).release();

        shortArrayCache.clear();
        SlotReels.releaseReels();
        loadedSprites.removeAllElements();
        activeSprite = null;
        defaultSprite = null;
        buttonSprites = null;
    }

    /**
     * Shares rngState with no other code. The unsigned shift keeps x * (state & 0xffff) correct
     * while it fits in 32 unsigned bits. Example: x = 6 and low bits 0x8000 give 3.
     */
    public static final int nextRandom(int x)
    {
        // linear congruential step; the upper 16 bits of the product scale the result to [0, x)
        rngState = -1644122275 * rngState - 1644122275;
        return x * (rngState & 0xffff) >>> 16;
    }

    /**
     * Builds the dialog announcing an unlocked level: heading 103, a blank row, the level art if
     * it loads, then the condition text formatted like the browser's. Sizing matches the non-full
     * form of buildDialog.
     */
    static private final void showResultDialog(int levelID)
    {
        currentLayout = new MenuLayout();
        currentLayout.init(1, 4, 3);
        currentLayout.setFonts(titleFont, titleFont, titleFont);
        activeSprite = loadSprite(levelTable[levelID][4]);
        String s = GameScreen.loadString(levelTable[levelID][3]);
        int k = levelTable[levelID][1];
        if(levelTable[levelID][0] == 8)
            k /= 1000;
        String s1 = GameScreen.formatText(s, new String[] {
            Integer.toString(k)
        });
        byte row = 0;
        currentLayout.addItem(row++, 1, GameScreen.loadString(103), null, -1);
        currentLayout.addItem(row++, 1, " ", null, -1);
        dialogIcon = activeSprite;
        if(dialogIcon != null)
            currentLayout.addSpriteItem(row++, 1, "\\n", activeSprite, -1);
        currentLayout.addItem(row, 1, s1, null, -1);
        int l = GameScreen.designWidth();
        int i1 = GameScreen.designHeight();
        int j1 = (l * 90) / 100;
        int k1 = (i1 * 90) / 100;
        dialogSize[0] = j1;
        dialogSize[1] = Math.min(k1, i1 - (GameScreen.getBottomInset() << 1));
        int l1 = dialogPadding() << 1;
        int j2 = dialogSize[1] - l1;
        currentLayout.setSize(dialogSize[0] - l1, j2);
        transitionProgress = Math.max(1, transitionProgress);
        currentLayout.activate();
        GameScreen.clearCaches();
    }

    /**
     * Loads both texts fresh and builds a sized dialog.
     */
    static private final void showDialog(Sprite icon, int firstTextID, int secondTextID, String args[])
    {
        buildDialog(icon, firstTextID, GameScreen.loadString(firstTextID), secondTextID, GameScreen.loadString(secondTextID), args, false);
    }

    /**
     * Like showDialog, but texts come from textCache, storing raw text on first use, and -1 IDs
     * stay null. textCache must already exist.
     */
    static private final void showDialogWithText(Sprite icon, int firstTextID, int secondTextID, String args[])
    {
        String firstText = null;
        String secondText = null;
        if(firstTextID != -1)
        {
            Integer key = new Integer(firstTextID);
            if(textCache.containsKey(key))
                firstText = ((String[])textCache.get(key))[0];
            else
                textCache.put(key, (new String[] {
                    firstText = GameScreen.loadString(firstTextID)
                }));
        }
        if(secondTextID != -1)
        {
            Integer key = new Integer(secondTextID);
            if(textCache.containsKey(key))
                secondText = ((String[])textCache.get(key))[0];
            else
                textCache.put(key, (new String[] {
                    secondText = GameScreen.loadString(secondTextID)
                }));
        }
        buildDialog(icon, firstTextID, firstText, secondTextID, secondText, args, false);
    }

    /**
     * Dialog that covers the whole screen above the soft-key inset, used for the reel sequence.
     */
    static private final void showFullDialog(Sprite icon, int firstTextID, int secondTextID, String args[])
    {
        buildDialog(icon, firstTextID, GameScreen.loadString(firstTextID), secondTextID, GameScreen.loadString(secondTextID), args, true);
    }

    /**
     * Builds currentLayout with an optional icon row and up to two text rows, both formatted with
     * args. A sized dialog is 90 percent of the screen, capped to leave twice the bottom inset,
     * with padding removed from both sides: on 240 by 320 with inset 20 and padding 6 this gives
     * 216 by 280, and 204 by 268 inside. Raising transitionProgress to at least 1 marks a dialog
     * as present; advanceTimer then opens it.
     */
    static private final void buildDialog(Sprite icon, int firstTextID, String firstText, int secondTextID, String secondText, String args[], boolean full)
    {
        currentLayout = new MenuLayout();
        currentLayout.init(1, 3, 3);
        currentLayout.setFonts(titleFont, titleFont, titleFont);
        byte row = 0;
        dialogIcon = icon;
        if(dialogIcon != null)
            currentLayout.addSpriteItem(row++, 1, "\\n", icon, -1);
        dialogSize[2] = firstTextID;
        if(firstTextID != -1)
        {
            if(args != null)
                firstText = GameScreen.formatText(firstText, args);
            currentLayout.addItem(row++, 1, firstText, null, -1);
        }
        dialogSize[3] = secondTextID;
        if(secondTextID != -1)
        {
            if(args != null)
                secondText = GameScreen.formatText(secondText, args);
            currentLayout.addItem(row, 1, secondText, null, -1);
        }
        int l = GameScreen.designWidth();
        int i1 = GameScreen.designHeight();
        if(full)
        {
            dialogSize[0] = l;
            dialogSize[1] = i1 - GameScreen.getBottomInset();
            currentLayout.setSize(dialogSize[0], dialogSize[1]);
        } else
        {
            int j1 = (l * 90) / 100;
            int k1 = (i1 * 90) / 100;
            dialogSize[0] = j1;
            dialogSize[1] = Math.min(k1, i1 - (GameScreen.getBottomInset() << 1));
            int l1 = dialogPadding() << 1;
            int j2 = dialogSize[1] - l1;
            currentLayout.setSize(dialogSize[0] - l1, j2);
        }
        transitionProgress = Math.max(1, transitionProgress);
        currentLayout.activate();
        GameScreen.clearCaches();
    }

    /**
     * Half of the corner sprite's larger side minus 2, so a 16 by 12 corner gives 6.
     */
    static private final int dialogPadding()
    {
        return Math.max(hudSprites[1].getWidth() >> 1, hudSprites[1].getHeight() >> 1) - Math.min(4, 2);
    }

    /**
     * Drops any open dialog and forces the game scene behind the next dialog to be redrawn.
     */
    static private final void resetProgressState()
    {
        transitionProgress = 0;
        currentLayout = null;
        dialogIcon = null;
        stateCounters[8] = 1;
    }

    /**
     * Draws the current dialog growing from the center in proportion to transitionProgress over
     * 600. At 300, a 216-wide dialog on a 240-wide screen is 108 wide at x = 66. Contents are
     * drawn only when fully open, aligned to the bottom-left inside the padding. Nothing is drawn
     * while a change is pending.
     */
    static private final void drawDialogArea(Graphics g)
    {
        if(targetScreen != -1)
            return;
        if(transitionProgress > 1)
        {
            int i = (dialogSize[0] * transitionProgress) / 600;
            int j = (dialogSize[1] * transitionProgress) / 600;
            int k = GameScreen.designWidth();
            int l = GameScreen.designHeight();
            int i1 = k - i >> 1;
            int j1 = l - j >> 1;
            g.setClip(i1, j1, i, j);
            fillGradientRect(g, i1, j1, i, j, 0xf8eda1, 0xf2dc86, 1);
            tileSprite(g, hudSprites[5], i1, j1, 1, j);
            tileSprite(g, hudSprites[6], i1 + i, j1, 1, j);
            tileSprite(g, hudSprites[7], i1, j1, i, 1);
            tileSprite(g, hudSprites[0], i1, j1 + j, i, 1);
            g.setClip(0, 0, k, l);
            hudSprites[3].draw(g, i1, j1);
            hudSprites[4].draw(g, i1 + i, j1);
            hudSprites[1].draw(g, i1, j1 + j);
            hudSprites[2].draw(g, i1 + i, j1 + j);
            if(transitionProgress == 600)
            {
                int k1 = dialogPadding();
                if(currentScreen == 33 && levelTable[targetIndex][5] < activeSprite.getFrameCount())
                    activeSprite.setFrame(levelTable[targetIndex][5]);
                currentLayout.paint(g, i1 + k1, (j1 + j) - k1 - currentLayout.height);
            }
        }
    }

    /**
     * Opens the dialog by delta milliseconds, capped at 600, and reports whether it is fully open;
     * at 50 ms per tick that takes 12 ticks. The tick that reaches 600 refreshes soft keys so the
     * confirm key appears then.
     */
    static private final boolean advanceTimer(int delta)
    {
        int k = transitionProgress;
        transitionProgress = Math.min(k + delta, 600);
        updateSprites(hudSprites, delta);
        if(transitionProgress == 600)
        {
            currentLayout.update(delta);
            if(k < 600)
                updateSoftKeys();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fills the rectangle in bands of step rows, moving from fromColor toward toColor. Each
     * channel is held with 16 or more fraction bits (red in place, green shifted 8, blue shifted
     * 16), so small per-row changes build up without rounding away. Height must not be zero, since
     * it divides.
     */
    public static final void fillGradientRect(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step)
    {
        int dr = fromColor & 0xff0000;
        int drr = ((toColor & 0xff0000) - (fromColor & 0xff0000)) * step / height;
        int dg = (fromColor & 0xff00) << 8;
        int dgg = (((toColor & 0xff00) << 8) - ((fromColor & 0xff00) << 8)) * step / height;
        int db = (fromColor & 0xff) << 16;
        int dbb = (((toColor & 0xff) << 16) - ((fromColor & 0xff) << 16)) * step / height;
        for(int i1 = height + y; y < i1; y += step)
        {
            g.setColor(dr & 0xff0000 | dg >> 8 & 0xff00 | db >> 16);
            g.fillRect(x, y, width, step);
            dr += drr;
            dg += dgg;
            db += dbb;
        }

    }

    /**
     * Searches the sprite data at its current frame index: a count followed by five-short records
     * of id, x, y, width and height. It returns the four values of the first record whose id
     * matches, in a rotating buffer, or null. Example: data 2, 0, 4, 6, 10, 3, 1, -2, 0, 8, 2
     * searched for 1 skips the first record and returns -2, 0, 8, 2.
     */
    public final static int[] findFrameOffsets(Sprite p, int searchFrame)
    {
        short spriteTable[] = p.getData();
        int j1 = p.getFrameIndex();
        int frameCount = spriteTable[j1++];
        while(--frameCount >= 0) 
        {
            if(spriteTable[j1] == searchFrame)
            {
                int spriteOffsets[];
                (spriteOffsets = slotBuffers[(cacheIndex++) & 7])[0] = spriteTable[++j1];
                spriteOffsets[1] = spriteTable[++j1];
                spriteOffsets[2] = spriteTable[++j1];
                spriteOffsets[3] = spriteTable[++j1];
                return spriteOffsets;
            }
            j1 += 5;
        }
        return null;
    }

    /**
     * Advances every non-null sprite in the array by dm milliseconds.
     */
    public final static void updateSprites(Sprite spriteTable[], int dm)
    {
        int l = spriteTable.length;
        for(int i1 = 0; i1 < l; i1++)
            if(spriteTable[i1] != null)
                spriteTable[i1].update(dm);

    }

    /**
     * Strict comparisons mean rectangles that only touch do not overlap: (0, 0, 10, 10) and (10,
     * 0, 5, 5) give false.
     */
    public final static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2)
            return true;
        else
            return false;
    }

    /**
     * Score is the track position divided by 10, which is why other on-track positions are divided
     * by 10 before going on the gauge.
     */
    public final static int getScore()
    {
        return GameView.getTrackPosition() / 10;
    }

    public final static int getZero()
    {
        return 0;
    }

    /**
     * Checks whether a locked level's condition is now met and updates its status. Types 1 to 3
     * need an exact match count and are checked only on the result screen 41. Types 6 and 7 divide
     * distance by 10, so level 0 (type 6, target 1000) needs 10000 distance in one run. Types 0 to
     * 3 go straight to status 2 for a dialog; the others go to 1 so a banner is shown first.
     */
    public final static boolean canUnlockLevel(int index)
    {
        if(levelStatus[index] > 0)
            return false;
        int target = levelTable[index][1];
        boolean ok = false;
        switch(levelTable[index][0])
        {
        case 0:
            ok = statCounters[6] >= target;
            break;

        case 1:
            ok = currentScreen == 41 && statCounters[7] == target;
            break;

        case 2:
            ok = currentScreen == 41 && statCounters[8] == target;
            break;

        case 3:
            ok = currentScreen == 41 && statCounters[9] == target;
            break;

        case 4:
            ok = statCounters[1] >= target;
            break;

        case 5:
            ok = statCounters[0] >= target;
            break;

        case 6:
            ok = statCounters[5] / 10 >= target;
            break;

        case 7:
            ok = statCounters[4] / 10 >= target;
            break;

        case 8:
            ok = perfectRun && penalty <= target;
            break;
        }
        if(ok)
        {
            levelStatus[index] = 1;
            if(levelTable[index][0] == 1 || levelTable[index][0] == 2 || levelTable[index][0] == 3 || levelTable[index][0] == 0)
                levelStatus[index] = 2;
        }
        return ok;
    }

    /**
     * Checks every level of the given type (-1 for all), changing the status of each one whose
     * condition is met, and returns the last such index or -1.
     */
    public final static int findUnlockableLevel(int type)
    {
        int i = -1;
        for(int j = 0; j < levelTable.length; j++)
            if((levelTable[j][0] == type || type == -1) && canUnlockLevel(j))
                i = j;

        return i;
    }

    /**
     * Returns the first level at or after start that is waiting for its unlock dialog, or -1.
     */
    public final static int findNextUnlocked(int start)
    {
        for(int i = start; i < levelTable.length; i++)
            if(levelStatus[i] == 2)
                return i;

        return -1;
    }

    /**
     * Returns the counter shown as progress for the level's condition type. Type 6 uses the best
     * single run rather than the current one, and type 8 has no counter and gives -1.
     */
    public final static int getLevelProgress(int index)
    {
        int i = -1;
        switch(levelTable[index][0])
        {
        case 0:
            i = statCounters[6];
            break;

        case 1:
            i = statCounters[7];
            break;

        case 2:
            i = statCounters[8];
            break;

        case 3:
            i = statCounters[9];
            break;

        case 4:
            i = statCounters[1];
            break;

        case 5:
            i = statCounters[0];
            break;

        case 6:
            i = bestDistance;
            break;

        case 7:
            i = statCounters[4] / 10;
            break;

        }
        return i;
    }

}
