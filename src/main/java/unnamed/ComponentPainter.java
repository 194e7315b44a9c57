package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page view of a browser window. It is not a Displayable: App's canvas paints it. It shows
 * one HtmlWriter page (laid out by Widget.layout, painted by Widget.paint), scrolls it, moves
 * the focus between focusable nodes, keeps the pages it showed for back and forward, and owns
 * the two soft keys and the menus drawn over the page.
 */
public final class ComponentPainter {
    // Argument map of the rows addRow writes: the index of the row's object in rows.
    public static byte[] rowIndexOffset = { 2 };

    // Pages kept for back and forward.
    private static final int MAX_HISTORY = 20;

    // The options menu, the menu currently open (Menu.close clears it) and a dialog menu.
    public Menu popup;
    public Menu owner;
    public Menu dialog;
    // The view this one was opened from (a chooser's form page), or null.
    public ComponentPainter previous;
    // Page loads running for this view.
    public ProgressListener activeListener;
    public ProgressListener listener;

    final App app;
    private HtmlWriter page;
    /**
     * One more than MAX_HISTORY because show adds a page before it drops the oldest.
     */
    private final Vector history = new Vector(MAX_HISTORY + 1);
    /**
     * -1 while the history is empty; the first show makes it 0.
     */
    private int historyPos = -1;
    // The history position of the page shown before the current Screen, -1 when none is open.
    int screenMark = -1;
    /**
     * The page y shown at the top of the view, kept between 0 and rootHeight minus the view
     * height.
     */
    private int scrollY;
    private Command2 left;
    private Command2 right;
    /**
     * 0 is idle; any other value locks the view (isLocked).
     */
    private int state;
    // Set when the user said yes to a confirm dialog; the re-sent command then goes through.
    private boolean confirmed;

    public ComponentPainter(App app, ComponentPainter previous) {
        this.app = app;
        this.previous = previous;
    }

    // Static layout facts

    // The bottom-tab touch layout of device types 1 and 4.
    public static boolean isCompact() {
        return Platform.hasPointer() && (App.deviceType == 1 || App.deviceType == 4);
    }

    // The y of the bottom (soft-key) bar.
    public static int softKeyBarTop() {
        // The bar's height is taken off the screen height only in the compact layout.
        return isCompact() ? App.screenHeights[0] - App.bottomBars[1] : App.screenHeights[0];
    }

    // Adds a focusable row of the given type (57 file, 56 and 55 download) to the container
    // being built: data goes to rows, the tag holds its index; the slot is width x height.
    public static void addRow(HtmlWriter w, int type, int width, int height, Object data) {
        w.rows.addElement(data);
        byte[] args = new byte[2];
        // The index is the row just added, e.g. the third row gets 2, written as a 2-byte short.
        HtmlWriter.writeShort(args, 0, w.rows.size() - 1);
        w.addLeaf(type, args, width, height);
        w.rowCount++;
    }

    // Paints a row: 57 by FileBrowser, 55, 56 and 60 by DownloadManager (60 via LocalPages).
    public static void drawControl(Graphics2 g, byte[] tag, int[] rect, HtmlWriter w) {
        int type = tag[0];
        if (type != 55 && type != 56 && type != 57 && type != 60) {
            return;
        }
        int i = Widget.readArg(tag, rowIndexOffset, 0);
        // An index outside rows gives a null row, which goes to the item painter as it is.
        Object row = i >= 0 && i < w.rows.size() ? w.rows.elementAt(i) : null;
        if (type == 57) {
            FileBrowser.paintItem(g, w, rect, row);
        } else {
            DownloadManager.paintItem(g, w, tag, rect, row);
        }
    }

    // An embedded object (type 51): nothing in the code fills it; its box is outlined.
    public static void drawEmbedded(Graphics2 g, int[] r) {
        g.setColor(Config.palette[299]);
        // Width and height less 1 keep the outline inside the box.
        g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
    }

