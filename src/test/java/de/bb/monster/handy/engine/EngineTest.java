/*
 * Tests the fight engine's model types through what they do. The tests cover serialization round
 * trips of monsters and quest series, a whole fight driven round by round, and loading one
 * engine's saved state into the engine of the other side. They also check the equip, add and train
 * rules of weapons and armour, the gains of a level-up, and which artifact the bot chooses. The
 * fighter and artifact helpers build the objects, and each test makes its own, so no test depends
 * on another or on their order.
 */
package de.bb.monster.handy.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.bb.handy.graphics.IconResource;

import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class EngineTest {

    /**
     * Adds the sword and the mail to the inventory first and then equips them, so getWeapon and
     * getArmor return these two and serialize(2) has both to send.
     */
    private static Monster2 fighter(String name, int health, int strength) {
        Monster2 m = new Monster2(name, "Title", health, strength, 10, 10, 0);
        Weapon sword = new Weapon("Sword", "STRWAFFE", 1, 1, 2, 0, 10, 2, 30);
        Monster mail = new Monster("Mail", 1, 1, 2, 0, 3, 2, 40);
        m.addItem(sword);
        m.addItem(mail);
        m.setWeapon(sword);
        m.setArmor(mail);
        return m;
    }

    /**
     * The one property put here, such as DMG=3, is what the serialization test later reads back
     * from the loaded copy.
     */
    private static Artifact artifact(String name, int level, boolean active, String key, String value) {
        Artifact a = new Artifact(name, level, active);
        a.properties.put(key, value);
        return a;
    }

    @Test
    public void monsterSurvivesSerializeAndSendsOnlyEquippedItems() {
        Monster2 m = fighter("Hero", 50, 12);
        m.experience = 4500;
        m.addItem(new Weapon("Club", "STRWAFFE", 1, 0, 1, 0, 5, 1, 10));
        m.addItem(new Monster("Robe", 1, 0, 1, 0, 1, 1, 10));
        // An active artifact given to addItem is expected to land in abilities, since the loaded
        // copy's abilities start with Fire.
        m.addItem(artifact("Fire", 1, true, "DMG", "3"));
        m.skills.addElement(artifact("Bite", 1, false, "DMG", "1"));
        // The entry goes onto the equipped sword, so the round trip must also carry the entries of
        // the equipped weapon.
        m.getWeapon().entries.addElement(artifact("Edge", 1, false, "DMG", "2"));

        // serialize(0) keeps everything: both weapons, both armours, the abilities with their
        // properties, the skills, the weapon's entries and the experience of 4500.
        Monster2 full = new Monster2(m.serialize(0));
        assertEquals("Hero", full.getName());
        assertEquals(12, full.getStrength());
        assertEquals(4500, full.experience);
        assertEquals(2, full.weapons.size());
        assertEquals(2, full.armors.size());
        assertEquals("Fire", ((Artifact) full.abilities.elementAt(0)).name);
        assertEquals("3", ((Artifact) full.abilities.elementAt(0)).properties.get("DMG"));
        assertEquals("Bite", ((Artifact) full.skills.elementAt(0)).name);
        assertEquals("Edge", ((Artifact) full.getWeapon().entries.elementAt(0)).name);
        assertEquals("Mail", full.getArmor().name);

        // serialize(2) is the reduced form: only the equipped Sword and Mail, the skills, no
        // abilities, and an experience of 0.
        Monster2 sent = new Monster2(m.serialize(2));
        assertEquals(1, sent.weapons.size());
        assertEquals("Sword", sent.getWeapon().name);
        assertEquals(1, sent.armors.size());
        assertEquals("Mail", sent.getArmor().name);
        assertEquals(0, sent.abilities.size());
        assertEquals(1, sent.skills.size());
        assertEquals(0, sent.experience);
    }

    @Test
    public void questSeriesAdvancesAndWraps() throws Exception {
        // Three bots with ratings 0, 1 and 2 go through one serialize and load. The current quest
        // starts at rating 0 and each advance moves one step. After the third advance it wraps
        // back to rating 0, and only then does isFinished turn true.
        QuestSeries series = new QuestSeries();
        series.questName = "Tutorial";
        for (int rating = 0; rating < 3; rating++) {
            MonsterBot bot = new MonsterBot("Bot" + rating);
            bot.rating = rating;
            bot.botName = "Bot " + rating;
            series.quests.addElement(bot);
        }
        QuestSeries loaded = new QuestSeries(series.serialize(0));

        assertEquals("Bot 0", loaded.getCurrentQuest().botName);
        // The loaded bot must come back with health above zero, because it has to be able to
        // fight.
        assertTrue(loaded.getCurrentQuest().getHealth() > 0);
        loaded.advance();
        assertEquals(1, loaded.getCurrentQuest().rating);
        loaded.advance();
        assertEquals(2, loaded.getCurrentQuest().rating);
        assertFalse(loaded.isFinished());
        loaded.advance();
        assertEquals(0, loaded.getCurrentQuest().rating);
        assertTrue(loaded.isFinished());
    }

    /** Plays rounds as SyncController does: each side picks one of its selectable effects or none. */
    private static int playToEnd(FightEngine engine) {
        // The cap of 200 rounds stops a fight that never ends; the caller asserts that fewer
        // rounds were used.
        int rounds = 0;
        while (!engine.finished && rounds < 200) {
            Vector first = engine.activeEffectsFor(engine.firstFighter.getName());
            Vector second = engine.activeEffectsFor(engine.secondFighter.getName());
            // Each side plays the first of its active effects, or null when it has none.
            engine.fight(first.isEmpty() ? null : (Artifact) first.elementAt(0),
                    second.isEmpty() ? null : (Artifact) second.elementAt(0));
            rounds++;
        }
        return rounds;
    }

    @Test
    public void fightRunsToItsEndWithWinnerAndExperience() {
        // With strength 30 and a Fury skill against health 10 and strength 1, the hero must win.
        // The weakling's health must stop at 0 rather than go negative, and the advantage score
        // must come out positive.
        Monster2 hero = fighter("Hero", 60, 30);
        hero.skills.addElement(artifact("Fury", 1, true, "DMG", "5"));
        Monster2 weakling = fighter("Weakling", 10, 1);
        FightEngine engine = new FightEngine(hero, weakling);

        int rounds = playToEnd(engine);

        assertTrue(engine.finished);
        assertTrue(rounds < 200);
        assertTrue(engine.hasFirstWon());
        assertEquals(0, engine.secondFighter.getHealth());
        assertTrue(engine.advantageScore() > 0);
    }

    @Test
    public void savedStateLoadsOnTheOtherSide() {
        Monster2 a = fighter("Alpha", 40, 15);
        a.skills.addElement(artifact("Fury", 1, true, "DMG", "5"));
        Monster2 b = fighter("Beta", 40, 15);
        // The two engines hold copies with the fighters swapped, so the first fighter of the
        // master is the second fighter of the slave.
        FightEngine master = new FightEngine(a.copy(), b.copy());
        FightEngine slave = new FightEngine(b.copy(), a.copy());
        // Only the master plays a round, with Alpha using its Fury effect, so the state has
        // something to carry.
        master.fight((Artifact) master.activeEffectsFor("Alpha").elementAt(0), null);

        // After the load, the health values must match crosswise. The finished flag, Alpha's
        // active and pending effect counts and the serialized log must all be equal.
        slave.loadState(master.saveState());

        assertEquals(master.firstFighter.getHealth(), slave.secondFighter.getHealth());
        assertEquals(master.secondFighter.getHealth(), slave.firstFighter.getHealth());
        assertEquals(master.finished, slave.finished);
        assertEquals(master.activeEffectsFor("Alpha").size(), slave.activeEffectsFor("Alpha").size());
        assertEquals(((Vector) master.pendingEffects.get("Alpha")).size(), ((Vector) slave.pendingEffects.get("Alpha")).size());
        assertArrayEquals(master.copyLog().serialize(), slave.copyLog().serialize());
    }

    @Test
    public void weaponRules() {
        Monster2 trainee = fighter("Hero", 50, 10);
        // The weapon returned for "none" must refuse to be equipped.
        Weapon bare = trainee.findWeapon("none");
        assertFalse(bare.canEquip(trainee, 0));
        Weapon sword = trainee.getWeapon();
        // level 1 against weapon level 3 plus armour level 3
        assertFalse(sword.canEquip(trainee, 0));
        // With 45000 experience, levelUpGains raises the level enough for the sword, but the "Max"
        // weapon below still refuses.
        trainee.experience = 45000;
        trainee.levelUpGains();
        assertTrue(sword.canEquip(trainee, 0));
        assertFalse(new Weapon("Max", "STRWAFFE", 1, 5, 1, 0, 5, 1, 0).canEquip(trainee, 0));
        IconResource icon = new IconResource("STRWAFFE");
        // After loadFrom(null), the sword's image must be the icon data of an IconResource built
        // with the same name.
        sword.loadFrom(null);
        assertArrayEquals(icon.getIconData(), sword.getImage(icon));

        // one slot per train level, artefact level up to the requirement, names unique
        assertTrue(sword.canAdd(artifact("Edge", 2, false, "DMG", "1")));
        assertFalse(sword.canAdd(artifact("Edge", 3, false, "DMG", "1")));
        sword.entries.addElement(artifact("Edge", 1, false, "DMG", "1"));
        assertFalse(sword.canAdd(artifact("Other", 1, false, "DMG", "1")));

        // A single train() raises the train level from 1 to 2, and a second call returns false.
        Weapon club = new Weapon("Club", "STRWAFFE", 1, 0, 1, 3000, 5, 1, 0);
        assertTrue(club.train());
        assertEquals(2, club.getTrainLevel());
        assertFalse(club.train());
    }

    @Test
    public void armourRules() throws Exception {
        // Armour follows the same artifact rules as a weapon: level 2 is accepted, level 3 is
        // refused, and once one artifact is held another is refused.
        Monster mail = new Monster("Mail", 1, 1, 2, 0, 3, 2, 40);
        assertTrue(mail.canAddArtifact(artifact("Ward", 2, false, "DEF", "1")));
        assertFalse(mail.canAddArtifact(artifact("Ward", 3, false, "DEF", "1")));
        mail.artifacts.addElement(artifact("Ward", 1, false, "DEF", "1"));
        assertFalse(mail.canAddArtifact(artifact("Other", 1, false, "DEF", "1")));

        // level 1+3+2-1 = 5; 28000 experience is level 8: three levels, train level 3 -> 5
        Monster plate = new Monster("Plate", 1, 3, 2, 28000, 3, 2, 40);
        // The first levelUp applies the three levels; the second finds nothing left and returns
        // false.
        assertTrue(plate.levelUp());
        assertEquals(5, plate.getTrainLevel());
        assertFalse(plate.levelUp());
    }

    @Test
    public void monsterLevelUpGains() {
        // The copy must keep the maximum health of 50 even after 20 damage. The gains come back as
        // strings, STR "1" and HEALTH "10", so the maximum health goes from 50 to 60 at level 3. A
        // second call returns null.
        Monster2 m = new Monster2("Hero", "", 50, 5, 5, 5, 3000);
        m.damage(20);
        assertEquals(50, m.copy().getMaxHealth());
        Hashtable gains = m.levelUpGains();
        assertEquals(3, m.getLevel());
        assertEquals("1", gains.get("STR"));
        assertEquals("10", gains.get("HEALTH"));
        assertEquals(60, m.getMaxHealth());
        assertNull(m.levelUpGains());
    }

    @Test
    public void botChoosesArtifacts() {
        // The bot is loaded from a serialized fighter. An empty list yields null, and a single
        // active "Stossgebet" HEAL artifact is returned as the same instance.
        MonsterBot bot = new MonsterBot(fighter("Bot", 40, 10).serialize(0));
        assertNull(bot.chooseArtifact(new Vector()));
        Vector prayers = new Vector();
        Artifact prayer = artifact("Stossgebet", 1, true, "HEAL", "5");
        prayers.addElement(prayer);
        assertSame(prayer, bot.chooseArtifact(prayers));
        Vector heals = new Vector();
        Artifact heal = artifact("Potion", 1, false, "HEAL", "5");
        heals.addElement(heal);
        // at full health a healing artefact is never chosen
        for (int i = 0; i < 20; i++) {
            assertNull(bot.chooseArtifact(heals));
        }
    }
}
