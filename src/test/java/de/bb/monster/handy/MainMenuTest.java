/*
 * Checks the main menu of a player registered before each test. Every entry opens its screen and
 * LEFT returns to the menu. Help opens a popup over the menu. A screen's tutorial appears on the
 * first visit only, and that visit is saved in the stats. Exit ends the MIDlet.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.bb.monster.handy.util.Bytes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu of a registered player: its entries, Help, the first-visit tutorials and Exit. */
public class MainMenuTest {
    private final Phone phone = new Phone();

    @Before
    public void register() {
        phone.register("Hero");
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void everyEntryOpensItsScreenAndLeftComesBack() {
        // entries, screens and tutorial are parallel arrays read with the same index, so all three
        // must keep the same length and order.
        int[] entries = { Phone.ARENA, Phone.DETAILS, Phone.WEAPONS, Phone.ARMOUR, Phone.BAG, Phone.MERCHANT,
                Phone.OPTIONS };
        String[] screens = { "lobby", "portrait", "weaponmenu", "ruestungmenu", "upgrade", "dealer", "options" };
        // the merchant and the options have no tutorial to close first
        boolean[] tutorial = { true, true, true, true, true, false, false };
        for (int i = 0; i < entries.length; i++) {
            phone.open(entries[i]);
            phone.screen(screens[i]);
            // On a screen with a tutorial, the first LEFT only closes the popup and the screen
            // stays the same.
            if (tutorial[i]) {
                phone.key(Phone.LEFT);
                assertEquals(screens[i], phone.screen());
            }
            phone.key(Phone.LEFT);
            phone.screen("menu");
            // The cursor icon shows that the menu is drawn again.
            phone.showsSoon(Phone.CURSOR, "the menu back after " + screens[i]);
        }
    }

    @Test
    public void helpOpensItsPopup() {
        phone.open(Phone.HELP);
        phone.showsSoon(Phone.POPUP, "the help text");
        assertEquals("menu", phone.screen());
        phone.key(Phone.LEFT);
        phone.showsSoon(Phone.CURSOR, "the menu after the help");
    }

    @Test
    public void aFirstVisitShowsItsTutorialOnce() throws Exception {
        // No "lobby" entry in the stats before the arena has been visited.
        assertNull(phone.midlet.screen.game.stats.get("lobby"));
        phone.open(Phone.ARENA);
        phone.screen("lobby");
        phone.showsSoon(Phone.POPUP, "the arena's tutorial");
        phone.key(Phone.LEFT);
        assertEquals("lobby", phone.screen());
        phone.key(Phone.LEFT);
        phone.screen("menu");
        // Record 4 decodes to a hashtable, and after the visit it holds the "lobby" entry.
        assertNotNull(Bytes.bytesToHashtable(phone.record(4)).get("lobby"));
        phone.open(Phone.ARENA);
        phone.screen("lobby");
        // On the second visit a single LEFT returns to the menu, because no tutorial opens this
        // time.
        phone.key(Phone.LEFT);
        phone.screen("menu");
    }

    @Test
    public void exitEndsTheMidlet() {
        phone.open(Phone.EXIT);
        phone.waitFor("the MIDlet to end", () -> phone.ended());
    }
}