    // Pages and history

    public HtmlWriter currentPage() {
        // The first call makes an empty start page and puts it on the history.
        if (page == null) {
            // The start page: empty.
            HtmlWriter w = HtmlWriter.create();
            w.beginDocument();
            w.endDocument();
            show(w);
        }
        return page;
    }

    // Shows w and puts it on the history after the current page (the forward pages go).
    public synchronized void show(HtmlWriter w) {
        if (w == null) {
            return;
        }
        // Showing the current page again adds no entry; it only resets the scroll and bumps the
        // revision.
        if (historyPos < 0 || history.elementAt(historyPos) != w) {
            while (history.size() > historyPos + 1) {
                history.removeElementAt(history.size() - 1);
            }
            history.addElement(w);
            historyPos++;
            // Over 20 entries the oldest goes, except when screenMark is 0: then index 1 goes, so
            // the page the Screen returns to stays. With 21 entries historyPos drops from 20 to
            // 19.
            if (history.size() > MAX_HISTORY) {
                // Keeps the page a Screen returns to.
                history.removeElementAt(screenMark == 0 ? 1 : 0);
                historyPos--;
                // An entry below the mark was removed, so the mark moves down with it.
                if (screenMark > 0) {
                    screenMark--;
                }
            }
        }
        setPage(w);
    }

    private void setPage(HtmlWriter w) {
        page = w;
        // A new or repeated page always starts at the top before the focus is brought into view.
        scrollY = 0;
        w.revision++;
        scrollToFocus();
        repaint();
    }

    int historyPosition() {
        return historyPos;
    }

    // Back to the history entry at mark, dropping the pages after it.
    synchronized void dropTo(int mark) {
        // A mark outside the history is ignored.
        if (mark < 0 || mark >= history.size()) {
            return;
        }
        while (history.size() > mark + 1) {
            history.removeElementAt(history.size() - 1);
        }
        historyPos = mark;
        setPage((HtmlWriter) history.elementAt(mark));
    }

    // The history index behind (-1) or ahead (+1), or -1 if there is none.
    public int historyIndex(int dir) {
        int i = historyPos + (dir < 0 ? -1 : 1);
        if (i < 0 || i >= history.size()) {
            return -1;
        }
        // Back past the page a Screen was opened over leaves the Screen; that still counts.
        return i;
    }

    // -1: back one page, 1: forward one page. Going back past the start of a Screen closes it.
    public void goHistory(byte dir) {
        int to = historyPos + dir;
        // Going back onto or past screenMark closes the Screen instead of showing that page.
        if (dir < 0 && screenMark >= 0 && to <= screenMark) {
            closeScreen();
            return;
        }
        // Back from the first page of a chooser view returns to the view that opened it.
        if (to < 0 && previous != null) {
            closeScreen();
            return;
        }
        if (to < 0 || to >= history.size()) {
            return;
        }
        // Takes the same lock as show and dropTo, so historyPos and the history change together.
        synchronized (this) {
            historyPos = to;
            setPage((HtmlWriter) history.elementAt(to));
        }
    }

    // Leaves the Screen shown in this view: back to the previous view or to the page before it.
    public void closeScreen() {
        app.leaveScreen(this);
    }

    // Relayout (font or size change); drop also forgets the pages behind the current one.
    public synchronized void reset(boolean drop) {
        // Skipped while a Screen is open, because removing entries from the front would shift
        // screenMark. Each removal at 0 moves historyPos down, so the current page ends at index
        // 0.
        if (drop && screenMark < 0 && historyPos > 0) {
            for (; historyPos > 0; historyPos--) {
                history.removeElementAt(0);
            }
        }
        HtmlWriter w = page;
        // Only a finished page is laid out again; one still loading is left alone.
        if (w != null && w.isFinished()) {
            w.resetLayout();
            w.commit(true, -2);
        }
        scrollY = 0;
        scrollToFocus();
        repaint();
    }

