package unnamed;

import cn.uc.application.app.WebClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main canvas and controller. It draws the current page view (ComponentPainter) with its
 * menus, routes keys, pointer events and menu commands to the open menu, the shown Screen
 * (DownloadManager, FileBrowser) or the view, opens URLs and local pages, and hosts the lcdui
 * screens it needs (address box, history list, image viewer).
 */
public class App extends Canvas implements CommandListener {
    /**
     * Set by the constructor. notifyDownloadFinished and the Tab commands reach the canvas through
     * it, and notifyDownloadFinished checks it for null.
     */
    private static App instance;

    // Metrics read by Menu and the views. screenHeights[0] is the bottom of the area menus may
    // use (the canvas height, less the soft-key bar unless compact); [1] of topBars and
    // bottomBars is the height of the title bar and of the soft-key bar.
    public static int screenWidth;
    public static int[] screenHeights = new int[1];
    public static int[] topBars = new int[2];
    public static int[] bottomBars = new int[2];
    public static int maxWidth;
    // Device profile: 1 or 4 = large tab, 2 = docked; 0 = a keypad phone, the only profile
    // this build knows how to detect.
    public static int deviceType = 0;

    // Settings kept by SaveManager.
    public static String primaryText = "";
    public static String secondaryText = "";
    public static boolean optionEnabled = false;
    public final Prefs prefs = new Prefs();
    private final Session session = new Session();

    public Display display;
    // Icons cached for the views; [19] holds the shade tile (Widget.paintShade).
    public Image[] icons = new Image[20];

    // Soft keys shown while a menu is open (Menu.open), and the commands of the views.
    public Command2 leftKey;
    public Command2 rightKey;
    public Command2 defaultCommand;
    public Command2 backCommand;
    public Command2 homeCommand;
    // Left soft key of the main screen: opens the Options menu.
    Command2 menuCommand;

    // lcdui commands of the lcdui screens (address box, lists, DownloadManager's boxes).
    public Command optionsCommand;
    public Command cancelCommand;
    private Command goCommand;
    private Command editCommand;
    private Command yesCommand;
    private Command noCommand;

    public boolean silentDownload = false;
    // 0 while the canvas (the browser) is shown.
    public int screenState = 1;
    public int previousIndex = 0;
    public int currentIndex = 0;
    // The browser windows (tabs); each holds its view and the Screen shown in it.
    public Vector screens = new Vector(2);
    public int pageIndex = 0;

    private Menu mainMenu;
    private final LocalPages localPages = new LocalPages();

    // The lcdui screens the canvas opens and returns from.
    private TextBox urlBox;
    private TextBox saveBox;
    private TextBox editBox;
    private TextBox historyTarget;
    private ComponentPainter editView;
    // The command a confirm dialog holds back, and the view that asked.
    private Alert question;
    private ComponentPainter confirmView;
    private byte confirmKind;
    private byte confirmItem;

    // A short note drawn over the page, and when it was shown.
    private String message;
    private long messageTime;

    // Ids of the main menu entries, which Menu.updateState rules: 12 back and 11 forward;
    // the other kinds are always enabled there.
    static final byte CMD_OPEN_URL = 1;
    static final byte CMD_DOWNLOADS = 5;
    static final byte CMD_FORWARD = 11;
    static final byte CMD_BACK = 12;
    // Submits the page's form; updateState enables it on a page with a form.
    static final byte CMD_SUBMIT = 14;
    static final byte CMD_FILES = 23;
    static final byte CMD_SAVED = 33;
    // Saves the page; updateState enables it on a page with a URL of its own.
    static final byte CMD_SAVE_PAGE = 63;
    // Choose the download folder and the saved-pages folder (FileBrowser mode 1).
    static final byte CMD_DOWNLOAD_FOLDER = 82;
    static final byte CMD_PAGES_FOLDER = 83;
    static final byte CMD_EXIT = 98;

