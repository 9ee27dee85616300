/*
 * Test helper: starts GloftPANI once in this JVM under MicroEmulator, headless, the way the README's
 * headless command does, then presses keys on the current screen and reads what was painted.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

final class Phone {

    static final int SELECT = -5, RIGHT_SOFT = -7, KEY_5 = 53;
    static final int WHITE = 0xffffff;

    interface Check { boolean ok() throws Exception; }

    static synchronized void start() throws Exception {
        if (GloftPANI.game == null) {
            Headless.main(new String[] { "--appclassloader", "system", "GloftPANI" });
        }
        waitFor(() -> current() == GloftPANI.game && GameCore.texts != null);
    }

    static Displayable current() {
        return GloftPANI.display == null ? null : GloftPANI.display.getCurrent();
    }

    /** Presses a key on the current screen and waits until the phone has handled it. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    /**
     * Waits until the events queued so far, paints included, have been handled, and the events
     * that those queued in turn (a screen shown hides the last one, then paints), three deep.
     */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            boolean[] done = { false };
            GloftPANI.display.callSerially(() -> done[0] = true);
            waitFor(() -> done[0]);
        }
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
            Thread.sleep(50);
        }
    }

    static DisplayComponent screen() throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        return ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
    }

    static int pixel(int x, int y) throws Exception {
        return ((BufferedImage) ((J2SEMutableImage) screen().getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The leftmost and rightmost x of light (text) pixels in the box; {-1, -1} when there are none. */
    static int[] textSpan(int left, int top, int right, int bottom) throws Exception {
        int[] span = { -1, -1 };
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int rgb = pixel(x, y);
                if ((rgb >> 16 & 0xff) > 0xc0 && (rgb >> 8 & 0xff) > 0xc0 && (rgb & 0xff) > 0xc0) {
                    span[0] = span[0] == -1 ? x : Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    /** True when the box holds one line of text as wide as the font draws it, give or take the glyphs' side bearings. */
    static boolean showsText(int[] span, int width) {
        return span[0] != -1 && Math.abs(span[1] - span[0] + 1 - width) <= 4;
    }

    static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The colour the test stills have at (x, y): every pixel tells where it came from. */
    static int colour(int x, int y, int tint) {
        return tint | x << 10 | y;
    }

    /** Writes a still of that size as a PNG and hands it to the camera stand-in. */
    static void still(int width, int height, int tint) throws Exception {
        BufferedImage still = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) { still.setRGB(x, y, colour(x, y, tint)); }
        }
        File file = File.createTempFile("still", ".png");
        file.deleteOnExit();
        ImageIO.write(still, "png", file);
        System.setProperty("camera.image", file.getPath());
    }
}
