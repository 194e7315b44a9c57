package javax.microedition.media;

import java.io.IOException;

// Stand-in for the phone's camera: JSR-135's Manager, found before MicroEmulator's (which has
// no capture). "capture://image" and "capture://video" give a camera that draws its own
// picture (CameraPlayer); the program calls nothing else of Manager.
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator gives MediaException here; JSR-135 throws IllegalArgumentException.
        if (locator != null && locator.startsWith("capture://")) {
            return new CameraPlayer();
        }
        throw new MediaException("no player for " + locator);
    }
}
