/*
 * Exercises the download manager end to end against a local HttpServer that answers every path
 * with the same 40000 random bytes, resuming from a Range offset when asked. Each test starts a
 * download through App.openUrl or DownloadManager.addItem, then polls with Emulator until the
 * ResourceItem reaches a state (in these tests 2 is finished, 3 failed, 1 paused, 0 while the
 * transfer runs). It then checks the file under Emulator.root("e"), the last request the server
 * saw, or the list page. The server, DownloadManager.items and DownloadManager.separator are
 * shared, so items added in one test can remain in the list for later ones.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Downloads through the program's own path: a URL opened on the main screen that is not a page
// becomes a download item; the list page, its commands and the saved list.
public class DownloadTest {
    /**
     * Every path serves these bytes, so half is 20000; the random bytes make a misplaced chunk
     * show up in the final array comparison.
     */
    static final byte[] DATA = new byte[40000];
    static HttpServer server;
    static String base;
    /**
     * The download folder in force before setUp, put back by tearDown.
     */
    static String oldFolder;
    // The Range header and "method type body" of the last request; /gate.bin holds while hold
    static volatile String lastRange;
    static volatile String lastRequest;
    /**
     * Volatile because server threads read it; while true a /gate.bin response stays stopped after
     * its first half.
     */
    static volatile boolean hold = true;
    static App app;

    @BeforeClass
    public static void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(5).nextBytes(DATA);
        // Port 0 lets the system pick a free port; base is built from the port actually bound,
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a /gate.bin response held in its sleep loop does not block the
        // requests of other tests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Emulator.start();
        app = App.getInstance();
        oldFolder = DownloadManager.separator;
        // New items are saved under this folder; file() looks for them in Emulator.root("e").
        DownloadManager.separator = "/e/";
    }

    @AfterClass
    public static void tearDown() {
        // Releases any /gate.bin response still waiting before the server stops.
        hold = false;
        DownloadManager.separator = oldFolder;
        server.stop(0);
    }

    // Answers "Range: bytes=n-" with 206; /cut.bin breaks off half-way, /gate.bin waits there.
    static void serve(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        lastRequest = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(Closer.readAll(ex.getRequestBody(), -1, 1024));
        // Keeps only the digits, so "bytes=20000-" gives 20000 and no header gives 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        String path = ex.getRequestURI().getPath();
        if (path.equals("/cd.bin")) {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"renamed.bin\"");
        }
        // Only a resumed request gets Content-Range and, below, status 206.
        if (from > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
        }
        // The declared length is what remains: 40000 for a fresh request, 20000 for one resumed at
        // 20000.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
        OutputStream out = ex.getResponseBody();
        try {
            int half = DATA.length / 2;
            // A fresh request (except /cd.bin) is sent in two writes with a flush between, so the
            // client can hold exactly 20000 bytes before the rest arrives.
            if (from == 0 && !path.equals("/cd.bin")) {
                out.write(DATA, 0, half);
                out.flush();
                // At most 500 sleeps of 20 ms, about 10 s, while hold stays true.
                for (int i = 0; path.equals("/gate.bin") && hold && i < 500; i++) {
                    Thread.sleep(20);
                }
                // Closing after 20000 of 40000 declared bytes leaves the client short, and the
                // test expects state 3 with half the file written.
                if (path.equals("/cut.bin")) {
                    ex.close();
                    return;
                }
                // The write below then sends the second half, bytes 20000 to 39999.
                from = half;
            }
            out.write(DATA, from, DATA.length - from);
            out.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /**
     * First item in the shared list with this URL, or null.
     */
    static ResourceItem item(String url) {
        for (int i = 0; i < DownloadManager.items.size(); i++) {
            ResourceItem it = (ResourceItem) DownloadManager.items.elementAt(i);
            if (url.equals(it.url)) {
                return it;
            }
        }
        return null;
    }

    // Opens url as the address box does and waits for its item to reach state
    static ResourceItem fetch(String name, int state) throws Exception {
        final String url = base + name;
        final ComponentPainter view = app.getBrowser();
        Emulator.run(() -> app.openUrl(url));
        // the page load hands the URL to the manager, then ends
        Emulator.waitFor(() -> view.activeListener == null);
        // The item may still be missing when the page load ends, so waitState polls for both its
        // presence and its state.
        waitState(url, state);
        return item(url);
    }

    static void waitState(final String url, final int state) throws Exception {
        Emulator.waitFor(() -> item(url) != null && item(url).state == state);
    }

    static File file(ResourceItem it) {
        return new File(Emulator.root("e"), it.fileName);
    }

    // The download list on the view, as the main menu opens it
    static HtmlWriter openList() throws Exception {
        // after the load screen of a fetch has handed back to the canvas
        Emulator.waitFor(() -> Emulator.display().getCurrent() == app);
        Emulator.run(() -> app.openUrl("ext:lp:lp_dw_manager"));
        return app.getBrowser().currentPage();
    }

    // Moves the focus onto the row of it (type 55) or the header of section mode (type 56)
    static void focus(final ResourceItem it, final int mode) throws Exception {
        // Polled until true: an item row counts only once getSelected reports it on a later poll,
        // since a rebuild of the list can drop the focus; a header returns true as soon as the
        // focus is set.
        Emulator.waitFor(() -> {
            HtmlWriter p = app.getBrowser().currentPage();
            // The rows sit in the block that holds the focus
            Widget list = p.layout;
            for (int i = 0; list != null && i < list.childCount; i++) {
                byte[] t = HtmlWriter.childTag(list, i);
                if (t[0] != 55 && t[0] != 56) {
                    continue;
                }
                // The tag argument at rowIndexOffset indexes p.rows; item rows hold an int[] whose
                // first value is the item id, header rows a byte[] whose first value is the
                // section mode.
                Object row = p.rows.elementAt(Widget.readArg(t, ComponentPainter.rowIndexOffset, 0));
                if (it != null ? t[0] == 55 && ((int[]) row)[0] == it.id : t[0] == 56 && ((byte[]) row)[0] == mode) {
                    // A row counts once it kept the focus over one poll (a rebuild resets it)
                    if (it != null && DownloadManager.instance.getSelected() == it) {
                        return true;
                    }
                    p.setFocus(list, i);
                    return it == null;
                }
            }
            return false;
        });
    }

    static void command(int id) throws Exception {
        Emulator.run(() -> app.sendCommand((byte) -122, (byte) id, null));
    }

    @Test
    public void downloadArrivesIntactUnderTheServersName() throws Exception {
        // The name comes from the Content-Disposition header, and no file is made under the URL's
        // own name.
        ResourceItem it = fetch("cd.bin", 2);
        assertTrue(it.fileName, it.fileName.startsWith("renamed"));
        assertEquals(DATA.length, it.totalSize);
        assertArrayEquals(DATA, Files.readAllBytes(file(it).toPath()));
        assertFalse(new File(Emulator.root("e"), "cd.bin").exists());
    }

    @Test
    public void cutDownloadResumesWhereItStopped() throws Exception {
        // The cut leaves the item failed with 20000 bytes on disk.
        ResourceItem it = fetch("cut.bin", 3);
        assertEquals(DATA.length / 2, it.downloaded);
        assertEquals(DATA.length / 2, file(it).length());
        openList();
        focus(it, 0);
        // 11 restarts it; the server must see a Range from 20000, and the appended second half
        // must give the whole array.
        command(11);
        waitState(it.url, 2);
        assertEquals("bytes=" + DATA.length / 2 + "-", lastRange);
        assertArrayEquals(DATA, Files.readAllBytes(file(it).toPath()));
    }

    @Test
    public void pauseAndDeleteWithFile() throws Exception {
        final ResourceItem it = fetch("gate.bin", 0);
        // The server is held after the first half, so the count stops at 20000 until the pause.
        Emulator.waitFor(() -> it.downloaded == DATA.length / 2);
        openList();
        focus(it, 0);
        // A running download the server cannot resume asks first; yes pauses it.
        command(10);
        // The question screen and its yes command are private fields of App, read by
        // Emulator.field.
        Displayable ask = (Displayable) Emulator.field(app, "question");
        assertNotNull(ask);
        javax.microedition.lcdui.Command yes = (javax.microedition.lcdui.Command) Emulator.field(app, "yesCommand");
        Emulator.run(() -> app.commandAction(yes, ask));
        waitState(it.url, 1);
        assertEquals(DATA.length / 2, file(it).length());

        // Delete the row with its file.
        focus(it, 0);
        command(13);
        // 13 shows a List of choices; index 0 is picked, then the manager's own select command
        // confirms it.
        Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof List);
        List list = (List) Emulator.display().getCurrent();
        list.setSelectedIndex(0, true);
        DownloadManager dm = DownloadManager.instance;
        javax.microedition.lcdui.Command select = (javax.microedition.lcdui.Command) Emulator.field(dm, "selectCommand");
        Emulator.run(() -> dm.commandAction(select, list));
        assertNull(item(it.url));
        assertFalse(file(it).exists());
    }

    @Test
    public void postDownloadSendsItsBody() throws Exception {
        // Index 0 is the URL, 3 the file name, 5 the method, 6 the body and 7 a header block whose
        // Content-Type is sent.
        DownloadManager.addItem(new String[] {base + "post.bin", null, null, "post.bin", null, "post", "q=2",
                "Content-Type: text/y\r\n"}, DownloadManager.separator, (byte) 0);
        DownloadManager.instance.saveAndSchedule();
        waitState(base + "post.bin", 2);
        // The server records "POST", the Content-Type from the header block and the body,
        // separated by spaces.
        assertEquals("POST text/y q=2", lastRequest);
        assertArrayEquals(DATA, Files.readAllBytes(file(item(base + "post.bin")).toPath()));
    }

    @Test
    public void listReadsBackAfterRestart() throws Exception {
        DownloadManager.addItem(new String[] {base + "p.bin", "http://ref/", "i", "p.bin", null, "post", "a=1",
                "Content-Type: text/x\r\n"}, "/e/", (byte) 0);
        DownloadManager.addItem(new String[] {base + "u", null, null, "u", null, null, null, null}, "/e/", (byte) 1);
        ResourceItem post = item(base + "p.bin");
        // not scheduled here: a failed and a paused item
        post.state = 3;
        item(base + "u").state = 1;
        post.downloaded = 7;
        post.totalSize = 99;
        int n = DownloadManager.items.size();
        // more than 127 items: the count takes all eight bits of its byte
        for (int i = 0; i < 130; i++)
            DownloadManager.items.addElement(new ResourceItem());
        DownloadManager.saveItems(DownloadManager.items, true);

        DownloadManager.items = new java.util.Vector();
        // A fresh list and a new manager make the items load from what saveItems wrote.
        new DownloadManager(app, (byte) 1);
        assertEquals(n + 130, DownloadManager.items.size());
        // Drops the blank items so later tests do not see them.
        DownloadManager.items.setSize(n);
        ResourceItem back = item(base + "p.bin");
        assertEquals("p.bin", back.fileName);
        assertEquals("/e/", back.dirPath);
        assertEquals("http://ref/", back.referer);
        assertEquals(3, back.state);
        assertEquals(7, back.downloaded);
        assertEquals(99, back.totalSize);
        assertEquals(8, back.flags & 8);
        assertEquals("text/x", back.contentType);
        assertArrayEquals("a=1".getBytes(), back.postData);
        // The type byte passed to addItem (1) comes back.
        assertEquals(1, item(base + "u").type);
    }

    @Test
    public void fiftyFinishedItemsKeepTheNewest() throws Exception {
        // A copy to restore at the end, since the list is emptied here.
        java.util.Vector old = (java.util.Vector) DownloadManager.items.clone();
        DownloadManager.items.removeAllElements();
        // 50 finished items and one unfinished at the end.
        for (int i = 0; i < 51; i++) {
            ResourceItem r = new ResourceItem();
            r.state = (byte) (i < 50 ? 2 : 0);
            DownloadManager.items.addElement(r);
        }
        ResourceItem last = (ResourceItem) DownloadManager.items.lastElement();
        ResourceItem oldest = (ResourceItem) DownloadManager.items.elementAt(49);
        // Finishing the 51st puts it first and drops the oldest finished item, at index 49,
        // keeping 50.
        DownloadManager.instance.setState(last, (byte) 2);
        assertSame(last, DownloadManager.items.elementAt(0));
        assertEquals(50, DownloadManager.items.size());
        assertFalse(DownloadManager.items.contains(oldest));
        DownloadManager.items = old;
    }

    // Opens section mode of the list (1 unfinished, 2 finished, 3 saved) by FIRE on its header
    static void show(int mode) throws Exception {
        openList();
        // FIRE on the header is sent only when another section is shown.
        if (DownloadManager.listMode != mode) {
            focus(null, mode);
            Emulator.key(app, app.getKeyCode(Canvas.FIRE));
            Emulator.waitFor(() -> DownloadManager.listMode == mode);
        }
    }

    @Test
    public void filesOpenByType() throws Exception {
        // 34 shows a finished picture in the viewer
        DownloadManager.addItem(new String[] {base + "pic.png", null, null, "pic.png", null, null, null, null},
                "/e/", (byte) 0);
        ResourceItem png = item(base + "pic.png");
        Files.write(file(png).toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAeCAIAAADRv8uKAAAAKUlEQVR4nO3NoQ0AAAwCMP5/ensBh2lS31wysVnFYrFYLBaLxWKxWFx5Pp2rjeB5c/4AAAAASUVORK5CYII="));
        // Set directly so the item appears in the finished section.
        png.state = 2;
        show(2);
        focus(png, 0);
        command(34);
        Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof Form);

        // A saved page (.uhtml): 68 shows its file properties, 65 opens it on the view
        HtmlWriter page = HtmlWriter.create();
        page.setTitle("saved");
        page.endDocument();
        DownloadManager.instance.saveFileFromPage("/e/", "s.uhtml", page);
        // The page saved by saveFileFromPage is expected at the front of the list.
        ResourceItem saved = (ResourceItem) DownloadManager.items.elementAt(0);
        show(3);
        focus(saved, 0);
        command(68);
        assertEquals("ext:fls-attribute", app.getBrowser().currentPage().url);
        show(3);
        focus(saved, 0);
        command(65);
        // 65 loads the saved file onto the view, whose title is the one set on the page before
        // saving.
        assertEquals("saved", app.getBrowser().currentPage().getTitle());
    }
}
