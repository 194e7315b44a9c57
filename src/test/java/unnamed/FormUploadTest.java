package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.UploadServer;

// Form file fields: a chosen file and a camera photo reach the upload stand-in when the form is
// submitted; the file chooser (FileBrowser mode 2) keeps the form's size and type limits.
public class FormUploadTest {
    static App app;
    static UploadServer uploads;
    static File stored;
    static HttpServer web;
    /**
     * Volatile because the HTTP server thread writes it and the test thread polls it.
     */
    static volatile String posted;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        app = App.getInstance();
        stored = Files.createTempDirectory("uploads").toFile();
        // Its port is read back with port() for the config below.
        uploads = new UploadServer(stored, 0);
        // Points the app's uploads at the local upload server, path /up. The "sn1" part comes back
        // in the posted values.
        ProgressListener.uploadConfig = "x|sn1|127.0.0.1," + uploads.port() + ",/up";
        // The form page, in the page format; its post is answered with another page.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/form", ex -> {
            byte[] body = Closer.readAll(ex.getRequestBody(), -1, 4096);
            // Both GET and POST get the same form page back, but only a POST body is recorded.
            if ("POST".equals(ex.getRequestMethod())) {
                posted = new String(body, "ISO-8859-1");
            }
            // Built without accept or size limits, so the first test can choose any file.
            byte[] page = pageBytes(form(null, -1));
            ex.getResponseHeaders().set("Content-Type", ProgressListener.PAGE_TYPE);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        web.start();
    }

    @AfterClass
    public static void tearDown() {
        uploads.stop();
        web.stop(0);
    }

    // A file field, a photo field and a submit button.
    static HtmlWriter form(String accept, int maxSize) {
        HtmlWriter w = HtmlWriter.create();
        w.beginDocument();
        // The accept and maxSize limits apply only to "doc"; "pic" gets none.
        w.addFile("doc", 0, 1, accept, maxSize);
        w.addFile("pic", 16, 0, null, -1);
        w.addButton("go", 0);
        w.endDocument();
        return w;
    }

    static byte[] pageBytes(HtmlWriter w) throws java.io.IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        w.writeTo(new DataOutputStream(bo));
        return bo.toByteArray();
    }

    static void key(int gameAction) throws Exception {
        Emulator.key(app, app.getKeyCode(gameAction));
    }

    // In the shown chooser: waits for the row called name, focuses it and presses FIRE.
    static void choose(final String name) throws Exception {
        // The chooser lists in the background, so this waits for the row before moving the focus.
        Emulator.waitFor(() -> {
            HtmlWriter w = app.getBrowser().currentPage();
            for (int i = 0; i < w.rows.size(); i++) {
                if (name.equals(((Object[]) w.rows.elementAt(i))[0])) {
                    return true;
                }
            }
            return false;
        });
        // Tries UP first and then DOWN, the opposite of FileBrowserTest.focus.
        for (int i = 0; i < 40 && !name.equals(Emulator.focusedRow()); i++) {
            key(i < 20 ? Canvas.UP : Canvas.DOWN);
        }
        assertEquals(name, Emulator.focusedRow());
        key(Canvas.FIRE);
    }

    // FIRE on the form's file field (focused first) opens the chooser at the root.
    static void chooseFile(String name) throws Exception {
        // chooseFolder leaves DIR here. Resetting it lets the chooser open at the root, where "e"
        // is listed.
        DownloadManager.separator = "/";
        key(Canvas.FIRE);
        Emulator.waitFor(() -> app.currentScreen().content instanceof FileBrowser);
        choose("e");
        choose("up");
        choose(name);
    }

    // Waits until the form post has arrived and its answer page is shown.
    static void waitForPost() throws Exception {
        // All three must hold: the post has arrived, no listener is still loading, and the app
        // canvas is current again.
        Emulator.waitFor(() -> posted != null && app.getBrowser().activeListener == null
                && Emulator.display().getCurrent() == app);
    }

    static String value(HtmlWriter w) {
        return new String(w.getFocusedValue());
    }

    @Test
    public void fileAndPhotoArriveAtTheUploadServerOnSubmit() throws Exception {
        byte[] data = new byte[3456];
        // A fixed seed gives the same 3456 bytes on every run.
        new Random(7).nextBytes(data);
        new File(Emulator.root("e"), "up").mkdirs();
        Files.write(new File(Emulator.root("e"), "up/a.bin").toPath(), data);

        final String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/form";
        // posted is static and must be cleared, or a previous post would satisfy waitForPost.
        posted = null;
        Emulator.run(() -> app.openUrl(url));
        // Waits for the form as well as the URL, because the focus and keys below need it.
        Emulator.waitFor(() -> url.equals(app.getBrowser().currentPage().url) && app.getBrowser().currentPage().form != null);
        final HtmlWriter page = app.getBrowser().currentPage();

        // The file field: the chosen path shows in it.
        chooseFile("a.bin");
        Emulator.waitFor(() -> app.getBrowser().currentPage() == page);
        assertEquals("/e/up/a.bin", value(page));

        // The photo field: the camera opens, FIRE takes a shot, Save keeps it on the page.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof PhotoCaptureCanvas);
        final PhotoCaptureCanvas camera = (PhotoCaptureCanvas) Emulator.display().getCurrent();
        // The cast boxes 12 as a Byte, so equals can match the boxed byte field.
        Emulator.waitFor(() -> Emulator.field(camera, "state").equals((byte) 12));
        Emulator.key(camera, camera.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> Emulator.display().getCurrent() instanceof javax.microedition.lcdui.Form);
        Command save = (Command) Emulator.field(camera, "saveCommand");
        Emulator.run(() -> camera.commandAction(save, Emulator.display().getCurrent()));
        assertEquals("photo://UC_Photo_0.png", value(page));
        // The photo bytes are kept on the page and compared later with the uploaded file.
        byte[] photo = (byte[]) page.photos.elementAt(0);

        // Submit: both files reach the upload server before the form is posted.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitForPost();
        assertTrue(posted, posted.matches("doc=file%7Cupload%3A%2F%2Fsn1%3A\\d+0%3A0&pic=file%7Cupload%3A%2F%2Fsn1%3A\\d+1%3A0"));
        // The upload server stores each file under its own name.
        assertArrayEquals(data, Files.readAllBytes(new File(stored, "a.bin").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(stored, "UC_Photo_0.png").toPath()));
    }

    @Test
    public void chooserKeepsTheFormLimitsAndClearsTheField() throws Exception {
        new File(Emulator.root("e"), "up").mkdirs();
        // big.txt breaks the 1000-byte limit, small.bin the "txt" type, and noext has no type.
        // Only small.txt passes.
        Files.write(new File(Emulator.root("e"), "up/big.txt").toPath(), new byte[2000]);
        Files.write(new File(Emulator.root("e"), "up/small.bin").toPath(), new byte[100]);
        Files.write(new File(Emulator.root("e"), "up/small.txt").toPath(), new byte[100]);
        Files.write(new File(Emulator.root("e"), "up/noext").toPath(), new byte[100]);
        HtmlWriter page = form("txt", 1000);
        page.setUrl("http://127.0.0.1/limits");
        Emulator.run(() -> app.getBrowser().show(page));

        chooseFile("big.txt");
        assertEquals("", value(page));
        // A size rejection leaves the field empty and shows a message starting with "#176".
        assertTrue((String) Emulator.field(app, "message"), ((String) Emulator.field(app, "message")).startsWith("#176"));
        // A file without an extension is not of an accepted type either.
        choose("noext");
        assertEquals("", value(page));
        assertEquals("#177", Emulator.field(app, "message"));
        choose("small.bin");
        assertEquals("", value(page));
        assertEquals("#177", Emulator.field(app, "message"));
        choose("small.txt");
        Emulator.waitFor(() -> app.getBrowser().currentPage() == page);
        assertEquals("/e/up/small.txt", value(page));

        // The chooser's item 103 clears the field.
        key(Canvas.FIRE);
        Emulator.waitFor(() -> app.currentScreen().content instanceof FileBrowser);
        Emulator.run(() -> app.sendCommand((byte) -121, (byte) 103, null));
        Emulator.waitFor(() -> app.getBrowser().currentPage() == page);
        assertEquals("", value(page));
    }
}
