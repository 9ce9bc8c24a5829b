package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Weapons and armour of the default monster (level 2: Club and Leather worn, each level 1 with one
 * free artefact slot; Psi Staff and Chain Mail too high to go with them) and the artefact bag.
 */
public class EquipmentTest {
    /** The weapon icon of a PSI weapon. */
    private static final int PSI_WEAPON = 0xa89060;
    /** The bag's icons for a talent and for an artefact of quality 1. */
    private static final int TALENT = 0x5d8945, ARTEFACT = 0x7030a0;
    /** The main menu's icon for the Arena. */
    private static final int ARENA = 0x282828;

    private final Phone phone = new Phone();

    private Monster2 monster;

    @Before
    public void register() {
        phone.register("Hero");
        monster = phone.midlet.screen.game.monster;
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Opens a screen of the main menu and closes its first-visit tutorial. */
    private void open(int entry, String screen) {
        phone.open(entry);
        phone.screen(screen);
        phone.key(Phone.LEFT);
    }

    private void keys(int... codes) {
        for (int i = 0; i < codes.length; i++)
            phone.key(codes[i]);
    }

    private Monster2 saved() {
        return new Monster2(phone.record(5));
    }

    @Test
    public void wearingAWeaponIsRefusedAboveTheMonstersLevel() {
        open(Phone.WEAPONS, "weaponmenu");
        // menu, More Weapons, Psi Staff, Wear
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("Club", monster.weaponName);
        // close the refusal, back to the menu, More Weapons, No weapon, Wear
        keys(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals("UNBEWAFFNET", monster.weaponName);
        // menu, More Weapons, Club, Wear
        keys(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("Club", monster.weaponName);
        assertEquals("Club", saved().weaponName);
    }

    @Test
    public void aWeaponTakesAnArtefactAndIsViewedAndDestroyedAndTheChangesSurviveARestart() {
        open(Phone.WEAPONS, "weaponmenu");
        // menu, Artefacts, Fire Ring
        keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("Fire Ring", ((Artifact) monster.getWeapon().entries.elementAt(0)).name);
        assertNull(monster.findAbility("Fire Ring"));
        // menu, Destroy Artefact, Fire Ring, yes
        keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, monster.getWeapon().entries.size());
        assertNull(monster.findAbility("Fire Ring"));
        // menu, More Weapons, Psi Staff, View
        keys(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.showsSoon(PSI_WEAPON, "the Psi Staff's picture");
        // menu, Destroy weapon, yes
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, monster.weapons.size());
        assertEquals("Club", monster.weaponName);
        phone.stop();
        phone.start();
        phone.screen("splash");
        Monster2 restarted = phone.midlet.screen.game.monster;
        assertEquals(1, restarted.weapons.size());
        assertEquals(0, restarted.getWeapon().entries.size());
        assertNull(restarted.findAbility("Fire Ring"));
        assertNotNull(restarted.findAbility("Aimed Attack"));
    }

    @Test
    public void wearingAnArmourIsRefusedAboveTheMonstersLevel() {
        open(Phone.ARMOUR, "ruestungmenu");
        // menu, More Armor, Chain Mail, Wear
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("Leather", monster.armorName);
        // close the refusal, back to the menu, More Armor, No armour, Wear
        keys(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals("UNGERUESTET", monster.armorName);
        // menu, More Armor, Leather, Wear
        keys(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("Leather", monster.armorName);
        assertEquals("Leather", saved().armorName);
    }

    @Test
    public void anArmourTakesAnArtefactAndIsViewedAndDestroyed() {
        open(Phone.ARMOUR, "ruestungmenu");
        // menu, Artefacts, Fire Ring
        keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, monster.getArmor().artifacts.size());
        assertNull(monster.findAbility("Fire Ring"));
        // menu, Destroy artefact, Fire Ring, yes
        keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, monster.getArmor().artifacts.size());
        // menu, More Armor, Chain Mail, View, menu, Destroy armor, yes
        keys(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, monster.armors.size());
        assertEquals("Leather", monster.armorName);
        assertEquals(1, saved().armors.size());
    }

    @Test
    public void theBagListsTalentsAndArtefactsAndLeadsToTheWeapons() {
        open(Phone.BAG, "upgrade");
        // the main menu shows these icons too, next to the Arena's
        phone.waitFor("the talent Bite and the artefacts",
                () -> phone.shows(TALENT) && phone.shows(ARTEFACT) && !phone.shows(ARENA));
        // Bite, Fire Ring, Aimed Attack, Go to Weapon...
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.screen("weaponmenu");
    }
}
