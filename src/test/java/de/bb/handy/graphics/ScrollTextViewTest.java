/*
 * Checks ScrollTextView's wrapping, paragraphs, clearing and scrolling by comparing its painted
 * pixels with views or strings drawn by hand. Each test builds a reference image in the expected
 * layout and compares whole images, or only the band of the first text line.
 */
package de.bb.handy.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bb.handy.graphics.font.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScrollTextViewTest {

    private final BitmapFont font = Lcdui.font();

    @Test
    public void addWrappedTextBreaksLinesAtTheCharLimit() {
        // width 90 with 5-pixel spaces: (90 - 20) / 5 - 5 = 9 chars per line
        Image wrappedImage = Lcdui.black(240, 120);
        ScrollTextView wrapped = new ScrollTextView(font, font, wrappedImage.getGraphics());
        // The reference view holds the three lines the wrapped text must break into.
        wrapped.addWrappedText(1, "aaaa bbbb cccc dd", 90);
        Image linesImage = Lcdui.black(240, 120);
        ScrollTextView lines = new ScrollTextView(font, font, linesImage.getGraphics());
        lines.addLine(1, "aaaa");
        lines.addLine(1, "bbbb");
        lines.addLine(1, "cccc dd");

        wrapped.paint();
        lines.paint();
        assertArrayEquals(Lcdui.pixels(linesImage), Lcdui.pixels(wrappedImage));
    }

    @Test
    public void eachParagraphStartsANewLine() {
        Image wrappedImage = Lcdui.black(240, 120);
        ScrollTextView wrapped = new ScrollTextView(font, font, wrappedImage.getGraphics());
        // The tab acts as a paragraph break, so the text must paint as the two lines "aa bb" and
        // "cc".
        wrapped.setText("aa bb\tcc");
        assertArrayEquals(Lcdui.pixels(painted("aa bb", "cc")), Lcdui.pixels(painted(wrapped, wrappedImage)));
    }

    @Test
    public void clearedViewLaysOutNewLinesAsAFreshOne() {
        Image image = Lcdui.black(240, 120);
        ScrollTextView view = new ScrollTextView(font, font, image.getGraphics());
        view.addImageLine(Lcdui.black(100, 40), "x");
        // After clearing, the image line must leave no trace, so "aa" lands where a fresh view
        // puts its first line.
        view.clear();
        view.addLine(1, "aa");
        assertArrayEquals(Lcdui.pixels(painted("aa")), Lcdui.pixels(painted(view, image)));
    }

    @Test
    public void paintAtTheTopDrawsAsManyLinesAsScrolledDown() {
        Image image = Lcdui.black(240, 200);
        ScrollTextView view = new ScrollTextView(font, font, image.getGraphics(), 10, 40);
        for (int i = 0; i < 8; i++) {
            view.addLine(1, "a");
        }
        // The test expects the same image at the top as after scrolling down by one line height.
        int[] top = Lcdui.pixels(painted(view, image));
        view.scroll(font.getHeight());
        assertArrayEquals(top, Lcdui.pixels(painted(view, image)));
    }

    @Test
    public void scrollMovesTheTopLineAndStopsAtTheEnds() {
        Image image = Lcdui.black(240, 60);
        // fixed view: text from y 10, 40 pixels high; line i holds i + 1 chars
        ScrollTextView view = new ScrollTextView(font, font, image.getGraphics(), 10, 40);
        // Eight lines, from "a" to "aaaaaaaa", so the line on top shows the scroll position.
        for (String line = "a"; line.length() <= 8; line += "a") {
            view.addLine(1, line);
        }
        assertFalse(view.isScrolledToEnd());

        view.scroll(font.getHeight());
        assertArrayEquals(topLine("aa", view.contentX), topLine(view, image));
        // Scrolling far past either end stops there. At the end the sixth line, "aaaaaa", is on
        // top, and after scrolling far back up the first line is.
        view.scroll(1000);
        assertTrue(view.isScrolledToEnd());
        assertArrayEquals(topLine("aaaaaa", view.contentX), topLine(view, image));
        view.scroll(-1000);
        assertArrayEquals(topLine("a", view.contentX), topLine(view, image));
    }

    private Image painted(String... lines) {
        Image image = Lcdui.black(240, 120);
        ScrollTextView view = new ScrollTextView(font, font, image.getGraphics());
        for (String line : lines) {
            view.addLine(1, line);
        }
        return painted(view, image);
    }

    private int[] topLine(ScrollTextView view, Image image) {
        return band(painted(view, image));
    }

    /**
     * Blacks out the whole image before painting, so pixels from an earlier paint of the same
     * image do not remain.
     */
    private Image painted(ScrollTextView view, Image image) {
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        view.paint();
        return image;
    }

    /**
     * Reference for the top line: the text drawn at the view's contentX and at y 10, where the
     * fixed view starts its text.
     */
    private int[] topLine(String text, int x) {
        Image image = Lcdui.black(240, 60);
        font.drawString(image.getGraphics(), text, x, 10, Graphics.TOP | Graphics.LEFT);
        return band(image);
    }

    /**
     * Copies the rows from y 10 down by one font height, across the full width, which is the first
     * text line of the fixed view.
     */
    private int[] band(Image image) {
        int[] rgb = new int[image.getWidth() * font.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 10, image.getWidth(), font.getHeight());
        return rgb;
    }
}
