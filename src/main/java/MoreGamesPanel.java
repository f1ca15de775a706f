/*
 * Shows a "more games" screen driven by a key=value descriptor read from the resource "mi". The
 * constructor parses that descriptor into a table. If the load succeeds, it adds a menu entry and
 * works out the colours and the entry count. activate then either shows entry currentIndex through
 * selectGame or, when no entries were counted, opens a single link at once. While the screen is
 * shown, selectGame lays out the image, wrapped text and soft keys, updateScroll advances the
 * text, paint draws it, and handleKeys cycles entries, leaves or calls openLink; selectGame must
 * run before the first paint because it creates textLines.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesPanel
{
    /**
     * True only when the descriptor was read and any app property named by moregames.url.jad.key
     * exists; activate does nothing otherwise.
     */
    public boolean ready;
    private HG host;
    private boolean forceQuit;
    private Hashtable properties;
    /**
     * Six RGB colours: background and text for game entries (0, 1), for the operator entry (2, 3)
     * and for the "na" pair (4, 5).
     */
    private int[] colors;
    /**
     * Number of entries handleKeys cycles through: the consecutive game entries plus one for an
     * operator entry; it stays 0 when moregames.url is set.
     */
    private int gameCount;
    private int currentIndex;
    private String link;
    private String name;
    /**
     * Strip of six equal-width frames, with buttonWidth being one frame; paintSoftKeys shows a
     * frame by clipping to a button-sized box and shifting the strip left.
     */
    private Image softkeyIcons;
    private Image gameImage;
    private int buttonWidth;
    private int buttonHeight;
    private int leftX;
    private int textTop;
    private int textWidth;
    private int textHeight;
    /**
     * Pixels scrolled since the last selectGame; paintText turns this into a starting line and an
     * offset within that line.
     */
    private int scrollOffset;
    /**
     * Countdown before scrolling starts, lowered by 100 on each updateScroll call.
     */
    private int scrollDelay;
    private Vector textLines;

    public MoreGamesPanel(HG host)
    {
        ready = false;
        this.host = null;
        forceQuit = false;
        properties = null;
        colors = null;
        gameCount = 0;
        currentIndex = 0;
        link = null;
        name = null;
        softkeyIcons = null;
        gameImage = null;
        buttonWidth = 0;
        buttonHeight = 0;
        leftX = 0;
        textTop = 0;
        textWidth = 0;
        textHeight = 0;
        scrollOffset = 0;
        scrollDelay = 0;
        textLines = null;

        // properties must exist before loadDescriptor because parseProperties writes into it;
        // applySettings runs only after a successful load.
        this.host = host;
        properties = new Hashtable();
        ready = loadDescriptor();
        if (ready)
            applySettings();
    }

    private final void applySettings()
    {
        // The default title is string 59; a moregames.name value replaces it and is written back
        // into HG.strings so the inserted menu item shows it.
        name = HG.getString(59);
        if (properties.containsKey("moregames.name"))
        {
            try
            {
                name = (String)properties.get("moregames.name");
                HG.strings[59] = name;
            }
            catch (Exception exception) { }
        }
        int i;
        // The new item goes just after the item found for id 55; if there is none, i becomes the
        // last index, treating menus[0] as four values per item, so the entry is appended.
        if ((i = HG.findMenuItem(0, 55)) == -1)
            i = HG.menus[0].length / 4 - 1;
        HG.insertMenuItem(0, i + 1, 59, 5, 101, -1);
        // With a single moregames.url there are no entries to browse, so gameCount stays 0 and
        // activate goes straight to openLink.
        if (!properties.containsKey("moregames.url"))
        {
            // Counts game.1.name, game.2.name and so on, stopping at the first missing number;
            // with only game.1 and game.3 present, one game is counted.
            for (int j = 1; properties.containsKey((new StringBuffer()).append("moregames.game.").append(j).append(".name").toString()); j++)
                gameCount++;

            if (properties.containsKey("moregames.operator.name"))
                gameCount++;
        }
        colors = new int[6];
        // Colours are hex strings without a prefix, so "00ff00" gives 0x00ff00; a missing key
        // keeps the default in the else branch.
        if (properties.containsKey("moregames.color.game.bg"))
            colors[0] = Integer.parseInt((String)properties.get("moregames.color.game.bg"), 16);
        else
            colors[0] = 0;
        if (properties.containsKey("moregames.color.game.desc"))
            colors[1] = Integer.parseInt((String)properties.get("moregames.color.game.desc"), 16);
        else
            colors[1] = 0xffffff;
        if (properties.containsKey("moregames.color.operator.bg"))
            colors[2] = Integer.parseInt((String)properties.get("moregames.color.operator.bg"), 16);
        else
            colors[2] = 0;
        if (properties.containsKey("moregames.color.operator.desc"))
            colors[3] = Integer.parseInt((String)properties.get("moregames.color.operator.desc"), 16);
        else
            colors[3] = 0xffffff;
        if (properties.containsKey("moregames.color.na.bg"))
            colors[4] = Integer.parseInt((String)properties.get("moregames.color.na.bg"), 16);
        else
            colors[4] = 0xff0000;
        if (properties.containsKey("moregames.color.na.desc"))
            colors[5] = Integer.parseInt((String)properties.get("moregames.color.na.desc"), 16);
        else
            colors[5] = 0xffffff;
        if (properties.containsKey("moregames.force.quit"))
        {
            // Only the exact value "true" turns forceQuit on; any other value turns it off.
            if (properties.get("moregames.force.quit").equals("true"))
                forceQuit = true;
            else
                forceQuit = false;
        }
    }

    private final boolean loadDescriptor()
    {
        try
        {
            StringBuffer text = new StringBuffer();

            // The descriptor is decoded one code point at a time as UTF-8 rather than with the
            // platform default encoding.
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("mi"));
            int ch;
            while ((ch = readUtf8Char(is)) != -1)
                text.append((char)ch);

            is.close();
            parseProperties(text.toString());

            String jadKey;
            // When moregames.url.jad.key is present, the panel is usable only if the application
            // descriptor defines that property.
            if ((jadKey = (String)properties.get("moregames.url.jad.key")) != null)
                if (host.getAppProperty(jadKey) == null)
                    return false;

            return true;
        }
        catch (Exception exception)
        {
        }
        // Any exception while reading or parsing, including a missing resource, makes the load
        // fail and leaves ready false.
        return false;
    }

    /**
     * Returns the next decoded code point, or -1 at end of stream, on a read error, or when the
     * stream ends inside a multi-byte sequence.
     */
    private final int readUtf8Char(InputStream is)
    {
        if (is == null)
            return -1;
        boolean all_bytes_read = false;

        try
        {
            int ch = 0;
            int ret = -1;
            int value = 0;
            int remain_bytes = 0;
            while (!all_bytes_read) {
                if ((ch = is.read()) != -1) {
                    // A continuation byte (10xxxxxx) adds its six payload bits at the position
                    // still open; for C3 A9 the lead gives 0x03<<6 = 0xC0, and A9 adds 0x29 to
                    // make 0xE9.
                    if ((remain_bytes > 0) && ((ch & 0xc0) == 0x80)) {
                        remain_bytes--;
                        value = value | ((ch & 0x3f) << (6 * remain_bytes));
                        if (remain_bytes == 0) {
                            ret = value;
                            all_bytes_read = true;
                        }
                    }
                    else {
                        // Any byte that is not an expected continuation starts over; a stray
                        // continuation byte matches no lead pattern, so it is skipped and reading
                        // goes on.
                        value = remain_bytes = 0;
                        if ((ch & 0x80) == 0x00) {
                            ret = ch;
                            all_bytes_read = true;
                        }
                        else if ((ch & 0xE0) == 0xC0) {
                            remain_bytes = 1;
                            value = (ch & 0x1f) << 6;
                        }
                        else if ((ch & 0xF0) == 0xE0) {
                            remain_bytes = 2;
                            value = (ch & 0x0f) << 12;
                        } else if ((ch & 0xF8) == 0xF0) {
                            remain_bytes = 3;
                            value = (ch & 0x07) << 18;
                        }
                    }
                }
                else
                    break;
            }
            return ret;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Each entry must end with '\r', and the character after it is skipped as the '\n' of a CRLF
     * pair; a final line without '\r' is ignored.
     */
    private final void parseProperties(String s)
    {
        int i = 0;
        int k = 0;
        while ((k = s.indexOf('\r', i)) != -1)
        {
            int j = s.indexOf('=', i);
            // Lines with no '=', or whose '=' lies past the line end, are skipped; keys and values
            // are not trimmed, and a repeated key keeps its last value.
            if (j != -1 && j < k)
                properties.put(s.substring(i, j), s.substring(j + 1, k));
            // For "a=b\r\nc=d\r\n", k is 3, a maps to b, and i becomes 5, the start of "c".
            i = ++k + 1;
        }
    }

    public final boolean paint(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // A game.N.name key, with N = currentIndex + 1, selects a game page; otherwise the
        // operator page is drawn, with its image's left edge at screenWidth - buttonWidth and its
        // bottom on the soft-key row.
        if (properties.containsKey((new StringBuffer()).append("moregames.game.").append(currentIndex + 1).append(".name").toString()))
        {
            g.setColor(colors[0]);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(colors[1]);
            if (gameImage != null)
                g.drawImage(gameImage, (GameCanvas.screenWidth >> 1) - (gameImage.getWidth() >> 1), 4, 20);
        }
        else
        if (properties.containsKey("moregames.operator.name"))
        {
            g.setColor(colors[2]);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(colors[3]);
            if (gameImage != null)
                g.drawImage(gameImage, GameCanvas.screenWidth - buttonWidth, ((GameCanvas.screenHeight - buttonHeight) - gameImage.getHeight()), 20);
        }
        paintText(g);
        paintSoftKeys(g);

        return false;
    }

    private final void paintSoftKeys(Graphics g)
    {
        // hasLink is set when the current game has a link key, or when it has none and an operator
        // link exists.
        boolean hasLink = false;
        g.setColor(colors[1]);
        if (properties.containsKey((new StringBuffer()).append("moregames.game.").append(currentIndex + 1).append(".link").toString()))
            hasLink = true;
        if (!properties.containsKey((new StringBuffer()).append("moregames.game.").append(currentIndex + 1).append(".link").toString()) && properties.containsKey("moregames.operator.link"))
            hasLink = true;
        // Draws arrows at mid-height, frame 5 in the left button column and frame 4 in the right,
        // only when there is more than one entry to cycle.
        if (softkeyIcons != null && gameCount > 1)
        {
            g.setClip(0, 0, buttonWidth, GameCanvas.screenHeight);
            g.drawImage(softkeyIcons, -(5 * buttonWidth), (GameCanvas.screenHeight >> 1) - (buttonHeight >> 1), 20);
            g.setClip(GameCanvas.screenWidth - buttonWidth, 0, buttonWidth, GameCanvas.screenHeight);
            g.drawImage(softkeyIcons, (GameCanvas.screenWidth - buttonWidth) - (4 * buttonWidth), (GameCanvas.screenHeight >> 1) - (buttonHeight >> 1), 20);
        }
        // The link key shows frame 0 at the bottom left when icons are loaded and a link was
        // resolved; otherwise the moregames.text.visit string is drawn as text.
        if (hasLink)
            if (softkeyIcons != null && this.link != null)
            {
                g.setClip(0, GameCanvas.screenHeight - buttonHeight, buttonWidth, buttonHeight);
                g.drawImage(softkeyIcons, 0 * buttonWidth, GameCanvas.screenHeight - buttonHeight, 20);
            } else
            {
                g.setClip(0, GameCanvas.screenHeight - buttonHeight, GameCanvas.screenWidth, buttonHeight);
                if (properties.containsKey("moregames.text.visit"))
                    g.drawString((String)properties.get("moregames.text.visit"), 0, GameCanvas.screenHeight - buttonHeight, 20);
            }
        // The back key shows frame 1 at the bottom right, or the moregames.text.back string
        // right-aligned at the screen edge (anchor 24 is TOP|RIGHT).
        if (softkeyIcons != null)
        {
            g.setClip(GameCanvas.screenWidth - buttonWidth, GameCanvas.screenHeight - buttonHeight, buttonWidth, buttonHeight);
            g.drawImage(softkeyIcons, (GameCanvas.screenWidth - buttonWidth) - (1 * buttonWidth), GameCanvas.screenHeight - buttonHeight, 20);
        } else
        {
            g.setClip(0, GameCanvas.screenHeight - buttonHeight, GameCanvas.screenWidth, buttonHeight);
            if (properties.containsKey("moregames.text.back"))
                g.drawString((String)properties.get("moregames.text.back"), GameCanvas.screenWidth, GameCanvas.screenHeight - buttonHeight, 24);
        }
    }

    public final void paintText(Graphics g)
    {
        int lineHeight = HG.getFontHeight(2);
        // When the text is taller than the area, two empty slots follow the lines so a gap appears
        // before the text repeats.
        int totalHeight = lineHeight * textLines.size();
        int count;
        if (totalHeight > textHeight)
            count = 2 + textLines.size();
        else
            count = textLines.size();

        int i;
        // Example: lineHeight 10, five lines and textHeight 30 give count 7; scrollOffset 23 gives
        // y = textTop - 3 and start = 2, so slots 2, 3 and 4 are lines, 5 and 6 are blank, then 0
        // wraps around.
        int y = textTop - (i = scrollOffset) % lineHeight;
        int start = i / lineHeight % count;

        g.setClip(leftX, textTop, textWidth, textHeight);

        // Draws count slots from start, wrapping to 0, centred horizontally (anchor 17); slots at
        // or past textLines.size() draw nothing, and the clip hides rows outside the text area.
        for (int idx = 0; idx < count; idx++)
        {
            if (start < textLines.size())
                g.drawString(textLines.elementAt(start).toString(), GameCanvas.screenWidth / 2, y, 17);

            y += lineHeight;
            if (++start >= count)
                start = 0;
        }
    }

    public final boolean selectGame(int index)
    {
        // The icon strip is loaded once and kept until handleKeys leaves the screen; if loading
        // fails, buttons are sized to the font height and paintSoftKeys falls back to text.
        if (softkeyIcons == null)
            try
            {
                softkeyIcons = Image.createImage("/mg/softkeyicons.png");
                buttonWidth = softkeyIcons.getWidth() / 6;
                buttonHeight = softkeyIcons.getHeight();
            }
            catch (Exception exception)
            {
                softkeyIcons = null;
            }

        if (softkeyIcons == null){
            buttonWidth = buttonHeight = HG.getFontHeight(2); // fall back to text
        }

        // Places the text area between the two button columns, below a 4-pixel top margin and
        // above the soft-key row.
        leftX = buttonWidth;
        textWidth = GameCanvas.screenWidth - 2 * leftX;
        textTop = 4;
        textHeight = GameCanvas.screenHeight - (textTop + buttonHeight);

        String text = "";
        if (properties.containsKey((new StringBuffer()).append("moregames.game.").append(index + 1).append(".name").toString()))
        {
            text = (String)properties.get((new StringBuffer()).append("moregames.game.").append(index + 1).append(".desc").toString());
            try
            {
                // A game image pushes the text area below it with an 8-pixel gap; if the image is
                // missing, the layout set above stays.
                gameImage = Image.createImage((new StringBuffer()).append("/mg/game").append(index + 1).append(".png").toString());
                textTop = gameImage.getHeight() + 8;
                textHeight = GameCanvas.screenHeight - (textTop + buttonHeight);
            }
            catch (Exception exception)
            {
                gameImage = null;
            }

            String jadKey;
            // A link.jad.key entry takes the URL from the named application property instead of
            // from the descriptor.
            if ((jadKey = (String)properties.get((new StringBuffer()).append("moregames.game.").append(index + 1).append(".link.jad.key").toString())) != null)
                link = host.getAppProperty(jadKey);
            else
                link = (String)properties.get((new StringBuffer()).append("moregames.game.").append(index + 1).append(".link").toString());
        } else
        if (properties.containsKey("moregames.operator.name"))
        {
            text = (String)properties.get("moregames.operator.desc");
            try
            {
                gameImage = Image.createImage("/mg/operator.png");
                // The operator image sits at the bottom, so only the text height shrinks and
                // textTop stays at its margin.
                textHeight = GameCanvas.screenHeight - (textTop + buttonHeight + gameImage.getHeight());
            }
            catch (Exception exception)
            {
                gameImage = null;
            }

            String jadKey;
            if ((jadKey = (String)properties.get("moregames.operator.link.jad.key")) != null)
                link = host.getAppProperty(jadKey);
            else
                link = (String)properties.get("moregames.operator.link");
        }

        // Text is split by HG.wrapText using textWidth - 20 and copied into textLines; the 800
        // delay then takes 8 updateScroll calls to run out before scrolling begins.
        String lines[] = HG.wrapText(text, GameCanvas.fonts[2], textWidth - 20, 0);
        textLines = new Vector();
        for (int i = 0; i < lines.length; i++)
            textLines.addElement(lines[i]);

        scrollOffset = 0;
        scrollDelay = 800;

        return false;
    }

    public final void updateScroll()
    {
        // Once the delay has run out, each call scrolls one pixel, and only when the wrapped text
        // is taller than the area.
        if (!(textLines != null && scrollDelay <= 0))
            scrollDelay -= 100;
        else
        if (textLines.size() * HG.getFontHeight(2) > textHeight)
            scrollOffset++;
    }

    public final boolean handleKeys() {
        // Key 65 steps back and key 70 steps forward, each wrapping at the ends; with three
        // entries, stepping forward from index 2 gives 0, and both reload the entry through
        // selectGame.
        if (GameCanvas.isKeyPressed(65))
        {
            if (currentIndex > 0)
                currentIndex--;
            else
                currentIndex = gameCount - 1;

            selectGame(currentIndex);
        }
        if (GameCanvas.isKeyPressed(70))
        {
            if (currentIndex < gameCount - 1)
                currentIndex++;
            else
                currentIndex = 0;

            selectGame(currentIndex);
        }
        // Key 85 leaves the screen: it drops both images so they reload on return, clears the
        // screen stack and shows screen 0.
        if (GameCanvas.isKeyPressed(85))
        {
            gameImage = null;
            softkeyIcons = null;
            HG.screenStack.removeAllElements();
            HG.canvas.setState(4);
            HG.setScreen(0);
            HG.repaintNeeded = true;
        }

        // Keys 80 and 75 open the link only when selectGame resolved one.
        if ((GameCanvas.isKeyPressed(80) || GameCanvas.isKeyPressed(75)) && link != null)
        {
            openLink();
        }
        return false;
    }

    private final void openLink()
    {
        // moregames.url overrides the entry link, and moregames.url.jad.key overrides both with an
        // application property, as selectGame does.
        if (properties.containsKey("moregames.url"))
            link = (String)properties.get("moregames.url");
        String jadKey;
        if ((jadKey = (String)properties.get("moregames.url.jad.key")) != null)
            link = host.getAppProperty(jadKey);

        // If platformRequest returns without throwing, the app is destroyed; with forceQuit it is
        // destroyed even after a failure.
        boolean quit = true;
        try
        {
            host.platformRequest(link);
        }
        catch (Exception exception)
        {
            quit = false;
        }
        if (quit || forceQuit)
            HG.midlet.destroyApp(false);
    }

    public final void activate()
    {
        if (ready)
        {
            // With entries, shows the remembered currentIndex; with none (moregames.url mode),
            // opens the link at once and returns to screen 0.
            if (gameCount > 0)
            {
                selectGame(currentIndex);
            } else
            {
                openLink();
                HG.screenStack.removeAllElements();
                HG.canvas.setState(4);
                HG.setScreen(0);
                HG.repaintNeeded = true;
            }
        }
    }
}
