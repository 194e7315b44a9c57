/*
 * Draws a 40x30 red PNG, serves it from a JDK HttpServer on a loopback port, and writes a page
 * with HtmlWriter whose image leaf refers to that URL through the page's resource table. It saves
 * the page under the emulator's "e" root and opens it in the running app. It then repaints the
 * browser view into an offscreen image until exactly 40 x 30 red pixels appear.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// A saved page with an image whose URL is on a local server: the page view paints the image's
// pixels once it has loaded.
public class ImageLoadTest {

    @Test
    public void pageImageIsPaintedAfterLoading() throws Exception {
        App app = (App) Emulator.start().mainCanvas;
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Port 0 lets the system pick a free port; the real one is read back with
        // getAddress().getPort() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/red.png", ex -> {
            // Giving png.size() as the length sends a fixed Content-Length, so the client knows
            // where the image ends.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            HtmlWriter w = HtmlWriter.create();
            w.reset(1);
            w.beginDocument();
            w.addText("Image below:");
            w.lineBreak();
            ByteArrayOutputStream args = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(args);
            // The leaf's argument bytes are the index that resources.add returns, written as a
            // 16-bit short, followed by the alt text in modified UTF-8.
            d.writeShort(w.resources.add("http://127.0.0.1:" + server.getAddress().getPort() + "/red.png"));
            d.writeUTF("alt text");
            w.addLeaf(3, args.toByteArray(), 4095, 1048575);
            w.endDocument();
            // The file goes into Emulator.root("e"), which the app reaches as "/e/", the path
            // opened below.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new java.io.File(Emulator.root("e"), "img.uhtml")));
            w.writeTo(out);
            out.close();
            Emulator.run(() -> app.openUrl("/e/img.uhtml"));
            // 40 x 30 red pixels, painted as the canvas paints the page view
            Emulator.waitFor(() -> {
                // The check is handed to Emulator.waitFor rather than run once, because the image
                // arrives over HTTP after the page opens; an exact count also fails on a scaled or
                // partly drawn image.
                Image img = Image.createImage(App.screenWidth, 200);
                app.getBrowser().paint(new Graphics2(img.getGraphics()), 200, null);
                int[] px = new int[App.screenWidth * 200];
                img.getRGB(px, 0, App.screenWidth, 0, 0, App.screenWidth, 200);
                int n = 0;
                for (int i = 0; i < px.length; i++)
                    n += (px[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
                return n == 40 * 30;
            });
        } finally {
            // The server is stopped in finally, so a failed wait does not leave the port bound.
            server.stop(0);
        }
    }
}
