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

    private void collect(Widget w, Vector names, Vector values) {
        for (int i = 0; i < w.childCount; i++) {
            byte[] tag = HtmlWriter.childTag(w, i);
            int name = Widget.findAttr(tag, HtmlWriter.KEY_NAME);
            if (name >= 0) {
                names.addElement(writer.pool.get(name));
                values.addElement(Blob.valueOf(writer.pool, tag));
            }
            if (w.children[i] instanceof Widget)
                collect((Widget) w.children[i], names, values);
        }
    }

    // {names, values} of the fields
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        collect(writer.root, names, values);
        String[][] r = new String[2][names.size()];
        names.copyInto(r[0]);
        values.copyInto(r[1]);
        return r;
    }

    // The fields as name, value pairs of u16-length strings (the layout Blob.find reads)
    byte[] toBytes() {
        String[][] v = getValues();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            for (int i = 0; i < v[0].length; i++) {
                out.writeUTF(StringUtil.nullToEmpty(v[0][i]));
                out.writeUTF(StringUtil.nullToEmpty(v[1][i]));
            }
        } catch (Exception e) {
            return null;
        }
        return bo.toByteArray();
    }
}