    // Soft keys and menus

    public void setCommands(Command2 l, Command2 r) {
        left = l;
        right = r;
        repaint();
    }

    public Command2 leftCommand() {
        return left;
    }

    public Command2 rightCommand() {
        return right;
    }

    public void replaceCommands(Command2 old, Command2 now) {
        // When both keys hold old, both are replaced.
        if (left == old) {
            left = now;
        }
        if (right == old) {
            right = now;
        }
        repaint();
    }

    // Opens m over page w; -1 keeps the menu's default position.
    public void showMenu(HtmlWriter w, int x, int y, Menu m) {
        // The menu becomes both the options menu and the open one.
        popup = m;
        owner = m;
        m.posX = x;
        m.posY = y;
        m.open(this);
        repaint();
    }

    // Asks before the command kind/item runs; true while the question is shown. A yes sends
    // the command again, and that time the answer is false.
    public boolean confirm(byte kind, byte item, Object arg) {
        // The flag lets exactly one call through after a yes, then clears itself.
        if (confirmed) {
            confirmed = false;
            return false;
        }
        app.askConfirm(this, kind, item);
        return true;
    }

    void setConfirmed() {
        confirmed = true;
    }

    // Keys and commands

    // Keys for the page: up/down move the focus or scroll, left/right page, FIRE acts, the
    // soft keys run their commands.
    public void handleKey(int key, int[] out) {
        switch (key) {
            case Canvas.UP:
                moveFocus(-1);
                break;
            case Canvas.DOWN:
                moveFocus(1);
                break;
            case Canvas.LEFT:
                scrollBy(-pageStep());
                break;
            case Canvas.RIGHT:
                scrollBy(pageStep());
                break;
            case Canvas.FIRE:
            case -2035:
                performAction(Canvas.FIRE);
                break;
            case -6:
                handleCommand(left);
                break;
            case -7:
                handleCommand(right);
                break;
            default:
                break;
        }
        // Repaints after every key, handled or not.
        repaint();
    }

    // The app's own soft keys; the Screens handle theirs first.
    public void handleCommand(Command2 c) {
        if (c == null) {
            return;
        }
        // Compared by reference with the app's shared commands; any other command only repaints.
        if (c == app.menuCommand) {
            if (popup != null) {
                // Reopens the options menu at its default position; nothing opens when none is
                // set.
                showMenu(currentPage(), -1, -1, popup);
            }
        } else if (c == app.backCommand) {
            goHistory((byte) -1);
        } else if (c == app.defaultCommand || c == app.homeCommand) {
            closeScreen();
        }
        repaint();
    }

    // FIRE: activate the focused node: follow a link, edit a text input, toggle a checkbox, pick
    // a file for a file input.
    public void performAction(int action) {
        HtmlWriter w = currentPage();
        byte[] t = HtmlWriter.childTag(w.layout, w.index);
        // Nothing happens without a focused node, or for any action but FIRE.
        if (action != Canvas.FIRE || t == null) {
            return;
        }
        switch (t[0]) {
            case 14: {
                String href = TextCodec.decode(t, Widget.readArg(t, HtmlWriter.fontArgs, 0));
                if (StringUtil.notEmpty(href)) {
                    // A relative href is resolved against the page address first.
                    app.openUrl(resolve(w.url, href));
                }
                break;
            }
            case 7: {
                String value = Blob.valueOf(w.pool, t);
                // A text input with no value is edited starting from an empty string.
                app.editInput(this, value == null ? "" : value, Widget.readArg(t, HtmlWriter.inputArgs, 0),
                        Widget.readArg(t, HtmlWriter.inputArgs, 2) == 3);
                break;
            }
            case 4: {
                char[] v = Blob.charsOf(w.pool, t);
                // Anything but a leading '1' counts as unchecked, so the toggle writes '1'.
                boolean on = v != null && v.length > 0 && v[0] == '1';
                w.setFocusedValue(new char[] { on ? '0' : '1' });
                break;
            }
            case 6:
                // Kind 0 with type 16 takes a photo where the device can; any other file input
                // chooses a file.
                if (Widget.readArg(t, HtmlWriter.pathArgs, 1) == 0 && Widget.readArg(t, HtmlWriter.pathArgs, 0) == 16
                        && Platform.hasImageCapture()) {
                    PhotoCaptureCanvas.show();
                } else {
                    // The chooser view points back to this one, so closing its Screen returns
                    // here.
                    ComponentPainter chooser = new ComponentPainter(app, this);
                    FileBrowser fb = new FileBrowser(app, chooser, 2, 0);
                    app.openScreen(fb, fb.menu);
                    fb.showListing(null);
                    fb.setSoftKeys(fb.backCommand, fb.closeCommand);
                }
                break;
            case 13:
                submit();
                break;
            case 55:
            case 56:
                // A row or a section header of the download list: FIRE as the manager takes it.
                DownloadManager.instance.handleCommand(Canvas.FIRE, new int[1]);
                break;
            default:
                break;
        }
        repaint();
    }

