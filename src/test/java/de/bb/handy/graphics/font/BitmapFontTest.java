/*
 * Checks BitmapFont's char widths, its mapping of German umlauts and ß onto ASCII slots, and where
 * drawWrapped breaks lines.
 */
package de.bb.handy.graphics.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.bb.handy.graphics.Lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    private final BitmapFont font = Lcdui.font();

    @Test
    public void umlautsMeasureAsTheSlotsTheyAreMappedTo() {
        // Each of Ä Ö Ü ä ö ü ß must measure the same as the char at the same position in the
        // first string.
        assertEquals(font.stringWidth("[\\]^_`\u007f"), font.stringWidth("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df"));
        assertEquals(8 + 8 + 8 + 6 + 5 + 5 + 6, font.stringWidth("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df"));
    }

    @Test
    public void stringWidthSumsTheCharWidths() {
        assertEquals(7 + 6 + 3 + 3 + 5 + 5 + 7, font.stringWidth("Hallo W"));
    }

    @Test
    public void drawWrappedStartsANewLineBeforeTheWordThatPassesMaxWidth() {
        // fits is the exact width at which "Cc" still ends the first line; one pixel less must
        // move it to a second line.
        int fits = font.stringWidth("Aa Bb ") + font.stringWidth("Cc");
        assertArrayEquals(lines(new String[] {"Aa Bb Cc "}), wrapped("Aa Bb Cc", fits));
        assertArrayEquals(lines(new String[] {"Aa Bb ", "Cc "}), wrapped("Aa Bb Cc", fits - 1));
    }

    private int[] wrapped(String text, int maxWidth) {
        Image image = Lcdui.black(120, 40);
        font.drawWrapped(image.getGraphics(), text, 2, 2, Graphics.TOP | Graphics.LEFT, maxWidth);
        return Lcdui.pixels(image);
    }

    private int[] lines(String[] lines) {
        Image image = Lcdui.black(120, 40);
        for (int i = 0; i < lines.length; i++) {
            // Reference lines are drawn one font height plus one pixel apart, the spacing the
            // wrapped output must match.
            font.drawString(image.getGraphics(), lines[i], 2, 2 + (font.getHeight() + 1) * i, Graphics.TOP | Graphics.LEFT);
        }
        return Lcdui.pixels(image);
    }
}
