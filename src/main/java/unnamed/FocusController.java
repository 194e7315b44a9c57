package unnamed;

import java.util.Vector;

/**
 * Focus changes of a page (HtmlWriter.controller) and the objects that registered with it.
 */
final class FocusController {
    private final HtmlWriter writer;
    // Objects that act on this page, such as the upload manager
    final Vector handlers = new Vector();

    FocusController(HtmlWriter writer) {
        this.writer = writer;
    }

    /**
     * Vector.contains compares with equals, so each handler is kept once.
     */
    public void register(Object handler) {
        if (!handlers.contains(handler))
            handlers.addElement(handler);
    }

    // mode 0 = while building: an index that cannot take the focus moves it to the first
    // focusable element; mode 2 = after a removal: the index is taken as given (-1 = none)
    public void setFocus(Widget w, int index, int mode) {
        // Any mode other than 0 sets the given index directly, not only mode 2.
        if (mode == 0 && !writer.isFocusable(w, index))
            writer.focusNth(0);
        else
            writer.setFocus(w, index);
    }
}
