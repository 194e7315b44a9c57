package unnamed;

import java.util.Vector;

/**
 * Reads form values and other data out of tags and page blobs.
 */
public final class Blob {

    // The value string of a tag (form value or button label), null when it has none
    public static String valueOf(StringPool pool, byte[] tag) {
        int i = Widget.findAttr(tag, HtmlWriter.KEY_VALUE);
        // A negative index means the tag has no value attribute.
        return i < 0 ? null : pool.get(i);
    }

    // The value as characters; a checkbox or radio always gets at least {'0'} ('1' = checked)
    public static char[] charsOf(StringPool pool, byte[] tag) {
        String s = valueOf(pool, tag);
        if (s == null || s.length() == 0)
            return tag[0] == 4 || tag[0] == 5 ? new char[] { '0' } : new char[0];
        return s.toCharArray();
    }

    // Label of the selected option: the option whose value equals the tag's value, else the first
    public static String selectedText(StringPool pool, Vector options, byte[] tag) {
        if (options == null || options.size() == 0)
            return null;
        String value = valueOf(pool, tag);
        for (int i = 0; i < options.size(); i++) {
            String[] o = (String[]) options.elementAt(i);
            // A null value matches no option, so the first option's label is returned.
            if (value != null && value.equals(o[1]))
                return o[0];
        }
        // Falls back to the first option when no option's value matches.
        return ((String[]) options.elementAt(0))[0];
    }

    // The resource id of a tag (a file input's photo or an image), -1 when it has none
    public static int imageId(byte[] tag) {
        return Widget.findAttr(tag, HtmlWriter.KEY_RESOURCE);
    }

    // data is a run of u16-length strings in records of n; returns the record whose first string
    // equals key, or null
    public static String[] find(Object key, byte[] data, int n) {
        // n is the count of strings in one record; zero or less finds nothing.
        if (key == null || data == null || n <= 0)
            return null;
        String k = key.toString();
        int pos = 0;
        // Each string takes a 2-byte length plus its body, so a string of length 3 moves pos on by
        // 5.
        while (pos + 2 <= data.length) {
            String[] rec = new String[n];
            // When data ends inside a record, the slots after the last string read stay null.
            for (int i = 0; i < n && pos + 2 <= data.length; i++) {
                rec[i] = TextCodec.decode(data, pos);
                pos += 2 + HtmlWriter.readShort(data, pos);
            }
            if (k.equals(rec[0]))
                return rec;
        }
        return null;
    }

    // An empty page of the given kind, for a request's answer
    public static HtmlWriter createPage(int kind) {
        HtmlWriter page = HtmlWriter.create();
        page.reset(kind);
        return page;
    }

    // A request for App.sendRequest: the 12 arguments in call order, ints boxed as Integer
    // (DownloadManager makes the one call; the meaning of the ones it passes as 0 or null is not visible)
    public static Object[] buildRequest(String url, int method, int arg2, String charset, Object arg4,
            int arg5, int arg6, String[] keys, String[] values, Object arg9, Object arg10, Object arg11) {
        // An Object array holds only objects, so the ints are boxed.
        return new Object[] { url, new Integer(method), new Integer(arg2), charset, arg4, new Integer(arg5),
                new Integer(arg6), keys, values, arg9, arg10, arg11 };
    }

    // Where the answer of a request goes: {view, mode, page}
    public static Object[] buildTarget(ComponentPainter view, int mode, HtmlWriter page) {
        return new Object[] { view, new Integer(mode), page };
    }
}
