/*
 * Checks the MIDlet's start-up screen and its pause and resume under MicroEmulator, with Phone
 * starting the MIDlet once for the class. The first test reads GameCore's screen size, string
 * table, painted title and label; the second counts display repaints while paused and after
 * resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;

public class GloftPANITest {

    @BeforeClass
    public static void start() throws Exception { Phone.start(); }

    @Test
    public void startShowsGameCoreWithItsTexts() throws Exception {
        assertSame(GloftPANI.game, Phone.current());
        assertEquals(176, GameCore.screenWidth);
        assertEquals(220, GameCore.screenHeight);
        // The screens use indexes up to 16, so the table must reach index 16.
        assertTrue(GameCore.texts.length > 16);

        Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font label = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Phone.waitFor(() -> Phone.showsText(Phone.textSpan(0, 0, 176, 24), title.stringWidth(GameCore.getString(GameCore.texts, 4))));
        int[] span = Phone.textSpan(0, 0, 176, 24);
        // A centred span has left + right near 176 - 1; the tolerance of 3 allows for side
        // bearings and odd widths.
        assertTrue(Math.abs(span[0] + span[1] - 176) <= 3); // centred
        // The select key's label, texts[5], sits in the bottom bar starting at y 196 = 220 - 24.
        assertTrue(Phone.showsText(Phone.textSpan(0, 196, 176, 220), label.stringWidth(GameCore.getString(GameCore.texts, 5))));
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        int[] paints = { 0 };
        // An array lets the lambda count; it counts every repaint the emulator's display reports.
        DisplayRepaintListener counter = image -> paints[0]++;
        Phone.screen().addDisplayRepaintListener(counter);
        try {
            MIDletBridge.getMIDletAccess().pauseApp();
            // Lets a loop round that is already sleeping its 100 ms finish before counting starts.
            Thread.sleep(300);
            paints[0] = 0;
            Thread.sleep(600);
            assertEquals(0, paints[0]);

            MIDletBridge.getMIDletAccess().startApp();
            Thread.sleep(600);
            // The loop repaints about every 100 ms, so 600 ms should give well over 3.
            assertTrue(paints[0] >= 3);
            assertSame(GloftPANI.game, Phone.current());
        }
        finally { Phone.screen().removeDisplayRepaintListener(counter); }
    }
}
