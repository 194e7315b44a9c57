package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that paints through Graphics2 and passes key presses to handleKey.
 */
public abstract class BaseCanvas extends Canvas {

    protected void paint(Graphics g) {
        // Each paint wraps g in a new Graphics2, so nothing drawn through it outlasts the frame.
        paintFrame(new Graphics2(g));
    }

    protected void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void requestRepaint() {
        repaint();
    }

    protected abstract void paintFrame(Graphics2 g);

    protected abstract void handleKey(int keyCode);
}
