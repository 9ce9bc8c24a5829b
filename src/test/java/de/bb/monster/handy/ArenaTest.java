package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.screens.SyncController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The arena's quest bot: listing, viewing, and a fight to its end with the experience invested. */
public class ArenaTest {
    private final Phone phone = new Phone();

    @Before
    public void register() {
        phone.register("Hero");
        // the fastest of the four speeds the options offer
        phone.midlet.screen.game.settings.put("Game Speed", "1");
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Opens the arena and closes its first-visit tutorial. */
    private void arena() {
        phone.open(Phone.ARENA);
        phone.screen("lobby");
        phone.key(Phone.LEFT);
    }

    /** Chooses View on the arena's first entry, the quest bot. */
    private void view() {
        arena();
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.screen("portrait");
        phone.waitFor("the bot's monster", () -> phone.midlet.screen.gameData.opponent != null);
        phone.showsSoon(Phone.STRENGTH, "the monster's strength bar");
    }

    /** Chooses Attack on the viewed monster and closes the fight's first-visit tutorial. */
    private SyncController attack() {
        phone.keyUntil(Phone.FIRE, "the monster's menu", () -> phone.shows(Phone.CURSOR));
        phone.key(Phone.FIRE);
        phone.screen("fight");
        phone.key(Phone.LEFT);
        return phone.fight();
    }

    /**
     * Plays the fight round by round: the skill Bite in the first round when asked for, a simple
     * attack (LEFT) in any other, a key at each "Press key!", until the result dialog is built
     * (state 50).
     */
    private SyncController fightToTheEnd(boolean bite) {
        SyncController fight = attack();
        long end = System.currentTimeMillis() + 30000;
        while (fight.state != 50) {
            if (System.currentTimeMillis() > end)
                fail("fight still in state " + fight.state);
            if (fight.state == 1 && bite && fight.syncEngine.round == 0) {
                phone.key(Phone.DOWN);
                phone.key(Phone.FIRE);
            } else if (fight.state == 1) {
                phone.key(Phone.LEFT);
            } else if (fight.state == 4 || fight.state == 5) {
                phone.key(Phone.FIRE);
            } else {
                Phone.sleep(20);
            }
        }
        return fight;
    }

    @Test
    public void theQuestBotIsListed() {
        arena();
        phone.showsSoon(Phone.QUEST, "the quest bot's entry");
        assertNotNull(phone.midlet.screen.connection.findPeerByName("Rat"));
    }

    @Test
    public void viewShowsTheBotsMonsterAndItsPortrait() {
        view();
        assertEquals("Rat", phone.midlet.screen.gameData.opponent.getName());
        phone.keyUntil(Phone.FIRE, "the monster's menu", () -> phone.shows(Phone.CURSOR));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.showsSoon(Phone.SKULL, "the bot's portrait, the skull of a monster without image");
    }

    @Test
    public void attackStartsTheFight() {
        view();
        SyncController fight = attack();
        assertNotNull(fight);
        assertEquals("Rat", fight.syncEngine.secondFighter.getName());
        assertEquals("Hero", fight.syncEngine.firstFighter.getName());
    }

    @Test
    public void theFightRunsToItsEndAndTheWinInvestedInTheWeaponSurvivesARestart() {
        view();
        SyncController fight = fightToTheEnd(true);
        assertTrue(fight.syncEngine.finished);
        assertTrue(fight.syncEngine.hasFirstWon());
        // the skill chosen in the first round is no longer to choose
        assertNull(fight.syncEngine.findActiveEffect("Hero", "Bite"));
        QuestSeries quests = phone.midlet.screen.game.getTutorial();
        assertEquals("Wolf", quests.getCurrentQuest().getName());
        phone.key(Phone.KEY_2);
        phone.screen("weaponmenu");
        int power = phone.midlet.screen.game.monster.getWeapon().power;
        assertTrue(power > 0);
        phone.stop();
        phone.start();
        phone.screen("splash");
        assertEquals("Wolf", phone.midlet.screen.game.getTutorial().getCurrentQuest().getName());
        assertEquals(power, phone.midlet.screen.game.monster.getWeapon().power);
    }

    @Test
    public void experienceInvestedInTheArmour() {
        view();
        fightToTheEnd(false);
        phone.key(Phone.KEY_3);
        phone.screen("ruestungmenu");
        assertTrue(phone.midlet.screen.game.monster.getArmor().experience > 0);
        assertEquals(0, phone.midlet.screen.game.monster.getWeapon().power);
    }

    @Test
    public void experienceInvestedInTheMonster() {
        Monster2 hero = phone.midlet.screen.game.monster;
        int experience = hero.experience;
        view();
        fightToTheEnd(false);
        phone.key(Phone.KEY_1);
        phone.screen("portrait");
        assertTrue(hero.experience > experience);
        assertEquals(hero.experience, new Monster2(phone.record(5)).experience);
    }
}
