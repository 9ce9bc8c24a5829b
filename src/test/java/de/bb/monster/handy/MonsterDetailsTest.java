/*
 * Registers a player for each test and drives the main menu's details entry by key, then checks
 * the drawn canvas for the strength bar and the honor popup, and the portrait colour plus the
 * saved portrait record.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player's monster: its details with stats and honor, and its portrait. */
public class MonsterDetailsTest {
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
    public void theDetailsShowTheStatsAndTheHonor() {
        phone.open(Phone.DETAILS);
        phone.screen("portrait");
        phone.key(Phone.LEFT);
        phone.showsSoon(Phone.STRENGTH, "the strength bar");
        // FIRE is pressed until the cursor colour is drawn, because a closing popup can swallow
        // the first presses; only then does the next FIRE open the honor popup.
        phone.keyUntil(Phone.FIRE, "the details' menu", () -> phone.shows(Phone.CURSOR));
        phone.key(Phone.FIRE);
        phone.showsSoon(Phone.HONOR, "the honor popup");
    }

    @Test
    public void theMainMenuShowsThePortraitSavedAtRegistration() {
        phone.showsSoon(Phone.PORTRAIT, "the portrait");
        byte[] png = phone.record(9);
        // Bytes 1 to 3 of every PNG file spell PNG, so this checks that record 9 holds an image in
        // that format.
        assertEquals("PNG", new String(png, 1, 3));
    }
}
