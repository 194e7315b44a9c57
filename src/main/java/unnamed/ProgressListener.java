package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * ProgressListener: one network task in its own thread. It is either the transfer of a
 * download item (into its file) or the load of a page for the view, during which
 * ProgressScreen mode 1 shows.
 */
public class ProgressListener implements Runnable {
    /** Upload server "x|sn|ip,port,base"; set at start from the "upload.config" property. */
    public static String uploadConfig;

    /** Read chunk for page responses; TextUtil.init lowers it on low-memory devices. */
    public static int bufferSize = 40 * 1024;

    /** The content type that marks a response in the page format (HtmlWriter.writeTo). */
    public static final String PAGE_TYPE = "application/vnd.uc.page";

    /** Bit 1: delete the item's file when the task ends (DownloadManager.onItemDone). */
    public byte finishAction;

    /** The last progress text (upload progress during a form post). */
    public String message;

    private final App app;
    private final ComponentPainter view;
    private final DownloadManager dm;
    private final ResourceItem item;

    // Page load: the URL, the form body (null = GET), the screen, the page it leaves (the form)
    // and that page's http address, sent as Referer.
    private String url;
    private String referer;
    private byte[] postData;
    private ProgressScreen screen;
    private HtmlWriter form;

    private HttpConnection conn;
    /**
     * Volatile: cancel clears it from another thread while the worker reads it.
     */
    private volatile boolean running;
    private boolean replaced;

    public ProgressListener(App app, ComponentPainter view, DownloadManager dm, ResourceItem it) {
        this.app = app;
        this.view = view;
        this.dm = dm;
        this.item = it;
    }

    /** Reads the upload server setting: a MIDlet property, else a system property. */
    public static void readUploadConfig(javax.microedition.midlet.MIDlet m) {
        String s = m.getAppProperty("upload.config");
        // The MIDlet property wins over the system property.
        uploadConfig = s != null ? s : System.getProperty("upload.config");
    }

    /** Loads url (a form post when postData is set) into view while the load screen shows. */
    public static ProgressListener loadPage(App app, ComponentPainter view, String url, byte[] postData) {
        ProgressListener p = new ProgressListener(app, view, null, null);
        p.url = url;
        p.postData = postData;
        p.form = view.currentPage();
        String from = p.form.url;
        // "http" also matches "https". Other schemes send no Referer.
        p.referer = from != null && from.startsWith("http") ? from : null;
        p.screen = new ProgressScreen(WebClient.instance, 1);
        WebClient.instance.progressScreen = p.screen;
        // Set before the thread starts, so a cancel from the UI finds this task at once.
        view.activeListener = p;
        WebClient.instance.display.setCurrent(p.screen);
        p.start();
        return p;
    }

    public final void start() {
        // Set before the thread starts, so the running check in load cannot see it false first.
        running = true;
        new Thread(this).start();
    }

    /** Stops this page load and starts the same one again on the same screen (b is unused). */
    public final void restart(boolean b) {
        // Set before cancel, so the finally of the old task leaves the shared screen alone.
        replaced = true;
        cancel();
        ProgressListener p = new ProgressListener(app, view, null, null);
        p.url = url;
        p.postData = postData;
        p.form = form;
        p.referer = referer;
        p.screen = screen;
        view.activeListener = p;
        p.start();
    }

    public final boolean isRunning() {
        return running;
    }

    /** Stops the task: the blocked read fails once the connection is closed. */
    public final void cancel() {
        // Cleared before the close, so the failing read counts as a cancel: no error message, and
        // downloads end paused (1).
        running = false;
        closeConnection();
    }

    /** Progress text of the task (upload progress): shown as a note on the main canvas. */
    public final void setMessage(String text) {
        message = text;
        app.showMessage(text);
    }

    public static HttpConnection openConnection(String scheme, String hostPort, String pathQuery) {
        try {
            return (HttpConnection) Connector.open(scheme + hostPort + pathQuery);
        } catch (Throwable e) {
            // Any failure gives null.
            return null;
        }
    }

    /** Releases the connection of a download item. */
    public static void finish(ResourceItem it) {
        if (it != null && it.task instanceof ProgressListener) {
            ((ProgressListener) it.task).closeConnection();
        }
    }

    /**
     * Synchronized because cancel on the UI thread and the worker's finally may both close it.
     */
    private synchronized void closeConnection() {
        TextUtil.closeConnection(conn);
        conn = null;
    }

    public void run() {
        if (item != null) {
            download();
        } else {
            load();
        }
    }

