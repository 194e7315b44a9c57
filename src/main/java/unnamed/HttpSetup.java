package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Runs on each connection before any request property is set or stream is opened.
 */
public class HttpSetup {

    // Extra request headers for every connection; the code names none
    public static void addHeaders(HttpConnection hc) {
    }
}
