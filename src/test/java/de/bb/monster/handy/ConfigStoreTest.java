/*
 * Stores a ConfigStore in the in-memory record store and reads it back through a new instance,
 * whose constructor loads what was saved. The first test saves the player, settings, stats,
 * monster and its image as the login does, then compares every field on a fresh instance. The
 * second test checks that each partial save leaves the record store closed.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bb.handy.graphics.Lcdui;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

public class ConfigStoreTest {

    @Test
    public void savedPlayerIsReadBackOnTheNextStart() throws Exception {
        // Emptied first, so the constructor finds nothing and configLoaded starts out false.
        Lcdui.emptyRecordStore();
        ConfigStore first = new ConfigStore();
        assertFalse(first.configLoaded);
        // as the login form: defaults, the player's entries, the monster image kept apart, save
        first.setDefaults();
        first.playerName = "alice";
        first.password = "secret";
        first.email = "alice@example.org";
        first.monster.setName("alice");
        first.settings.put("Sound", "2");
        first.stats.put("lobby", "1");
        byte[] image = first.monster.getImageData();
        // saveExtra runs before save, in the same order as Game.start uses.
        first.saveExtra();
        first.save();

        ConfigStore next = new ConfigStore();
        // The new instance loads the records during construction.
        assertTrue(next.configLoaded);
        assertEquals("alice", next.playerName);
        assertEquals("secret", next.password);
        assertEquals("alice@example.org", next.email);
        assertEquals(first.settings, next.settings);
        assertEquals(first.stats, next.stats);
        assertEquals("alice", next.monster.getName());
        assertEquals(first.monster.getLevel(), next.monster.getLevel());
        assertEquals(first.monster.weaponName, next.monster.weaponName);
        assertEquals(first.monster.abilities.size(), next.monster.abilities.size());
        assertEquals(first.getTutorial().getCurrentQuest().getName(), next.getTutorial().getCurrentQuest().getName());
        assertArrayEquals(image, next.readMonsterBytes());
    }

    /** A phone counts opens and commits the store only once it is closed as often. */
    @Test
    public void eachSaveClosesTheStoreItOpened() throws Exception {
        Lcdui.emptyRecordStore();
        ConfigStore game = new ConfigStore();
        game.setDefaults();
        for (int i = 0; i < 3; i++) {
            // The test opens the store "mmcfg" itself and keeps this handle while one of the three
            // saves runs.
            RecordStore store = RecordStore.openRecordStore("mmcfg", false);
            // i selects the save: 0 is saveMonster, 1 is saveSettings, 2 is saveExtra.
            if (i == 0) game.saveMonster(); else if (i == 1) game.saveSettings(); else game.saveExtra();
            try {
                store.getNumRecords();
                // fail throws an AssertionError, which the catch of RecordStoreNotOpenException
                // does not stop. Only a closed store reaches the empty catch.
                fail("save " + i + " left the store open");
            } catch (RecordStoreNotOpenException closed) {
            }
        }
    }
}