    /** Opens url and sends the request: a POST of body when it is set. */
    private HttpConnection request(String url, byte[] body, String type, String referer, int from)
            throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url);
        // Stored before the body is written, so a cancel during a long POST can close it.
        conn = c;
        HttpSetup.addHeaders(c);
        if (referer != null && referer.length() > 0) {
            c.setRequestProperty("Referer", referer);
        }
        // 0 asks for the whole resource; a positive value resumes, e.g. "bytes=400-".
        if (from > 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-");
        }
        if (body != null) {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type",
                    type != null && type.length() > 0 ? type : "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream o = c.openOutputStream();
            o.write(body);
            o.close();
        }
        return c;
    }

    /** The download run: fetch the item's URL into its file, resuming where it stopped. */
    private void download() {
        InputStream in = null;
        OutputStream out = null;
        // State 3 (failed) unless the copy completes.
        byte end = 3;
        try {
            dm.setState(item, (byte) 0);
            item.startTime = System.currentTimeMillis();
            item.sessionBytes = 0;
            // Flag 8 makes the request a POST of the item's body.
            HttpConnection c = request(item.url, (item.flags & 8) != 0 ? item.postData : null,
                    item.contentType, item.referer, item.downloaded);
            int code = c.getResponseCode();
            // Flag 1 records that the server accepted the Range.
            if (code == HttpConnection.HTTP_PARTIAL) {
                item.flags |= 1;
            } else if (code == HttpConnection.HTTP_OK) {
                // The server sent the whole file: start again from its first byte.
                item.downloaded = 0;
            } else {
                // Any other status fails the item with state 3.
                throw new Exception();
            }

            // The size: "bytes a-b/total" of Content-Range, or the length of what remains.
            long total = DownloadManager.parseSize(c.getHeaderField("Content-Range"));
            if (total <= 0) {
                long len = c.getLength();
                // Content-Length counts only what remains: 600 with 400 already saved gives 1000.
                // An unknown length gives -1.
                total = len < 0 ? -1 : len + item.downloaded;
            }
            item.totalSize = (int) total;

            // A name given by the server renames a new file.
            String name = DownloadManager.extractFilename(c.getHeaderField("Content-Disposition"));
            // Only a file still empty is renamed; a resumed one keeps its name.
            if (item.downloaded == 0 && item.file != null && name != null && name.length() > 0) {
                DownloadManager.renameFile(item, name);
                // Writes go to the new name (MicroEmulator's rename leaves the old path open).
                item.file.close();
                item.file = FileHandle.open(item.dirPath + item.fileName, Connector.READ_WRITE);
            }

            in = c.openInputStream();
            out = item.file != null ? item.file.openOutputStream(item.downloaded) : new ByteArrayOutputStream();
            dm.copyStream(in, out, item, this);
            out.flush();
            // Done only if not cancelled and the total is unknown or reached.
            if (running && (item.totalSize <= 0 || item.downloaded >= item.totalSize)) {
                end = 2;
            }
        } catch (Throwable e) {
        } finally {
            Closer.close(in);
            Closer.close(out);
            // A cancelled task stops the item (paused); a broken transfer fails it.
            if (end != 2 && !running) {
                end = 1;
            }
            // Cleared before the state change, so observers see the task as ended.
            running = false;
            dm.setState(item, end);
            dm.onItemDone(item);
        }
    }

    /** The page-load task. */
    private void load() {
        InputStream in = null;
        try {
            // A form post first sends the files its file fields queued.
            DownloadManager up = postData != null ? uploaderOf(form) : null;
            if (up != null && up.isUploading()) {
                up.uploadPending(this, form);
            }
            // A cancel during the uploads ends the load before any page request.
            if (!running) {
                return;
            }
            // Steps of the load screen: connect, sent, answered, receiving, building.
            screen.setProgress(1);
            HttpConnection c = request(url, postData, null, referer, 0);
            screen.setProgress(2);
            // An error answer is no page and no file.
            if (c.getResponseCode() >= 400) {
                throw new Exception();
            }
            screen.setProgress(3);
            String type = c.getType();
            // The query is dropped first, so "a.uhtml?x=1" still counts as a page.
            String path = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
            // && binds tighter than ||. A matching type prefix (parameters like "; charset" may
            // follow) or the path suffix alone selects the page format.
            if (type != null && type.toLowerCase().startsWith(PAGE_TYPE) || path.endsWith(".uhtml")) {
                screen.setProgress(50);
                in = c.openInputStream();
                // Length is -1 when the server sends none.
                byte[] b = Closer.readAll(in, (int) c.getLength(), bufferSize);
                screen.setProgress(51);
                HtmlWriter page = HtmlWriter.readFrom(new DataInputStream(new ByteArrayInputStream(b)));
                // Cancelled during the read: the parsed page is dropped.
                if (running) {
                    page.setUrl(url);
                    view.show(page);
                }
            } else if (running) {
                // Anything else is a file: hand the URL to the download manager.
                closeConnection();
                // This connection is already closed; the download makes its own request.
                DownloadManager.addItem(downloadFields(), FileHandle.folderOrFirstRoot(DownloadManager.separator),
                        (byte) 0);
                DownloadManager.instance.saveAndSchedule();
            }
        } catch (Throwable e) {
            // A cancelled load shows no error.
            if (running) {
                app.showError();
            }
        } finally {
            Closer.close(in);
            closeConnection();
            running = false;
            // A newer task that replaced this one stays active.
            if (view.activeListener == this) {
                view.activeListener = null;
            }
            // A restarted load leaves the screen to the task that replaced it.
            if (!replaced) {
                screen.setProgress(99);
            }
        }
    }

    /**
     * The fields of DownloadManager.addItem: url, referer, info, name, link, method,
     * body (one char per byte) and headers.
     */
    private String[] downloadFields() {
        String path = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        String[] f = new String[8];
        f[0] = url;
        f[1] = referer;
        f[3] = path.substring(path.lastIndexOf('/') + 1);
        if (postData != null) {
            char[] body = new char[postData.length];
            for (int i = 0; i < body.length; i++) {
                body[i] = (char) (postData[i] & 0xff);
            }
            f[5] = "post";
            f[6] = new String(body);
            f[7] = "Content-Type: application/x-www-form-urlencoded\r\n";
        }
        return f;
    }

    /** The DownloadManager that a form page registered for its file fields, or null. */
    private static DownloadManager uploaderOf(HtmlWriter page) {
        // A null page gives null.
        for (int i = 0; page != null && i < page.controller.handlers.size(); i++) {
            Object o = page.controller.handlers.elementAt(i);
            if (o instanceof DownloadManager) {
                return (DownloadManager) o;
            }
        }
        return null;
    }
}
