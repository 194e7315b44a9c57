package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

// Stand-in for the phone's camera: the capture Player of Manager, which is also its
// VideoControl. It shows no viewfinder; getSnapshot returns the PNG bytes of a 160x120
// picture it draws itself: a sky fading down to grass, a sun that moves with each shot, and
// the shot number.
final class CameraPlayer implements Player, VideoControl {
    private static int shots;
    private int state = UNREALIZED;

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED) {
            throw new MediaException("camera not started");
        }
        int n = ++shots;
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < 80; y++) {
            g.setColor(new Color(0x40 + y, 0x90 + y, 0xFF));
            g.drawLine(0, y, 159, y);
        }
        for (int y = 80; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                img.setRGB(x, y, 0x2C7D1F + (((x * 31 + y * 17) ^ (x * y)) & 0x3F) * 0x100);
            }
        }
        g.setColor(Color.YELLOW);
        g.fillOval(10 + (n * 30) % 120, 12, 28, 28);
        g.setColor(Color.BLACK);
        g.drawString("photo " + n, 8, 110);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreen) {
    }

    public void setVisible(boolean visible) {
    }

    // Player members the program does not call.

    public Control[] getControls() {
        return new Control[] { this };
    }

    /**
     * The state is left as it is, whereas a JSR-135 Player in PREFETCHED returns to REALIZED on
     * deallocate.
     */
    public void deallocate() {
    }

    public long setMediaTime(long t) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped, so no PlayerListener events such as STARTED reach the program,
     * unlike a JSR-135 Player, which delivers them.
     */
    public void addPlayerListener(PlayerListener l) {
    }

    public void removePlayerListener(PlayerListener l) {
    }
}
