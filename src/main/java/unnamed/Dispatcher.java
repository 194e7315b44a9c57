package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the action of a page element once: Widget asks consume() before dispatching, so an
 * element shown again does not repeat its action.
 */
public final class Dispatcher {
    /**
     * Built lazily on the first get(); get() is synchronized, so there is only ever one instance.
     */
    private static Dispatcher instance;

    // Widget -> Vector of the handled child indexes (Integer)
    private final Hashtable handled = new Hashtable();

    public static synchronized Dispatcher get() {
        if (instance == null)
            instance = new Dispatcher();
        return instance;
    }

    // True if the element was handled before; otherwise marks it handled and returns false
    public synchronized boolean consume(Widget w, int index) {
        Vector v = (Vector) handled.get(w);
        if (v == null) {
            v = new Vector();
            handled.put(w, v);
        }
        // Boxed so that Vector.contains compares indexes by value through equals.
        Integer key = new Integer(index);
        if (v.contains(key))
            return true;
        v.addElement(key);
        return false;
    }

    // Packs an event's parts {writer, widget, index} with the time it was raised
    public static Object[] wrap(Object[] parts) {
        return new Object[] { parts, new Long(System.currentTimeMillis()) };
    }

    // Hands the action to the app as a browser command, with the event as its argument
    public void dispatch(Object[] event, int action) {
        // The action is cast to byte, so values outside -128..127 wrap: 200 becomes -56.
        App.getInstance().sendCommand((byte) action, (byte) 0, event);
    }
}
