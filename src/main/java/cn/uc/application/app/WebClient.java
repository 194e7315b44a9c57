package cn.uc.application.app;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.Config;
import unnamed.DownloadManager;
import unnamed.Messages;
import unnamed.ProgressListener;
import unnamed.ProgressScreen;
import unnamed.SaveManager;

/**
 * WebClient: the MIDlet. It shows the splash, reads the settings and hands over to the
 * main canvas; on exit it writes the settings back.
 */
public class WebClient extends MIDlet implements CommandListener {
    /**
     * Set in startApp and null until then; App and ZUCContentHandler read it.
     */
    public static WebClient instance;

    /** The main canvas, shown after the splash. */
    public static App mainCanvas;

    /** A percentage screen fed while glyph tables are built; nothing sets it. */
    public static ProgressScreen loader;

    public Display display;
    public ProgressScreen progressScreen;
    public boolean progressFinished;

    /** Commands of the alerts that TextUtil.showAlert builds. */
    public Command hideCommand;
    public Command backCommand;

    /** Screens to return to when an alert closes. */
    public Stack screenStack = new Stack();

    public WebClient() {
    }

    protected void startApp() {
        // startApp runs again after pauseApp; the Display keeps the current screen then.
        if (display != null) {
            return;
        }
        // Set first, because the App constructor below takes its Display from instance.
        instance = this;
        display = Display.getDisplay(this);
        hideCommand = new Command(Messages.get(427), Command.OK, 1);
        backCommand = new Command(Messages.get(422), Command.BACK, 1);
        ProgressListener.readUploadConfig(this);
        mainCanvas = new App();
        // Made after mainCanvas, which it is handed.
        new DownloadManager(mainCanvas, (byte) 1);

        // The splash: its constructor runs TextUtil.init; at 99 it switches to mainCanvas.
        final ProgressScreen splash = new ProgressScreen(this);
        progressScreen = splash;
        display.setCurrent(splash);
        // Loading runs off the event thread so the splash can paint meanwhile. The finally block
        // sends 99 even when loading throws, so the splash still hands over.
        new Thread() {
            public void run() {
                try {
                    Config.load();
                    SaveManager.readSettings();
                    SaveManager.readTags();
                } finally {
                    splash.setProgress(99);
                }
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The download list keeps its states and sizes for the next start (loadItems).
        DownloadManager.saveItems(DownloadManager.items, true);
        SaveManager.writeSettings();
        SaveManager.writeTags();
    }

    /** The exit command: writes the settings and ends the MIDlet. */
    public void exit() {
        // notifyDestroyed does not call destroyApp, so the settings are written here first.
        destroyApp(true);
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // Closing an alert returns to the screen it was shown over.
        if (c == hideCommand || c == backCommand || c == Alert.DISMISS_COMMAND) {
            // With nothing stacked, an alert closes to the main canvas.
            Displayable back = screenStack.empty() ? (Displayable) mainCanvas
                    : (Displayable) screenStack.pop();
            display.setCurrent(back);
        }
    }

    /** A short note over the main canvas. */
    public void showTip(String message) {
        mainCanvas.showMessage(message);
    }

    // TextUtil.sendSms reports here: the main canvas notes that it was done, or that it failed.
    public void onSmsSent() {
        mainCanvas.showDone();
    }

    public void onSmsFailed() {
        mainCanvas.showError();
    }
}