    public App() {
        instance = this;
        display = Display.getDisplay(WebClient.instance);
        try {
            // Any error here leaves the normal mode. Metrics are measured only after this, so they
            // match the mode that took hold.
            if (!Platform.useCommands()) {
                setFullScreenMode(true);
            }
        } catch (Throwable t) {
        }
        updateMetrics(getWidth(), getHeight());
        leftKey = new Command2(Messages.get(617), (short) -1);
        rightKey = new Command2(Messages.get(423), (short) -1);
        menuCommand = new Command2(Messages.get(422), (short) -1);
        backCommand = new Command2(Messages.get(428), (short) -1);
        defaultCommand = new Command2(Messages.get(428), (short) -1);
        homeCommand = new Command2(Messages.get(428), (short) -1);
        optionsCommand = new Command(Messages.get(422), Command.SCREEN, 2);
        cancelCommand = new Command(Messages.get(423), Command.CANCEL, 1);
        goCommand = new Command(Messages.get(617), Command.OK, 1);
        editCommand = new Command(Messages.get(617), Command.OK, 1);
        yesCommand = new Command(Messages.get(166), Command.OK, 1);
        noCommand = new Command(Messages.get(167), Command.CANCEL, 1);

        // The first view has no previous view, so leaveScreen drops its history back to the mark
        // instead of replacing it.
        ComponentPainter view = new ComponentPainter(this, null);
        screens.addElement(new Tab(view));
        // The menu must exist before showMainKeys, which installs it as the view's popup.
        buildMainMenu();
        showMainKeys(view);
    }

    public static App getInstance() {
        return instance;
    }

    // The Options menu of the main screen (kind 0).
    private void buildMainMenu() {
        mainMenu = new Menu(10, 0, this);
        mainMenu.addItem(Messages.get(617), CMD_OPEN_URL, null);
        mainMenu.addItem(Messages.get(711), CMD_BACK, null);
        mainMenu.addItem(Messages.get(712), CMD_FORWARD, null);
        mainMenu.addItem(Messages.get(717), CMD_SUBMIT, null);
        mainMenu.addItem(Messages.get(672), CMD_DOWNLOADS, null);
        mainMenu.addItem(Messages.get(713), CMD_FILES, null);
        mainMenu.addItem(Messages.get(714), CMD_SAVED, null);
        mainMenu.addItem(Messages.get(720), CMD_SAVE_PAGE, null);
        mainMenu.addItem(Messages.get(718), CMD_DOWNLOAD_FOLDER, null);
        mainMenu.addItem(Messages.get(719), CMD_PAGES_FOLDER, null);
        mainMenu.addItem(Messages.get(634), CMD_EXIT, null);
    }

    // Soft keys and popup of a view that shows a plain page.
    private void showMainKeys(ComponentPainter view) {
        view.popup = mainMenu;
        view.setCommands(menuCommand, backCommand);
    }

    private static int canvasHeight;

    private void updateMetrics(int w, int h) {
        canvasHeight = h;
        screenWidth = w;
        maxWidth = w;
        Font f = null;
        try {
            // The App is built before the splash runs TextUtil.init, so this may throw or yield
            // null then. The default font stands in, and onStartupComplete measures again.
            f = TextUtil.getFont(TextUtil.fontSlot);
        } catch (Throwable t) {
        }
        // Example: a 16 px font gives a 20 px bar, so a 320 px canvas leaves 300 for menus unless
        // compact.
        int bar = (f != null ? f : Font.getDefaultFont()).getHeight() + 4;
        topBars[1] = bar;
        bottomBars[1] = bar;
        screenHeights[0] = ComponentPainter.isCompact() ? h : h - bar;
    }

    // Static parts Menu reads

    private static final TipPanel tips = new TipPanel();

    public static TipPanel tipPanel() {
        return tips;
    }

    // Item 63 (save to the album) is offered for image files only.
    public static boolean isAllowed(String path) {
        // A null path is refused.
        return path != null && DownloadManager.isImageName(path);
    }

