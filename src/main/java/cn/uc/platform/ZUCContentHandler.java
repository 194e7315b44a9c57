package cn.uc.platform;

import cn.uc.application.app.WebClient;

/**
 * ZUCContentHandler: hands a local file to the phone's own viewer.
 */
public class ZUCContentHandler {
    // JSR-211 (the content handler API) is absent, so Platform.hasInvokeApi() is false and
    // this falls back to the MIDlet's platform request.
    public static void invoke(String path) {
        platformRequest(path);
    }

    public static void platformRequest(String path) {
        try {
            // The path is given without a scheme. Any failure of the request is dropped and
            // nothing is shown.
            WebClient.instance.platformRequest("file://" + path);
        } catch (Exception e) {
        }
    }
}
