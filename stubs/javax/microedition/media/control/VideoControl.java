package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

// Stand-in for the device's camera API (JSR-135 VideoControl), which the emulator does not
// provide. It holds only the members PhotoCaptureCanvas calls.
public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
