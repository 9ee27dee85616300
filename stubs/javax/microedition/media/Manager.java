/*
 * Stand-in for the phone's media manager and its camera, a device the emulator does not have.
 * MicroEmulator's own Manager answers null for every locator; this one opens "capture://video" as
 * a camera player and throws MediaException for any other locator, or for the camera too when the
 * system property supports.video.capture is "false" (a phone without a camera). The camera draws
 * no preview. Its stills are the bytes of the image file named by the system property
 * camera.image, as they are, or else a plain 480x640 PNG made on the spot.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {

        if (!"capture://video".equals(locator) || "false".equals(System.getProperty("supports.video.capture"))) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    /**
     * Moves through the player states in order and tells its listeners of each start, stop and
     * close as it happens.
     */
    private static final class Camera implements Player, VideoControl {

        private int state = UNREALIZED;
        private final Vector listeners = new Vector();

        public void realize() {
            if (state == UNREALIZED) { state = REALIZED; }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) { state = PREFETCHED; }
        }

        public void start() {
            prefetch();
            if (state == PREFETCHED) { state = STARTED; post(PlayerListener.STARTED, Long.valueOf(0)); }
        }

        public void stop() {
            if (state == STARTED) { state = PREFETCHED; post(PlayerListener.STOPPED, Long.valueOf(0)); }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) { state = REALIZED; }
        }

        public void close() {
            if (state != CLOSED) { state = CLOSED; post(PlayerListener.CLOSED, null); }
        }

        public int getState() { return state; }

        public void addPlayerListener(PlayerListener listener) { listeners.addElement(listener); }

        public void removePlayerListener(PlayerListener listener) { listeners.removeElement(listener); }

        public Control getControl(String type) { return "VideoControl".equals(type) ? this : null; }

        public Control[] getControls() { return new Control[] { this }; }

        public long setMediaTime(long now) { return 0; }

        public long getMediaTime() { return 0; }

        public long getDuration() { return TIME_UNKNOWN; }

        public String getContentType() { return "video/x-capture"; }

        public void setLoopCount(int count) {}

        public Object initDisplayMode(int mode, Object arg) { return null; }

        public void setDisplayFullScreen(boolean fullScreenMode) {}

        public void setVisible(boolean visible) {}

        public byte[] getSnapshot(String imageType) throws MediaException {

            String path = System.getProperty("camera.image");
            try {
                if (path != null) { return Files.readAllBytes(Paths.get(path)); }

                BufferedImage still = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = still.createGraphics();
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, 480, 640);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(still, "png", png);
                return png.toByteArray();
            }
            catch (IOException e) { throw new MediaException(e.toString()); }
        }

        private void post(String event, Object data) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
            }
        }
    }
}
