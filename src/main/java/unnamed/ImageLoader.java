package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads page resources (images) in the background and decodes them on demand.
 */
public final class ImageLoader implements Runnable {
    private final HtmlWriter writer;
    private final Widget widget;
    private final int index;
    private final int id;

    private ImageLoader(HtmlWriter writer, Widget widget, int index, int id) {
        this.writer = writer;
        this.widget = widget;
        this.index = index;
        this.id = id;
    }

    // The decoded image of resource id; TextUtil.blankImage while it loads, null when it has
    // no URL, failed, or does not decode
    public static Image fetch(HtmlWriter w, Widget widget, int index, int tagFlags, int id, int[] wh,
            boolean background) {
        ResourceTable r = w.resources;
        Image img = r.image(id);
        if (img != null)
            return img;
        // The bytes arrived but no image is stored yet. Decode them and store the result, even a
        // null one.
        byte[] b = r.get(id);
        if (b != null) {
            img = TextUtil.decodeImage(b, b.length);
            r.setImage(id, img);
            return img;
        }
        // State 2 gets null and starts no new load.
        if (r.state(id) == 2)
            return null;
        // The blank placeholder shows while a load runs: one started by this call, or state 1.
        // Otherwise, for example with no URL, the result is null.
        return load(w, widget, index, id) || r.state(id) == 1 ? TextUtil.blankImage : null;
    }

    // The bytes of an alternative resource; starts loading it when they are not there yet
    public static byte[] fetchAt(HtmlWriter w, int alt, String url) {
        byte[] b = w.resources.get(alt);
        if (b == null) {
            // A URL different from the stored one re-targets alt through request. The same URL or
            // null only starts loading the stored one.
            if (url != null && !url.equals(w.resources.url(alt)))
                w.resources.request(alt, url.toCharArray());
            else
                load(w, null, -1, alt);
        }
        // Null while loading; callers get the bytes by asking again after the repaint that run()
        // triggers.
        return b;
    }

    // The absolute URL of a resource, resolved against the page URL
    public static String resolveUrl(HtmlWriter w, byte[] tag, int alt, int width, int height) {
        String u = w.resources.url(alt);
        return u == null ? null : CssRuleTree.resolveUrl(w.url, u);
    }

    // Starts a background load of resource id unless it is loading already or has no URL
    static boolean load(HtmlWriter w, Widget widget, int index, int id) {
        // startLoad refusing means one thread at most per resource.
        if (!w.resources.startLoad(id))
            return false;
        new Thread(new ImageLoader(w, widget, index, id)).start();
        return true;
    }

    public void run() {
        byte[] b = null;
        InputConnection c = null;
        InputStream in = null;
        try {
            // Read-only open. Any failure, including a null URL, is caught below and leaves b
            // null.
            c = (InputConnection) Connector.open(resolveUrl(writer, null, id, 0, 0), Connector.READ);
            if (c instanceof HttpConnection)
                HttpSetup.addHeaders((HttpConnection) c);
            in = c.openInputStream();
            b = Closer.readAll(in, -1, 1024);
        } catch (Throwable e) {
            // Null is still stored below, so the resource leaves its loading state and the page is
            // laid out again.
            b = null;
        } finally {
            Closer.close(in);
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }
        }
        // The element (the whole page when none is given) is sized again from the real image,
        // or shows its alt text, then the page repaints
        synchronized (writer) {
            // Under the writer's lock, the stored bytes, the layout reset and the revision change
            // happen together for code that holds the same lock.
            writer.resources.put(id, b);
            if (widget != null && index >= 0)
                widget.raiseMinY(index);
            else
                writer.root.reset();
            // The changed revision tells readers that earlier layout results are stale.
            writer.revision++;
        }
        // Repaint is requested after the lock is released.
        App.getInstance().repaint();
    }
}