    // Posts the page's form to the page's address (no form action is kept). The form's
    // uploader queues the chosen files and photos; ProgressListener has it send them first.
    public void submit() {
        HtmlWriter w = currentPage();
        // Without a form or a page address nothing is sent.
        if (w.form == null || w.url == null) {
            return;
        }
        DownloadManager up = new DownloadManager(app, w);
        // The constructor registers only with an unfinished page, and a shown page is finished;
        // a new uploader takes the place of one from an earlier submit.
        w.controller.handlers.removeAllElements();
        w.controller.register(up);
        ProgressListener.loadPage(app, this, w.url, w.form.toPost(up));
    }

    // href against the page address: absolute, host-relative or folder-relative.
    private static String resolve(String base, String href) {
        // A colon marks href as absolute. A base without "://" cannot be split, so href is used as
        // it is.
        if (href.indexOf(':') >= 0 || base == null || base.indexOf("://") < 0) {
            return href;
        }
        // host is the first slash after the scheme, -1 when the base has no path.
        int host = base.indexOf('/', base.indexOf("://") + 3);
        if (href.startsWith("/")) {
            return (host < 0 ? base : base.substring(0, host)) + href;
        }
        // The query is cut off before looking for the folder.
        int q = base.indexOf('?');
        String path = q < 0 ? base : base.substring(0, q);
        int slash = path.lastIndexOf('/');
        return (slash < host || host < 0 ? path + "/" : path.substring(0, slash + 1)) + href;
    }

    // Writes s into the focused input of this view's page.
    public void setText(String s) {
        currentPage().setFocusedValue(s.toCharArray());
        repaint();
    }

