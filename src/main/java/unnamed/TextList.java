/*
 * An lcdui List fixed to IMPLICIT mode, built from its title.
 */
package unnamed;

import javax.microedition.lcdui.List;

public class TextList extends List {

    public TextList(String title) {
        super(title, List.IMPLICIT);
    }
}
