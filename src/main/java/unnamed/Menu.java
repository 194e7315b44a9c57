/*
 * Keeps a tree of menu entries and shows it as nested popup panels. Each entry's siblings are
 * linked in a circular ring under a hidden root. open() saves the panel's soft-key commands,
 * selects the first top-level entry and computes which siblings are enabled. render() then draws
 * one panel per level, from the outermost level to the one holding the current entry. Each drawn
 * entry's bounds are stored on it, and hitTest reads them back for pointer input. Key and pointer
 * handlers move the shared current entry, enter or leave submenus and send commands to the host.
 * close() restores the saved commands.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

/**
 * Popup menu tree: builds the items, draws the open panels and handles
 * keys and pointer input for them.
 */
public final class Menu {

    /**
     * Holds every entry made by insertItem, in creation order, so clearAll can unlink them all
     * without walking the tree.
     */
    private Vector items = null;
    /**
     * Shared by all menus; in compact mode drawItems fills in its bounds and flag 18, and hitTest
     * treats that flag as a single clickable rectangle.
     */
    public static final PageEntry tabItem = new PageEntry();
    /**
     * Requested panel origin; -1 means place it automatically, close resets both to -1, and render
     * copies them into the saved pair every frame.
     */
    public int posX = -1;
    public int posY = -1;
    /**
     * Working draw cursor; after each panel, drawItems moves it right and down to the selected
     * row, so the next deeper panel opens beside that row.
     */
    private int savedPosX = -1;
    private int savedPosY = -1;
    /**
     * Set to 1 by open and 0 by close; drawItems paints the panel body and highlights only while
     * this is 1.
     */
    public byte state = 0;
    /**
     * Sentinel parent of the top-level entries; it is never drawn, and navigate(-1) closes the
     * menu rather than stepping onto it.
     */
    private PageEntry root = null;
    /**
     * Selected entry; its sibling ring is the innermost open panel, and a null value makes
     * handleKey close the menu.
     */
    private PageEntry current = null;
    public ComponentPainter manager = null;
    /**
     * Set by updateEnabled when no sibling is enabled; handleKey then accepts only back (2 or 42)
     * and close (-7), and moveSelection returns at once, so its skip-disabled loop never spins
     * round a ring with no enabled entry.
     */
    private boolean awaitingInput = false;
    /**
     * For kind -125 menus a key's position here picks the item, so '0' is index 0, '*' index 10
     * and '#' index 11; other kinds index into "123456789" instead.
     */
    private static String keyChars = "0123456789*#";
    /**
     * Soft-key commands captured from the panel in open and put back by close.
     */
    public Command2 savedFirst = null;
    public Command2 savedSecond = null;
    /**
     * Cleared after the first usage tip is shown, so each menu instance shows at most one tip.
     */
    private boolean tipPending = true;
    /**
     * Menu variant: 0 and 1 use updateState, 1 also centres the panel, draws hint badges and
     * clears all entries on close; negative values pick other enable rules and, in sendCommand,
     * are passed to the host in place of the item kind.
     */
    private byte kind = 0;
    /**
     * Recomputed on every drawItems call as three CJK character widths, so its initial value only
     * matters before the first draw.
     */
    private static int minMenuWidth = 60;
    private App host = null;

    /**
     * Defaults to room for 8 entries and kind 0.
     */
    public Menu(App host) {
        this(8, 0, host);
    }

    public Menu(int capacity, int kind, App host) {
        this(capacity, kind, host, (byte) 0);
    }

    /**
     * The root starts with no parent and no children; top-level entries become its firstChild
     * ring.
     */
    public Menu(int capacity, int kind, App host, byte unused) {
        this.items = new Vector(capacity);
        this.root = new PageEntry();
        this.host = host;
        this.kind = (byte) kind;
        this.root.label = "root";
    }

    /**
     * Uses id 0, so the chosen entry reaches sendCommand with id 0.
     */
    public final PageEntry addItem(String label, byte kind, PageEntry parent) {
        return insertItem(label, 0, kind, parent);
    }

    /**
     * A null parent means the root. The new entry goes at the end of the ring, just before
     * firstChild. For ring A<->B, adding C finds B (B.next is A), then sets B.next=C,
     * A.previous=C, C.previous=B and C.next=A.
     */
    public final PageEntry insertItem(String label, int id, int kind, PageEntry parent) {
        PageEntry item = new PageEntry();
        item.label = label;
        item.id = id;
        item.kind = (byte) kind;
        PageEntry anchor = parent == null ? this.root : parent;
        item.parent = anchor;
        // A lone child links to itself in both directions, so ring walks that stop on returning to
        // firstChild still end after one step.
        if (anchor.firstChild == null) {
            anchor.firstChild = item;
            item.next = item;
            item.previous = item;
        } else {
            // children form a ring; append after the last one
            for (PageEntry cursor = anchor.firstChild; ; cursor = cursor.next) {
                // cursor.parent.firstChild is the same entry as anchor.firstChild, since every
                // sibling shares the parent, so this finds the entry just before the ring wraps.
                if (cursor.next == cursor.parent.firstChild) {
                    cursor.next = item;
                    anchor.firstChild.previous = item;
                    item.previous = cursor;
                    item.next = anchor.firstChild;
                    break;
                }
            }
        }
        this.items.addElement(item);
        return item;
    }

    /**
     * Separators have kind -126, a null label and enabled false, and they always go under the
     * root. drawItems gives them 3 pixels and draws a line, visibleItems leaves them out of
     * numeric picking, and moveSelection skips them because they are disabled.
     */
    public final void addSeparator() {
        PageEntry entry = addItem(null, (byte) -126, null);
        entry.enabled = false;
    }

    /**
     * Every entry's bounds are reset to -1 first, so hitTest ignores entries not drawn this frame.
     */
    public final void render(Graphics2 ctx) {
        clearLayout(this.root);
        this.savedPosX = this.posX;
        this.savedPosY = this.posY;
        // Pushes current and each ancestor below the root. Popping then yields the outermost level
        // first, and only the last pop, the current entry's own ring, is drawn as active.
        Stack stack = new Stack();
        if (this.current == null) {
            this.current = this.root.firstChild;
        }
        PageEntry cursor = this.current;
        do {
            stack.push(cursor);
        } while ((cursor = cursor.parent) != null && cursor != this.root);
        while (stack.size() != 0) {
            // Each popped entry is the selected entry of its level; drawItems draws its whole
            // sibling ring as one panel.
            drawItems((PageEntry) stack.pop(), ctx, stack.size() == 0);
        }
    }