    public static void notifyDownloadFinished(boolean done) {
        // The page shows the new state; any other notice is not in the code.
        if (instance != null && done) {
            instance.repaint();
        }
    }

    // Tabs and views

    public Tab currentScreen() {
        // An index left out of range falls back to the first tab instead of throwing.
        if (currentIndex < 0 || currentIndex >= screens.size()) {
            currentIndex = 0;
        }
        return (Tab) screens.elementAt(currentIndex);
    }

    public ComponentPainter getBrowser() {
        return currentScreen().painter;
    }

    public LocalPages getLocalPages() {
        return localPages;
    }

    public Object iconSet() {
        return icons;
    }

    public Overlay overlay() {
        // No overlay is set up by the code.
        return null;
    }

    public ItemUpdater itemUpdater() {
        return ItemUpdater.instance;
    }

    public Session session() {
        return session;
    }

    // The view holding the form input a chooser writes into.
    public ComponentPainter getActiveInput() {
        ComponentPainter v = getBrowser();
        // A chooser view points at the view it was opened from, and the input lives there.
        return v.previous != null ? v.previous : v;
    }

    // Shows screen on the current view: its pages go on top of the view's history and are
    // dropped again when it closes (leaveScreen).
    void openScreen(Screen screen, Menu popup) {
        Tab tab = currentScreen();
        ComponentPainter view = screen.listView;
        closePopup();
        // One Screen per tab: the one shown is closed before the new one takes its place.
        if (tab.content != null) {
            leaveScreen(tab.painter);
        }
        // A Screen drawing in the tab's own view marks where its pages start, so leaveScreen can
        // drop back to that point. A Screen with a view of its own replaces the tab's view
        // instead.
        if (view == tab.painter) {
            view.currentPage();
            view.screenMark = view.historyPosition();
        } else {
            tab.painter = view;
        }
        tab.content = screen;
        view.popup = popup;
        screen.setCommands(screen.backCommand, screen.closeCommand);
    }

    // Closes the Screen shown in view: back to the view it was opened from, or to the page
    // shown before it.
    void leaveScreen(ComponentPainter view) {
        Tab tab = currentScreen();
        // Nothing to close: no Screen is shown and the view is not a chooser.
        if (tab.content == null && view.previous == null) {
            return;
        }
        // Open menus are closed before the view changes, so none stays open on a view that is no
        // longer shown.
        if (view.owner != null && view.owner.state == 1) {
            view.owner.close();
        }
        if (view.popup != null && view.popup.state == 1) {
            view.popup.close();
        }
        tab.content = null;
        // A chooser's view hands the tab back to its previous view. Otherwise the pages the Screen
        // added are dropped and the mark is cleared to -1.
        if (view.previous != null) {
            tab.painter = view.previous;
            view = view.previous;
        } else {
            view.dropTo(view.screenMark);
            view.screenMark = -1;
        }
        showMainKeys(view);
        repaint();
    }

    // A chooser (mode 1) writes the folder into the view it was opened from.
    private void openFileBrowser(int mode, int storage) {
        // Only a chooser gets a fresh view chained to the current one, so the chosen folder can
        // reach the form that asked for it.
        FileBrowser fb = new FileBrowser(this, mode == 1 ? new ComponentPainter(this, getBrowser()) : null,
                mode, storage);
        openScreen(fb, fb.menu);
        fb.showListing(null);
        fb.setSoftKeys(fb.backCommand, fb.closeCommand);
    }

    private void openDownloads() {
        DownloadManager dm = DownloadManager.instance;
        HtmlWriter page = HtmlWriter.create();
        page.setUrl("ext:lp:lp_dw_manager");
        // The same start as DownloadManager.rebuild.
        page.stateFlags |= 6;
        page.writeTag(9);
        page.beginDocument();
        dm.screenPage = page;
        openScreen(dm, getBrowser().popup);
        dm.showPage(page);
        dm.listView.show(page);
        dm.setCommands(dm.backCommand, dm.closeCommand);
    }

    // Opening pages

