/*
 * Builds one paged screen per configured link, plus a shared back screen and an info screen, then
 * drives them each frame through updateMenu, renderMenu and handleKey. initMenu must run first,
 * because the other methods read the static arrays it fills. focusedMenuIndex picks the wanted
 * screen: 0 and up is a link page, -1 is the back screen and -2 is the info screen. updateMenu
 * switches currentMenu when that choice differs from activeMenuIndex. A non-zero result from
 * updateMenu (1 after a link opened, 2 otherwise) drops every screen and image, so initMenu is
 * needed again before reuse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController implements Runnable
{
    private static MenuLayout[] linkMenus;
    private static MenuLayout currentMenu;
    private static MenuLayout backMenu;
    private static MenuLayout infoMenu;
    private static Image arrowLeft;
    private static Image arrowRight;
    private static int focusedMenuIndex;
    private static int activeMenuIndex;
    private static int savedLinkIndex;
    public static int animTime;
    private static String[] linkUrls;
    private static int openLinkCommand;
    private static String currentUrl;

    public static int updateMenu(int dt)
    {
        GameMidlet.skipNextFrame();
        int menuResult = 0;
        animTime += dt;

        // With no usable links the menu ends at once with result 2, before any screen is chosen
        // and before the cleanup below runs.
        if (linkUrls.length == 0)
            return 2;

        MenuLayout targetMenu = null;

        if (focusedMenuIndex >= 0)
            targetMenu = linkMenus[focusedMenuIndex];
        else if (focusedMenuIndex == -1)
            targetMenu = backMenu;
        else if (focusedMenuIndex == -2)
            targetMenu = infoMenu;

        // On a change of screen this frame only activates the new one; its update starts on the
        // next call, so a choice made in handleKey takes effect one frame later.
        if (currentMenu == null || currentMenu != targetMenu)
        {
            activeMenuIndex = focusedMenuIndex;
            currentMenu = targetMenu;
            currentMenu.activate();
        }
        else
        {
            int[] result;

            // A non-null result means the screen fired a command; result[1] holds the command id
            // that is compared against openLinkCommand.
            if ((result = currentMenu.update(dt)) != null)
            {
                if (activeMenuIndex < 0)
                {
                    // Leaving the info screen goes back to the link page that led there, while
                    // leaving the back screen ends the menu with result 2.
                    if (activeMenuIndex == -2)
                    {
                        focusedMenuIndex = savedLinkIndex;
                    }
                    else
                    {
                        menuResult = 2;
                    }
                }
                else
                {
                    if (result[1] == openLinkCommand)
                    {
                        currentUrl = linkUrls[activeMenuIndex];

                        // A "nolink" entry cannot be opened, so the info screen is shown and the
                        // page index is kept to return to. If openLink fails, the back screen is
                        // shown instead.
                        if (currentUrl.equals("nolink"))
                        {
                            savedLinkIndex = activeMenuIndex;
                            focusedMenuIndex = -2;
                        }
                        else if (GameMidlet.openLink(currentUrl))
                            menuResult = 1;
                        else
                            focusedMenuIndex = -1;
                    }
                    else
                    {
                        menuResult = 2;
                    }
                }
            }
        }

        // The reset puts both indices at 0 and nulls the screens and arrow images, but linkUrls is
        // kept.
        if (menuResult != 0)
        {
            activeMenuIndex = 0;
            focusedMenuIndex = 0;
            GameScreen.clearSoftKeys();
            currentMenu = null;
            linkMenus = null;
            backMenu = null;
            infoMenu = null;
            arrowLeft = null;
            arrowRight = null;
        }

        return menuResult;
    }

    public static void renderMenu(Graphics g)
    {
        // The back and info screens are drawn full screen at the origin, without arrows.
        if (activeMenuIndex < 0)
        {
            if (activeMenuIndex == -1)
                backMenu.paint(g, 0, 0);

            if (activeMenuIndex == -2)
                infoMenu.paint(g, 0, 0);

            return;
        }

        if (currentMenu != null)
        {
            // The link page is shifted right by the arrow width plus 5. This matches buildMenu,
            // which made the page narrower by both arrow widths plus 10.
            currentMenu.paint(g, arrowRight.getWidth() + 5, 0);

            if (activeMenuIndex > -1 && linkUrls.length > 1)
            {
                // The offset cycles 5,4,3,2,1 as animTime advances by 120 per step. For example,
                // animTime 720 gives 720/120=6, 6%5=1, so the offset is 4. The right arrow mirrors
                // this from the right edge.
                int arrowOffset = 5 - animTime / 120 % 5;
                g.drawImage(arrowLeft, arrowOffset, GameScreen.designHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                arrowOffset = GameScreen.designWidth() - arrowOffset;
                g.drawImage(arrowRight, arrowOffset, GameScreen.designHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    public static void handleKey(int key, int type)
    {
        if (currentMenu != null)
        {
            if (linkMenus != null)
            {
                int gameKey = 0;

                // Key codes are mapped to game keys only for event type 0, so other types never
                // move between pages.
                if (type == 0)
                    gameKey = GameScreen.mapGameKey(key);

                if (activeMenuIndex >= 0)
                {
                    // Game key 52 steps to the previous link page and 54 to the next, wrapping at
                    // both ends. For example, 52 on page 0 of 3 selects page 2.
                    if (gameKey == 52)
                    {
                        focusedMenuIndex--;

                        if (focusedMenuIndex < 0)
                            focusedMenuIndex = linkMenus.length - 1;
                    }
                    else if (gameKey == 54)
                    {
                        focusedMenuIndex++;

                        if (focusedMenuIndex > linkMenus.length - 1)
                            focusedMenuIndex = 0;
                    }
                }
            }

            // The key is passed to the current screen even after a page change, because the actual
            // switch waits for updateMenu.
            currentMenu.keyEvent(key, type);
        }
    }

    public final void run()
    {
        // Opens currentUrl, which updateMenu sets, and falls back to the back screen when opening
        // fails.
        if (!GameMidlet.openLink(currentUrl))
            focusedMenuIndex = -1;
    }

    // Splits the configured link list on "!.!"; "none" entries are dropped, empty ones become "nolink".
    private static String[] parseLinks()
    {
        String linkConfig;

        // Without the property, a single "nolink" entry leads to the info screen.
        if ((linkConfig = GameScreen.getAppProperty2(5)) == null)
            return new String[]{"nolink"};

        int count = 0;
        int sepIndex = 0;

        // The counting loop gives one entry per separator-delimited piece but stops once the end
        // is reached. For example, "!.!a" counts 2 (an empty entry and "a"), while "a!.!" counts
        // only 1.
        while (sepIndex < linkConfig.length())
        {
            count++;

            if ((sepIndex = linkConfig.indexOf("!.!", sepIndex)) == -1)
                break;

            sepIndex += "!.!".length();
        }

        String[] entries = new String[count];
        sepIndex = 0;
        String langCode = GameScreen.loadString(150);

        for (int i = 0; i < count; i++)
        {
            int nextSep;

            if ((nextSep = linkConfig.indexOf("!.!", sepIndex)) == -1)
                nextSep = linkConfig.length();

            if (sepIndex < nextSep)
            {
                entries[i] = linkConfig.substring(sepIndex, nextSep);

                // A "none" entry becomes null here, and buildMenu leaves null entries out. Other
                // entries get query parameters appended, built from app property 2 and string 150.
                if ("none".equals(entries[i]))
                    entries[i] = null;
                else
                    entries[i] = entries[i] + "&aid=APP_ID&clk=0&car=" + GameScreen.getAppProperty2(2) + "&lng=" + langCode;
            }
            else
                entries[i] = "nolink";

            sepIndex = nextSep + "!.!".length();
        }

        return entries;
    }

    public static void initMenu(String[] menuLabels1, Image[] menuIcons1, String[] menuLabels2, Image[] menuIcons2)
    {
        // Registers menu item 34 and then builds the pages with 34 as the open-link command and 5
        // as the back command.
        GameScreen.putMenuItem(34, 149, null, 0);
        buildMenu(menuLabels1, menuIcons1, menuLabels2, menuIcons2, parseLinks(), 34, 5);
    }

    private static void buildMenu(String[] menuLabels1, Image[] menuIcons1, String[] menuLabels2, Image[] menuIcons2, String[] targets, int linkCommand, int backCommand)
    {
        linkUrls = targets;
        int validLinkCount = 0;

        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i] != null)
                validLinkCount++;
        }

        openLinkCommand = linkCommand;
        arrowLeft = GameScreen.loadImage(65542);
        arrowRight = GameScreen.loadImage(65543);
        int widthWithIcons = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
        // linkUrls is rebuilt with only the non-null targets, so that index i in linkUrls and
        // linkMenus refers to the same link.
        linkUrls = new String[validLinkCount];
        linkMenus = new MenuLayout[validLinkCount];
        int entryIndex = 0;

        for (int linkIdx = 0; linkIdx < targets.length; linkIdx++)
        {
            if (targets[linkIdx] != null)
            {
                linkUrls[entryIndex] = targets[linkIdx];
                int hasAltIcon = 0;
                Image icon1 = null;

                // The optional label and icon arrays are indexed by the original target position,
                // so when they are non-null they must be at least as long as targets.
                if (menuIcons1 != null && menuIcons1[linkIdx] != null)
                    icon1 = menuIcons1[linkIdx];

                String label1 = null;

                if (menuLabels1 != null && menuLabels1[linkIdx] != null)
                    label1 = menuLabels1[linkIdx];

                Image icon2 = null;

                if (menuIcons2 != null && menuIcons2[linkIdx] != null)
                {
                    icon2 = menuIcons2[linkIdx];
                    hasAltIcon = 1;
                }

                String label2 = null;

                if (menuLabels2 != null && menuLabels2[linkIdx] != null)
                    label2 = menuLabels2[linkIdx];

                MenuLayout menuLayout;
                (menuLayout = GameMidlet.newScreen()).init(1, 2, hasAltIcon);
                menuLayout.setTitle(label1, icon1, 1);

                // With an extra icon, the icon takes row 0 and label2 moves to row 1; otherwise
                // label2 sits in row 0 alone.
                if (icon2 != null)
                {
                    menuLayout.addItem(0, 1, null, new Image[]{icon2}, 0);
                    menuLayout.addItem(1, 1, label2, (Image[])null, 0);
                }
                else
                    menuLayout.addItem(0, 1, label2, (Image[])null, 0);

                menuLayout.setCommand(linkCommand, 0);
                menuLayout.setCommand(backCommand, 1);
                // Each page is narrowed by both arrows plus 10, leaving room for renderMenu to
                // draw an arrow on each side.
                menuLayout.setSize(GameScreen.designWidth() - widthWithIcons, GameScreen.designHeight());
                linkMenus[entryIndex] = menuLayout;
                entryIndex++;
            }
        }

        // The info and back screens share title string 63 and a single command 1, and both fill
        // the whole design area.
        String title = GameScreen.loadString(63);
        infoMenu = GameMidlet.newScreen();
        infoMenu.init(1, 1, 0);
        infoMenu.setTitle(title, (Image)null, 1);
        infoMenu.addItem(0, 1, GameScreen.loadString(151), (Image[])null, 0);
        infoMenu.setCommand(1, 0);
        infoMenu.setSize(GameScreen.designWidth(), GameScreen.designHeight());
        backMenu = GameMidlet.newScreen();
        backMenu.init(1, 1, 0);
        backMenu.setTitle(title, (Image)null, 1);
        backMenu.addItem(0, 1, GameScreen.loadString(152), (Image[])null, 0);
        backMenu.setCommand(1, 0);
        backMenu.setSize(GameScreen.designWidth(), GameScreen.designHeight());
    }
}
