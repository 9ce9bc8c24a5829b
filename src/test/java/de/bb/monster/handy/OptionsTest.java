/*
 * Registers a player, opens the options from the main menu and moves the cursor by key, working
 * out each entry's position from the live settings table. It checks the changed values in that
 * table and in the saved record, and what a restart, Reset Tutorial or Reset leaves behind.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bb.monster.handy.util.Bytes;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The options: toggles and cycles, Reset Tutorial and Reset, and settings across a restart. */
public class OptionsTest {
    private final Phone phone = new Phone();

    /**
     * The game's own table, read directly so that its key order gives the menu order and its
     * values give the results without reading the canvas.
     */
    private Hashtable settings;

    /** The options menu's selected entry; it starts on the first at each visit. */
    private int selected;

    @Before
    public void register() {
        phone.register("Hero");
        settings = phone.midlet.screen.game.settings;
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void options() {
        phone.open(Phone.OPTIONS);
        phone.screen("options");
        selected = 0;
    }

    /**
     * Chooses an entry: the settings come in the order of their table, then Reset Tutorial,
     * Reset and Back.
     */
    private void choose(String entry) {
        // The index is the key's position in the table's enumeration; a name that is not a setting
        // runs the loop to the end, giving settings.size(), the position of Reset Tutorial.
        int index = 0;
        for (Enumeration e = settings.keys(); e.hasMoreElements() && !e.nextElement().equals(entry);)
            index++;
        // Reset comes one after Reset Tutorial; with five settings, Reset Tutorial is at 5, Reset
        // at 6 and Back at 7.
        if (entry.equals("Reset"))
            index++;
        // DOWN wraps around the size + 3 entries, so with five settings the cursor goes from 7
        // back to 0.
        for (; selected != index; selected = (selected + 1) % (settings.size() + 3))
            phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
    }

    private String choose(String setting, int times) {
        for (int i = 0; i < times; i++)
            choose(setting);
        // The value after the presses, read straight from the table.
        return (String) settings.get(setting);
    }

    @Test
    public void everyToggleAndCycleChangesItsSettingAndLeavingSavesThem() throws Exception {
        options();
        // The toggles flip between "true" and "false"; the cycles below show their order, Sound
        // going 1, 2, 0 and Game Speed 4, 1, then two steps to 3.
        assertEquals("true", choose("Low Traffic (kB)", 1));
        assertEquals("false", choose("Low Traffic (kB)", 1));
        assertEquals("false", choose("Bluetooth", 1));
        assertEquals("true", choose("Bluetooth", 1));
        assertEquals("false", choose("Gameserver", 1));
        assertEquals("true", choose("Gameserver", 1));
        // switched on, the game server shows its note on data costs
        phone.showsSoon(Phone.POPUP, "the note on data costs");
        // LEFT closes the note so the next key reaches the options menu.
        phone.key(Phone.LEFT);
        assertEquals("1", choose("Sound", 1));
        assertEquals("2", choose("Sound", 1));
        assertEquals("0", choose("Sound", 1));
        assertEquals("4", choose("Game Speed", 1));
        assertEquals("1", choose("Game Speed", 1));
        assertEquals("3", choose("Game Speed", 2));
        // One more step takes Sound from 0 to 1; leaving the options then saves record 3, which
        // must equal the whole table.
        choose("Sound");
        phone.key(Phone.LEFT);
        phone.screen("menu");
        assertEquals(settings, Bytes.bytesToHashtable(phone.record(3)));
        assertEquals("1", Bytes.bytesToHashtable(phone.record(3)).get("Sound"));
    }

    @Test
    public void settingsSurviveARestart() {
        options();
        // Two steps set Sound to 2 and one sets Game Speed to 4, the values read back after the
        // restart.
        choose("Sound", 2);
        choose("Game Speed", 1);
        phone.key(Phone.LEFT);
        phone.screen("menu");
        phone.open(Phone.EXIT);
        phone.waitFor("the MIDlet to end", () -> phone.ended());
        phone.start();
        phone.screen("splash");
        assertEquals("2", phone.midlet.screen.game.settings.get("Sound"));
        assertEquals("4", phone.midlet.screen.game.settings.get("Game Speed"));
    }

    @Test
    public void resetTutorialShowsTheTutorialsAgain() throws Exception {
        options();
        choose("Reset Tutorial");
        // Reset Tutorial empties both the stats table in memory and record 4.
        assertTrue(phone.midlet.screen.game.stats.isEmpty());
        assertTrue(Bytes.bytesToHashtable(phone.record(4)).isEmpty());
        phone.key(Phone.LEFT);
        phone.screen("menu");
        phone.showsSoon(Phone.POPUP, "the main menu's tutorial once more");
    }

    @Test
    public void resetAsksThenEndsTheGameAndTheNextStartShowsTheForm() {
        options();
        choose("Reset");
        // No is preselected: confirming it keeps the game
        phone.key(Phone.FIRE);
        assertEquals("options", phone.screen());
        assertEquals("Hero", phone.midlet.screen.game.playerName);
        // FIRE opens Reset again, RIGHT moves off the preselected No, and FIRE confirms, which
        // ends the MIDlet.
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> phone.ended());
        phone.start();
        // After the reset, the next start shows the Login form as for a new player.
        assertEquals("Login", phone.form().getTitle());
    }
}
