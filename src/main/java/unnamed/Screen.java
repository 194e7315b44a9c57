package unnamed;

/**
 * Base of the screens shown inside the page view (DownloadManager and FileBrowser). It holds
 * the view they draw into, their menu and their two soft keys; each subclass has its own key,
 * command and menu handlers, which App calls by type.
 */
public abstract class Screen {
    public App app;
    // The view the screen's pages are shown in: the parent given, or the browser.
    public ComponentPainter listView;
    public Menu menu;
    // Left soft key (opens the menu) and right soft key.
    public Command2 backCommand;
    public Command2 closeCommand;
    public String path;
    // The page the screen builds into, set by whoever shows the screen.
    public HtmlWriter screenPage;
    public int focusIndex = -1;

    public Screen(App app, ComponentPainter parent) {
        this.app = app;
        // A null parent falls back to the browser view.
        this.listView = parent != null ? parent : app.getBrowser();
    }

    /**
     * The soft keys are set on the shared view and replace whatever it showed; the fields here are
     * not changed.
     */
    public void setCommands(Command2 left, Command2 right) {
        listView.setCommands(left, right);
    }
}
