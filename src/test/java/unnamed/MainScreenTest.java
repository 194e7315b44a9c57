/*
 * Drives the emulated main canvas the way a user would: soft keys and game actions, opening a
 * saved file, loading a page over local HTTP, cancelling a load held open by the server, and
 * painting progress screens. Each test first calls app(), which waits for the canvas to be current
 * and resets the browser to an empty page. pageBytes serializes a page in the saved format, and
 * textOf and shownText read the text back out of the shown widget tree. serve starts the local
 * servers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;

public class MainScreenTest {

    /**
     * Returns only once the display shows the canvas, so key events sent by the tests reach it.
     * The reset runs through Emulator.run so it happens before any test step.
     */
    static App app() throws Exception {
        Emulator.start();
        final App app = App.getInstance();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Emulator.display().getCurrent() == app;
            }
        });
        // An empty page without history, whatever other tests left open.
        Emulator.run(() -> {
            app.closePopup();
            app.leaveScreen(app.getBrowser());
            HtmlWriter w = HtmlWriter.create();
            w.beginDocument();
            w.endDocument();
            app.getBrowser().show(w);
            app.getBrowser().reset(true);
        });
        return app;
    }

    /**
     * Converts a game action to this canvas's key code with getKeyCode, so tests don't depend on
     * the device key layout.
     */
    static void press(App app, int gameAction) throws Exception {
        Emulator.key(app, app.getKeyCode(gameAction));
    }

    // A page holding text, in the format HtmlWriter.writeTo writes.
    static byte[] pageBytes(String text) throws Exception {
        HtmlWriter w = HtmlWriter.create();
        w.beginDocument();
        w.addText(text);
        w.endDocument();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        w.writeTo(new DataOutputStream(bo));
        return bo.toByteArray();
    }

    // The texts of the page as the view shows it.
    static String textOf(Widget w, HtmlWriter page) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < w.childCount; i++) {
            if (w.children[i] instanceof Widget) {
                sb.append(textOf((Widget) w.children[i], page));
            } else if (HtmlWriter.isTextTag(((byte[]) w.children[i])[0])) {
                sb.append(Widget.text((byte[]) w.children[i], page));
            }
        }
        return sb.toString();
    }

    static String shownText(App app) {
        HtmlWriter page = app.getBrowser().currentPage();
        return textOf(page.root, page);
    }

    // The left soft key opens the Options menu; Down skips the disabled back and forward
    // entries, so FIRE reaches the download manager; the right soft key goes back.
    @Test
    public void menuKeyAndFireReachDownloads() throws Exception {
        App app = app();
        // Key code -6 is the left soft key and -7 the right one, as the test comment describes.
        Emulator.key(app, -6);
        assertEquals(1, app.getBrowser().popup.state);
        press(app, Canvas.DOWN);
        press(app, Canvas.FIRE);
        assertTrue(app.currentScreen().content instanceof DownloadManager);
        // The download manager is shown as a page with this internal URL.
        assertEquals("ext:lp:lp_dw_manager", app.getBrowser().currentPage().url);
        Emulator.key(app, -7);
        // A null content means the plain browser view is back.
        assertEquals(null, app.currentScreen().content);
    }

    // A saved page opens with its text; then back becomes enabled, is the first entry Down
    // reaches, and returns to the page before.
    @Test
    public void savedPageOpensAgainAndBackReturns() throws Exception {
        App app = app();
        // The page object is kept so the assertion after back can check that the very page from
        // before returns.
        HtmlWriter before = app.getBrowser().currentPage();
        File f = new File(Emulator.root("e"), "saved.uhtml");
        FileOutputStream out = new FileOutputStream(f);
        out.write(pageBytes("Saved text"));
        out.close();
        Emulator.run(() -> app.openUrl("/e/saved.uhtml"));
        // Asserted right after Emulator.run returns, so the test requires a local file to be shown
        // by the time openUrl has run.
        assertEquals("Saved text", shownText(app));
        Emulator.key(app, -6);
        press(app, Canvas.DOWN);
        press(app, Canvas.FIRE);
        assertEquals(before, app.getBrowser().currentPage());
    }

    // A page served in the page format is shown after the load screen.
    @Test
    public void httpPageIsShown() throws Exception {
        final App app = app();
        final byte[] body = pageBytes("Served text");
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // PAGE_TYPE as the Content-Type makes the app read the body in the saved page
                // format.
                ex.getResponseHeaders().set("Content-Type", ProgressListener.PAGE_TYPE);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            Emulator.run(() -> app.openUrl(url));
            // Both conditions are needed: the URL changes with the load, and the canvas only
            // becomes current again once the load screen gives up the display.
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return url.equals(app.getBrowser().currentPage().url)
                            && Emulator.display().getCurrent() == app;
                }
            });
            assertEquals("Served text", shownText(app));
            // The loaded URL is expected at index 0 of SaveManager.history.
            assertEquals(url, SaveManager.history.elementAt(0));
        } finally {
            server.stop(0);
        }
    }

    // Cancel on the load screen stops a slow load: the view is idle, the canvas is back and the
    // late answer is not shown.
    @Test
    public void cancelStopsSlowLoad() throws Exception {
        final App app = app();
        // The arrived latch signals that the request reached the server. The release latch holds
        // back the reply, so the cancel happens while the load is in flight.
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final byte[] body = pageBytes("Late text");
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                arrived.countDown();
                try {
                    // The 20-second limit lets the handler finish even if release is never counted
                    // down.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                ex.getResponseHeaders().set("Content-Type", ProgressListener.PAGE_TYPE);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        try {
            HtmlWriter before = app.getBrowser().currentPage();
            Emulator.run(() -> app.openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/slow"));
            // The listener and load screen are read right after openUrl, so these are the ones the
            // cancel acts on.
            ProgressListener load = app.getBrowser().activeListener;
            ProgressScreen screen = WebClient.instance.progressScreen;
            // Waiting for the request to arrive ensures the cancel happens mid-load rather than
            // before the connection is made.
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            Emulator.run(() -> screen.handleKey(-7));
            assertFalse(load.isRunning());
            assertFalse(app.getBrowser().isLocked());
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return Emulator.display().getCurrent() == app;
                }
            });
            // The late reply is released, and 500 ms gives it time to arrive; the page must still
            // be the one from before.
            release.countDown();
            Thread.sleep(500);
            assertEquals(before, app.getBrowser().currentPage());
        } finally {
            // Counting down again in finally frees the handler if an assertion failed. A latch
            // already at zero ignores it.
            release.countDown();
            server.stop(0);
        }
    }

    // Mode 2: addProgress feeds the percentage bar. Mode 3: Worker job 26 ends the progress and,
    // with exitMode 0, the screen hands back to the canvas.
    @Test
    public void progressBarAndJobScreen() throws Exception {
        final App app = app();
        ProgressScreen bar = new ProgressScreen(WebClient.instance, 2);
        bar.addProgress(30);
        int w = bar.getWidth();
        Image img = Image.createImage(w, bar.getHeight());
        // The bar is never shown or ended: at 99 its thread would switch the display later on.
        bar.paintFrame(new Graphics2(img.getGraphics()));
        int[] row = new int[w];
        int filled = 0;
        // The widest row of the bar colour is taken, so the result is the fill length wherever the
        // bar sits vertically.
        for (int y = 0; y < img.getHeight(); y++) {
            img.getRGB(row, 0, w, 0, y, w, 1);
            int n = 0;
            for (int x = 0; x < w; x++) {
                n += (row[x] & 0xFFFFFF) == 0xE1760B ? 1 : 0;
            }
            filled = Math.max(filled, n);
        }
        // For example, with a width of 240: (240 - 40) * 30 / 100 = 60, minus 3 gives 57 filled
        // pixels.
        assertEquals((w - 40) * 30 / 100 - 3, filled);

        final ProgressScreen job = new ProgressScreen(WebClient.instance, 3);
        job.exitMode = 0;
        WebClient.instance.progressScreen = job;
        Emulator.display().setCurrent(job);
        // The first wait confirms the job screen took the display. Without it, the second
        // condition could already hold, since the canvas was current before.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Emulator.display().getCurrent() == job;
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Emulator.display().getCurrent() == app;
            }
        });
    }

    /**
     * Port 0 picks a free port. With a null executor the JDK server runs handlers on its own
     * dispatcher thread, one request at a time.
     */
    static HttpServer serve(HttpHandler h) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", h);
        server.setExecutor(null);
        server.start();
        return server;
    }
}
