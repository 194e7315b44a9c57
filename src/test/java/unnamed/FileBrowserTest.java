package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.application.app.WebClient;

// The file browser as a user drives it: Options menu entries, keys and its own menu items,
// on the JSR-75 root "e" (folder fbt).
public class FileBrowserTest {
    /**
     * The trailing slash matches the form that fb().path and ResourceItem.dirPath take.
     */
    static final String DIR = "/e/fbt/";
    File dir;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // start() only waits for the splash. The main canvas becoming current is the sign that it
        // has handed over.
        Emulator.waitFor(() -> Emulator.display().getCurrent() == WebClient.mainCanvas);
        dir = new File(Emulator.root("e"), "fbt");
        // Rebuilt for every test, so each one sees exactly two folders, a 5-byte a.txt and README.
        Emulator.delete(dir);
        new File(dir, "sub").mkdirs();
        new File(dir, "old").mkdirs();
        write(new File(dir, "a.txt"), "hello".getBytes());
        write(new File(dir, "README"), "x".getBytes());
        // Makes openManager open straight at DIR.
        FileBrowser.lastPath = DIR;
    }

    @After
    public void tearDown() throws Exception {
        // Cancels a Form left open by a failed test before the browser is closed below.
        if (Emulator.display().getCurrent() instanceof Form) {
            Emulator.run(() -> app().commandAction(app().cancelCommand, Emulator.display().getCurrent()));
        }
        if (app().currentScreen().content instanceof FileBrowser) {
            item(101);
        }
        // These are statics and outlive a test in the same JVM, so all three go back to "/".
        DownloadManager.separator = DownloadManager.rootDir = FileBrowser.lastPath = "/";
        // Walks backwards so that removeElementAt does not skip the element after a removed one.
        for (int i = DownloadManager.items.size() - 1; i >= 0; i--) {
            if (DIR.equals(((ResourceItem) DownloadManager.items.elementAt(i)).dirPath)) {
                DownloadManager.items.removeElementAt(i);
            }
        }
    }

    // The root lists the roots; a folder lists "...", its folders, then its files; FIRE enters,
    // the right soft key goes up and leaves at the root.
    @Test
    public void browseFoldersFirstThenFiles() throws Exception {
        FileBrowser.lastPath = "/";
        Emulator.run(() -> app().sendCommand(App.CMD_FILES, (byte) 0, null));
        waitListing("/");
        assertTrue(names().contains("e"));
        focus("e");
        key(Canvas.FIRE);
        waitListing("/e/");
        focus("fbt");
        key(Canvas.FIRE);
        waitListing(DIR);
        Vector n = names();
        assertEquals("...", n.elementAt(0));
        // Only the grouping is asserted: "..." first, then two folders, then two files. Order
        // within a group is left open.
        assertEquals(Arrays.asList("old", "sub"), sorted(n.subList(1, 3)));
        // String order puts upper case before lower case, so "README" sorts ahead of "a.txt".
        assertEquals(Arrays.asList("README", "a.txt"), sorted(n.subList(3, 5)));
        Emulator.key(app(), -7);
        waitListing("/e/");
        Emulator.key(app(), -7);
        waitListing("/");
        // A third right soft key at the root leaves the browser, and lastPath keeps the root.
        Emulator.key(app(), -7);
        assertNull(app().currentScreen().content);
        assertEquals("/", FileBrowser.lastPath);
    }

    // Copy (23) a file, walk into a folder, Paste (3) it there.
    @Test
    public void copyAndPaste() throws Exception {
        openManager();
        focus("a.txt");
        item(23);
        focus("sub");
        key(Canvas.FIRE);
        waitListing(DIR + "sub/");
        item(3);
        // Paste finishes in the background, so this polls the listing instead of relying on run().
        Emulator.waitFor(() -> names().contains("a.txt"));
        assertEquals("hello", new String(read(new File(dir, "sub/a.txt"))));
    }

    // Rename (24) shows the form page; its left soft key renames the file and its saved-page
    // item in the download list.
    @Test
    public void renameThroughFormPage() throws Exception {
        // Inserted before the rename, so the test can see that the rename updates the item.
        ResourceItem saved = savedItem("a.txt");
        openManager();
        focus("a.txt");
        item(24);
        assertEquals("ext:fls-rename", page().url);
        page().setFocusedValue("c.txt".toCharArray());
        Emulator.key(app(), -6);
        // Waits for the file first, so the listing below is the one rebuilt after the rename.
        Emulator.waitFor(() -> new File(dir, "c.txt").exists());
        waitListing(DIR);
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(names().contains("c.txt"));
        assertEquals("c.txt", saved.fileName);
    }

    // A name already used in the folder: the rename fails and both files stay.
    @Test
    public void renameOntoExistingNameFails() throws Exception {
        openManager();
        focus("a.txt");
        item(24);
        page().setFocusedValue("README".toCharArray());
        Emulator.key(app(), -6);
        // Only the file contents are checked: neither file may be overwritten or moved.
        waitListing(DIR);
        assertEquals("hello", new String(read(new File(dir, "a.txt"))));
        assertEquals("x", new String(read(new File(dir, "README"))));
    }

    // The menu on "...": Delete, Copy, Rename and Properties are off; Paste is on after a Copy.
    @Test
    public void menuEntriesFollowTheRow() throws Exception {
        openManager();
        focus("a.txt");
        item(23);
        focus("...");
        Emulator.key(app(), -6);
        // On the "..." row the left soft key opens the menu (state 1).
        assertEquals(1, fb().menu.state);
        // The menu entries form a ring through next. The loop stops when it wraps round to the
        // first entry, or at null.
        PageEntry first = ((PageEntry) Emulator.field(fb().menu, "root")).firstChild;
        Vector on = new Vector();
        PageEntry e = first;
        do {
            if (e.enabled) {
                on.addElement(Integer.valueOf(e.kind));
            }
        } while ((e = e.next) != first && e != null);
        // Paste (3) is enabled only because of the Copy (23) made on a.txt above.
        assertEquals(Arrays.asList(104, 3, 101), on);
        Emulator.key(app(), -7);
        assertEquals(0, fb().menu.state);
    }

    // The Clear key asks, and yes deletes the focused file and drops its download item.
    @Test
    public void clearKeyDeletesAfterYes() throws Exception {
        ResourceItem saved = savedItem("a.txt");
        openManager();
        focus("a.txt");
        Emulator.key(app(), -8);
        Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof Alert);
        // yesCommand is private. It is fired through commandAction as the Alert would fire it.
        Command c = (Command) Emulator.field(app(), "yesCommand");
        Emulator.run(() -> app().commandAction(c, Emulator.display().getCurrent()));
        Emulator.waitFor(() -> !new File(dir, "a.txt").exists());
        // Also requires README to be present, so an empty listing mid-rebuild does not pass.
        Emulator.waitFor(() -> !names().contains("a.txt") && names().contains("README"));
        assertFalse(DownloadManager.items.contains(saved));
    }

    // Properties (25): name, folder and size; its right soft key returns to the list.
    @Test
    public void propertiesPage() throws Exception {
        openManager();
        focus("a.txt");
        item(25);
        assertEquals("ext:fls-attribute", page().url);
        String text = texts(page());
        // "5" is the byte length of "hello". The message argument shows the whole text on failure.
        assertTrue(text, text.contains("a.txt") && text.contains(DIR) && text.contains("5"));
        Emulator.key(app(), -7);
        assertEquals("ext:fls", page().url);
    }

    // Saved pages start at rootDir, list folders and *.uhtml only, and FIRE shows the page.
    @Test
    public void savedPagesListAndOpen() throws Exception {
        HtmlWriter w = HtmlWriter.create();
        w.setUrl("http://127.0.0.1/saved");
        w.beginDocument();
        w.addText("saved text");
        w.endDocument();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "s.uhtml")));
        w.writeTo(out);
        out.close();
        // Saved pages open at rootDir, so pointing it at DIR lists the file just written.
        DownloadManager.rootDir = DIR;
        Emulator.run(() -> app().sendCommand(App.CMD_SAVED, (byte) 0, null));
        waitListing(DIR);
        // README and a.txt are left out because only folders and *.uhtml files are listed.
        assertEquals(Arrays.asList("...", "old", "s.uhtml", "sub"), sorted(names()));
        focus("s.uhtml");
        key(Canvas.FIRE);
        // A null content means the browser has closed and the saved page is shown.
        assertNull(app().currentScreen().content);
        assertEquals("http://127.0.0.1/saved", page().url);
    }

    // Options entries: the download folder chosen in the file browser takes the next download;
    // Save page writes the page under a typed name into the chosen saved-pages folder, which
    // lists and opens it.
    @Test
    public void chosenFoldersTakeDownloadAndSavedPage() throws Exception {
        byte[] data = "file body".getBytes();
        com.sun.net.httpserver.HttpServer server = MainScreenTest.serve(ex -> {
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        try {
            chooseFolder(App.CMD_DOWNLOAD_FOLDER);
            assertEquals(DIR, DownloadManager.separator);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin";
            Emulator.run(() -> app().openUrl(url));
            DownloadTest.waitState(url, 2);
            ResourceItem it = DownloadTest.item(url);
            assertEquals(DIR, it.dirPath);
            // The stored name comes from the download item, not from the URL.
            assertArrayEquals(data, read(new File(dir, it.fileName)));

            chooseFolder(App.CMD_PAGES_FOLDER);
            assertEquals(DIR, DownloadManager.rootDir);
            // The chooser must have closed before a page is shown on the app canvas.
            Emulator.waitFor(() -> Emulator.display().getCurrent() == app());
            HtmlWriter w = HtmlWriter.create();
            w.setUrl("http://127.0.0.1/page");
            w.beginDocument();
            w.addText("page text");
            w.endDocument();
            Emulator.run(() -> app().getBrowser().show(w));
            Emulator.run(() -> app().sendCommand(App.CMD_SAVE_PAGE, (byte) 0, null));
            Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof TextBox);
            TextBox box = (TextBox) Emulator.display().getCurrent();
            box.setString("p.uhtml");
            Command go = (Command) Emulator.field(app(), "goCommand");
            Emulator.run(() -> app().commandAction(go, box));
            // Save page puts its item first in the download list, with type 2 as savedItem uses.
            assertEquals(2, ((ResourceItem) DownloadManager.items.elementAt(0)).type);

            Emulator.run(() -> app().sendCommand(App.CMD_SAVED, (byte) 0, null));
            waitListing(DIR);
            focus("p.uhtml");
            key(Canvas.FIRE);
            // texts() ends every pool entry with '|', so one text gives "page text|".
            assertEquals("page text|", texts(page()));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    // Walks from the root into DIR in the chooser that entry cmd opens, and chooses it (100).
    static void chooseFolder(byte cmd) throws Exception {
        Emulator.run(() -> app().sendCommand(cmd, (byte) 0, null));
        waitListing("/");
        focus("e");
        key(Canvas.FIRE);
        waitListing("/e/");
        focus("fbt");
        key(Canvas.FIRE);
        waitListing(DIR);
        item(100);
        assertNull(app().currentScreen().content);
    }

    // ---- helpers ----

    static App app() {
        return App.getInstance();
    }

    static HtmlWriter page() {
        return app().getBrowser().currentPage();
    }

    static FileBrowser fb() {
        return (FileBrowser) app().currentScreen().content;
    }

    // A saved page (type 2) of the download list, kept as folder + name
    static ResourceItem savedItem(String name) {
        ResourceItem r = new ResourceItem();
        r.type = 2;
        r.state = 2;
        r.dirPath = DIR;
        r.fileName = name;
        DownloadManager.items.insertElementAt(r, 0);
        return r;
    }

    static void key(int gameAction) throws Exception {
        // Turns the game action into this device's key code before pressing it.
        Emulator.key(app(), app().getKeyCode(gameAction));
    }

    // A menu item of the file browser, sent as its menu sends it
    static void item(int id) throws Exception {
        // Menu items travel as command -121, with the item id in the second byte.
        Emulator.run(() -> app().sendCommand((byte) -121, (byte) id, null));
    }

    static void openManager() throws Exception {
        Emulator.run(() -> app().sendCommand(App.CMD_FILES, (byte) 0, null));
        waitListing(DIR);
    }

    // Waits for the listing of path to be built and focused
    static void waitListing(final String path) throws Exception {
        // A path match alone can come before the page is built. The URL and a non-null layout show
        // the listing is ready.
        Emulator.waitFor(() -> app().currentScreen().content instanceof FileBrowser && path.equals(fb().path)
                && "ext:fls".equals(page().url) && page().layout != null);
    }

    static Vector names() {
        Vector n = new Vector();
        Vector rows = page().rows;
        for (int i = 0; i < rows.size(); i++) {
            n.addElement(((Object[]) rows.elementAt(i))[0]);
        }
        return n;
    }

    // Moves the focus down, then up, to the row called name
    static void focus(String name) throws Exception {
        // Up to 20 DOWN presses, then up to 20 UP, so rows above the start are reached on the way
        // back. A row further down than that is never reached.
        for (int i = 0; i < 40 && !name.equals(Emulator.focusedRow()); i++) {
            key(i < 20 ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(name, Emulator.focusedRow());
    }

    static String texts(HtmlWriter w) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < w.pool.count; i++) {
            sb.append(w.pool.get(i)).append('|');
        }
        return sb.toString();
    }

    /**
     * Sorts a copy, so the list passed in keeps its order.
     */
    static java.util.List sorted(java.util.List l) {
        Object[] a = l.toArray();
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    static void write(File f, byte[] b) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    static byte[] read(File f) throws Exception {
        return java.nio.file.Files.readAllBytes(f.toPath());
    }
}
