package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import cn.uc.application.app.WebClient;

// Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the README's start
// command does in a window, and waits for the splash to hand over to the main canvas.
final class Emulator {

    /**
     * Synchronized so that two test classes starting together launch only one MIDlet. Only the
     * first call boots the emulator; every call still waits for the splash to finish.
     */
    static synchronized WebClient start() throws Exception {
        if (WebClient.instance == null) {
            // Each run starts from an empty file system and record store.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                    "org.microemu.cldc.file.FileSystem", "cn.uc.application.app.WebClient"});
        }
        WebClient client = WebClient.instance;
        waitFor(new Condition() {
            public boolean met() {
                return WebClient.instance.progressFinished;
            }
        });
        return client;
    }

    static void delete(File f) {
        // listFiles is null for a plain file or a missing path. The loop then does nothing, and
        // the delete below just returns false.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // Children go first, because File.delete fails on a folder that still has entries.
            delete(children[i]);
        }
        f.delete();
    }

    static Display display() {
        return WebClient.instance.display;
    }

    // The JSR-75 roots: folders under the test home that pom.xml sets
    static File root(String name) {
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + name);
        // Creates the folder, since start() may just have wiped the whole tree.
        f.mkdirs();
        return f;
    }

    // Runs r on the emulator's event thread, where it delivers keys and commands and paints, and
    // waits for r and then for the background jobs (Workers) that r started.
    static void run(Runnable r) throws Exception {
        // Wrapping r in a FutureTask makes an exception thrown on the event thread come out of
        // get() here as an ExecutionException.
        FutureTask<Object> task = new FutureTask<Object>(r, null);
        display().callSerially(task);
        // Fails with a TimeoutException if the event thread does not reach r within 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // Every live Worker delays this, including ones that r did not start.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof Worker));
    }

    // Presses the key on c as the emulator does
    static void key(Canvas c, int code) throws Exception {
        // keyPressed is protected in Canvas, so it is called by reflection. The call still
        // dispatches to c's own override.
        Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        run(() -> {
            try {
                m.invoke(c, code);
            } catch (Exception e) {
                // Rethrown unchecked so that the FutureTask records the failure and run() reports
                // it.
                throw new RuntimeException(e);
            }
        });
    }

    // A private field of o
    static Object field(Object o, String name) throws Exception {
        // getDeclaredField only searches the object's own class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // The name of the focused file row (tag 57) of the page on the view, or null
    static String focusedRow() {
        HtmlWriter w = App.getInstance().getBrowser().currentPage();
        byte[] t = HtmlWriter.childTag(w.layout, w.index);
        // The first byte of the tag is checked against 57. The row index stored in the tag picks
        // the entry in rows, and the first element of that entry is the shown name.
        return t == null || t[0] != 57 ? null
                : (String) ((Object[]) w.rows.elementAt(Widget.readArg(t, ComponentPainter.rowIndexOffset, 0)))[0];
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        // The deadline is 20 seconds, polled every 50 ms. Exceptions from met() end the wait at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
