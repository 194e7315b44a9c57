package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.uc.application.app.WebClient;

public class StartTest {

    // The MIDlet shows the splash, which hands over to the main canvas.
    @Test
    public void splashHandsOverToMainCanvas() throws Exception {
        Emulator.start();
        // Polled, since the splash hands over on its own time.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Emulator.display().getCurrent() == WebClient.mainCanvas;
            }
        });
    }

    // What is written on exit is read back on the next start.
    @Test
    public void settingsReadBackAfterRestart() throws Exception {
        Emulator.start();
        // Distinct values for each field, so a mix-up between fields fails.
        FileBrowser.lastPath = "/e/pages/";
        DownloadManager.separator = "/e/downloads/";
        DownloadManager.rootDir = "/c/saved/";
        Config.updatePeriod = 12345L;
        // History is cleared first so the URL written is entry 0.
        SaveManager.history.removeAllElements();
        SaveManager.history.addElement("http://127.0.0.1/a");
        SaveManager.writeSettings();
        // Closing the store drops every cached copy, so the settings come back from RMS.
        RecordStoreWrapper.open("coreA").release();

        // Other values before reading, so the asserts show what came back from the store.
        FileBrowser.lastPath = DownloadManager.separator = DownloadManager.rootDir = "/";
        Config.updatePeriod = 0;
        SaveManager.history.removeAllElements();
        SaveManager.readSettings();

        assertEquals("/e/pages/", FileBrowser.lastPath);
        assertEquals("/e/downloads/", DownloadManager.separator);
        assertEquals("/c/saved/", DownloadManager.rootDir);
        assertEquals(12345L, Config.updatePeriod);
        assertEquals("http://127.0.0.1/a", SaveManager.history.elementAt(0));
    }
}