    public void openUrl(String url) {
        // Null or blank input is ignored; surrounding spaces are trimmed.
        if (url == null || (url = url.trim()).length() == 0) {
            return;
        }
        // The tests run in this order: local pages, the file browser, saved .uhtml files, sms,
        // then web addresses. Any other scheme is ignored.
        if (url.startsWith("ext:lp:")) {
            String name = url.substring(7);
            if ("lp_dw_manager".equals(name)) {
                openDownloads();
            } else {
                HtmlWriter page = HtmlWriter.create();
                page.setUrl(url);
                page.beginDocument();
                localPages.render(page, name, this);
                page.endDocument();
                showPage(page);
            }
        } else if (url.equals("ext:fls")) {
            openFileBrowser(0, 0);
        } else if (url.toLowerCase().endsWith(".uhtml") && url.indexOf("://") < 0) {
            // Reached only for a .uhtml name without "://"; a web address ending in .uhtml loads
            // over the network below.
            openLocalFile(url);
        } else if (url.startsWith("sms:")) {
            // sms:<number>?body=<text> (RFC 5724) sends the text; WebClient notes how it went.
            int q = url.indexOf('?');
            // Example: "sms:5551234?body=Hi" sends "Hi" to 5551234. Everything after "body=" is
            // the text; without '?' the whole rest is the number and the text is empty.
            int b = url.indexOf("body=", q);
            TextUtil.sendSms(url.substring(4, q < 0 ? url.length() : q),
                    q < 0 || b < 0 ? "" : UrlEncoder.unescapeString(url.substring(b + 5)));
        } else if (url.indexOf(':') < 0 || url.startsWith("http://") || url.startsWith("https://")) {
            if (url.indexOf("://") < 0) {
                url = "http://" + url;
            }
            // The address enters history before loading, so a failed load is still listed.
            addHistory(url);
            // A Screen is closed first, so the page loads into the tab's browsing view.
            if (currentScreen().content != null) {
                leaveScreen(getBrowser());
            }
            ProgressListener.loadPage(this, getBrowser(), url, null);
        }
    }

    // The pages behind these ids are not in the code: an empty local page is shown.
    public void openLocalPage(byte id) {
        openUrl("ext:lp:" + id);
    }

    // Reads back a page written by HtmlWriter.writeTo.
    public void openLocalFile(String path) {
        FileHandle file = null;
        InputStream in = null;
        try {
            file = FileHandle.open(path, Connector.READ_WRITE);
            in = file.openInputStream();
            HtmlWriter page = HtmlWriter.readFrom(new DataInputStream(in));
            showPage(page);
        } catch (Throwable e) {
            // Any failure, a short or malformed file included, ends in the error note.
            showError();
        } finally {
            Closer.close(in);
            Closer.close(file);
        }
    }

    // Shows a page on the browser, leaving any Screen first.
    private void showPage(HtmlWriter page) {
        if (currentScreen().content != null) {
            leaveScreen(getBrowser());
        }
        getBrowser().show(page);
        showMainView();
    }

    private void addHistory(String url) {
        Vector h = SaveManager.history;
        // Removing an earlier copy keeps each address once, newest first; a 21st entry pushes out
        // the oldest.
        h.removeElement(url);
        h.insertElementAt(url, 0);
        if (h.size() > 20) {
            h.removeElementAt(h.size() - 1);
        }
    }

    // The address box; its Options command offers the history list.
    private void showUrlBox() {
        String start = "http://";
        if (SaveManager.history.size() > 0) {
            start = (String) SaveManager.history.elementAt(0);
        }
        // A TextBox rejects initial text longer than its maximum size, so an over-long last
        // address falls back to the bare scheme.
        if (start.length() > 1024) {
            start = "http://";
        }
        urlBox = new TextBox(Messages.get(617), start, 1024, TextField.URL);
        urlBox.addCommand(goCommand);
        urlBox.addCommand(optionsCommand);
        urlBox.addCommand(cancelCommand);
        urlBox.setCommandListener(this);
        screenState = 1;
        display.setCurrent(urlBox);
    }

