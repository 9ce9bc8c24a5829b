package de.bb.handy.graphics;

import static org.junit.Assert.assertEquals;

import de.bb.handy.graphics.font.BitmapFont;

import org.junit.Test;

public class GraphicsUtilTest {

    @Test
    public void wrapTextCutsOnlyUntilTheTextFits() {
        BitmapFont font = Lcdui.font();
        // 'm' is 7 wide and the marker ';' 8: seven m and the marker take 57 of 60 pixels
        assertEquals("mmmmmmm;", GraphicsUtil.wrapText("mmmmmmmmmm", font, 60));
        assertEquals("mmmm", GraphicsUtil.wrapText("mmmm", font, 60));
    }
}
