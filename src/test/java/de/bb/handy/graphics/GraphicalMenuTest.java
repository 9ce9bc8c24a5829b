/*
 * Checks that GraphicalMenu's selection wraps around when it has more items than fit on the
 * screen, moving with the DOWN and UP keys.
 */
package de.bb.handy.graphics;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GraphicalMenuTest {

    private static GraphicalMenu menu(int items) {
        // Loads the font shared by the screens before the menu is built.
        Lcdui.font();
        // 100 pixels leave room for 5 rows, so the list scrolls
        GraphicalMenu menu = new GraphicalMenu(Lcdui.black(240, 100).getGraphics(), "Menu");
        for (int i = 0; i < items; i++) {
            menu.addItem(new GameIcon("Item " + i));
        }
        return menu;
    }

    @Test
    public void downSelectsEveryItemInTurnThenWrapsToTheFirst() {
        // Eight items against five rows, so stepping down must scroll past the visible rows and
        // then wrap from the last item back to the first.
        GraphicalMenu menu = menu(8);
        for (int i = 0; i < 8; i++) {
            assertEquals("Item " + i, menu.getSelected().name);
            menu.handleKey(Canvas.DOWN);
        }
        assertEquals("Item 0", menu.getSelected().name);
    }

    @Test
    public void upWrapsToTheLastItemThenSelectsEveryItemBackwards() {
        GraphicalMenu menu = menu(8);
        for (int i = 7; i >= 0; i--) {
            menu.handleKey(Canvas.UP);
            assertEquals("Item " + i, menu.getSelected().name);
        }
    }
}
