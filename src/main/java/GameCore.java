/*
 * The game's main canvas, full screen. startGame reads the string table and starts the loop that
 * repaints the screen about ten times a second; pauseGame stops that loop and resumeGame starts it
 * again. The screen shows its title from texts and, once the camera has handed back with
 * setState(PHOTO, ...), the photo stored at photoSlot. The fire/select key opens the camera screen
 * MainCanvas, which draws its own screens with the static helpers here and keeps its photos
 * through setPhoto and addPhoto. All state is static, like the camera screen's.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable
{
    /* ########################################################################## */
    /* ###                               VAR / OBJS                           ### */
    /* ########################################################################## */

    /**
     * The state the camera screen hands back with: it shows the photo at photoSlot.
     */
    static final int PHOTO = 98;
    /**
     * Height of the title bar at the top and of the soft-key bar at the bottom.
     */
    static final int BAR_H = 24;

    static int screenWidth, screenHeight;

    /**
     * Lets the next drawScreen clear the screen; drawScreen resets it.
     */
    static boolean redrawAll = true;
    /**
     * The string table, one entry a line of /texts.txt, read by startGame.
     */
    static String[] texts = null;
    /**
     * Index in texts of the soft-key labels in force: the select key's, then the right soft key's.
     */
    static int softKeyMode = 5;
    /**
     * The photo slot the camera screen stores into, and the one the PHOTO state shows; -1 is none.
     */
    static int photoSlot = -1;
    static int photoCount = 0;
    private static Vector photos = new Vector();

    private static int state = 0;

    private static Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                                    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM) };
    private static Font font = fonts[0];

    /**
     * The running loop; a loop whose thread is no longer this one ends.
     */
    private static volatile Thread loop = null;

    public GameCore () {

        this.setFullScreenMode(true);
        screenWidth  = getWidth();
        screenHeight = getHeight();
    }

    /* ########################################################################## */
    /* ###                               LIFECYCLE                            ### */
    /* ########################################################################## */

    public static void startGame () {

        try { texts = readTexts(); }
        catch (IOException e) { throw new RuntimeException(e.toString()); }

        resumeGame();
    }

    public static void resumeGame () {

        loop = new Thread(GloftPANI.game);
        loop.start();
    }

    public static void pauseGame () { loop = null; }

    public final void run () {

        while (loop == Thread.currentThread()) {

            repaint();
            serviceRepaints();

            try { Thread.sleep(100); }
            catch (Exception e) {}
        }
    }

    /**
     * Switches the screen to newState; PHOTO shows the photo at photoSlot. The step within the
     * state is not used, as none of this screen's states has more than one.
     */
    static void setState (int newState, int step) { state = newState; }

    /* ########################################################################## */
    /* ###                                PHOTOS                              ### */
    /* ########################################################################## */

    /**
     * Stores the photo in a new slot after the last one and returns that slot.
     */
    static int addPhoto (Image photo) {

        photos.addElement(photo);
        return photoCount++;
    }

    static void setPhoto (Image photo, int slot) {

        if (slot >= photoCount) { photos.setSize(photoCount = slot + 1); }
        photos.setElementAt(photo, slot);
    }

    /* ########################################################################## */
    /* ###                               DRAWING                              ### */
    /* ########################################################################## */

    public final void paint (Graphics graphics) {

        // texts is read by startGame, which may run after the first paint
        if (texts == null) { return; }

        redrawAll = true;
        drawScreen(graphics, false);

        if (state == PHOTO && photoSlot != -1) {
            graphics.drawImage((Image)photos.elementAt(photoSlot), screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        }

        softKeyMode = 5; // this screen's labels, texts 5 and 6
        drawSoftKeys(graphics, 3, screenHeight - BAR_H);
        drawToolbar(graphics);

        // the title, text 4
        setFont(1);
        drawString(graphics, getString(texts, 4), screenWidth>>1, 6, Graphics.HCENTER);
    }

    /**
     * Clears the screen when redrawAll is set: with border only the top and bottom bars, so what is
     * drawn between them stays.
     */
    static void drawScreen (Graphics graphics, boolean border) {

        if (!redrawAll) { return; }
        redrawAll = false;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x102030);

        if (border) {
            graphics.fillRect(0, 0, screenWidth, BAR_H);
            graphics.fillRect(0, screenHeight - BAR_H, screenWidth, BAR_H);
        }
        else { graphics.fillRect(0, 0, screenWidth, screenHeight); }
    }

    /**
     * The title bar across the top.
     */
    static void drawToolbar (Graphics graphics) {

        graphics.setColor(0x305070);
        graphics.fillRect(0, 0, screenWidth, BAR_H);
    }

    /**
     * Draws the labels softKeyMode names at y, the select key's in the middle and the right soft
     * key's margin pixels in from the right edge.
     */
    static void drawSoftKeys (Graphics graphics, int margin, int y) {

        setFont(0);
        drawString(graphics, getString(texts, softKeyMode), screenWidth>>1, y + margin, Graphics.HCENTER);
        drawString(graphics, getString(texts, softKeyMode + 1), screenWidth - margin, y + margin, Graphics.RIGHT);
    }

    static void setFont (int n) { font = fonts[n]; }

    /**
     * Draws text in white in the font setFont chose, its top at y; anchor places it on x as
     * Graphics.LEFT, HCENTER or RIGHT do.
     */
    static void drawString (Graphics graphics, String text, int x, int y, int anchor) {

        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor | Graphics.TOP);
    }

    static String getString (String[] table, int n) { return table[n]; }

    /* ########################################################################## */
    /* ###                              INPUTS                                ### */
    /* ########################################################################## */

    /**
     * Fire or select opens the camera screen for photo slot 0, in live view. Without a camera
     * MainCanvas throws and this screen stays.
     */
    public final void keyPressed (int keyCode) {

        if (getGameAction(keyCode) != FIRE) { return; }

        try {
            // CameraCapture shows the new screen through GloftPANI's display; showing it a second
            // time would make MicroEmulator hide it again.
            new MainCanvas();
            photoSlot = 0;
            softKeyMode = 15;
        }
        catch (Exception e) {} // no camera: this screen stays
    }

    /* ########################################################################## */
    /* ###                                TEXTS                               ### */
    /* ########################################################################## */

    private static String[] readTexts () throws IOException {

        InputStreamReader in = new InputStreamReader(GameCore.class.getResourceAsStream("/texts.txt"), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        for (int c = in.read(); c != -1; c = in.read()) {

            if (c == '\n') { lines.addElement(line.toString()); line.setLength(0); }
            else if (c != '\r') { line.append((char)c); }
        }
        in.close();

        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }
}
