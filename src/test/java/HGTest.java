/*
 * Runs HG inside MicroEmulator's headless mode and drives it through the canvas key handler,
 * checking states, the main menu, the More games panel's colours, scrolling, link requests and
 * exit. Emulator output is captured so a request to open a URL can be found in it. Runs with
 * --appclasspath load the classes elsewhere, so they reach HG only by reflection through hg(),
 * while system class-loader runs read HG's statics directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class HGTest
{
    // MicroEmulator's key codes
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final String SYSTEM = "--appclassloader system";

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Class hg;

    @After
    public void restoreOut()
    {
        System.setOut(stdout);
    }

    // runs the MIDlet in MicroEmulator's Headless, with its options, until the main menu shows;
    // gives the state that it started in
    private int start(String options) throws Exception
    {
        // Autoflush, so each line reaches out as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        Headless.main((options + " --propertiesjad HG.jad HG").split(" "));
        hg = MIDletBridge.getCurrentMIDlet().getClass();
        // Read at once, while loading still shows; then up to 100 polls of 50 ms, 5 seconds in
        // all, wait for the menu state 4.
        int first = state();
        for (int i = 0; i < 100 && state() != 4; i++)
            Thread.sleep(50);
        return first;
    }

    // a static field of the running HG, whichever class loader holds it
    private Object hg(String field) throws Exception
    {
        return hg.getField(field).get(null);
    }

    private int state() throws Exception
    {
        Object canvas = hg("canvas");
        return canvas.getClass().getField("state").getInt(canvas);
    }

    private void press(int keyCode) throws Exception
    {
        // keyPressed is protected in Canvas, so it is reached by reflection.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        keyPressed.setAccessible(true);
        keyPressed.invoke(hg("canvas"), new Object[] { new Integer(keyCode) });
        // Three 100 ms ticks, so the run loop has taken the press into its snapshot and acted on
        // it.
        Thread.sleep(300);
    }

    private void openMoreGames() throws Exception
    {
        start(SYSTEM);
        // Down moves from Exit to the More games item just below it.
        press(DOWN);
        press(FIRE);
    }

    private int[] screen()
    {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Paints into an off-screen image of screen size and reads back its pixels.
        HG.canvas.paint(image.getGraphics());
        int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return pixels;
    }

    private int background()
    {
        // The top-left pixel without its alpha byte gives the background colour.
        return screen()[0] & 0xffffff;
    }

    private boolean asked(String url) throws Exception
    {
        String request = "the device handle the following URL: " + url;
        // Polls up to 50 times 100 ms for the emulator's message that the device was asked to open
        // the URL.
        for (int i = 0; i < 50 && out.toString().indexOf(request) == -1; i++)
            Thread.sleep(100);
        return out.toString().indexOf(request) != -1;
    }

    @Test
    public void startShowsLoadingThenMainMenuWhoseExitQuits() throws Exception
    {
        assertEquals(5, start(SYSTEM));
        assertEquals(4, HG.canvas.state);
        // The menu appears no sooner than 3 seconds after the canvas was made.
        assertTrue(System.currentTimeMillis() - GameCanvas.startTime >= 3000);
        assertEquals("Exit", HG.getString(HG.menus[HG.screen][HG.selected * 4]));
        press(FIRE);
        assertNotSame(HG.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void moreGamesEntryFollowsExitNamedByDescriptorUnlessItsJadKeyIsMissing() throws Exception
    {
        start(SYSTEM);
        assertEquals(HG.findMenuItem(0, 55) + 1, HG.findMenuItem(0, 59));
        assertEquals("Get more games", HG.getString(59));

        start("--appclasspath target/test-classes/hidden:target/classes");
        assertEquals(4, state());
        // Four ints means menu 0 holds only the Exit item.
        assertEquals(4, ((int[][])hg("menus"))[0].length);
    }

    @Test
    public void leftAndRightWrapRoundTheGamesAndOperatorInTheirColours() throws Exception
    {
        openMoreGames();
        assertEquals(13, HG.canvas.state);
        assertEquals(0x000080, background());
        press(LEFT);
        // Left wraps from the first game to the operator entry, whose background differs; right
        // comes back.
        assertEquals(0x800000, background());
        press(RIGHT);
        assertEquals(0x000080, background());

        // an entry with an empty description still paints
        start("--appclasspath target/test-classes/empty:target/classes");
        press(DOWN);
        press(FIRE);
        Object panel = hg("moreGames");
        // Passes if painting into a 1-by-1 image throws nothing.
        panel.getClass().getMethod("paint", new Class[] { Graphics.class }).invoke(panel, new Object[] { Image.createImage(1, 1).getGraphics() });
    }

    @Test
    public void onlyADescriptionTallerThanItsAreaScrolls() throws Exception
    {
        openMoreGames();
        int[] shortText = screen();
        // Twelve ticks: the first, short description must stay still, while the longer one reached
        // by right must move.
        Thread.sleep(1200);
        assertTrue(Arrays.equals(shortText, screen()));
        press(RIGHT);
        int[] longText = screen();
        Thread.sleep(1200);
        assertFalse(Arrays.equals(longText, screen()));
    }

    @Test
    public void visitAsksForTheEntrysLinkThenQuits() throws Exception
    {
        openMoreGames();
        press(FIRE);
        assertTrue(asked("http://localhost:8080/games/star-racer"));
        // After the request the MIDlet is no longer the current one.
        assertNotSame(HG.midlet, MIDletBridge.getCurrentMIDlet());

        openMoreGames();
        press(LEFT);
        press(SOFT_LEFT);
        assertTrue(asked("http://localhost:8080/operator"));
        assertNotSame(HG.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void backReturnsToTheMainMenu() throws Exception
    {
        openMoreGames();
        assertEquals(13, HG.canvas.state);
        press(SOFT_RIGHT);
        assertEquals(4, HG.canvas.state);
        // Back restores screen 0 and empties the stack that entering More games pushed onto.
        assertEquals(0, HG.screen);
        assertTrue(HG.screenStack.isEmpty());
    }

    @Test
    public void directUrlModeAsksForTheUrlAtOnceAndLeavesTheMainMenu() throws Exception
    {
        start("--appclasspath target/test-classes/direct:target/classes");
        press(DOWN);
        press(FIRE);
        assertTrue(asked("http://localhost:8080/more"));
        // In this mode the request goes out while the canvas stays in the menu state.
        assertEquals(4, state());
    }
}