    // The name box of Save page; like the address box.
    private void showSaveBox() {
        // The suggested name ends in .uhtml, the ending openUrl opens as a saved page.
        saveBox = new TextBox(Messages.get(720), "page.uhtml", 256, TextField.ANY);
        saveBox.addCommand(goCommand);
        saveBox.addCommand(cancelCommand);
        saveBox.setCommandListener(this);
        screenState = 1;
        display.setCurrent(saveBox);
    }

    // Edits the focused text input of view in a TextBox.
    void editInput(ComponentPainter view, String value, int maxLen, boolean password) {
        editView = view;
        // A limit of 0 or less means none was given, and 1024 is used. Longer text is cut because
        // a TextBox refuses text over its maximum.
        int max = maxLen > 0 ? maxLen : 1024;
        if (value.length() > max) {
            value = value.substring(0, max);
        }
        editBox = new TextBox(null, value, max, password ? TextField.PASSWORD : TextField.ANY);
        editBox.addCommand(editCommand);
        editBox.addCommand(cancelCommand);
        editBox.setCommandListener(this);
        screenState = 1;
        display.setCurrent(editBox);
    }

    public void showImage(ComponentPainter view, byte[] data, String path) {
        // Missing or undecodable data gives the error note and no viewer.
        Image img = data == null ? null : TextUtil.decodeImage(data, data.length);
        if (img == null) {
            showError();
            return;
        }
        // The title is the part after the last '/', so "/e:/pics/a.jpg" gives "a.jpg"; a path
        // without '/' is used whole.
        Form form = new Form(path.substring(path.lastIndexOf('/') + 1));
        form.append(img);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        screenState = 1;
        display.setCurrent(form);
    }

    // Item 63 (no menu holds it): the page that will receive the answer starts empty.
    public void preparePage(byte kind, HtmlWriter page, byte mode) {
        page.reset(kind);
    }

    public void sendRequest(Object[] request, Object[] target) {
        // Only a String in the first slot is used, as the URL; anything else is ignored.
        if (request != null && request.length > 0 && request[0] instanceof String) {
            ProgressListener.loadPage(this, getBrowser(), (String) request[0], null);
        }
    }

    // The yes/no question of ComponentPainter.confirm; yes sends the command again.
    void askConfirm(ComponentPainter view, byte kind, byte item) {
        confirmView = view;
        confirmKind = kind;
        confirmItem = item;
        question = new Alert(null, Messages.get(716), null, AlertType.CONFIRMATION);
        // FOREVER keeps the question up until yes or no is picked; a timed alert would close
        // unanswered.
        question.setTimeout(Alert.FOREVER);
        question.addCommand(yesCommand);
        question.addCommand(noCommand);
        question.setCommandListener(this);
        screenState = 1;
        display.setCurrent(question);
    }