    public void showAlert(String[] lines) {
        // The lines are joined by single spaces into one message.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(lines[i]);
        }
        app.showMessage(sb.toString());
    }

    // State

    // 0 = idle.
    public void setState(int s) {
        state = s;
        repaint();
    }

    public boolean isBusy() {
        ProgressListener p = activeListener;
        // Busy only while the active load runs; a missing or finished listener counts as idle.
        return p != null && p.isRunning();
    }

    public boolean isLocked() {
        return state != 0;
    }

    // True when the focused node is a link.
    public boolean hasLink(boolean any) {
        HtmlWriter w = currentPage();
        byte[] t = HtmlWriter.childTag(w.layout, w.index);
        return t != null && t[0] == 14;
    }

    public void repaint() {
        app.repaint();
    }

    public void serviceRepaints() {
        app.serviceRepaints();
    }

    // Scrolling and focus

    private static int viewTop() {
        return App.topBars[1];
    }

    private static int viewHeight() {
        return softKeyBarTop() - viewTop();
    }

    private static int pageStep() {
        // Three quarters of the view, e.g. 150 for a 200-high view, and never below 1.
        return Math.max(1, viewHeight() * 3 / 4);
    }

    void scrollBy(int dy) {
        HtmlWriter w = page;
        // A page shorter than the view cannot scroll; e.g. page 500 and view 200 keep scrollY in
        // 0..300.
        int max = w == null ? 0 : Math.max(0, w.rootHeight - viewHeight());
        scrollY = Math.max(0, Math.min(max, scrollY + dy));
        repaint();
    }

    // Scrolls so that the focused node is in view.
    private void scrollToFocus() {
        HtmlWriter w = page;
        int[] r = w == null ? null : w.focusRect();
        if (r == null) {
            return;
        }
        int h = viewHeight();
        // The bottom is checked before the top, so a node taller than the view shows its top edge.
        if (r[1] + r[3] > scrollY + h) {
            scrollY = r[1] + r[3] - h;
        }
        if (r[1] < scrollY) {
            scrollY = r[1];
        }
        // scrollBy(0) clamps scrollY to the page and repaints.
        scrollBy(0);
    }

    private boolean inView(int[] r) {
        return r != null && r[1] + r[3] > scrollY && r[1] < scrollY + viewHeight();
    }

    // Moves the focus to the next focusable node in view, or scrolls by one step when there
    // is none close enough.
    private void moveFocus(int dir) {
        HtmlWriter w = currentPage();
        if (!w.isFinished()) {
            return;
        }
        int step = pageStep();
        if (!inView(w.focusRect())) {
            // Starts from the edge of the view.
            w.setFocus(null, -1);
        }
        // Kept so the focus can go back when no node is near enough.
        Widget oldLayout = w.layout;
        int oldIndex = w.index;
        while (w.moveFocus(dir)) {
            int[] r = w.focusRect();
            if (r == null) {
                continue;
            }
            boolean before = dir > 0 ? r[1] + r[3] <= scrollY : r[1] >= scrollY + viewHeight();
            if (before) {
                // Above the view going down (or below it going up): look further.
                continue;
            }
            // Near means starting within half a step past the view edge; e.g. view 200, step 150
            // and scrollY 0 going down: a node starting above y 275 counts.
            boolean near = dir > 0 ? r[1] < scrollY + viewHeight() + step / 2 : r[1] + r[3] > scrollY - step / 2;
            if (near) {
                scrollToFocus();
                return;
            }
            // The first node out of reach ends the search.
            break;
        }
        // Falls back to a page scroll and drops the focus when it ends up out of view.
        w.setFocus(oldLayout, oldIndex);
        scrollBy(dir * step);
        if (!inView(w.focusRect())) {
            w.setFocus(null, -1);
        }
    }

    // Focuses the focusable node under the canvas point x, y; false when there is none.
    boolean focusAt(int x, int y) {
        HtmlWriter w = currentPage();
        if (!w.isFinished() || y < viewTop()) {
            return false;
        }
        // Canvas y to page y, e.g. viewTop 20, scrollY 100 and a tap at 50 gives 130.
        int py = y - viewTop() + scrollY;
        Widget oldLayout = w.layout;
        int oldIndex = w.index;
        // Scans every focusable node from the start of the page.
        w.setFocus(null, -1);
        while (w.moveFocus(1)) {
            int[] r = w.focusRect();
            if (r != null && RectUtil.contains(x, py, r[0], r[1], r[2], r[3])) {
                return true;
            }
        }
        // When no node is hit, the old focus stays.
        w.setFocus(oldLayout, oldIndex);
        return false;
    }

    // Painting

    // Draws the title bar, the page, the focus, the soft-key bar, then the open menus
    // (screenMenu is the shown Screen's own menu).
    void paint(Graphics2 g2, int canvasHeight, Menu screenMenu) {
        Graphics g = g2.gfx;
        int width = App.screenWidth;
        int top = viewTop();
        int bottom = softKeyBarTop();
        int viewH = bottom - top;
        Font font = TextUtil.getFont(TextUtil.fontSlot);
        if (font == null) {
            font = Font.getDefaultFont();
        }
        HtmlWriter w = currentPage();
        g.setClip(0, 0, width, canvasHeight);
        g.setColor(Config.isLargeScreen() ? 0 : 0xFFFFFF);
        g.fillRect(0, top, width, viewH);
        // Holds w's lock while relaying out and painting, so other code locking w cannot change
        // the layout mid-paint.
        synchronized (w) {
            if (w.isFinished()) {
                try {
                    if (w.root.pendingMinY != 32767) {
                        w.relayout();
                    }
                    g2.save();
                    g2.setClip(0, top, width, viewH);
                    // Page y = scrollY lands at the top of the view.
                    g2.translate(0, top - scrollY);
                    // Paint flag 2 fetches and draws the images, unless the image mode is off
                    w.root.paint(g2, w, 0, scrollY, width, viewH, Config.mode != 0 ? 2 : 0);
                    int[] r = w.focusRect();
                    if (r != null) {
                        g.setColor(Config.isLargeScreen() ? 0x072039 : 0x1874CD);
                        // The two rectangles make a 2-pixel frame, one just outside the node and
                        // one just inside.
                        g.drawRect(r[0] - 1, r[1] - 1, r[2] + 1, r[3] + 1);
                        g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
                    }
                    // The translation is undone before restore.
                    g2.translate(0, scrollY - top);
                    g2.restore();
                } catch (Throwable e) {
                    // After a failed page paint, the translation goes back to the origin so the
                    // bars still draw in place.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                }
            }
        }
        // The clip is reset because the page paint narrowed it to the view.
        g.setClip(0, 0, width, canvasHeight);
        g.setFont(font);
        // Title bar
        g.setColor(0x1874CD);
        g.fillRect(0, 0, width, top);
        // The page address stands in when the page has no title.
        String title = w.getTitle() != null ? w.getTitle() : w.url;
        if (title != null) {
            g.setColor(0xFFFFFF);
            g.drawString(TextUtil.ellipsize(title, width - 4, TextUtil.fontSlot, "..."), 2, 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Scroll bar
        if (w.rootHeight > viewH) {
            // e.g. view 200 and page 800 give a 50-pixel bar, never under 8.
            int barH = Math.max(8, viewH * viewH / w.rootHeight);
            // At the largest scrollY the bar touches the bottom: scrollY 600 puts it at top + 150.
            int barY = top + (viewH - barH) * scrollY / Math.max(1, w.rootHeight - viewH);
            g.setColor(0x808080);
            g.fillRect(width - 3, barY, 3, barH);
        }
        // Soft-key bar
        g.setColor(0x303030);
        g.fillRect(0, bottom, width, canvasHeight - bottom);
        g.setColor(0xFFFFFF);
        if (left != null && left.label != null) {
            g.drawString(left.label, 2, bottom + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null && right.label != null) {
            g.drawString(right.label, width - 2, bottom + 2, Graphics.TOP | Graphics.RIGHT);
        }
        // Menus: the Screen's menu, the popup and the open one, each once.
        Menu[] menus = { screenMenu, popup, owner, dialog };
        for (int i = 0; i < menus.length; i++) {
            Menu m = menus[i];
            boolean drawn = false;
            // One Menu can sit in several slots (showMenu sets popup and owner to the same one),
            // so it is drawn once.
            for (int k = 0; k < i; k++) {
                drawn |= menus[k] == m;
            }
            // A menu draws when its state is 1; in the compact layout the popup always draws.
            if (m != null && !drawn && (m.state == 1 || isCompact() && m == popup)) {
                try {
                    g.setClip(0, 0, width, canvasHeight);
                    g2.setFont(font);
                    m.render(g2);
                } catch (Throwable e) {
                }
            }
        }
    }
}
