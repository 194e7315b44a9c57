package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Maps raw key codes to the codes the views use.
 */
public class KeyMapper {

    // A canvas used only to ask the device for game actions.
    private static Canvas probe;

    // Game actions become 1, 6, 2, 5, 8 (UP, DOWN, LEFT, RIGHT, FIRE); the soft keys (-6, -7),
    // clear (-8), digits, '*' and '#' stay as they are.
    public static int mapKey(int keyCode) {
        // Checked before getGameAction, so a device that maps '2' to UP still gets the digit '2'.
        if (isNumericKey(keyCode) || keyCode == -6 || keyCode == -7 || keyCode == -8) {
            return keyCode;
        }
        int action = 0;
        try {
            // Created once, on first use; getGameAction needs a Canvas instance.
            if (probe == null) {
                probe = new Canvas() {
                    protected void paint(Graphics g) {
                    }
                };
            }
            action = probe.getGameAction(keyCode);
        } catch (Throwable t) {
        }
        // A throw above leaves action 0, which falls to default and keeps the raw code.
        switch (action) {
        case Canvas.UP:
        case Canvas.DOWN:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.FIRE:
            return action;
        default:
            return keyCode;
        }
    }

    public static boolean isNumericKey(int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }
}