    // Commands of the lcdui screens (and those DownloadManager passes on).
    public void commandAction(Command c, Displayable d) {
        // The question is cleared and the canvas shown before the command is sent again. The
        // command then runs over the canvas, and goBack no longer holds back.
        if (d == question && question != null) {
            question = null;
            showMainView();
            if (c == yesCommand) {
                confirmView.setConfirmed();
                sendCommand(confirmKind, confirmItem, null);
            }
        } else if (c == goCommand && d == urlBox) {
            String url = urlBox.getString();
            urlBox = null;
            showMainView();
            openUrl(url);
        } else if (c == goCommand && d == saveBox) {
            String name = saveBox.getString();
            saveBox = null;
            showMainView();
            // The page goes to the folder FileHandle.folderOrFirstRoot picks from
            // DownloadManager.rootDir, under the typed name.
            DownloadManager.instance.saveFileFromPage(FileHandle.folderOrFirstRoot(DownloadManager.rootDir), name,
                    getBrowser().currentPage());
        } else if (c == editCommand && d == editBox) {
            editView.currentPage().setFocusedValue(editBox.getString().toCharArray());
            editView.currentPage().revision++;
            editBox = null;
            showMainView();
        } else if (c == optionsCommand && d instanceof TextBox) {
            // The history list; picking an entry puts it into the box.
            historyTarget = (TextBox) d;
            TextList list = SaveManager.buildList();
            list.addCommand(cancelCommand);
            list.setCommandListener(this);
            display.setCurrent(list);
        } else if (d instanceof TextList && c == List.SELECT_COMMAND) {
            int i = ((List) d).getSelectedIndex();
            // An out-of-range index leaves the box as it was. So does an entry longer than the box
            // allows, since setString would reject it.
            if (historyTarget != null && i >= 0 && i < SaveManager.history.size()) {
                String s = (String) SaveManager.history.elementAt(i);
                if (s.length() <= historyTarget.getMaxSize()) {
                    historyTarget.setString(s);
                }
            }
            display.setCurrent(historyTarget);
        } else if (c == cancelCommand && d instanceof TextList && historyTarget != null) {
            display.setCurrent(historyTarget);
        } else {
            // Cancel, and anything unknown: back to the canvas.
            urlBox = null;
            saveBox = null;
            editBox = null;
            historyTarget = null;
            showMainView();
        }
    }

    // Menu commands

    // Routes a chosen menu item: -122 to the download manager, -121 to the file browser,
    // kinds >= 0 to the browser.
    public void sendCommand(byte kind, byte id, Object arg) {
        // Any other negative kind does nothing but repaint.
        if (kind == -122) {
            DownloadManager.instance.onCommand(id);
        } else if (kind == -121) {
            Object s = currentScreen().content;
            if (s instanceof FileBrowser) {
                ((FileBrowser) s).handleKey(id);
            }
        } else if (kind >= 0) {
            runCommand(kind);
        }
        repaint();
    }

    private void runCommand(int kind) {
        ComponentPainter view = getBrowser();
        switch (kind) {
            case CMD_OPEN_URL:
                showUrlBox();
                break;
            case CMD_BACK:
                view.goHistory((byte) -1);
                break;
            case CMD_FORWARD:
                view.goHistory((byte) 1);
                break;
            case CMD_SUBMIT:
                view.submit();
                break;
            case CMD_DOWNLOADS:
                openUrl("ext:lp:lp_dw_manager");
                break;
            case CMD_FILES:
                openUrl("ext:fls");
                break;
            case CMD_SAVED:
                openFileBrowser(0, 1);
                break;
            case CMD_SAVE_PAGE:
                showSaveBox();
                break;
            case CMD_DOWNLOAD_FOLDER:
                openFileBrowser(1, 0);
                break;
            case CMD_PAGES_FOLDER:
                openFileBrowser(1, 1);
                break;
            case CMD_EXIT:
                WebClient.instance.exit();
                break;
            default:
                break;
        }
    }

    // 16: repaint the menu; 318: the menu closed, repaint everything.
    public void sendKey(int code) {
        repaint();
    }

    public void closePopup() {
        ComponentPainter v = getBrowser();
        if (v.popup != null && v.popup.state == 1) {
            v.popup.close();
        }
        if (v.owner != null && v.owner.state == 1) {
            v.owner.close();
        }
        repaint();
    }

    // The menu open on the view, if any.
    private Menu openMenu() {
        ComponentPainter v = getBrowser();
        // Precedence: the owner menu, the popup, the view's dialog, then the Screen's menu. Keys
        // and taps go to the first one open.
        if (v.owner != null && v.owner.state == 1) {
            return v.owner;
        }
        if (v.popup != null && v.popup.state == 1) {
            return v.popup;
        }
        if (v.dialog != null && v.dialog.state == 1) {
            return v.dialog;
        }
        Object s = currentScreen().content;
        if (s instanceof Screen && ((Screen) s).menu != null && ((Screen) s).menu.state == 1) {
            return ((Screen) s).menu;
        }
        return null;
    }

    // Input

