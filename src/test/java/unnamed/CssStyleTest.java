package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CssStyleTest {

    // A declaration list goes through the CSS tokenizer into property values and their types.
    @Test
    public void parsesDeclarationList() {
        CssStyle style = new CssStyle();
        style.setProperty(null, "vertical-align:middle; border-bottom: 1px solid #ff0000");
        assertEquals(115, style.getValue(60));
        assertEquals(0xFFFF0000, style.getValue(28));
        assertEquals(1000, style.getValue(32));
        assertEquals(9, style.getType(32));
        assertEquals(29, style.getValue(36));
    }
}
