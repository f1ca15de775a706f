/*
 * Starts the MIDlet once, creating one canvas, its tick thread and a task thread with id 8, and
 * keeps the shared state in statics: strings, menus as flat int arrays of four per item, the
 * screen stack, the current screen and the selection. Helpers find and insert menu items and wrap
 * text to a font's width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class HG extends MIDlet
{
    public static HG midlet;
    public static GameCanvas canvas;
    public static MoreGamesPanel moreGames;
    public static String[] strings;
    // four ints an item: string id, action, and two values carried with it
    public static int[][] menus;
    public static Vector screenStack = new Vector();
    public static int screen;
    public static int selected;
    public static boolean repaintNeeded;

    public final void startApp()
    {
        // startApp also runs on resume from pause; the check keeps a second canvas and its threads
        // from being made.
        if (midlet != this)
        {
            midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new TaskThread(canvas, 8, 0).start();
            new Thread(canvas).start();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public static final String getString(int id)
    {
        return strings[id];
    }

    public static final int findMenuItem(int menu, int stringId)
    {
        // Returns the index of the first item with that string id, or -1.
        for (int i = 0; i < menus[menu].length / 4; i++)
            if (menus[menu][i * 4] == stringId)
                return i;

        return -1;
    }

    public static final void insertMenuItem(int menu, int pos, int stringId, int action, int a, int b)
    {
        // pos counts items and must lie in 0..count; pos 1 in a one-item menu copies four ints
        // ahead, none behind, and fills slots 4 to 7.
        int[] items = new int[menus[menu].length + 4];
        System.arraycopy(menus[menu], 0, items, 0, pos * 4);
        System.arraycopy(menus[menu], pos * 4, items, pos * 4 + 4, menus[menu].length - pos * 4);
        items[pos * 4] = stringId;
        items[pos * 4 + 1] = action;
        items[pos * 4 + 2] = a;
        items[pos * 4 + 3] = b;
        menus[menu] = items;
    }

    public static final void setScreen(int menu)
    {
        screen = menu;
        // Selection resets to the first item of the new menu.
        selected = 0;
    }

    public static final void finishPending(int pending)
    {
        canvas.setState(4);
        setScreen(pending);
    }

    public static final int getFontHeight(int font)
    {
        return GameCanvas.fonts[font].getHeight();
    }

    public static final String[] wrapText(String text, Font font, int width, int flags)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i < text.length())
        {
            int j = text.indexOf(' ', i);
            if (j == -1)
                j = text.length();
            String word = text.substring(i, j);
            // A word starts a new line only when the line already holds text, so a word wider than
            // width still gets a line of its own.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width)
            {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            if (line.length() > 0)
                line.append(' ');
            line.append(word);
            i = j + 1;
        }
        // Empty text still yields one empty line, so callers always get at least one line.
        if (line.length() > 0 || lines.isEmpty())
            lines.addElement(line.toString());

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
