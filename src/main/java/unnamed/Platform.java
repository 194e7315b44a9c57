package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Display;

/**
 * Device facts. The values are those of a desktop run in the emulator; file support is read
 * from the system properties.
 */
public class Platform {

    private static Platform instance;
    private static boolean ready = false;
    // -1 until the display has been asked.
    private static int alphaSupport = -1;

    // Total heap in bytes.
    public long totalMemory;

    private Platform() {
        // Read once when the instance is made; later heap growth is not reflected.
        totalMemory = Runtime.getRuntime().totalMemory();
    }

    public static Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    // Longest text a TextBox may hold, at most cap.
    public int getMaxTextLength(int cap) {
        // No device limit: the cap is returned unchanged.
        return cap;
    }

    // Memory

    public static boolean isLowMemory() {
        return false;
    }

    // Free heap in bytes (<= 0 means unknown).
    public static long getMemorySize() {
        // Free heap only, which changes with every allocation and collection.
        return Runtime.getRuntime().freeMemory();
    }

    public static void collectGarbage() {
        // Only a request; the VM may not collect at once.
        System.gc();
    }

    // Start-up

    public static boolean isReady() {
        return ready;
    }

    public static void onInitDone() {
        // Only ever set to true; nothing here resets it.
        ready = true;
    }

    // Screen and input

    // False: full screen with drawn soft keys instead of lcdui Commands.
    public static boolean useCommands() {
        return false;
    }

    public static boolean hasPointer() {
        return true;
    }

    // True when the display blends more than two alpha levels.
    public static boolean supportsAlpha() {
        if (alphaSupport < 0) {
            // Before the MIDlet exists, the answer is false and nothing is cached, so a later call
            // still asks the display.
            if (WebClient.instance == null) {
                return false;
            }
            // Two levels are only opaque and transparent; semi-transparent drawing needs more than
            // two.
            alphaSupport = Display.getDisplay(WebClient.instance).numAlphaLevels() > 2 ? 1 : 0;
        }
        return alphaSupport == 1;
    }

    // Fonts, images and probes

    public static boolean useSystemFace() {
        return false;
    }

    public static boolean supportsFontStyle() {
        return true;
    }

    public static boolean measuresCjkGlyph() {
        return false;
    }

    public static boolean needsStringCopy() {
        return false;
    }

    // True when GIFs go through GifDecoder, which keeps the first frame and its transparency.
    public static boolean decodesGif() {
        return true;
    }

    public static boolean supportsJpeg() {
        return true;
    }

    public static boolean prefersSimpleMode() {
        return false;
    }

    public static boolean supportsBackgroundLoad() {
        return true;
    }

    public static boolean isBackgroundLoadLimited() {
        return false;
    }

    public static boolean isSlowGraphics() {
        return false;
    }

    public static boolean canTestFontSpeed() {
        return true;
    }

    // Files and devices

    // JSR-75 is present when it reports its version.
    public static boolean isFileApiAvailable() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    // The device names its standard folders (photos, music, ...).
    public static boolean hasFileConnDirs() {
        // Any one of these folder properties is enough.
        return System.getProperty("fileconn.dir.photos") != null
                || System.getProperty("fileconn.dir.graphics") != null
                || System.getProperty("fileconn.dir.music") != null
                || System.getProperty("fileconn.dir.tones") != null
                || System.getProperty("fileconn.dir.videos") != null;
    }

    public static boolean hasNandStorage() {
        return false;
    }

    public static boolean isUploadSupported() {
        return true;
    }

    // Image capture locator ("capture://image") rather than "capture://video": the camera
    // stand-in in stubs/ (javax.microedition.media.Manager) answers it.
    public static boolean hasImageCapture() {
        return true;
    }

    public static boolean canOpenFiles() {
        // True as the code stands, since hasPlatformRequest always returns true.
        return hasInvokeApi() || hasPlatformRequest();
    }

    // MIDlet.platformRequest is part of MIDP 2.0.
    public static boolean hasPlatformRequest() {
        return true;
    }

    // JSR-211 (content handlers) is absent.
    public static boolean hasInvokeApi() {
        return false;
    }
}
