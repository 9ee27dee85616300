/*
 * Drives the camera screen by pressing keys on the running MIDlet, then checks GameCore's static
 * fields, the sampled PixelBuffer and the painted pixels. Every pixel of the test still encodes
 * its own position, so each thumbnail pixel can be traced back to the still pixel it was sampled
 * from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Each test starts on GameCore's screen, opens the camera with select, and ends back on GameCore.
 * The thumbnail is 48x64; on the 176x220 screen review frames it at (64, 118), and GameCore shows
 * a photo at (64, 78).
 */
public class CameraTest {

    /**
     * These are the fonts that GameCore's setFont(1) and setFont(0) select, used to get the widths
     * the title and the labels should span.
     */
    private static final Font TITLE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font LABEL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Phone.start launches the MIDlet only the first time. Each test then gets a fresh untinted
     * 480x640 still, which the 48x64 thumbnail samples every 10 pixels.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.still(480, 640, 0);
    }

    /**
     * Clears both properties so that a custom still or a camera-less phone set by one test does
     * not carry into the next, since the MIDlet lives on across tests.
     */
    @After
    public void camera() {
        System.clearProperty("camera.image");
        System.clearProperty("supports.video.capture");
    }

    /**
     * Select reaches GameCore.keyPressed as FIRE, which builds MainCanvas; the assertion fails if
     * that screen did not become current.
     */
    private static MainCanvas open() throws Exception {
        Phone.press(Phone.SELECT);
        assertTrue(Phone.current() instanceof MainCanvas);
        return (MainCanvas) Phone.current();
    }

    /**
     * True when the title bar holds one line as wide as texts[text] in the title font; this is how
     * the tests tell which screen is showing.
     */
    private static boolean titleIs(int text) throws Exception {
        return Phone.showsText(Phone.textSpan(0, 0, 176, 24), TITLE.stringWidth(GameCore.texts[text]));
    }

    /**
     * Reads MainCanvas's static cam through reflection; it is null once the camera screen has been
     * left by keeping or cancelling.
     */
    private static CameraCapture cam() throws Exception {
        return (CameraCapture) Phone.field(MainCanvas.class, "cam");
    }

    /** From review: discard, then cancel from live view. */
    private static void leave() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.current() == GloftPANI.game);
    }

    @Test
    public void openShowsLiveView() throws Exception {
        open();

        // GameCore.keyPressed sets these once MainCanvas is built: the labels start at texts[15],
        // and the photo will go to slot 0.
        assertEquals(15, GameCore.softKeyMode);
        assertEquals(0, GameCore.photoSlot);
        Phone.waitFor(() -> titleIs(0));
        // the right soft key's label, right-aligned 3 pixels in from the edge
        int[] right = Phone.textSpan(120, 196, 176, 220);
        assertTrue(Phone.showsText(right, LABEL.stringWidth(GameCore.texts[16])));
        // With a margin of 3 the label ends at about 173; 170 allows for the glyph's side bearing.
        assertTrue(right[1] >= 170);

        // live view paints without holding up the keys: 1 does nothing there but repaint
        long start = System.currentTimeMillis();
        Phone.press('1');
        assertTrue(System.currentTimeMillis() - start < 1000);

        // Right soft from live view cancels and leaves GameCore current.
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void shootSamplesTheStillIntoAFramedThumbnail() throws Exception {
        open();
        Phone.press(Phone.KEY_5);

        // Key 5 shoots: the review labels start at texts[11], and a false snapshot_failed means
        // the whole still was read.
        assertEquals(11, GameCore.softKeyMode);
        assertFalse(CameraCapture.snapshot_failed);
        for (int row = 0; row < 64; row++) {
            for (int col = 0; col < 48; col++) {
                // Thumbnail pixel (col, row) must be still pixel (col*10, row*10), made opaque;
                // for example col 3, row 2 is still (30, 20), which is 30<<10 | 20 = 30740.
                assertEquals(0xff000000 | Phone.colour(col * 10, row * 10, 0), PixelBuffer.pixels[row * 48 + col]);
            }
        }
        Phone.waitFor(() -> titleIs(1));
        assertTrue(Phone.showsText(Phone.textSpan(0, 44, 176, 60), LABEL.stringWidth(GameCore.texts[2])));
        // Checks a grid of screen pixels, since the thumbnail is drawn unscaled with its top-left
        // at (64, 118).
        for (int row = 0; row < 64; row += 7) {
            for (int col = 0; col < 48; col += 5) {
                assertEquals(Phone.colour(col * 10, row * 10, 0), Phone.pixel(64 + col, 118 + row));
            }
        }
        // The white frame lies one pixel outside the image on each side: above and left at (63,
        // 117), below and right at (112, 182).
        assertEquals(Phone.WHITE, Phone.pixel(63, 117));
        assertEquals(Phone.WHITE, Phone.pixel(64 + 48, 118 + 64));

        leave();
    }

    @Test
    public void keepStoresThePhotoAndGameCoreShowsIt() throws Exception {
        assertEquals(0, GameCore.photoCount);

        for (int keep = 0; keep < 2; keep++) {
            // keep << 23 sets a red bit above anything x<<10 | y can reach (470<<10 | 630 stays
            // under 1<<19), so the second still differs from the first in every pixel.
            int tint = keep << 23;
            Phone.still(480, 640, tint);
            open();
            // The first 5 shoots and the second keeps, storing the photo and returning to
            // GameCore.
            Phone.press(Phone.KEY_5);
            Phone.press(Phone.KEY_5);

            assertSame(GloftPANI.game, Phone.current());
            assertNull(cam());
            assertEquals(keep + 1, GameCore.photoCount);
            // Count and slot both advance with each keep, so after the second keep there are two
            // photos in slot 1, even though opening set photoSlot to 0.
            assertEquals(keep, GameCore.photoSlot);
            // GameCore centres the 48x64 photo at (176-48)/2 = 64 and (220-64)/2 = 78; its
            // top-left pixel is still pixel (0, 0) with the tint.
            Phone.waitFor(() -> Phone.pixel(64, 78) == Phone.colour(0, 0, tint));
            // The bottom-right photo pixel (47, 63) comes from still pixel (470, 630).
            assertEquals(Phone.colour(470, 630, tint), Phone.pixel(64 + 47, 78 + 63));
        }
    }

    @Test
    public void discardGoesBackToLiveView() throws Exception {
        MainCanvas canvas = open();
        Phone.press(Phone.KEY_5);
        // Right soft in review discards and returns to live view on the same canvas.
        Phone.press(Phone.RIGHT_SOFT);

        assertSame(canvas, Phone.current());
        assertEquals(15, GameCore.softKeyMode);
        // Discarding drops the snapshot but keeps cam, so a second shot still works.
        assertNull(cam().snapshot);
        Phone.waitFor(() -> titleIs(0));

        Phone.press(Phone.KEY_5);
        assertEquals(11, GameCore.softKeyMode);
        leave();
    }

    @Test
    public void cancelGoesBackWithNothingStored() throws Exception {
        int photos = GameCore.photoCount;
        open();
        Phone.press(Phone.RIGHT_SOFT);

        assertSame(GloftPANI.game, Phone.current());
        assertNull(cam());
        // Cancel sets photoSlot to -1, so GameCore's paint draws no photo and the screen centre at
        // (88, 110) shows the plain background.
        assertEquals(-1, GameCore.photoSlot);
        assertEquals(photos, GameCore.photoCount);
        Phone.waitFor(() -> titleIs(4));
        assertEquals(0x102030, Phone.pixel(88, 110));
    }

    @Test
    public void smallStillKeepsTheTop44Rows() throws Exception {
        // A still 440 pixels high gives 44 sample rows instead of 64, and snapshot_failed reports
        // the short read.
        Phone.still(480, 440, 0);
        open();
        Phone.press(Phone.KEY_5);

        assertTrue(CameraCapture.snapshot_failed);
        assertEquals(44, cam().snapshot.getHeight());
        // rows up to 380 lie in the bands that could be read
        for (int row = 0; row < 39; row++) {
            assertEquals(0xff000000 | Phone.colour(0, row * 10, 0), PixelBuffer.pixels[row * 48]);
        }
        // framed at 44 rows: the image starts at y 128, the frame's bottom line is at y 172
        Phone.waitFor(() -> Phone.pixel(64, 128 + 38) == Phone.colour(0, 380, 0));
        // (63, 127) is the frame's top-left corner. The 44-row image is centred in the 64-row
        // space: 118 + (64-44)/2 = 128.
        assertEquals(Phone.WHITE, Phone.pixel(63, 127));
        assertEquals(Phone.WHITE, Phone.pixel(64, 172));

        leave();
    }

    @Test
    public void noCameraLeavesGameCoreWorking() throws Exception {
        // With this set to false, Manager.createPlayer throws MediaException and MainCanvas fails,
        // and GameCore.keyPressed swallows the exception before it sets photoSlot or softKeyMode.
        System.setProperty("supports.video.capture", "false");
        Phone.press(Phone.SELECT);

        assertSame(GloftPANI.game, Phone.current());
        Phone.waitFor(() -> titleIs(4) && GameCore.softKeyMode == 5);

        // With the property cleared, the same key opens the camera, which shows the failed attempt
        // left nothing broken.
        System.clearProperty("supports.video.capture");
        open();
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(GloftPANI.game, Phone.current());
    }

    @Test
    public void hiddenCameraIgnoresKeysUntilShownAgain() throws Exception {
        MainCanvas canvas = open();
        // Showing another screen hides the camera; settle lets the hide event run.
        GloftPANI.display.setCurrent(new Form("call"));
        Phone.settle();

        // Called straight on the hidden canvas, key 5 must not shoot: the labels stay at 15 and no
        // snapshot is taken.
        canvas.keyPressed(Phone.KEY_5);
        assertEquals(15, GameCore.softKeyMode);
        assertNull(cam().snapshot);

        // Once the canvas is shown again, the same key shoots.
        GloftPANI.display.setCurrent(canvas);
        Phone.settle();
        Phone.press(Phone.KEY_5);
        assertEquals(11, GameCore.softKeyMode);
        assertTrue(cam().snapshot != null);

        leave();
    }
}