    /**
     * Measures every sibling of first to size the panel and decides whether it scrolls. It places
     * the panel and draws the visible rows while recording their bounds. It then leaves savedPosX
     * and savedPosY set for the next deeper level.
     */
    private final void drawItems(PageEntry first, Graphics2 ctx, boolean active) {
        if (first == null) {
            return;
        }
        PageEntry selected = first;
        PageEntry iter = first.parent.firstChild;
        Vector list = new Vector(8);
        int font = TextUtil.fontKey(ctx.getFont());
        int lineH = TextUtil.getFontLineHeight(font);
        int rowStep = lineH + 4;
        // Stays out of range until the walk reaches the selected entry; the ring always contains
        // it, so a real index replaces it.
        int selectedIndex = 99999;
        int menuWidth = 0;
        TextUtil.stringWidth(font, "9.");
        // Room kept beside a label for a hint badge in kind 1 menus, three CJK character widths.
        int padMargin = TextUtil.cjkCharWidth(font) * 3;
        int skbH = 0;
        // In compact mode the panel sits above the soft-key bar, so that bar's height is kept free
        // below it.
        if (ComponentPainter.isCompact()) {
            skbH = App.screenHeights[0] - ComponentPainter.softKeyBarTop();
        }
        // Starts at 4 for the frame, then adds 3 per separator, 17 per kind -125 entry and
        // rowStep+2 per other entry. With a 12-pixel line, rowStep is 16, so three plain rows give
        // 4+3*18 = 58.
        int totalH = 4;
        do {
            int itemW = TextUtil.stringWidth(font, iter.label);
            if (this.kind == 1 && Labels.textFor(iter.kind) != null) {
                itemW += padMargin;
            }
            if (iter.firstChild != null) {
                // Extra width for the submenu arrow drawn at the right of a row that has children.
                itemW += 7;
            }
            if (menuWidth < itemW) {
                menuWidth = itemW;
            }
            if (iter == selected) {
                selectedIndex = list.size();
            }
            if (iter.kind == -126) {
                totalH += 3;
            }
            else if (iter.kind == -125) {
                totalH += 17;
            }
            else {
                totalH += rowStep + 2;
            }
            list.addElement(iter);
        } while ((iter = iter.next) != selected.parent.firstChild);
        // The width is raised to at least three CJK widths and cut to the screen width minus 8,
        // then padded by 4 and capped at maxWidth-2. A 50-pixel widest label with 12-pixel CJK
        // characters gives 50, then 54, and panelW 60.
        minMenuWidth = TextUtil.cjkCharWidth(font) * 3;
        if (menuWidth < minMenuWidth) {
            menuWidth = minMenuWidth;
        }
        if (menuWidth > App.screenWidth - 8) {
            menuWidth = App.screenWidth - 8;
        }
        menuWidth += 4;
        if (menuWidth > App.maxWidth - 2) {
            menuWidth = App.maxWidth - 2;
        }
        int panelW = menuWidth + 6;
        int visibleCount = list.size();
        // The height left after the taller of the top and bottom bars and the soft-key bar.
        int availH = App.screenHeights[0] - Math.max(App.topBars[1], App.bottomBars[1]) - skbH;
        boolean scrollable = totalH + skbH > availH;
        int rowsPerPage = availH / (rowStep + 2);
        int displayCount = visibleCount;
        if (scrollable) {
            // A scrolling panel shows one row fewer than fits, and the spare row's height holds
            // the two arrows. With availH 100 and rowStep 16, rowsPerPage is 5 and displayCount 4,
            // so totalH becomes 5*18+4 = 94. The parent's flag 1 tells hitTest that this ring
            // scrolls.
            displayCount = rowsPerPage - 1;
            totalH = (displayCount + 1) * (rowStep + 2) + 4;
            first.parent.flags = 1;
        }
        // With no set position, kind 1 panels are centred and others start at x=1. Any panel that
        // would pass the right edge is then pulled left to fit.
        if (this.kind == 1 && this.savedPosX < 0) {
            this.savedPosX = (App.screenWidth - panelW) / 2;
        }
        else if (this.savedPosX < 0) {
            this.savedPosX = 1;
        }
        if (this.savedPosX + panelW > App.screenWidth - 1) {
            this.savedPosX = (App.screenWidth - panelW) - 1;
        }
        // While the menu is closed in compact mode the panel has no height, so only the tab below
        // is placed, sitting on the soft-key bar.
        if (ComponentPainter.isCompact() && this.state != 1) {
            totalH = 0;
        }
        // An unset position or compact mode puts the panel's bottom on the soft-key bar. An
        // explicit position that would pass the bottom 4-pixel margin is moved up, but not above
        // the taller bar.
        if (this.host.currentScreen().isDocked() && App.deviceType == 2 && this.savedPosY == -1) {
            this.savedPosY = (App.screenHeights[0] - skbH) - totalH;
        }
        else if (this.savedPosY == -1) {
            this.savedPosY = (App.screenHeights[0] - totalH) - skbH;
        }
        else if (ComponentPainter.isCompact()) {
            this.savedPosY = (App.screenHeights[0] - totalH) - skbH;
        }
        else if (this.savedPosY + totalH > App.screenHeights[0] - 4) {
            this.savedPosY = (App.screenHeights[0] - 4) - totalH;
            this.savedPosY = Math.max(this.savedPosY, Math.max(App.topBars[1], App.bottomBars[1]));
        }
        // A 2-pixel drop, then both coordinates are clamped so the panel never starts off screen.
        this.savedPosY += 2;
        if (this.savedPosX < 0) {
            this.savedPosX = 0;
        }
        if (this.savedPosY < 0) {
            this.savedPosY = 0;
        }
        int[] palette = Config.palette;
        // startY and ex keep the panel's origin for the arrows, tab, glow and tip, while savedPosY
        // moves down row by row.
        int startY = this.savedPosY;
        int ex = this.savedPosX;
        int panelY = this.savedPosY;
        int color = active ? palette[28] : palette[38];
        // Glow tints are the frame colour with alpha 0x66 and 0x33 in the top byte.
        int[] tintStrong = {0x66000000 | color};
        int[] tintFaint = {0x33000000 | color};
        if (this.state == 1) {
            ctx.pushClip();
            ctx.gfx.setClip(this.savedPosX, panelY, panelW, this.kind == 0 ? totalH - 2 : totalH);
            ctx.gfx.setColor(active ? palette[26] : palette[30]);
            ctx.gfx.fillRect(this.savedPosX + 1, this.savedPosY + 1, panelW - 2, totalH - 2);
            ctx.gfx.setColor(active ? palette[27] : palette[37]);
            ctx.gfx.drawRect(this.savedPosX + 1, this.savedPosY + 1, panelW - 3, totalH - 3);
            ctx.gfx.setColor(active ? palette[28] : palette[38]);
            ctx.drawFrame(this.savedPosX, this.savedPosY, panelW - 1, totalH - 1);
            int startIdx = 0;
            // Rows start 2 pixels inside the frame.
            this.savedPosY += 2;
            if (scrollable) {
                int arrowX = this.savedPosX + (panelW >> 1);
                int arrowY = this.savedPosY + (rowStep >> 2) + 1;
                ctx.gfx.setColor(active ? palette[33] : palette[34]);
                ctx.gfx.drawLine(arrowX, arrowY, arrowX, arrowY);
                ctx.gfx.drawLine(arrowX - 1, arrowY + 1, arrowX + 1, arrowY + 1);
                ctx.gfx.drawLine(arrowX - 2, arrowY + 2, arrowX + 2, arrowY + 2);
                ctx.gfx.drawLine(arrowX - 3, arrowY + 3, arrowX + 3, arrowY + 3);
                this.savedPosY += (rowStep >> 1) + 1;
                // Keeps the selected row in the last visible slot. With selectedIndex 6 and
                // displayCount 4, rows 3 to 6 are drawn. Rows before startIdx keep x=-1, so they
                // can't be hit.
                startIdx = selectedIndex - (displayCount - 1) > 0 ? selectedIndex - (displayCount - 1) : 0;
            }
            for (int j = startIdx; j < visibleCount; j++) {
                PageEntry item = (PageEntry) list.elementAt(j);
                this.savedPosY++;
                // Stops once a row would reach the bottom arrow band; rows not reached keep x=-1
                // and so are skipped by hitTest.
                if (scrollable && this.savedPosY > startY + totalH - rowStep) {
                    break;
                }
                // These stored bounds are what hitTest reads on the next pointer event.
                item.x = (short) (this.savedPosX + 3);
                item.y = (short) this.savedPosY;
                item.width = (short) menuWidth;
                if (item.kind == -126) {
                    item.height = 1;
                }
                else if (item.kind == -125) {
                    item.height = 15;
                }
                else {
                    item.height = (short) rowStep;
                }
                if (item.kind == -126) {
                    ctx.setColor(active ? palette[31] : palette[39]);
                    ctx.drawLine(item.x, item.y, item.x + item.width - 1, item.y);
                }
                else {
                    boolean isSelected = j == selectedIndex;
                    if (isSelected && item.enabled) {
                        // Records the selected row's top; at the end it becomes savedPosY, so a
                        // submenu panel starts level with this row.
                        panelY = this.savedPosY;
                        ctx.save();
                        ctx.drawTiles(new int[]{palette[29], palette[53], palette[54], palette[55], palette[56]},
                                item.x, item.y, item.width, item.height, true, 0, 5);
                        ctx.restore();
                    }
                    if (!item.enabled) {
                        ctx.setColor(active ? palette[31] : palette[39]);
                    }
                    else if (isSelected) {
                        ctx.setColor(active ? palette[32] : palette[52]);
                    }
                    else {
                        ctx.setColor(active ? palette[33] : palette[34]);
                    }
                    String label = item.label;
                    // The ellipsis limit shrinks by the badge width and the 6-pixel arrow space,
                    // so a long label stops before them.
                    int textLimit = menuWidth;
                    if (this.kind == 1) {
                        String hint;
                        if ((hint = Labels.textFor(item.kind)) != null) {
                            textLimit -= hint.length() * TextUtil.charWidth(font, '国');
                        }
                        if (item.firstChild != null) {
                            textLimit -= 6;
                        }
                    }
                    ctx.drawEllipsis(label, item.x + 2, item.y, textLimit, rowStep, 1, 2, "...", false, 0);
                    String hint;
                    // The badge is right-aligned in the content width, with a fill, a frame, a
                    // highlight line along its top and centred text. Its colour triple depends on
                    // whether the item is disabled, selected or plain.
                    if (this.kind == 1 && (hint = Labels.textFor(item.kind)) != null) {
                        int charW = TextUtil.cjkCharWidth(font);
                        int badgeH = rowStep - 5;
                        int badgeX = this.savedPosX + 3 + menuWidth - hint.length() * charW;
                        int badgeY = this.savedPosY + 3;
                        int[] badgeColors = new int[3];
                        if (!item.enabled) {
                            badgeColors[0] = palette[49];
                            badgeColors[1] = palette[50];
                            badgeColors[2] = palette[51];
                        }
                        else if (isSelected) {
                            badgeColors[0] = palette[46];
                            badgeColors[1] = palette[47];
                            badgeColors[2] = palette[48];
                        }
                        else {
                            badgeColors[0] = palette[43];
                            badgeColors[1] = palette[44];
                            badgeColors[2] = palette[45];
                        }
                        ctx.setColor(badgeColors[0]);
                        ctx.gfx.fillRect(badgeX + 1, badgeY + 1, charW * hint.length() - 2, badgeH - 2);
                        ctx.drawFrame(badgeX, badgeY, charW * hint.length() - 1, badgeH - 1);
                        ctx.setColor(badgeColors[1]);
                        ctx.gfx.drawLine(badgeX + 1, badgeY + 1, badgeX + charW * hint.length() - 2, badgeY + 1);
                        ctx.setColor(badgeColors[2]);
                        ctx.drawString(hint, badgeX, badgeY + 1, charW * hint.length(), badgeH, 2, 2);
                    }
                    if (item.firstChild != null) {
                        // A right-pointing triangle 8 pixels tall, vertically centred in the row,
                        // marks an entry with children.
                        int submenuArrowX = item.x + item.width - 2;
                        int submenuArrowY = this.savedPosY + (rowStep >> 1);
                        ctx.save();
                        int arrowColor = isSelected ? palette[32] : (active ? palette[33] : palette[34]);
                        ctx.setColor(arrowColor);
                        ctx.gfx.fillTriangle(submenuArrowX, submenuArrowY, submenuArrowX - 4, submenuArrowY - 4, submenuArrowX - 4, submenuArrowY + 4);
                        ctx.restore();
                    }
                }
                // Each row takes its own height plus a 1-pixel gap.
                this.savedPosY += item.height + 1;
            }
            if (scrollable) {
                // The down arrow mirrors the up arrow, narrowing downward, and sits a quarter row
                // above the panel's bottom.
                int downArrowX = this.savedPosX + (menuWidth >> 1);
                int downArrowY = startY + totalH - (rowStep >> 2);
                ctx.setColor(active ? palette[33] : palette[34]);
                ctx.gfx.drawLine(downArrowX, downArrowY, downArrowX, downArrowY);
                ctx.gfx.drawLine(downArrowX - 1, downArrowY - 1, downArrowX + 1, downArrowY - 1);
                ctx.gfx.drawLine(downArrowX - 2, downArrowY - 2, downArrowX + 2, downArrowY - 2);
                ctx.gfx.drawLine(downArrowX - 3, downArrowY - 3, downArrowX + 3, downArrowY - 3);
            }
            ctx.popClip();
            // The glow is drawn only with a pointer, non-empty selections and alpha support; the
            // inner pass is the stronger one.
            if (Platform.hasPointer() && !Selections.getInstance().isEmpty() && Platform.supportsAlpha()) {
                ctx.drawGlow(tintStrong, ex - 1, startY - 1, panelW + 2, totalH + 2, 1);
                ctx.drawGlow(tintFaint, ex - 2, startY - 2, panelW + 4, totalH + 4, 4);
            }
        }
        // Compact mode draws a tab above the panel: a left half with a sloped edge holding a round
        // icon, joined to a wider strip. The shared tabItem entry, flagged 18, records the tab
        // bounds so a pointer hit on it is handled like a selectable item.
        if (ComponentPainter.isCompact()) {
            // The tab sits on the panel's top, 4 pixels lower while open. Device types 1 and 4 use
            // the larger sizes, so tabH is 28 there and 15 elsewhere, and tabY = tabBottom - tabH.
            int tabBottom = startY;
            if (this.state == 1) {
                tabBottom += 4;
            }
            boolean roomy = App.deviceType == 1 || App.deviceType == 4;
            int tabPad = roomy ? 20 : 10;
            int tabLabelH = roomy ? 8 : 5;
            int iconSize = roomy ? 11 : 8;
            int tabH = tabPad + tabLabelH;
            int tabY = tabBottom - tabPad - tabLabelH;
            tabItem.flags = 18;
            tabItem.x = (short) ex;
            tabItem.y = (short) tabY;
            tabItem.width = (short) menuWidth;
            tabItem.height = (short) tabH;
            int halfW = panelW / 2;
            ctx.setColor(palette[26]);
            // Row k of the left half runs k pixels further right than the row above, which forms
            // the sloped edge.
            for (int k = 0; k < tabLabelH; k++) {
                ctx.gfx.drawLine(ex + 1, tabY + 1 + k, ex + halfW - 2 + k, tabY + 1 + k);
            }
            ctx.gfx.fillRect(ex + 1, tabY + tabLabelH, panelW - 2, tabPad - 2);
            // palette[28] draws the outer outline and palette[27] an inner highlight one pixel
            // inside; the slope is drawn one pixel per row.
            ctx.gfx.setColor(palette[28]);
            ctx.gfx.drawLine(ex + 1, tabY, ex + halfW - 2, tabY);
            ctx.gfx.drawLine(ex + halfW + tabLabelH - 2, tabY + tabLabelH, ex + panelW - 2, tabY + tabLabelH);
            ctx.gfx.drawLine(ex, tabY + 1, ex, tabY + tabH - 3);
            ctx.gfx.drawLine(ex + panelW - 1, tabY + tabLabelH + 1, ex + panelW - 1, tabY + tabH - 3);
            for (int k = 0; k < tabLabelH; k++) {
                ctx.gfx.drawLine(ex + halfW - 2 + k, tabY + k, ex + halfW - 2 + k, tabY + k);
            }
            ctx.gfx.setColor(palette[27]);
            ctx.gfx.drawLine(ex + 2, tabY + 1, ex + halfW - 3, tabY + 1);
            ctx.gfx.drawLine(ex + halfW + tabLabelH - 2, tabY + tabLabelH + 1, ex + panelW - 3, tabY + tabLabelH + 1);
            ctx.gfx.drawLine(ex + 1, tabY + 1, ex + 1, tabY + tabH - 3);
            ctx.gfx.drawLine(ex + panelW - 2, tabY + tabLabelH + 1, ex + panelW - 2, tabY + tabH - 3);
            for (int k = 0; k < tabLabelH; k++) {
                ctx.gfx.drawLine(ex + halfW - 2 + k, tabY + 1 + k, ex + halfW - 2 + k, tabY + 1 + k);
            }
            // The icon is centred in the left quarter of the panel and filled with rounding value
            // 32 while open and 16 while closed, so its shape follows the open state.
            int iconX = ex + panelW / 4 - iconSize / 2;
            int iconY = tabY + (tabH - iconSize) / 2;
            ctx.gfx.setColor(active ? palette[33] : palette[34]);
            if (this.state == 1) {
                ctx.fillRounded(iconX, iconY, iconSize, iconSize, 32);
            }
            else {
                ctx.fillRounded(iconX, iconY, iconSize, iconSize, 16);
            }
            if (Platform.hasPointer() && !Selections.getInstance().isEmpty() && Platform.supportsAlpha()) {
                ctx.pushClip();
                // The glow is clipped separately to the left half and to the right strip, so it
                // doesn't spill into the notch between them. Three edge passes, the last at alpha
                // 0x19, then shade the slope.
                ctx.gfx.setClip(ex - 2, tabY - 2, halfW + 1, tabH);
                ctx.drawGlow(tintStrong, ex - 1, tabY - 1, halfW + 2, tabH + 2, 1);
                ctx.drawGlow(tintFaint, ex - 2, tabY - 2, halfW + 4, tabH + 4, 4);
                int available = panelW - (halfW + tabLabelH);
                int contentX = ex + halfW + tabLabelH - 4;
                ctx.gfx.setClip(contentX, tabY + tabLabelH - 2, available + 7, tabPad);
                ctx.drawGlow(tintStrong, contentX - 1, tabY + tabLabelH - 1, available + 6, tabPad + 2, 1);
                ctx.drawGlow(tintFaint, contentX - 2, tabY + tabLabelH - 2, available + 8, tabPad + 4, 4);
                ctx.popClip();
                int[] seamHalo = {0x19000000 | color};
                ctx.drawGlowEdge(tintStrong, ex + halfW - 1, tabY, contentX, tabY + tabLabelH - 2);
                ctx.drawGlowEdge(tintFaint, ex + halfW - 1, tabY - 1, contentX, tabY + tabLabelH - 3);
                ctx.drawGlowEdge(seamHalo, ex + halfW, tabY - 1, contentX, tabY + tabLabelH - 4);
            }
        }
        App.tipPanel().paint(ctx, ex, startY, menuWidth + 1, totalH + 1, false);
        // Hands over to the next level: savedPosY becomes the selected row's top and savedPosX
        // moves to menuWidth-2 from here. Since panelW is menuWidth+6, the next panel overlaps
        // this one's right edge by 8 pixels before its own edge fitting.
        this.savedPosY = panelY;
        this.savedPosX += menuWidth - 2;
        list.removeAllElements();
    }

