package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The form of a page (HtmlWriter.form): every tag with a name attribute, in document order,
 * read from the tree each time so values set later are seen.
 */
final class FormData {
    private final HtmlWriter writer;

    FormData(HtmlWriter writer) {
        this.writer = writer;
    }

    // Adds the named fields; tags (when not null) gets each field's tag
    private void collect(Widget w, Vector names, Vector values, Vector tags) {
        // Depth first: a child's own tag comes before its descendants, which keeps document order.
        for (int i = 0; i < w.childCount; i++) {
            byte[] tag = HtmlWriter.childTag(w, i);
            int name = Widget.findAttr(tag, HtmlWriter.KEY_NAME);
            if (name >= 0) {
                // names, values and tags grow together, so index i is the same field in all three.
                names.addElement(writer.pool.get(name));
                values.addElement(Blob.valueOf(writer.pool, tag));
                if (tags != null)
                    tags.addElement(tag);
            }
            if (w.children[i] instanceof Widget)
                collect((Widget) w.children[i], names, values, tags);
        }
    }

    // {names, values} of the fields
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        collect(writer.root, names, values, null);
        // Three fields give two rows of length 3. No fields give two empty rows.
        String[][] r = new String[2][names.size()];
        names.copyInto(r[0]);
        values.copyInto(r[1]);
        return r;
    }

    // The fields url-encoded as a form post body. A filled file input (tag 6) sends the value
    // up.queueUpload gives it; ProgressListener has up send the file before the post.
    byte[] toPost(DownloadManager up) {
        Vector names = new Vector();
        Vector values = new Vector();
        Vector tags = new Vector();
        collect(writer.root, names, values, tags);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            String v = StringUtil.nullToEmpty((String) values.elementAt(i));
            // The first tag byte is the field type. An empty file input is sent as an empty value
            // and nothing is queued.
            if (((byte[]) tags.elementAt(i))[0] == 6 && v.length() > 0)
                v = up.queueUpload(v);
            // "&" goes only between pairs, as in a=1&b=2.
            sb.append(i > 0 ? "&" : "").append(UrlEncoder.escapeString((String) names.elementAt(i)))
                    .append('=').append(UrlEncoder.escapeString(v));
        }
        // getBytes uses the platform default encoding.
        return sb.toString().getBytes();
    }

    // The fields as name, value pairs of u16-length strings (the layout Blob.find reads)
    byte[] toBytes() {
        String[][] v = getValues();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            for (int i = 0; i < v[0].length; i++) {
                // writeUTF throws when a string encodes to more than 65535 bytes. That makes the
                // whole result null.
                out.writeUTF(StringUtil.nullToEmpty(v[0][i]));
                out.writeUTF(StringUtil.nullToEmpty(v[1][i]));
            }
        } catch (Exception e) {
            // A failure gives null, never a partial blob.
            return null;
        }
        return bo.toByteArray();
    }
}