    protected void keyPressed(int keyCode) {
        handleKeyCode(KeyMapper.mapKey(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        int k = KeyMapper.mapKey(keyCode);
        // Only the arrows repeat, so a held FIRE or soft key acts once.
        if (k == Canvas.UP || k == Canvas.DOWN || k == Canvas.LEFT || k == Canvas.RIGHT) {
            handleKeyCode(k);
        }
    }

    private void handleKeyCode(int key) {
        // A failing handler is dropped and the canvas still repaints.
        try {
            Menu m = openMenu();
            if (m != null) {
                m.handleKey(key);
            } else {
                Object s = currentScreen().content;
                if (s instanceof DownloadManager) {
                    ((DownloadManager) s).handleCommand(key, new int[1]);
                } else if (s instanceof FileBrowser) {
                    ((FileBrowser) s).handleKeyCode(key, new int[1]);
                } else {
                    getBrowser().handleKey(key, new int[1]);
                }
            }
        } catch (Throwable e) {
        }
        repaint();
    }

    private int pressX;
    private int pressY;
    private int dragY;
    private boolean dragged;

    protected void pointerPressed(int x, int y) {
        pressX = x;
        pressY = dragY = y;
        dragged = false;
        Menu m = openMenu();
        if (m != null) {
            m.handlePointer(x, y, 0);
        }
    }

    protected void pointerDragged(int x, int y) {
        Menu m = openMenu();
        if (m != null) {
            m.handlePointer(x, y, 1);
            return;
        }
        // A drag starts after 6 px of vertical travel, so a shaky tap still counts as a tap.
        // Example: moving from y 100 to 90 scrolls by +10.
        if (dragged || Math.abs(y - pressY) > 6) {
            dragged = true;
            getBrowser().scrollBy(dragY - y);
            dragY = y;
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        Menu m = openMenu();
        if (m != null) {
            m.handlePointer(x, y, 2);
            repaint();
            return;
        }
        // A drag never ends in a tap.
        if (dragged) {
            return;
        }
        // A tap on the soft-key bar is the soft key; a tap on a focusable node focuses it and
        // acts like FIRE.
        if (y >= ComponentPainter.softKeyBarTop()) {
            // The left half of the bar gives -6 and the right half -7, as the left and right soft
            // key.
            handleKeyCode(x < screenWidth / 2 ? -6 : -7);
        } else if (getBrowser().focusAt(pressX, pressY)) {
            // The node is looked up at the press point, not the release point.
            handleKeyCode(Canvas.FIRE);
        }
        repaint();
    }

    // Painting

    protected void paint(Graphics g) {
        // Metrics are checked on each paint too, so a size change that arrives without sizeChanged
        // is still picked up.
        if (getWidth() != screenWidth || getHeight() != canvasHeight) {
            updateMetrics(getWidth(), getHeight());
        }
        Graphics2 g2 = new Graphics2(g);
        ComponentPainter view = getBrowser();
        Object s = currentScreen().content;
        view.paint(g2, getHeight(), s instanceof Screen ? ((Screen) s).menu : null);
        paintMessage(g);
    }

    private void paintMessage(Graphics g) {
        String msg = message;
        if (msg == null) {
            return;
        }
        // The note lasts 2500 ms and is cleared by the first paint after that; the thread in
        // showMessage forces that paint at 2600 ms.
        if (System.currentTimeMillis() - messageTime > 2500) {
            message = null;
            return;
        }
        Font f = Font.getDefaultFont();
        // Example: 100 px of text on a 240 px screen gives a box 112 wide at x 64. The width never
        // exceeds screenWidth - 8.
        int w = Math.min(f.stringWidth(msg) + 12, screenWidth - 8);
        int h = f.getHeight() + 8;
        int x = (screenWidth - w) / 2;
        int y = ComponentPainter.softKeyBarTop() - h - 6;
        // The clip is widened to the whole canvas, so the note is not cut by a clip left from
        // painting the view.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x303030);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        g.drawString(msg, x + 6, y + 4, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int w, int h) {
        updateMetrics(w, h);
        // setFullScreenMode can call sizeChanged from the constructor before the first tab is
        // added. The metrics still update, and the view reset is skipped.
        if (screens.size() == 0) {
            return;
        }
        getBrowser().reset(false);
        repaint();
    }

    protected void showNotify() {
        screenState = 0;
    }

    protected void hideNotify() {
        screenState = 1;
    }

    // Notices

    public void showMessage(String msg) {
        if (msg == null) {
            return;
        }
        // Over an lcdui screen the note is an Alert that closes back to it; the load screen
        // hands over to this canvas by itself.
        Displayable d = display.getCurrent();
        if (screenState != 0 && d != this && !(d instanceof ProgressScreen)) {
            TextUtil.showAlert(display, msg, null);
            return;
        }
        message = msg;
        messageTime = System.currentTimeMillis();
        repaint();
        // Repaints once more when the note has expired.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(2600);
                } catch (InterruptedException e) {
                }
                repaint();
            }
        }.start();
    }

