package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the upload server of form file fields (DownloadManager.uploadPending). It
// takes the chunked POSTs "<base>?sn=..&session=..&boundary=..&seq=n&end=0|1" on any path of
// 127.0.0.1:<port> and puts each session's file back together in a folder under its own name.
// Each chunk is answered with the header upload_rst: 0; a malformed one gets 400 and
// upload_rst: 1. A chunk posted again (a retry) is answered 0 and not written twice.
// Start: java -cp target/classes server.UploadServer <folder> [port]   (port 0 = any free one)
public final class UploadServer implements HttpHandler {
    private final File folder;
    private final HttpServer http;
    // session -> {File, Integer next seq}; kept, so a retried last chunk is answered 0 too
    private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();

    public UploadServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UploadServer <folder> [port]");
            System.exit(2);
        }
        UploadServer s = new UploadServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("upload server on 127.0.0.1:" + s.port() + ", files into " + s.folder.getAbsolutePath());
        System.out.println("start the program with -Dupload.config='x|sn|127.0.0.1," + s.port() + ",/up'");
    }

    public void handle(HttpExchange ex) throws IOException {
        boolean ok;
        try {
            ok = "POST".equals(ex.getRequestMethod()) && take(ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()));
        } catch (Exception e) {
            ok = false;
        }
        ex.getResponseHeaders().set("upload_rst", ok ? "0" : "1");
        ex.sendResponseHeaders(ok ? 200 : 400, -1);
        ex.close();
    }

    // Writes one chunk; false when the request is malformed.
    private synchronized boolean take(String query, byte[] body) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String p : (query == null ? "" : query).split("&")) {
            int e = p.indexOf('=');
            if (e > 0) {
                q.put(p.substring(0, e), p.substring(e + 1));
            }
        }
        String session = q.get("session");
        String boundary = q.get("boundary");
        int seq = Integer.parseInt(q.get("seq"));
        boolean end = "1".equals(q.get("end"));
        if (session == null || boundary == null || q.get("sn") == null || !end && !"0".equals(q.get("end"))) {
            return false;
        }
        byte[] mark = ("\r\n" + boundary + "\r\n").getBytes("ISO-8859-1");
        Object[] s = sessions.get(session);
        int from = 0;
        if (seq == 0 && s == null) {
            // The opening boundary, then [u16 length incl. itself][u8 1]["filename"][basename].
            if (!startsWith(body, mark, 0)) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, mark.length, body.length));
            int len = in.readUnsignedShort();
            if (in.readByte() != 1 || !"filename".equals(in.readUTF())) {
                return false;
            }
            String name = new File(in.readUTF()).getName();
            if (name.length() == 0 || name.equals("..")) {
                return false;
            }
            from = mark.length + len;
            s = new Object[] { new File(folder, name), Integer.valueOf(0) };
            new FileOutputStream((File) s[0]).close();
            sessions.put(session, s);
        } else if (s == null || seq > (Integer) s[1]) {
            return false;
        }
        if (seq < (Integer) s[1]) {
            // A retry of a chunk already written.
            return true;
        }
        int to = body.length;
        if (end) {
            if (!startsWith(body, mark, body.length - mark.length) || body.length - mark.length < from) {
                return false;
            }
            to -= mark.length;
        }
        FileOutputStream out = new FileOutputStream((File) s[0], true);
        out.write(body, from, to - from);
        out.close();
        s[1] = seq + 1;
        if (end) {
            System.out.println("stored " + s[0] + " (" + ((File) s[0]).length() + " bytes)");
        }
        return true;
    }

    private static boolean startsWith(byte[] b, byte[] m, int at) {
        if (at < 0 || at + m.length > b.length) {
            return false;
        }
        for (int i = 0; i < m.length; i++) {
            if (b[at + i] != m[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
