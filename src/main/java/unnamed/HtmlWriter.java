package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A page: a Widget tree of tags plus its side tables (strings, styles, resources), the builder
 * that writes it, the layout state Widget works with, and the focus.
 *
 * Tag format: [type][u16 attribute length][attributes][arguments]. An attribute is a key byte
 * and a value of argKinds[key] (1 byte, 2 short, 4 int, 5 u16-length modified UTF-8); the
 * arguments follow the arg map of the tag type.
 */
public final class HtmlWriter {
    // Attribute keys
    static final int KEY_STYLE = 0;     // style index in attrs
    static final int KEY_FLAGS = 1;     // tag flags: 1 ready, 2 deferred, 4 skip when compact
    static final int KEY_VALUE = 2;     // pool index of the value (form value, button label)
    static final int KEY_NAME = 3;      // pool index of the form field name
    static final int KEY_RESOURCE = 4;  // resource id (image, photo, select options)
    static final int KEY_ACCEPT = 5;    // accepted file extensions of a file input
    static final int KEY_ID = 6;        // pool index of the element id
    static final int KEY_MAXSIZE = 7;   // largest file a file input takes, in bytes

    // Container types written by the builder: a block and an inline span
    static final byte BLOCK = 1;
    static final byte SPAN = 8;

    // Format mark of writeTo
    private static final int MAGIC = 0x55504731;

    /**
     * Indexed by key byte. A key left at 0 has no known size and stops attrPos.
     */
    public static final byte[] argKinds = new byte[128];
    static {
        argKinds[KEY_STYLE] = 2;
        argKinds[KEY_FLAGS] = 1;
        argKinds[KEY_VALUE] = 2;
        argKinds[KEY_NAME] = 2;
        argKinds[KEY_RESOURCE] = 2;
        argKinds[KEY_ACCEPT] = 5;
        argKinds[KEY_ID] = 2;
        argKinds[KEY_MAXSIZE] = 4;
    }

    // Argument maps: 1 byte, 2 short, 4 int, 5 string
    public static final byte[] textArgs = { 2, 2 };        // pool index, span table (-1)
    public static final byte[] idArgs = { 2, 1 };          // id pool index, flags (1 = hidden)
    public static final byte[] imageArgs = { 2, 5 };       // resource id, alt text
    public static final byte[] imageArgsAlt = { 2, 5 };    // resource id, alt text
    public static final byte[] spanArgs = { 1 };           // colspan, or rowspan | 0x80
    public static final byte[] inputArgs = { 2, 1, 1, 5 }; // max length, mode, type, placeholder
    public static final byte[] pathArgs = { 1, 1, 5 };     // type, kind, default text
    public static final byte[] fontArgs = { 5, 2, 1, 1 };  // href, link data, visited, state
    public static final byte[] buttonArgs = { 1 };         // kind

    // Side tables
    StyleTable attrs = new StyleTable(this);
    ResourceTable resources = new ResourceTable(this);
    public StringPool pool = new StringPool();
    public final TextCodec textCodec = new TextCodec();

    // Layout state used by Widget
    public Vector lines = new Vector();
    public Vector cells = new Vector();
    public int[] pos = new int[4];
    public Vector shortTables = new Vector();
    public Vector intTables = new Vector();
    public Vector spanTables = new Vector();
    public short rootWidth;
    public int rootHeight;
    public byte defaultFont;
    public int maxWidth;
    public byte fontStyle;
    public int flags;
    public int zoom = 256;
    public int originX;
    public int originY;
    public Vector photos;
    /**
     * Field initializers run in declaration order, so this alias depends on resources being
     * created above it. Declared earlier, it would be null.
     */
    public Vector imageSlots = resources.urls;
    public boolean buffered;

    // Page
    public String url;
    private String title;
    public int kind;
    public int layoutMode;
    public int align;
    public int margin = 2;
    public Widget root;
    public Widget nodeList;
    public Vector rows = new Vector();
    public int rowCount;
    public int textColor;
    public int revision;
    public int stateFlags;
    public Object owner;
    FocusController controller = new FocusController(this);
    FormData form;
    boolean aborted;
    private boolean finished;
    private boolean laidOut;

    // Focus
    public Widget layout;
    public int index = -1;
    public Object target;
    public Object key;

    // Builder state
    private final Vector open = new Vector();
    private int pendingStyle = -1;
    private byte[] head = new byte[8];
    private int headLength;
    // image id -> int[] {action, start, alternative ids...}
    private final Hashtable alts = new Hashtable();

    private HtmlWriter() {
    }

    public static HtmlWriter create() {
        HtmlWriter w = new HtmlWriter();
        w.reset(0);
        return w;
    }

    // ---- static tag helpers ----

