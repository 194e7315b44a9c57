package unnamed;

/**
 * A soft key painted by the view (not an lcdui Command).
 */
public class Command2 {

    public String label;
    /**
     * ComponentPainter tells commands apart by reference, not by id.
     */
    public short id;

    public Command2(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