    public void showError() {
        showMessage(Messages.get(715));
    }

    public void showSaveError() {
        showMessage(Messages.get(645));
    }

    public void showDone() {
        showMessage(Messages.get(99));
    }

    // Returning to the canvas

    public void showMainView() {
        // setCurrent is skipped when the canvas is already shown.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        onShown();
    }

    public void onShown() {
        // Set at once rather than waiting for showNotify, so a note shown right after is drawn on
        // the canvas.
        screenState = 0;
        repaint();
    }

    // Back to the canvas, unless a confirm question is waiting for its answer.
    public void goBack() {
        if (question == null) {
            showMainView();
        }
    }

    // Start-up and the progress screen

    // Called by the splash once the platform is ready: the browser gets its start page and the
    // main soft keys (the DownloadManager constructor set its own on the view).
    public void onStartupComplete() {
        // Measured again now that TextUtil is ready; the constructor may have used the default
        // font.
        updateMetrics(getWidth(), getHeight());
        ComponentPainter view = getBrowser();
        view.currentPage();
        showMainKeys(view);
        repaint();
    }

    // Shows the page the progress screen picked (pageIndex) again.
    public void refreshPage() {
        getBrowser().reset(false);
        repaint();
    }

    // Makes the index-th window current.
    public void selectItem(int index) {
        // An out-of-range index keeps the current window but still repaints. previousIndex keeps
        // the window left.
        if (index >= 0 && index < screens.size()) {
            previousIndex = currentIndex;
            currentIndex = index;
        }
        repaint();
    }

    // Nested types

    /** A browser window: its view and the Screen shown in it (null for a plain page). */
    public static final class Tab {
        public Object content;
        public ComponentPainter painter;

        Tab(ComponentPainter painter) {
            this.painter = painter;
        }

        public boolean isDocked() {
            return deviceType == 2;
        }

        // Kind -125 menus: pick window id.
        public void activate(int id) {
            instance.selectItem(id);
        }

        public void runCommand(int id, int[] out) {
            instance.selectItem(id);
        }

        public void refreshView() {
            painter.repaint();
        }
    }

    /** The panel beside an open menu; this build shows none. */
    public static final class TipPanel {
        public void paint(Graphics2 g, int x, int y, int w, int h, boolean active) {
        }
    }

    /** Enables the entries of kind -126 menus; the code builds none, so it leaves them as they are. */
    public static final class ItemUpdater {
        static final ItemUpdater instance = new ItemUpdater();

        public void update(PageEntry e) {
        }
    }

    /** The login session kept by SaveManager. */
    public static final class Session {
        public byte stage;
        public String token;
    }

    /** App state kept by SaveManager; the code shows no field of it, so nothing is written. */
    public static final class Prefs {
        public void persistState(DataInputStream in) {
        }

        public void persistState(DataOutputStream out) {
        }

        public void persistExtras(DataInputStream in) {
        }

        public void persistExtras(DataOutputStream out) {
        }
    }
}
