/*
 * Drives the game screen. A thread ticks every 100 ms, turns the keys pressed since the last tick
 * into a one-tick snapshot, hands them to the menu or the More games panel according to state, and
 * repaints when HG.repaintNeeded is set. Painting draws the current menu with the selection
 * highlighted, the More games panel, or a progress bar for currentTask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    public static Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    public static TaskThread currentTask;
    public static long startTime;
    // key ids by game action: up 55, down 60, left 65, right 70, fire 80; soft keys 75 and 85
    private static final int[] KEY_IDS = { 0, 55, 65, 0, 0, 70, 60, 0, 80, 0, 0, 0, 0 };
    /**
     * Indexed by key id, so 90 slots cover the highest id, 85; keyPressed writes here between
     * ticks.
     */
    private static boolean[] latchedKeys = new boolean[90];
    private static boolean[] pressedKeys = new boolean[90];
    // 4 the menu, 5 and 12 loading, 13 More games
    public int state;

    public GameCanvas()
    {
        // Full-screen mode is set before reading the size, so screenWidth and screenHeight cover
        // the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        startTime = System.currentTimeMillis();
    }

    public final void setState(int state)
    {
        this.state = state;
        HG.repaintNeeded = true;
    }

    public final void runTask(int task)
    {
        // Task 8 builds the start-up tables: a 60-slot string table and menu 0 holding one item,
        // Exit with action 1.
        if (task == 8)
        {
            HG.strings = new String[60];
            HG.strings[55] = "Exit";
            HG.strings[59] = "More games";
            HG.menus = new int[][] { { 55, 1, -1, -1 } };
            HG.moreGames = new MoreGamesPanel(HG.midlet);
        }
    }

    public static final boolean isKeyPressed(int key)
    {
        return pressedKeys[key];
    }

    // -6 and -7 are MicroEmulator's soft keys
    protected final synchronized void keyPressed(int keyCode)
    {
        // An unmapped key has game action 0, which maps to id 0, a slot handleMenuKeys never
        // reads.
        if (keyCode == -6)
            latchedKeys[75] = true;
        else if (keyCode == -7)
            latchedKeys[85] = true;
        else
            latchedKeys[KEY_IDS[getGameAction(keyCode)]] = true;
    }

    // a tick each 100 ms, while this is the MIDlet's canvas
    public final void run()
    {
        while (HG.canvas == this)
        {
            // Swapping under the same lock as keyPressed hands each press to exactly one tick;
            // isKeyPressed sees it until the next swap.
            synchronized (this)
            {
                pressedKeys = latchedKeys;
                latchedKeys = new boolean[90];
            }
            if (state == 4)
                handleMenuKeys();
            else
            {
                // Outside the menu every tick repaints, so the progress bar and the panel's
                // scrolling keep moving.
                HG.repaintNeeded = true;
                if (state == 13)
                {
                    HG.moreGames.updateScroll();
                    HG.moreGames.handleKeys();
                }
            }
            if (HG.repaintNeeded)
            {
                HG.repaintNeeded = false;
                repaint();
            }
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception exception)
            {
            }
        }
    }

    private final void handleMenuKeys()
    {
        int[] menu = HG.menus[HG.screen];
        if (isKeyPressed(55) || isKeyPressed(60))
            HG.repaintNeeded = true;
        if (isKeyPressed(55) && HG.selected > 0)
            HG.selected--;
        // Clamps selection to 0..items-1; with one four-int item, menu.length / 4 - 1 is 0, so
        // down does nothing.
        if (isKeyPressed(60) && HG.selected < menu.length / 4 - 1)
            HG.selected++;
        // actions: 1 exits, 5 opens More games
        int action = isKeyPressed(80) ? menu[HG.selected * 4 + 1] : 0;
        if (action == 5)
        {
            // The current menu is pushed so the screen can be restored after leaving More games.
            HG.screenStack.addElement(new Integer(HG.screen));
            setState(13);
            HG.moreGames.activate();
        }
        else if (action == 1)
            HG.midlet.destroyApp(false);
    }

    protected final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // currentTask is read once, so the null check and the bar use the same task even if
        // another thread changes the field.
        TaskThread task = currentTask;
        if (state == 4)
        {
            int[] menu = HG.menus[HG.screen];
            for (int i = 0; i < menu.length / 4; i++)
            {
                g.setFont(fonts[i == HG.selected ? 0 : 1]);
                g.setColor(i == HG.selected ? 0xffff00 : 0xffffff);
                // Anchor 17 is HCENTER | TOP; rows are spaced by the large font's height h: 40,
                // 40+h, 40+2h.
                g.drawString(HG.getString(menu[i * 4]), screenWidth / 2, 40 + i * HG.getFontHeight(0), 17);
            }
        }
        else if (state == 13)
        {
            g.setFont(fonts[2]);
            HG.moreGames.paint(g);
        }
        else if (task != null)
        {
            g.setColor(0xffffff);
            g.drawRect(20, screenHeight / 2, screenWidth - 40, 8);
            // With screenWidth 240 and progress 50, (200 * 50) / 100 fills 100 pixels of the
            // frame.
            g.fillRect(20, screenHeight / 2, (screenWidth - 40) * task.progress / 100, 8);
        }
    }
}
