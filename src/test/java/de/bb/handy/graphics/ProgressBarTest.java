/*
 * Checks that ProgressBar fills its track in proportion to progress over the maximum, from either
 * side.
 */
package de.bb.handy.graphics;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ProgressBarTest {

    /** The columns of the top row drawn in the bar colour of scheme 1, as "first..last". */
    private static String filled(boolean leftToRight, int progress) {
        Image image = Lcdui.black(120, 4);
        ProgressBar bar = new ProgressBar(image.getGraphics());
        // track from x 10 to 109, maximum 4
        bar.configure(1, 10, 0, 100, 4, 4);
        bar.setLeftToRight(leftToRight);
        bar.setProgress(progress);
        bar.draw();
        int[] row = new int[120];
        image.getRGB(row, 0, 120, 0, 0, 120, 1);
        // Both stay -1 when no pixel has the bar colour, giving "-1..-1".
        int first = -1;
        int last = -1;
        for (int x = 0; x < row.length; x++) {
            // getRGB returns alpha in the top byte, so only the RGB bits are compared.
            if ((row[x] & 0xffffff) == 0x640000) {
                if (first < 0) {
                    first = x;
                }
                last = x;
            }
        }
        return first + ".." + last;
    }

    @Test
    public void fillsFromTheLeftInProportion() {
        // The track is 100 pixels wide with maximum 4, so each step fills 25: progress 1 ends at x
        // 34, progress 3 at x 84, and progress 9, above the maximum, fills the whole track.
        assertEquals("10..34", filled(true, 1));
        assertEquals("10..84", filled(true, 3));
        assertEquals("10..109", filled(true, 9));
    }

    @Test
    public void fillsFromTheRightInProportion() {
        assertEquals("85..109", filled(false, 1));
        assertEquals("10..109", filled(false, 4));
    }
}
