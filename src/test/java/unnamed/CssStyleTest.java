package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class CssStyleTest {

    // A declaration list goes through the CSS tokenizer into property values and their types.
    @Test
    public void parsesDeclarationList() {
        CssStyle style = new CssStyle();
        // A shorthand such as border-bottom or font sets several properties from one declaration.
        style.setProperty(null, "vertical-align:middle; border-bottom: 1px solid #ff0000; font: 700 12px serif");
        assertEquals(115, style.getValue(60));
        assertEquals(0xFFFF0000, style.getValue(28));
        // 1px is stored x 1000.
        assertEquals(1000, style.getValue(32));
        assertEquals(9, style.getType(32));
        assertEquals(29, style.getValue(36));
        // a numeric font weight, x 1000 like every number
        assertEquals(700000, style.getValue(10));
    }

    // !important in a sheet beats a more specific rule: em over #e1 for <em id="e1">.
    @Test
    public void importantBeatsMoreSpecificRule() {
        CssRuleTree sheet = new CssRuleTree().parse("http://127.0.0.1/a.css",
                "em { color: #0000ff !important } #e1 { color: #00ff00 }", 0);
        CssStyle s = CssLayoutTest.cascade(sheet, null, new Vector[2], "em", CssLayoutTest.atts("e1", null));
        // The !important rule wins even though #e1 is more specific.
        assertEquals(0xFF0000FF, s.getValue(4));
    }
}
