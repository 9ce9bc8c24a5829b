/*
 * Tests BotConnector together with SyncController. One test checks that the screen thread and a
 * message thread do not deadlock on the fight's locks. Another runs a complete challenge against
 * the quest bot through the screen's game data, driving the fight states by hand. The last checks
 * that the bot's match timers are cancelled.
 */
package de.dorrevik.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bb.monster.handy.Game;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.MonsterBot;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.screens.SyncController;
import de.dorrevik.Connector2;
import de.dorrevik.Peer;

import org.junit.Test;

public class BotConnectorTest {

    @Test
    public void screenAndMessageThreadsTakeTheFightsLocksInOneOrder() throws Exception {
        // Two equal monsters with 200 health, so a single round does not end the fight.
        final SyncController fight = new SyncController(true, new Monster2("alice", "Hero", 200, 70, 70, 70, 0),
                new Monster2("bob", "Hero", 200, 70, 70, 70, 0), null, false);
        // a message thread in deliver holds the controller while the screen thread pulses
        Thread message = new Thread() {
            public void run() {
                // The message thread holds the controller's monitor and starts a screen thread
                // that calls pulse. It waits 300 ms, then delivers SYNC_MASTER while still holding
                // the monitor.
                synchronized (fight) {
                    Thread screen = new Thread() {
                        public void run() {
                            fight.pulse();
                        }
                    };
                    // These are daemon threads, so a deadlocked thread cannot keep the JVM alive
                    // after the test.
                    screen.setDaemon(true);
                    screen.start();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    fight.deliver(null, "SYNC_MASTER", new byte[0]);
                }
            }
        };
        message.setDaemon(true);
        message.start();
        // The join waits at most five seconds; if the message thread is still alive after that,
        // both threads are blocked.
        message.join(5000);
        assertFalse("deadlock", message.isAlive());
        assertEquals(2, fight.state);
    }

    @Test
    public void challengeToTheQuestBotRunsAFightToItsEnd() throws Exception {
        // The screen is started without network connectors, so the bot connector added below is
        // the only source of peers.
        MonsterScreen screen = Game.start("alice", new Connector2[0]);
        // the bot plays the quest series of the saved game
        screen.connection.addConnector(new BotConnector(screen.game.getTutorial()));
        // a monster that ends the fight in its first attack
        Monster2 strong = new Monster2("alice", "Hero", 200, 70, 70, 70, 0);
        // The saved monster's weapon is added to the inventory before it is equipped, the same
        // order the fighter helper uses.
        strong.addItem(screen.game.monster.getWeapon());
        strong.setWeapon(screen.game.monster.getWeapon());
        screen.game.monster = strong;

        // arena: ready, the quest bot joins the lobby
        screen.gameData.resetState();
        screen.connection.joinConnector("BotConnector");
        // The bot's peer is found under the name of the series' current quest.
        Peer rat = screen.connection.findPeerByName(screen.game.getTutorial().getCurrentQuest().getName());
        // view: the bot's monster
        screen.gameData.setState((byte) 12);
        screen.gameData.peer = rat;
        // The QM reply must leave a MonsterBot as the screen's opponent.
        rat.receiveFrom("QM", "0".getBytes());
        assertTrue(screen.gameData.opponent instanceof MonsterBot);
        // challenge: the bot waits and accepts at once
        screen.gameData.sendFightRequest();
        // Since the bot accepts at once, the request is already pending authorisation and the
        // state is 32.
        assertTrue(screen.gameData.checkAuthPending());
        assertEquals(32, screen.gameData.state);

        // fight, driven as the fight screen drives it: choose, key after the round, end of script
        final SyncController fight = new SyncController(true, screen.game.monster, screen.gameData.opponent,
                screen.gameData.peer, false);
        screen.gameData.addHandler(fight);
        fight.startSync();
        // The loop has a deadline of five seconds. State 1 chooses no artifact, state 4 advances,
        // and state 5 pulses. The loop ends only when the engine is finished and the state is 5.
        long end = System.currentTimeMillis() + 5000;
        while (!(fight.syncEngine.finished && fight.state == 5)) {
            assertTrue("fight state " + fight.state, System.currentTimeMillis() < end);
            if (fight.state == 1) {
                fight.setLocalState(null);
            } else if (fight.state == 4) {
                fight.advanceIfReady();
            } else if (fight.state == 5) {
                fight.pulse();
            }
            Thread.sleep(20);
        }
        // The fight is aborted and its handler removed before the result is checked.
        fight.abort();
        screen.gameData.removeHandler(fight);
        assertTrue(fight.syncEngine.hasFirstWon());

        // the won quest advances the series, and the arena's next entry brings its next bot
        screen.game.getTutorial().advance();
        screen.connection.joinConnector("BotConnector");
        // Joining again must leave exactly one peer, the next quest's bot, and its name must
        // differ from that of the rat that was beaten.
        assertEquals(1, screen.connection.peers.size());
        assertEquals(screen.game.getTutorial().getCurrentQuest().getName(),
                ((Peer) screen.connection.peers.elements().nextElement()).getPeerName());
        assertFalse(rat.getPeerName().equals(screen.game.getTutorial().getCurrentQuest().getName()));
    }

    @Test
    public void aNewChallengeOrStopEndsTheRunningMatchTimer() throws Exception {
        MonsterScreen screen = Game.start("alice", new Connector2[0]);
        BotConnector bot = new BotConnector(screen.game.getTutorial());
        screen.connection.addConnector(bot);
        bot.join();
        // Reflection reads the connector's private timer field so the test can reach each match
        // timer.
        java.lang.reflect.Field timer = BotConnector.class.getDeclaredField("timer");
        timer.setAccessible(true);
        byte[] challenger = new Monster2("alice", "Hero", 20, 5, 5, 5, 0).serialize(2);
        bot.sendAsk("alice", "QF", challenger);
        // The first timer is captured before the second challenge, which may replace it.
        java.util.Timer first = (java.util.Timer) timer.get(bot);
        bot.sendAsk("alice", "QF", challenger);
        bot.stop();
        // Scheduling a task on a cancelled java.util.Timer throws IllegalStateException, so both
        // the first and the last timer must be cancelled after stop.
        for (Object t : new Object[] { first, timer.get(bot) }) {
            try {
                ((java.util.Timer) t).schedule(new java.util.TimerTask() { public void run() { } }, 0);
                fail("a match timer still runs");
            } catch (IllegalStateException cancelled) {
            }
        }
    }
}
