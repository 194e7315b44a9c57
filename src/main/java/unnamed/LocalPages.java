package unnamed;

/**
 * Built-in "ext:lp:" pages. Their fragments and addresses are not in the code, so render adds
 * nothing and the type-60 nodes it would add (clicked and painted here) never occur.
 */
public final class LocalPages {
    // The addresses of the local pages; [3] is the target of item 63. Their values are not in
    // the code.
    public static String[] urls = new String[4];

    // Adds the fragment called name to the page being built.
    public final void render(HtmlWriter page, String name, App app) {
    }

    // FIRE on a type-60 node of a local page.
    public final void click(HtmlWriter page, byte[] tag, Object data) {
    }

    // Paints a type-60 node of a local page.
    public final void paint(Graphics2 g, HtmlWriter page, byte[] tag, int[] rect, Object data) {
    }
}