    // The tag of a child: its bytes, or a container's data; null for a null container or an
    // index out of range
    public static byte[] childTag(Widget w, int i) {
        if (w == null || i < 0 || i >= w.childCount)
            return null;
        Object c = w.children[i];
        // A container child stands for its tag through its data; a leaf child is the tag itself.
        return c instanceof Widget ? ((Widget) c).data : (byte[]) c;
    }

    // Known content tags; anything else is skipped by layout
    public static boolean isRenderable(byte t) {
        switch (t) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
        case 12: case 13: case 14: case 15: case 17: case 19: case 20: case 21: case 22:
        case 25: case 28: case 31: case 32: case 51: case 55: case 56: case 57: case 60:
            return true;
        default:
            return false;
        }
    }

    public static boolean isTextTag(byte t) {
        return t == 0 || t == 32;
    }

    public static boolean isImageTag(byte t) {
        return t == 3 || t == 17;
    }

    // Tags without a box of their own: link state on and off, and id markers
    public static boolean isInlineTag(byte t) {
        return t == 14 || t == 15 || t == 25;
    }

    // Leaf tags that Widget.paint draws
    public static boolean isPaintable(byte t) {
        switch (t) {
        case 0: case 3: case 4: case 5: case 6: case 7: case 9: case 12: case 13: case 17:
        case 22: case 28: case 31: case 32: case 55: case 56: case 57: case 60:
            return true;
        default:
            return false;
        }
    }

    // Form controls, links and list rows
    public static boolean isFocusable(byte t) {
        switch (t) {
        case 4: case 5: case 6: case 7: case 9: case 13: case 14: case 55: case 56: case 57: case 60:
            return true;
        default:
            return false;
        }
    }

    public static int tagFlags(byte[] tag) {
        int f = Widget.findAttr(tag, KEY_FLAGS);
        // A missing flags attribute counts as no flags.
        return f < 0 ? 0 : f;
    }

    // Marks an image tag as sized (flag 1)
    public static void markSized(byte[] tag) {
        // The flags value is one byte. A tag without the attribute is left unchanged.
        int p = attrPos(tag, KEY_FLAGS);
        if (p >= 0)
            tag[p] |= 1;
    }

    // Offset of an attribute's value in a tag, -1 when the tag has none
    static int attrPos(byte[] tag, int key) {
        if (tag == null || tag.length <= 3)
            return -1;
        // The attribute block runs from byte 3 to 3 plus the u16 length, and the arguments start
        // at end. For [7][0][3][0][0][5] the style value sits at offset 4 and the arguments at 6.
        int end = readShort(tag, 1) + 3;
        int p = 3;
        while (p < end) {
            int k = tag[p];
            int size;
            switch (argKinds[k]) {
            case 1: size = 1; break;
            case 2: size = 2; break;
            case 3: size = 3; break;
            case 4: size = 4; break;
            case 5: size = 2 + readShort(tag, p + 1); break;
            // A key with kind 0 has no known size, so the walk cannot get past it and reports the
            // attribute as absent.
            default: return -1;
            }
            // Returns the offset just after the key byte, so callers can read or write the value
            // in place.
            if (k == key)
                return p + 1;
            p += 1 + size;
        }
        return -1;
    }

    /**
     * Unsigned: -1 written with writeShort reads back as 65535.
     */
    public static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // Absolute x, y of child, adding up the slots from child to the root
    public static int[] positionOf(Widget parent, Widget child) {
        int[] p = new int[2];
        // Each step adds the slot of c inside up, so the sum is the child's offset from the root.
        // The walk stops at the root or at a widget not found among its parent's children.
        for (Widget c = child, up = parent; up != null; c = up, up = up.parent) {
            int i = up.indexOfChild(c);
            if (i < 0)
                break;
            p[0] += up.xs[i];
            p[1] += up.ys[i];
        }
        return p;
    }

    // Appends a child, growing the slot arrays (new slots are unplaced), and marks it for layout
    static int addChild(Widget p, Object child) {
        int n = p.childCount;
        if (n >= p.children.length) {
            int cap = n * 2;
            Object[] c = new Object[cap];
            short[] xs = new short[cap];
            int[] ys = new int[cap];
            short[] ws = new short[cap];
            int[] hs = new int[cap];
            System.arraycopy(p.children, 0, c, 0, n);
            System.arraycopy(p.xs, 0, xs, 0, n);
            System.arraycopy(p.ys, 0, ys, 0, n);
            System.arraycopy(p.widths, 0, ws, 0, n);
            System.arraycopy(p.heights, 0, hs, 0, n);
            for (int i = n; i < cap; i++) {
                // New slots get the unplaced markers that rectOf checks for. Slots below n keep
                // their values.
                xs[i] = ws[i] = 4095;
                ys[i] = hs[i] = 1048575;
            }
            p.children = c;
            p.xs = xs;
            p.ys = ys;
            p.widths = ws;
            p.heights = hs;
        }
        p.children[n] = child;
        if (child instanceof Widget)
            ((Widget) child).parent = p;
        p.childCount = (short) (n + 1);
        p.raiseMinY(n);
        return n;
    }

    // ---- page state ----

    // Starts an empty page of the given kind (1 = generated); url, flags, stateFlags and owner
    // are kept
    public synchronized void reset(int kind) {
        this.kind = kind;
        title = null;
        clear(true);
        resetLayout();
    }

    // Empties the content: tree, strings, styles, rows, form and focus; all also drops the
    // resources and photos
    public synchronized void clear(boolean all) {
        // A fresh pool makes every pool index in existing tags meaningless. That is why the root
        // is rebuilt below and the rows and focus are dropped.
        pool = new StringPool();
        attrs.clear();
        rows.removeAllElements();
        rowCount = 0;
        if (all) {
            resources.clear();
            alts.clear();
            photos = null;
        }
        headLength = 0;
        form = null;
        layout = null;
        index = -1;
        key = null;
        target = null;
        pendingStyle = -1;
        finished = false;
        aborted = false;
        defaultFont = TextUtil.fontSlot;
        textColor = Config.palette[141];
        // the root is a block padded by the page margin
        CssStyle c = new CssStyle();
        c.put(39, margin * 1000, (byte) 9);
        c.put(41, margin * 1000, (byte) 9);
        root = new Widget();
        root.data = makeTag(BLOCK, attrs.add(c), null, null);
        open.removeAllElements();
        nodeList = root;
        rootWidth = 0;
        rootHeight = 0;
        laidOut = false;
    }

    // Drops the layout tables; split text runs go back to plain runs and everything reflows
    public synchronized void resetLayout() {
        lines.removeAllElements();
        cells.removeAllElements();
        shortTables.removeAllElements();
        intTables.removeAllElements();
        spanTables.removeAllElements();
        rootWidth = 0;
        rootHeight = 0;
        // Clearing spanTables leaves split runs (tag 32) pointing at tables that no longer exist.
        // unsplit turns them back into tag 0 runs with span table -1 and unplaced slots before
        // layout runs again.
        unsplit(root);
        root.reset();
        laidOut = false;
    }

    private static void unsplit(Widget w) {
        for (int i = 0; i < w.childCount; i++) {
            Object c = w.children[i];
            if (c instanceof Widget) {
                unsplit((Widget) c);
            } else if (((byte[]) c)[0] == 32) {
                ((byte[]) c)[0] = 0;
                Widget.writeArg((byte[]) c, textArgs, 1, -1);
                w.setSlot(i, 4095, 1048575, 4095, 1048575);
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLayout(int mode) {
        layoutMode = mode;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean hasFlag(int mask) {
        return (stateFlags & mask) != 0;
    }

    // Pages built with state flag 4: the download manager's pages
    public boolean isStrict() {
        return hasFlag(4);
    }

    public boolean isScaled() {
        return zoom != 256;
    }

    public int scale(int v) {
        // zoom counts in 1/256 steps, so zoom 384 turns 100 into 150.
        return v * zoom >> 8;
    }

    // The point that scaling keeps in place: the widget's absolute position
    public void setOrigin(Widget w) {
        int[] p = positionOf(w.parent, w);
        originX = p[0];
        originY = p[1];
    }

    public boolean isBuffered() {
        return buffered;
    }

    // Layout mode 2 is the compact (list) layout that FileBrowser sets for its listing
    public boolean isCompact() {
        return layoutMode == 2;
    }

    // ---- resources and image alternatives ----

    // True once the resource has failed to load: a deferred image then shows its alt text
    public boolean loadFailed(int id) {
        return resources.state(id) == 2;
    }

    public boolean hasAlt(int id) {
        return alts.get(new Integer(id)) != null;
    }

    public int altIndex(int id) {
        int[] e = (int[]) alts.get(new Integer(id));
        return e == null ? 0 : e[1];
    }

    public short actionOf(int id) {
        int[] e = (int[]) alts.get(new Integer(id));
        return e == null ? 0 : (short) e[0];
    }

    // The alternative at cur[0], advancing cur[0] round the list; -1 when there is none
    public int findAlt(int[] cur, int id) {
        int[] e = (int[]) alts.get(new Integer(id));
        if (e == null || e.length <= 2)
            return -1;
        int n = e.length - 2;
        // The double modulo keeps a negative cursor in range. With three alternatives and cur[0] =
        // -1, c is 2, e[4] is returned and cur[0] becomes 0.
        int c = (cur[0] % n + n) % n;
        cur[0] = (c + 1) % n;
        return e[2 + c];
    }

    // ---- builder ----

    // A bare page-start tag (9, 10/11, 15); kept in the page header, outside the tree
    public synchronized void writeTag(int type) {
        if (headLength == head.length) {
            byte[] b = new byte[head.length * 2];
            System.arraycopy(head, 0, b, 0, headLength);
            head = b;
        }
        // Header tags are single bytes kept in order. They are not part of the tree and only
        // writeTo reads them.
        head[headLength++] = (byte) type;
    }

    public synchronized void beginDocument() {
        open.removeAllElements();
        nodeList = root;
        finished = false;
    }

    // Closes everything still open, lays the page out and keeps a valid focus
    public synchronized void endDocument() {
        open.removeAllElements();
        nodeList = root;
        finished = true;
        // -2 keeps the current focus when it still lands on a focusable element; otherwise -1
        // moves it to the first one.
        commit(true, isFocusable(layout, index) ? -2 : -1);
    }

    // Lays the root out at screen width (relayout or first time); focus -1 = the first focusable
    // element, n >= 0 = the n-th one
    public synchronized void commit(boolean relayout, int focus) {
        if (relayout || !laidOut) {
            root.reset();
            relayout();
        }
        // -2 leaves the focus as it is. revision goes up on every commit either way.
        if (focus != -2)
            focusNth(focus < 0 ? 0 : focus);
        revision++;
    }

    // Applies pending reflows (for example after an image has loaded)
    public synchronized void relayout() {
        lines.removeAllElements();
        cells.removeAllElements();
        maxWidth = App.screenWidth;
        root.layout(App.screenWidth, flags & 1, this);
        laidOut = true;
    }

    private int takeStyle() {
        // The pending style is used once: the next element takes it, and the one after gets none
        // (-1).
        int s = pendingStyle;
        pendingStyle = -1;
        return s;
    }

    public void setStyle(String css) {
        CssStyle c = new CssStyle();
        c.setProperty(url, css);
        addStyle(c);
    }

    // Stores the style; the next element gets its index under key 0
    public synchronized void addStyle(CssStyle c) {
        pendingStyle = attrs.add(c);
    }

    private byte[] makeTag(int type, int style, byte[] attrBytes, byte[] args) {
        // The style entry takes 3 bytes, key 0 and a u16 index. A tag with style 5 and no other
        // attributes or arguments is [type][0][3][0][0][5].
        int alen = (style >= 0 ? 3 : 0) + (attrBytes == null ? 0 : attrBytes.length);
        byte[] t = new byte[3 + alen + (args == null ? 0 : args.length)];
        t[0] = (byte) type;
        writeShort(t, 1, alen);
        int p = 3;
        if (style >= 0) {
            t[p] = KEY_STYLE;
            writeShort(t, p + 1, style);
            p += 3;
        }
        if (attrBytes != null) {
            System.arraycopy(attrBytes, 0, t, p, attrBytes.length);
            p += attrBytes.length;
        }
        if (args != null)
            System.arraycopy(args, 0, t, p, args.length);
        return t;
    }

    private short addString(String s) {
        return pool.addOffset(pool.addString(s));
    }

    private void openContainer(int type, int style) {
        Widget w = new Widget();
        w.data = makeTag(type, style, null, null);
        addChild(nodeList, w);
        open.addElement(w);
        nodeList = w;
    }

    public synchronized void openBlock() {
        openContainer(BLOCK, takeStyle());
    }

    // A section of DownloadManager's details page: a block with the pending style that closes
    // the section still open, as its callers never close one
    private Widget section;

    public synchronized void strong() {
        // Closes the previous section only when nothing has been opened inside it since.
        if (section != null && nodeList == section)
            closeTag();
        openBlock();
        section = nodeList;
    }

    // A span is inline unless its style sets another display
    public synchronized void openSpan() {
        int style = takeStyle();
        if (attrs.value(style, 5) == -1)
            style = attrs.derive(style, 5, 37, 16);
        openContainer(SPAN, style);
    }

    // A new row closes the row still open
    public synchronized void openRow() {
        // Only a row that is itself the current container is closed. When a cell is still open
        // inside the row, a new row nests there instead.
        if (nodeList != root && nodeList.data[0] == 20)
            closeTag();
        openContainer(20, takeStyle());
    }

    // Tag 19: a table of rows (openRow) and cells (openCell). Layout flag 1 lays tables out in
    // columns (Widget.layoutTable); under it the CSS width of blocks is left to the columns, so
    // only a page that holds a table sets it.
    public synchronized void openTable() {
        flags |= 1;
        openContainer(19, takeStyle());
    }

    // Tag 21: a table cell; span > 1 is a colspan, a rowspan n is written as -n (spanArgs)
    public synchronized void openCell(int span) {
        int style = takeStyle();
        openContainer(21, style);
        // The tag made by openContainer is replaced so the cell carries its span argument under
        // the same style. Span 3 is stored as 3, and rowspan 3 (span -3) as 0x83. A span must stay
        // below 128 to keep clear of the rowspan bit.
        nodeList.data = makeTag(21, style, null, new byte[] { (byte) (span < 0 ? 0x80 | -span : span) });
    }

    public synchronized void beginList() {
        openContainer(BLOCK, takeStyle());
    }

    public synchronized void closeTag() {
        // With nothing open the builder stays at the root, so an extra close does no harm.
        if (open.size() > 0)
            open.removeElementAt(open.size() - 1);
        nodeList = open.size() > 0 ? (Widget) open.lastElement() : root;
    }

    // Closes the block that holds the rows
    public void closeList() {
        closeTag();
    }

    // Appends a leaf to the open container with the pending style; the slot gets width x height.
    // Image tags get tag flags 0, which layout sets to 1 once the image is sized.
    public synchronized int addLeaf(int type, byte[] args, int width, int height) {
        // Image tags always carry a one-byte flags attribute, so markSized can later set bit 1 in
        // place without growing the tag.
        byte[] flags = isImageTag((byte) type) ? new byte[] { KEY_FLAGS, 0 } : null;
        return append(makeTag(type, takeStyle(), flags, args), width, height);
    }

    private int append(byte[] tag, int width, int height) {
        int i = addChild(nodeList, tag);
        nodeList.widths[i] = (short) width;
        nodeList.heights[i] = height;
        return i;
    }

    // Tag 0 with the text in the pool; empty text is not written
    public synchronized void addText(String s) {
        if (s == null || s.length() == 0)
            return;
        byte[] args = new byte[4];
        writeShort(args, 0, addString(s));
        // -1 is stored as 0xFFFF, the span table of a run that layout has not split.
        writeShort(args, 2, -1);
        addChild(nodeList, makeTag(0, takeStyle(), null, args));
    }

    // Tag 2: a forced line break
    public synchronized void lineBreak() {
        append(makeTag(2, -1, null, null), 0, 0);
    }

    // Tag 14: the following runs up to endLink form a link to href; data is not kept
    public synchronized void link(String href, Object data) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
            // writeUTF throws for an href longer than 65535 encoded bytes, and the link is then
            // not written at all. The bytes follow fontArgs: href, link data -1, visited 0, state
            // -1.
            d.writeUTF(href == null ? "" : href);
            d.writeShort(-1);
            d.writeByte(0);
            d.writeByte(-1);
        } catch (IOException e) {
            return;
        }
        append(makeTag(14, -1, null, bo.toByteArray()), 0, 0);
    }

    // Tag 15: the link ends
    public synchronized void endLink() {
        append(makeTag(15, -1, null, null), 0, 0);
    }

    // Attribute bytes: [key][u16 pool index] for each non-null string
    private byte[] fieldAttrs(String name, String id, String value) {
        // Room for up to three entries of 3 bytes each, in the order value, name, id. A null
        // string adds nothing, and the result is trimmed to what was written.
        byte[] a = new byte[9];
        int p = 0;
        String[] s = { value, name, id };
        int[] keys = { KEY_VALUE, KEY_NAME, KEY_ID };
        for (int i = 0; i < 3; i++) {
            if (s[i] != null) {
                a[p] = (byte) keys[i];
                writeShort(a, p + 1, addString(s[i]));
                p += 3;
            }
        }
        byte[] r = new byte[p];
        System.arraycopy(a, 0, r, 0, p);
        return r;
    }

    // A text input (tag 7): type (3 = password), mode 1 single line or 2 multi-line with rows
    // lines, cols -1 = the full row width. arg10 and arg11 (FileBrowser passes 1 and false) have no
    // visible use and are not stored.
    public synchronized void addInput(int type, String name, String id, String value, String placeholder,
            int font, int rows, int maxLen, int cols, int mode, int arg10, boolean arg11) {
        int style = takeStyle();
        if (font >= 0)
            style = attrs.derive(style, 7, font, 0);
        else
            font = defaultFont;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
            d.writeShort(maxLen);
            d.writeByte(mode);
            d.writeByte(type);
            d.writeUTF(placeholder == null ? "" : placeholder);
        } catch (IOException e) {
            return;
        }
        int lineCount = mode == 2 ? Math.max(1, rows) : 1;
        // For example, rows 3 with a 12-pixel line height gives 3 * 12 + 4 = 40.
        int height = lineCount * TextUtil.getFontLineHeight(font) + 4;
        // With cols 20 and an 'M' 6 pixels wide this gives 20 * 6 + 10 = 130. Otherwise the box
        // spans the row minus the margin on each side.
        int width = cols > 0 ? cols * TextUtil.charWidth(font, 'M') + 10 : App.screenWidth - (margin << 1);
        append(makeTag(7, style, fieldAttrs(name, id, value == null ? "" : value), bo.toByteArray()), width, height);
        // The first named field creates the form; later fields reuse it.
        if (name != null && form == null)
            form = new FormData(this);
    }

    // A hidden field: tag 25 with the hidden flag, no box. The last argument (FileBrowser passes
    // 0) has no visible use.
    public synchronized void addHidden(char[] name, char[] id, char[] value, int arg) {
        byte[] args = new byte[3];
        // The arguments follow idArgs: the id pool index (-1 when there is none) and flag 1 for
        // hidden.
        writeShort(args, 0, id == null ? -1 : addString(new String(id)));
        args[2] = 1;
        String n = name == null ? null : new String(name);
        String v = value == null ? "" : new String(value);
        append(makeTag(25, -1, fieldAttrs(n, null, v), args), 0, 0);
        if (n != null && form == null)
            form = new FormData(this);
    }

    // A file input (tag 6): type and kind (kind 0 with type 16 takes a photo), the accepted
    // extensions (null = any) and the largest file in bytes (-1 = no limit); a full-row box.
    public synchronized void addFile(String name, int type, int kind, String accept, int maxSize) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
            d.write(fieldAttrs(name, null, ""));
            if (accept != null) {
                d.writeByte(KEY_ACCEPT);
                d.writeUTF(accept);
            }
            if (maxSize >= 0) {
                d.writeByte(KEY_MAXSIZE);
                d.writeInt(maxSize);
            }
        } catch (IOException e) {
            return;
        }
        // The two zero bytes are the u16 length of an empty default text, the string argument of
        // pathArgs.
        byte[] args = { (byte) type, (byte) kind, 0, 0 };
        // A file input spans the row minus the margin on each side, and is one line of the default
        // font plus 4 high.
        append(makeTag(6, takeStyle(), bo.toByteArray(), args), App.screenWidth - (margin << 1),
                TextUtil.getFontLineHeight(defaultFont) + 4);
        if (name != null && form == null)
            form = new FormData(this);
    }

    // A button (tag 13) showing label; FIRE on it submits the form (ComponentPainter.submit).
    public synchronized void addButton(String label, int kind) {
        append(makeTag(13, takeStyle(), fieldAttrs(null, null, label), new byte[] { (byte) kind }),
                TextUtil.stringWidth(defaultFont, label) + 10, TextUtil.getFontLineHeight(defaultFont) + 6);
    }

    // ---- focus ----

    public boolean isFocusable(Widget w, int i) {
        byte[] t = childTag(w, i);
        return t != null && isFocusable(t[0]);
    }

    // Focusable, and a link must have an address
    public boolean isTargetable(Widget w, int i) {
        if (!isFocusable(w, i))
            return false;
        byte[] t = childTag(w, i);
        // Reads the u16 length prefix of the href, the first fontArgs argument. An empty href
        // gives 0, so that link cannot be targeted.
        return t[0] != 14 || readShort(t, Widget.readArg(t, fontArgs, 0)) > 0;
    }

    private void collectFocusables(Widget w, Vector out) {
        for (int i = 0; i < w.childCount; i++) {
            if (isFocusable(w, i))
                out.addElement(new Object[] { w, new Integer(i) });
            if (w.children[i] instanceof Widget)
                collectFocusables((Widget) w.children[i], out);
        }
    }

    private Vector focusables() {
        Vector v = new Vector();
        collectFocusables(root, v);
        return v;
    }

    // Sets the focus; key becomes the name of a focused form field
    public synchronized void setFocus(Widget w, int i) {
        layout = w;
        index = i;
        byte[] t = childTag(w, i);
        int name = t == null ? -1 : Widget.findAttr(t, KEY_NAME);
        key = name >= 0 ? pool.get(name) : null;
        revision++;
    }

    // Focuses the n-th focusable element (the first when n is too large); none clears the focus
    synchronized void focusNth(int n) {
        // Focusables are collected fresh on each call, in document order, with a container before
        // its children.
        Vector v = focusables();
        if (v.size() == 0) {
            setFocus(null, -1);
            return;
        }
        // An index past the end falls back to the first element.
        Object[] e = (Object[]) v.elementAt(n < v.size() ? n : 0);
        setFocus((Widget) e[0], ((Integer) e[1]).intValue());
    }

    // Moves the focus to the next (dir > 0) or previous focusable element; false at the end
    public synchronized boolean moveFocus(int dir) {
        Vector v = focusables();
        int cur = -1;
        for (int k = 0; k < v.size(); k++) {
            Object[] e = (Object[]) v.elementAt(k);
            if (e[0] == layout && ((Integer) e[1]).intValue() == index)
                cur = k;
        }
        // With no current focus, moving forward starts at the first element and moving back at the
        // last. The focus does not wrap at either end.
        int next = cur == -1 ? (dir > 0 ? 0 : v.size() - 1) : cur + (dir > 0 ? 1 : -1);
        if (next < 0 || next >= v.size())
            return false;
        Object[] e = (Object[]) v.elementAt(next);
        setFocus((Widget) e[0], ((Integer) e[1]).intValue());
        return true;
    }

    // The leaf tags that make up the element at i, as {tag, Integer index} in w: a link's runs
    // up to its end, or the element itself
    public Vector findAll(Widget w, int i) {
        Vector v = new Vector();
        byte[] t = childTag(w, i);
        if (t == null)
            return v;
        // Anything other than a link gives itself, and only when it is a leaf. A focusable
        // container gives an empty list.
        if (t[0] != 14) {
            if (w.children[i] instanceof byte[])
                v.addElement(new Object[] { t, new Integer(i) });
            return v;
        }
        for (int k = i + 1; k < w.childCount; k++) {
            byte[] c = childTag(w, k);
            // The next link start or link end closes this link's runs. Line breaks, inline tags
            // and nested containers are left out of its bounds.
            if (c[0] == 14 || c[0] == 15)
                break;
            if (w.children[k] instanceof byte[] && c[0] != 2 && !isInlineTag(c[0]))
                v.addElement(new Object[] { c, new Integer(k) });
        }
        return v;
    }

    // Absolute {x, y, w, h} of child i of w (a split run gives its first line), or null
    private int[] rectOf(Widget w, int i) {
        int x, y;
        if (childTag(w, i)[0] == 32) {
            short[] xs = w.lookupSpansX(i, this);
            int[] ys = w.lookupRunYs(i, this);
            if (xs == null || ys == null || xs.length == 0)
                return null;
            x = xs[0];
            y = ys[0];
        } else {
            x = w.xs[i];
            y = w.ys[i];
            if (x == 4095 || y == 1048575)
                return null;
        }
        // This is w's own absolute origin. For the root it is 0, 0, since the root has no parent.
        int[] p = positionOf(w.parent, w);
        return new int[] { p[0] + x, p[1] + y, Widget.childWidth(this, w, i), Widget.childHeight(this, w, i) };
    }

    // Absolute bounds of the focused element (a link: all its runs), or null
    public synchronized int[] focusRect() {
        try {
            if (childTag(layout, index) == null)
                return null;
            // A non-link, or a link with no leaf runs, is measured by its own slot.
            Vector v = childTag(layout, index)[0] == 14 ? findAll(layout, index) : null;
            if (v == null || v.size() == 0)
                return rectOf(layout, index);
            int[] r = null;
            for (int k = 0; k < v.size(); k++) {
                int[] q = rectOf(layout, ((Integer) ((Object[]) v.elementAt(k))[1]).intValue());
                if (q == null)
                    continue;
                if (r == null) {
                    r = q;
                } else {
                    // Union of the two rectangles: {0, 0, 10, 5} and {5, 10, 10, 5} give {0, 0,
                    // 15, 15}.
                    int x2 = Math.max(r[0] + r[2], q[0] + q[2]);
                    int y2 = Math.max(r[1] + r[3], q[1] + q[3]);
                    r[0] = Math.min(r[0], q[0]);
                    r[1] = Math.min(r[1], q[1]);
                    r[2] = x2 - r[0];
                    r[3] = y2 - r[1];
                }
            }
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- form values ----

    // The form fields as name, value pairs (see FormData.toBytes); null without a form
    public Object getData() {
        return form == null ? null : form.toBytes();
    }

    // The focused field's value as modified UTF-8 without a length prefix; null when none
    public byte[] getFocusedValue() {
        byte[] t = childTag(layout, index);
        String s = t == null ? null : Blob.valueOf(pool, t);
        if (s == null)
            return null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bo).writeUTF(s);
        } catch (IOException e) {
            return null;
        }
        byte[] b = bo.toByteArray();
        // Drops the two-byte length prefix that writeUTF puts first. A value over 65535 encoded
        // bytes makes writeUTF throw, and the result is then null.
        byte[] r = new byte[b.length - 2];
        System.arraycopy(b, 2, r, 0, r.length);
        return r;
    }

    // Stores a new value for the focused field
    public synchronized void setFocusedValue(char[] value) {
        byte[] t = childTag(layout, index);
        int p = attrPos(t, KEY_VALUE);
        if (p < 0)
            return;
        // The new string is added to the pool and its index is written over the old one in place.
        // The old string stays in the pool until clear.
        writeShort(t, p, addString(value == null ? "" : new String(value)));
        revision++;
    }

    private byte[] focusedFileInput() {
        byte[] t = childTag(layout, index);
        return t != null && t[0] == 6 ? t : null;
    }

    // Extensions accepted by the focused file input, null when any is
    public String getAcceptTypes() {
        byte[] t = focusedFileInput();
        int off = t == null ? -1 : Widget.findAttr(t, KEY_ACCEPT);
        return off < 0 ? null : TextCodec.decode(t, off);
    }

    // Largest file the focused file input takes, -1 = no limit
    public int getMaxSize() {
        byte[] t = focusedFileInput();
        return t == null ? -1 : Widget.findAttr(t, KEY_MAXSIZE);
    }

    // ---- saving ----

    private static void writeText(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    // A container: its tag, then each child as 1 + container or 0 + tag + slot size; text runs
    // are written unsplit and unsized, since layout sizes them again
    private void writeWidget(DataOutputStream out, Widget w) throws IOException {
        writeBytes(out, w.data);
        out.writeShort(w.childCount);
        for (int i = 0; i < w.childCount; i++) {
            if (w.children[i] instanceof Widget) {
                out.writeByte(1);
                writeWidget(out, (Widget) w.children[i]);
            } else {
                byte[] t = (byte[]) w.children[i];
                boolean text = isTextTag(t[0]);
                if (t[0] == 32) {
                    // Written from a copy, so the split run in the live tree and its span table
                    // stay intact.
                    byte[] c = new byte[t.length];
                    System.arraycopy(t, 0, c, 0, t.length);
                    c[0] = 0;
                    Widget.writeArg(c, textArgs, 1, -1);
                    t = c;
                }
                out.writeByte(0);
                writeBytes(out, t);
                // Text slots are saved as unplaced (4095, 1048575), so layout measures them again
                // after loading.
                out.writeShort(text ? 4095 : w.widths[i]);
                out.writeInt(text ? 1048575 : w.heights[i]);
            }
        }
    }

    private static Widget readWidget(DataInputStream in) throws IOException {
        Widget w = new Widget();
        w.data = readBytes(in);
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            // addChild also sets the parent of a nested container.
            if (in.readByte() == 1) {
                addChild(w, readWidget(in));
            } else {
                int k = addChild(w, readBytes(in));
                w.widths[k] = in.readShort();
                // readShort is signed here, matching the short that writeWidget wrote.
                w.heights[k] = in.readInt();
            }
        }
        return w;
    }

    // Writes url, title, page settings, header tags, the string pool, the styles, the resource
    // URLs and the tree
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        writeText(out, url);
        writeText(out, title);
        out.writeByte(kind);
        out.writeInt(flags);
        out.writeInt(stateFlags);
        out.writeByte(layoutMode);
        out.writeByte(align);
        out.writeShort(margin);
        // Every field below must be read back by readFrom in the same order and width. The string
        // count goes out as a u16 and is read back unsigned, so a pool holds at most 65535 strings
        // here.
        out.writeShort(headLength);
        out.write(head, 0, headLength);
        out.writeShort(pool.count);
        for (int i = 0; i < pool.count; i++)
            out.writeInt(pool.offsets[i]);
        int n = pool.buffer.size();
        out.writeInt(n);
        out.write(pool.buffer.getBuffer(), 0, n);
        attrs.writeTo(out);
        out.writeShort(resources.size());
        for (int i = 0; i < resources.size(); i++)
            writeText(out, resources.url(i));
        writeWidget(out, root);
    }

    // Reads a page written by writeTo and lays it out
    public static HtmlWriter readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC)
            throw new IOException("not a saved page");
        HtmlWriter w = create();
        w.url = readText(in);
        w.title = readText(in);
        w.kind = in.readByte();
        w.flags = in.readInt();
        w.stateFlags = in.readInt();
        w.layoutMode = in.readByte();
        w.align = in.readByte();
        w.margin = in.readShort();
        w.headLength = in.readUnsignedShort();
        // The buffer has at least 8 bytes, so writeTag's doubling never starts from an empty
        // array.
        w.head = new byte[Math.max(8, w.headLength)];
        in.readFully(w.head, 0, w.headLength);
        int count = in.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++)
            offsets[i] = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        // The raw pool bytes go in first, then the saved offsets are registered against them
        // unchanged.
        w.pool.buffer.write(data, 0, data.length);
        for (int i = 0; i < count; i++)
            w.pool.addOffset(offsets[i]);
        w.attrs.readFrom(in);
        int resourceCount = in.readUnsignedShort();
        for (int i = 0; i < resourceCount; i++)
            w.resources.add(readText(in));
        w.root = readWidget(in);
        w.nodeList = w.root;
        // A probe FormData checks whether the tree holds any field; the page gets a form only if
        // it does.
        if (new FormData(w).getValues()[0].length > 0)
            w.form = new FormData(w);
        w.finished = true;
        // Lays out at the current screen width and focuses the first focusable element.
        w.commit(true, -1);
        // The page's images load in the background, unless images are off
        for (int i = 0; Config.mode != 0 && i < resourceCount; i++)
            ImageLoader.load(w, null, -1, i);
        return w;
    }
}