    /**
     * Event types 0, 1 and 2 all hit-test and may change the selection. Only type 2 acts on a miss
     * or a scroll band, or activates a hit.
     */
    public final void handlePointer(int x, int y, int eventType) {
        switch (eventType) {
            case 0:
            case 1:
            case 2: {
                if (this.current != null) {
                    Vector path = new Vector();
                    // For a flag-16 entry, the walk starts from the first sibling of its ring
                    // instead of the entry itself.
                    PageEntry node = this.current.flags == 16 ? this.current.parent.firstChild : this.current;
                    do {
                        path.addElement(node);
                    } while ((node = node.parent) != null && node != this.root);
                    int result = -1;
                    boolean[] seenSelected = {false, false};
                    // Levels are tried from innermost outward and the first non-negative result
                    // wins. seenSelected[0] marks that some level missed first, and
                    // seenSelected[1] marks a hit found in an outer panel after such a miss.
                    while (path.size() != 0) {
                        result = hitTest((PageEntry) path.elementAt(0), x, y);
                        if (!seenSelected[0] && result == -1) {
                            seenSelected[0] = true;
                        }
                        if (result < 0) {
                            path.removeElementAt(0);
                            continue;
                        }
                        if (seenSelected[0]) {
                            seenSelected[1] = true;
                        }
                        break;
                    }
                    path.removeAllElements();
                    // With a pointer platform the hit always counts as outside the innermost
                    // level, so key 318 is the one sent below.
                    if (Platform.hasPointer()) {
                        seenSelected[1] = true;
                    }
                    int[] outcome = {result, seenSelected[1] ? 1 : 0};
                    // A full miss closes the menu. 998 and 999 move up or down as keys 1 and 6 do,
                    // and 1000 activates the entry hitTest just made current, as key 8 does. 1001
                    // and 10001 change nothing beyond the key sent to the host.
                    if (outcome[0] == -1 && eventType == 2) {
                        close();
                        outcome[1] = 1;
                    }
                    else if (outcome[0] == 998 && eventType == 2) {
                        handleKey(1);
                    }
                    else if (outcome[0] == 999 && eventType == 2) {
                        handleKey(6);
                    }
                    else if (outcome[0] == 1000 && eventType == 2) {
                        handleKey(8);
                    }
                    this.host.sendKey(outcome[1] == 0 ? 16 : 318);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns 1000 when an enabled item was hit (and selects it), 1001 for a
     * disabled item, 998/999 for the scroll bands above/below a scrolling
     * list, 10001 for those bands while a submenu is shown, or -1 for a miss.
     */
    private final int hitTest(PageEntry item, int pointerX, int pointerY) {
        if (item == null) {
            return -1;
        }
        int result = -1;
        // Entries flagged 16, 32 or 18 are tested as single rectangles, without scanning their
        // siblings.
        if (item.flags == 16) {
            if (RectUtil.contains(pointerX, pointerY, item.x, item.y, item.width, item.height)) {
                result = 1000;
                this.current = item;
                this.awaitingInput = false;
            }
            return result;
        }
        if (item.flags == 32) {
            if (RectUtil.contains(pointerX, pointerY, item.x, item.y, item.width, item.height)) {
                result = 1001;
            }
            return result;
        }
        if (item.flags == 18) {
            if (RectUtil.contains(pointerX, pointerY, item.x, item.y, item.width, item.height)) {
                result = 1000;
                this.current = item;
                this.awaitingInput = false;
            }
            return result;
        }
        // Otherwise the whole sibling ring of item is scanned in ring order.
        PageEntry first = item.parent.firstChild;
        PageEntry cursor = first;
        boolean scrollable = item.parent.flags == 1;
        boolean inScrollBand = true;
        // Scroll bands are half a line tall, just above the first drawn row and just below the
        // last.
        int scrollBandH = TextUtil.getFontLineHeight(TextUtil.fontSlot) >> 1;
        do {
            // Entries left at x=-1 by clearLayout were not drawn this frame and are skipped.
            if (cursor.x >= 0) {
                if (scrollable) {
                    // Only the first drawn entry checks the band above it, since inScrollBand is
                    // cleared after one drawn entry.
                    if (inScrollBand && pointerY >= cursor.y - scrollBandH && pointerY < cursor.y) {
                        // While a submenu of item is drawn, band hits return 10001, which
                        // handlePointer ignores.
                        if (item.firstChild != null && item.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 998;
                    }
                    // The last drawn entry is the one whose next entry was not drawn; the band
                    // just below it scrolls down.
                    if (cursor.next.x < 0 && pointerY >= cursor.y + cursor.height && pointerY < cursor.y + cursor.height + scrollBandH) {
                        if (item.firstChild != null && item.firstChild.x >= 0) {
                            return 10001;
                        }
                        return 999;
                    }
                    inScrollBand = false;
                }
                if (RectUtil.contains(pointerX, pointerY, cursor.x, cursor.y, cursor.width, cursor.height)) {
                    // A hit on a disabled entry returns 1001 and leaves the selection unchanged.
                    if (cursor.enabled) {
                        result = 1000;
                        this.current = cursor;
                        this.awaitingInput = false;
                        return result;
                    }
                    return 1001;
                }
            }
        } while ((cursor = cursor.next) != first);
        return result;
    }

    /**
     * Key codes: '*' and '#' arrive as 42 and 35. -7 closes and -6 or 8 activates. 1 and 6 move
     * within the ring, 2 goes back and 5 enters a submenu. The early returns below skip the key
     * sent to the host and the repaint at the end.
     */
    public final void handleKey(int key) {
        // With no selection, the only action is to close an open menu.
        if (this.current == null) {
            if (this.state == 1) {
                close();
            }
            return;
        }
        boolean consumed = true;
        if (this.awaitingInput) {
            if (key == 2 || key == 42) {
                navigate(-1);
                this.awaitingInput = false;
            }
            if (-7 == key) {
                close();
                this.awaitingInput = false;
            }
        }
        else if (KeyMapper.isNumericKey(key)) {
            // Outside kind -125 menus, '*' goes back and '#' goes forward; in kind -125 menus they
            // pick items 10 and 11 instead.
            if (this.kind != -125 && (key == 35 || key == 42)) {
                navigate(key == 42 ? -1 : 1);
            }
            else {
                Vector list = visibleItems(this.current);
                // Key '3' (51) gives index 2 in "123456789", the third non-separator sibling; a
                // non-digit key or one past the list size does nothing.
                int index = this.kind == -125 ? keyChars.indexOf(key) : "123456789".indexOf(key);
                if (index == -1 || index >= list.size()) {
                    return;
                }
                PageEntry picked = (PageEntry) list.elementAt(index);
                if (!picked.enabled) {
                    return;
                }
                this.current = picked;
                // Kind -125 menus close and hand the entry's id straight to the current screen.
                if (this.kind == -125) {
                    close();
                    this.host.currentScreen().activate(this.current.id);
                }
                else {
                    byte itemKind = this.current.kind;
                    // A leaf closes the menu, refreshes the compact view and sends its command; an
                    // entry with children opens its submenu.
                    if (this.current.firstChild == null) {
                        close();
                        if (ComponentPainter.isCompact()) {
                            this.host.currentScreen().refreshView();
                        }
                        sendCommand(itemKind, (byte) this.current.id);
                    }
                    else {
                        navigate(1);
                    }
                }
                list.removeAllElements();
            }
        }
        else {
            switch (key) {
                case -7:
                    close();
                    break;
                case -6:
                case 8:
                    // A disabled selection makes the activate keys do nothing.
                    if (this.current == null || !this.current.enabled) {
                        break;
                    }
                    if (this.kind == -125) {
                        close();
                        this.host.currentScreen().runCommand(this.current.id, new int[1]);
                        break;
                    }
                    byte itemKind = this.current.kind;
                    // A flag-16 entry acts as a back step instead of a command.
                    if (this.current.flags == 16) {
                        navigate(-1);
                    }
                    else if (this.current.firstChild == null) {
                        close();
                        if (ComponentPainter.isCompact()) {
                            this.host.currentScreen().refreshView();
                        }
                        // A kind -128 leaf closes the menu without sending a command.
                        if (itemKind != -128) {
                            sendCommand(itemKind, (byte) this.current.id);
                            // A one-time usage tip, only for kind 0 menus outside the first run.
                            // The item kind is looked up in the keys table for the current layout,
                            // and the same index picks the message id. In the numeric layout, kind
                            // 14 is index 3, so message 482 is shown.
                            if (this.kind == 0 && !Labels.isFirstRun() && this.tipPending) {
                                int[] keys;
                                int[] labelIds;
                                if (Labels.isNumericLayout()) {
                                    keys = new int[]{1, 11, 12, 14, 23, 28, 21};
                                    labelIds = new int[]{481, 483, 484, 482, 485, 486, 487};
                                }
                                else {
                                    keys = new int[]{1, 11, 12, 14, 23, 21, 4, 28, 13};
                                    labelIds = new int[]{472, 473, 474, 475, 476, 477, 478, 479, 480};
                                }
                                boolean found = false;
                                int tipIndex = -1;
                                int ki = 0;
                                while (true) {
                                    if (ki >= keys.length) {
                                        break;
                                    }
                                    if (itemKind == keys[ki]) {
                                        found = true;
                                        tipIndex = ki;
                                        break;
                                    }
                                    ki++;
                                }
                                if (found) {
                                    this.host.showMessage(Messages.get(labelIds[tipIndex]));
                                    this.tipPending = false;
                                }
                            }
                        }
                    }
                    else {
                        navigate(1);
                    }
                    break;
                case 1:
                    // Moves and submenu entry leave consumed false, so key 318 goes out only under
                    // the pointer-and-selection condition.
                    moveSelection(-1);
                    consumed = false;
                    break;
                case 2:
                    navigate(-1);
                    break;
                case 5:
                    navigate(1);
                    consumed = false;
                    break;
                case 6:
                    moveSelection(1);
                    consumed = false;
                    break;
                default:
                    break;
            }
        }
        // Key 318 is sent when the key was consumed, or when a pointer is present with selections.
        // A repaint is requested either way.
        if (consumed || Platform.hasPointer() && !Selections.getInstance().isEmpty()) {
            this.host.sendKey(318);
        }
        this.host.repaint();
    }

    /**
     * Menus with kind 0 or more send the item kind and id; negative kinds send the menu kind and
     * item kind, and the id is not passed.
     */
    private void sendCommand(byte itemKind, byte itemId) {
        if (this.kind >= 0) {
            this.host.sendCommand(itemKind, itemId, null);
            return;
        }
        this.host.sendCommand(this.kind, itemKind, null);
    }

    /**
     * Only -1 and +1 act. +1 enters the first child and recomputes enabled states; on a leaf, a
     * kind 0 menu closes and sends 318. Key 16 follows every +1 call made with a selection. -1
     * steps to the parent, or closes and sends 318 when the parent is the root.
     */
    private void navigate(int direction) {
        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }
        if (direction == 1) {
            if (this.current.firstChild != null) {
                this.current = this.current.firstChild;
                updateEnabled();
            }
            else if (this.kind == 0 && this.current.firstChild == null) {
                close();
                this.host.sendKey(318);
            }
            this.host.sendKey(16);
            return;
        }
        // A null parent occurs only after clearAll has unlinked the entry, and then nothing
        // happens.
        if (direction == -1 && this.current.parent != null) {
            if (this.current.parent != this.root) {
                this.current = this.current.parent;
                return;
            }
            close();
            this.host.sendKey(318);
        }
    }

    private void moveSelection(int direction) {
        if (this.awaitingInput) {
            return;
        }
        if (direction != -1 && direction != 1 || this.current == null) {
            return;
        }
        // Steps round the ring until an enabled entry is reached, which skips separators. If only
        // current is enabled, the walk comes back to it.
        do {
            if (direction == 1) {
                this.current = this.current.next;
            }
            else if (direction == -1) {
                this.current = this.current.previous;
            }
        } while (!this.current.enabled);
        this.host.sendKey(16);
    }

    /**
     * Needs a prior open, since manager is dereferenced here. Kind 1 menus drop all entries on
     * close. clearAll's own close call is not repeated because state is already 0 here.
     */
    public final void close() {
        this.state = 0;
        this.manager.setCommands(this.savedFirst, this.savedSecond);
        // Ownership is released only if this menu holds it, so another owner set meanwhile is
        // kept.
        if (this.manager.owner == this) {
            this.manager.owner = null;
        }
        this.manager = null;
        this.posY = -1;
        this.posX = -1;
        if (this.kind == 1) {
            clearAll();
        }
    }

    /**
     * The panel's own commands are saved before being replaced by the host's left and right keys.
     * updateEnabled may then move the selection to the first enabled top-level entry.
     */
    public final void open(ComponentPainter panel) {
        this.manager = panel;
        this.current = this.root.firstChild;
        this.savedFirst = panel.leftCommand();
        this.savedSecond = panel.rightCommand();
        this.state = 1;
        panel.setCommands(this.host.leftKey, this.host.rightKey);
        updateEnabled();
    }

    /**
     * Recurses into children and then along the sibling ring until it wraps to firstChild. The
     * root has no next entry, so only its children are walked from there.
     */
    private final void clearLayout(PageEntry item) {
        if (item == null) {
            return;
        }
        if (item.firstChild != null) {
            clearLayout(item.firstChild);
        }
        if (item.next != null && item.next != item.parent.firstChild) {
            clearLayout(item.next);
        }
        item.width = -1;
        item.height = -1;
        item.y = -1;
        item.x = -1;
    }

    /**
     * Unlinks every recorded entry and empties the root, so the next insertItem starts a new tree.
     */
    public final void clearAll() {
        if (this.state == 1) {
            close();
        }
        for (int i = 0; i < this.items.size(); i++) {
            PageEntry item = (PageEntry) this.items.elementAt(i);
            item.label = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }
        this.items.removeAllElements();
        this.root.firstChild = null;
        this.state = 0;
    }

    /**
     * Builds the siblings of item in ring order from firstChild, leaving out separators; numeric
     * keys index into this list.
     */
    private static Vector visibleItems(PageEntry item) {
        Vector list = new Vector(10);
        PageEntry cursor = item.parent.firstChild;
        do {
            if (cursor.kind != -126) {
                list.addElement(cursor);
            }
        } while ((cursor = cursor.next) != item.parent.firstChild);
        return list;
    }

    /**
     * Enable rules are chosen by the menu kind. 0 and 1 use updateState on the item kind, and -125
     * uses updateState on the entry's icon id. -126 defers to the host's updater, and -122, -121
     * and -120 test download, file-browser and list state. Other kinds leave entries as they are.
     * The selection then moves to the first enabled entry.
     */
    private final void updateEnabled() {
        Vector list = visibleItems(this.current);
        HtmlWriter active = this.manager.currentPage();
        for (int i = 0; i < list.size(); i++) {
            PageEntry e = (PageEntry) list.elementAt(i);
            switch (this.kind) {
                case -126:
                    this.host.itemUpdater().update(e);
                    break;
                case -125:
                    e.enabled = true;
                    updateState(e, active, Labels.iconFor(e.id));
                    break;
                case -122: {
                    e.enabled = true;
                    ResourceItem selectedItem = DownloadManager.instance.getSelected();
                    // -2 stands for no selected download, so status checks also fail when nothing
                    // is selected.
                    byte status = -2;
                    if (selectedItem != null) {
                        status = selectedItem.state;
                    }
                    switch (e.kind) {
                        case 1:
                        case 3:
                            if (selectedItem == null) {
                                e.enabled = false;
                            }
                            break;
                        case 10:
                            if (selectedItem == null || status == 1 || status == 3) {
                                e.enabled = false;
                            }
                            break;
                        case 11:
                            if (selectedItem == null || status == -1 || status == 0) {
                                e.enabled = false;
                            }
                            break;
                        case 13:
                            if (selectedItem == null) {
                                e.enabled = false;
                            }
                            break;
                        case 14:
                            if (!DownloadManager.hasItemsOfType(DownloadManager.listMode)) {
                                e.enabled = false;
                            }
                            break;
                        case 17:
                        case 18:
                            if (!DownloadManager.hasItemsOfType(1)) {
                                e.enabled = false;
                            }
                            break;
                        case 32:
                        case 33:
                            if (selectedItem == null || status == -1 || status == 0) {
                                e.enabled = false;
                            }
                            break;
                        case 34:
                            // Enabled only when the status is 2 and the item is a uct item, an
                            // image name or the platform is low on memory. With no selection the
                            // status is -2, so the check stops before fileName is read.
                            if (status != 2 || !DownloadManager.instance.isUctItem((ResourceItem) null)
                                    && !DownloadManager.isImageName(selectedItem.fileName) && !Platform.isLowMemory()) {
                                e.enabled = false;
                            }
                            break;
                        case 63:
                            // Needs Settings.mode 1 and a selected path that App allows.
                            if (Settings.mode != 1) {
                                e.enabled = false;
                            }
                            if (!App.isAllowed(DownloadManager.instance.getSelectedPath())) {
                                e.enabled = false;
                            }
                            break;
                        case 64:
                            if (this.manager.isBusy() || this.manager.historyIndex(-1) == -1) {
                                e.enabled = false;
                            }
                            break;
                        case 65:
                        case 68:
                            if (selectedItem == null) {
                                e.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case -121: {
                    e.enabled = true;
                    switch (e.kind) {
                        case 0:
                        case 24:
                        case 25:
                        case 102:
                            if (!((FileBrowser) this.host.currentScreen().content).canWrite()) {
                                e.enabled = false;
                            }
                            break;
                        case 3:
                            if (!((FileBrowser) this.host.currentScreen().content).hasNewName()) {
                                e.enabled = false;
                            }
                            break;
                        case 21:
                        case 23:
                            if (!((FileBrowser) this.host.currentScreen().content).canDelete()) {
                                e.enabled = false;
                            }
                            break;
                        case 103: {
                            // Disabled when the current page has no data or Blob.find finds no
                            // match in it.
                            HtmlWriter page = this.host.currentScreen().painter.currentPage();
                            byte[] data = (byte[]) page.getData();
                            if (data == null) {
                                e.enabled = false;
                            }
                            if (Blob.find(page.key, data, 2) == null) {
                                e.enabled = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case -120: {
                    e.enabled = true;
                    PageEntry focused = null;
                    // A focused entry with bit 2 set counts as no focus for the rules below.
                    if (active.owner instanceof VectorUtil && (focused = ((VectorUtil) active.owner).current()) != null
                            && BitUtil.hasBit(focused.flags, 2)) {
                        focused = null;
                    }
                    switch (e.kind) {
                        case 2:
                        case 13:
                            if (focused == null || VectorUtil.neighbor(focused, -1) == null) {
                                e.enabled = false;
                            }
                            break;
                        case 3:
                        case 14:
                            if (focused == null || VectorUtil.neighbor(focused, 1) == null) {
                                e.enabled = false;
                            }
                            break;
                        case 4:
                            if (VectorUtil.entries.size() < 2) {
                                e.enabled = false;
                            }
                            break;
                        case 6:
                            if (focused == null || BitUtil.hasBit(focused.flags, 1)) {
                                e.enabled = false;
                            }
                            break;
                        case 7:
                            if (this.manager.isBusy() || this.manager.historyIndex(-1) == -1) {
                                e.enabled = false;
                            }
                            break;
                        case 11:
                        case 12:
                        case 15:
                            if (focused == null) {
                                e.enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 0:
                case 1:
                    updateState(e, active, -1);
                    break;
                default:
                    break;
            }
        }
        // Moves the selection to the first enabled entry; if there is none, current stays where it
        // was.
        int nextIndex = 0;
        while (nextIndex < list.size()) {
            if (((PageEntry) list.elementAt(nextIndex)).enabled) {
                this.current = (PageEntry) list.elementAt(nextIndex);
                break;
            }
            nextIndex++;
        }
        // True only when the search ran past the end without finding an enabled entry.
        this.awaitingInput = nextIndex == list.size();
        list.removeAllElements();
    }

    /**
     * Each entry starts enabled. A case that returns keeps it enabled, and a case that breaks
     * reaches the final line and disables it. route -1 means use the entry's own kind.
     */
    private final void updateState(PageEntry item, HtmlWriter ren, int route) {
        item.enabled = true;
        // The tag at the current layout index; only route 47 reads it, needing tag code 14.
        byte[] data = HtmlWriter.childTag(ren.layout, ren.index);
        if (route == -1) {
            route = item.kind;
        }
        switch (route) {
            case -127:
            case -103:
            case 0:
            case 1:
            case 5:
            case 23:
            case 33:
            case 34:
            case 38:
            case 66:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 98:
            case 102:
            case 122:
                return;
            // Enabled only for pages whose url starts with "ext:lp:".
            case -12:
                if (ren.url != null && ren.url.startsWith("ext:lp:")) {
                    break;
                }
                return;
            case 8:
                if (SaveManager.records.size() > 0 && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 9:
                if (ren.url != null && !UrlEncoder.isBrowserPage(ren.url) && !StringUtil.isEmpty(Settings.labels[2])) {
                    return;
                }
                item.enabled = false;
                return;
            // Needs the manager idle and unlocked, plus a target or a forward history entry.
            case App.CMD_FORWARD:
                if (!this.manager.isBusy() && (ren.target != null || this.manager.historyIndex(1) != -1) && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case App.CMD_BACK:
                if (!this.manager.isBusy() && this.manager.historyIndex(-1) != -1 && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case App.CMD_SUBMIT:
                if (!this.manager.isBusy() && ren != null && ren.form != null && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 21:
            case 22:
                // Disabled when the host has only one screen.
                if (this.host.screens.size() <= 1) {
                    break;
                }
                return;
            case 24:
                if (this.host.screens.size() <= 1) {
                    break;
                }
                return;
            case 25:
                if (this.host.screens.size() <= 1) {
                    break;
                }
                return;
            // A locked manager disables this; otherwise it uses the same title rule as 28.
            case 91:
                if (this.manager.isLocked()) {
                    item.enabled = false;
                    return;
                }
                // falls through
            case 28: {
                String title;
                // Needs a non-empty title that UrlEncoder.isNumeric accepts.
                if ((title = ren.getTitle()) == null || !UrlEncoder.isNumeric(title) || title.length() == 0) {
                    item.enabled = false;
                }
                return;
            }
            case 36:
                // Needs a layout position, an unlocked manager and a non-empty findAll result.
                // When the first found tag fails the text-tag and mode checks, it stays enabled
                // only if its laid-out width is over App.maxWidth.
                if (ren != null && ren.layout != null && ren.index != -1 && !this.manager.isLocked()) {
                    Vector v;
                    if ((v = ren.findAll(ren.layout, ren.index)) != null && v.size() > 0) {
                        byte[] sym = (byte[]) ((Object[]) v.elementAt(0))[0];
                        if (!HtmlWriter.isTextTag(sym[0]) || ren.hasFlag(3) || Config.selectionMode == 0
                                || !ren.isStrict() && this.manager.isLocked()) {
                            Widget widget = ren.layout;
                            int nameIndex = ren.layout.indexOfChild(sym);
                            if (widget.widths[nameIndex] <= App.maxWidth) {
                                item.enabled = false;
                            }
                        }
                        return;
                    }
                    item.enabled = false;
                    return;
                }
                item.enabled = false;
                return;
            case 47:
                if (ren != null && ren.layout != null && ren.index != -1 && data[0] == 14 && !this.manager.isLocked()
                        && !ren.hasFlag(14) && ren.isTargetable(ren.layout, ren.index)) {
                    return;
                }
                item.enabled = false;
                return;
            case 48:
                if (ren.url != null && ren.layout != null && ren.index != -1 && !UrlEncoder.isBrowserPage(ren.url)
                        && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 56:
                // Disabled while Config.layoutMode already equals 2, or when locked; 57 and 58 do
                // the same for 1 and 0.
                if (Config.layoutMode != 2 && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 57:
                if (Config.layoutMode != 1 && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 58:
                if (Config.layoutMode != 0 && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            case 61:
            case 65:
                // Needs a selection mode, an unlocked manager and a targetable position whose tag
                // is code 14 and focusable.
                if (Config.selectionMode != 0 && ren != null && ren.layout != null && ren.index != -1
                        && !this.manager.isLocked() && ren.isTargetable(ren.layout, ren.index)) {
                    if (HtmlWriter.childTag(ren.layout, ren.index)[0] == 14 && ren.isFocusable(ren.layout, ren.index)) {
                        return;
                    }
                    item.enabled = false;
                    return;
                }
                item.enabled = false;
                return;
            case App.CMD_SAVE_PAGE: {
                String u;
                if ((u = ren.url) != null && !UrlEncoder.isHidden(u) && !this.manager.isLocked()) {
                    return;
                }
                item.enabled = false;
                return;
            }
            case 67:
                // Disabled when Config.displayMode is 0; 68 does the same for 1, and 75 to 79 for
                // sortMode 0 to 4.
                if (Config.displayMode == 0) {
                    break;
                }
                return;
            case 68:
                if (Config.displayMode == 1) {
                    break;
                }
                return;
            case 75:
                if (Config.sortMode == 0) {
                    break;
                }
                return;
            case 76:
                if (Config.sortMode == 1) {
                    break;
                }
                return;
            case 77:
                if (Config.sortMode == 2) {
                    break;
                }
                return;
            case 78:
                if (Config.sortMode == 3) {
                    break;
                }
                return;
            case 79:
                if (Config.sortMode == 4) {
                    break;
                }
                return;
            case 89:
                if (Selections.getInstance().hasAny() && !this.manager.isLocked() && this.manager.hasLink(false)) {
                    return;
                }
                item.enabled = false;
                return;
            default:
                // Any other route stays enabled only while the manager is unlocked and has a link.
                if (!this.manager.isLocked() && this.manager.hasLink(false)) {
                    return;
                }
                break;
        }
        item.enabled = false;
    }
}
