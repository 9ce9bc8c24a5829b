/*
 * Two emulated Bluetooth phones play against each other through their message handlers. Both are
 * started once for the whole class and connected by one EmulatedAir, so every test shares the same
 * two static players. The @Before method resets their state and flags, which makes the test order
 * irrelevant. The helpers replay the screens' calls in order: view sets state 12 and asks for a
 * monster, the guest sends an inquiry, and the host either accepts or declines it. A fight runs
 * one SyncController per side and drives both by polling until both have finished.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.screens.SyncController;
import de.dorrevik.Connector2;
import de.dorrevik.Peer;
import de.dorrevik.impl.BluetoothConnector;
import de.dorrevik.impl.EmulatedAir;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two players connected over Bluetooth (BlueCove's emulator), each with the game's state and message
 * handler as the login builds them; the calls are those of the arena, details and fight screens.
 * Both phones share one in-memory record store (Lcdui), so their stored monster image is the same.
 */
public class BluetoothPlayTest {

    private static EmulatedAir air;
    private static MonsterScreen host;
    private static MonsterScreen guest;

    @BeforeClass
    public static void twoPlayersConnected() throws Exception {
        air = new EmulatedAir();
        // The air must already exist here, because player calls air.use before building each
        // phone.
        host = player("Alpha");
        guest = player("Beta");
        // Done only after both lobbies have started their Bluetooth connector, so each side can
        // list the other.
        air.connect(host.connection, guest.connection);
    }

    /** A first start with the lobby's Bluetooth connector and the handler (LoginForm), the connector on. */
    private static MonsterScreen player(String name) throws Exception {
        air.use(name);
        // Game.start empties the in-memory record store before saving, so Beta's start replaces
        // what Alpha saved, and both phones then read the same stored monster image.
        MonsterScreen screen = Game.start(name, new Connector2[] { new BluetoothConnector() });
        screen.connection.startConnector("BluetoothConnector");
        return screen;
    }

    @AfterClass
    public static void stopEmulator() {
        // Both sides disconnect before the emulator stops.
        host.connection.disconnect("BluetoothConnector");
        guest.connection.disconnect("BluetoothConnector");
        air.stop();
    }

    /** Both players are in the arena (ArenaScreen.enter) with no inquiry left over. */
    @Before
    public void inTheArena() {
        // Without these resets, a state such as 22 or 25 left by an earlier test would change how
        // the handlers answer the next inquiry.
        host.gameData.resetState();
        guest.gameData.resetState();
        host.gameData.resetFlags();
        guest.gameData.resetFlags();
    }

    /** "View" in the arena (ArenaScreen): state 12, the peer, then the ask "QM". */
    private static Monster2 view(MonsterScreen viewer, String other) throws Exception {
        final MessageGameHandler game = viewer.gameData;
        Peer seen = viewer.connection.findPeerByName(other);
        // The answer to QM is read into opponent only in state 12, as MessageGameHandlerTest shows
        // with its deliver call.
        game.setState((byte) 12);
        game.peer = seen;
        // Cleared so the wait below sees this answer and not the monster left from an earlier
        // view.
        game.opponent = null;
        seen.receiveFrom("QM", "0".getBytes());
        EmulatedAir.await(other + "'s monster", () -> game.opponent != null);
        return game.opponent;
    }

    /** "Attack" on the details screen, then the host's arena picks the inquiry up. */
    private static void guestChallengesHost() throws Exception {
        guest.gameData.sendFightRequest();
        // applyPendingFight turns true once the inquiry has arrived; after that the host is in
        // state 22 with Beta as its opponent.
        EmulatedAir.await("the inquiry at the host", () -> host.gameData.applyPendingFight());
        assertEquals(22, host.gameData.state);
        assertEquals("Beta", host.gameData.opponent.getName());
    }

    @Test
    public void connectingListsEachPlayerOnTheOtherSide() {
        Peer hostSeen = guest.connection.findPeerByName("Alpha");
        Peer guestSeen = host.connection.findPeerByName("Beta");
        assertEquals("Alpha", hostSeen.getPeerId());
        assertEquals("Beta", guestSeen.getPeerId());
        // The two sides differ: the guest's entry for the host is ready, and the host's entry for
        // the guest is not.
        assertTrue("the guest lists a host", hostSeen.isReady());
        assertFalse("the host lists a player", guestSeen.isReady());
        assertTrue("the host shows \"BT Disconnect\"", host.connection.isConnected());
    }

    @Test
    public void viewShowsTheOthersFullMonsterBothWays() throws Exception {
        // Read from the shared store, so the same bytes must arrive in both directions.
        byte[] image = host.game.readMonsterBytes();
        assertTrue(image.length > 1);
        Monster2 seenByGuest = view(guest, "Alpha");
        Monster2 seenByHost = view(host, "Beta");

        assertEquals("Alpha", seenByGuest.getName());
        assertEquals("Beta", seenByHost.getName());
        assertArrayEquals("the stored image comes along over Bluetooth", image, seenByGuest.getImageData());
        assertArrayEquals(image, seenByHost.getImageData());
        assertEquals("full monster, abilities included", host.game.monster.abilities.size(), seenByGuest.abilities.size());
    }

    @Test
    public void declinedChallengeReachesTheChallenger() throws Exception {
        view(guest, "Alpha");
        guestChallengesHost();

        // The host declines. On the guest, consumeDeletePending turns true when the decline
        // arrives, and the guest ends in state 25.
        host.gameData.cancelInquiry();

        EmulatedAir.await("the decline at the guest", () -> guest.gameData.consumeDeletePending());
        assertEquals(25, guest.gameData.state);
    }

    @Test
    public void acceptedChallengeIsFoughtToTheSameEndOnBothSides() throws Exception {
        // With one health point left, the host's monster loses. That is why the challenger, who is
        // first fighter on the master side, must win.
        host.game.monster.setCurrentHealth(1);
        view(guest, "Alpha");
        guestChallengesHost();

        // The host accepts. The guest sees it through checkAuthPending and moves to state 31.
        host.gameData.sendAuth();
        EmulatedAir.await("the accept at the guest", () -> guest.gameData.checkAuthPending());
        assertEquals(31, guest.gameData.state);

        // FightScreen.enter: the challenger is the master
        SyncController master = fight(guest, true);
        SyncController slave = fight(host, false);
        // A 30-second deadline; each pass of the loop lets both sides act and then sleeps 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!(over(master) && over(slave))) {
            assertTrue("the fight ends in time", System.currentTimeMillis() < end);
            play(master);
            play(slave);
            Thread.sleep(50);
        }

        assertTrue(master.syncEngine.hasFirstWon());
        assertFalse(slave.syncEngine.hasFirstWon());
        // Each side puts its own monster first. The guest's monster is therefore
        // master.firstFighter and slave.secondFighter, and its health must match on both. The
        // host's monster is slave.firstFighter and must be at 0.
        assertEquals(master.syncEngine.firstFighter.getHealth(), slave.syncEngine.secondFighter.getHealth());
        assertEquals(0, slave.syncEngine.firstFighter.getHealth());
        // Removed because the players are shared, so these controllers would otherwise still be
        // registered in later tests.
        guest.gameData.removeHandler(master);
        host.gameData.removeHandler(slave);
    }

    private static SyncController fight(MonsterScreen player, boolean master) {
        SyncController c = new SyncController(master, player.game.monster, player.gameData.opponent,
                player.gameData.peer, true);
        // The handler is registered before startSync, so the controller is already in place when
        // the sync begins.
        player.gameData.addHandler(c);
        c.startSync();
        return c;
    }

    private static boolean over(SyncController c) {
        // Both conditions are needed: a finished engine alone is not enough while the controller
        // has not yet reached state 5.
        return c.syncEngine.finished && c.state == 5;
    }

    /** A player's keys in FightScreen: plain attack, then on through the round's animation. */
    private static void play(SyncController c) {
        // State 1 takes the plain attack, state 4 moves on when ready, and state 5 pulses until
        // the engine finishes. Any other state does nothing on this pass.
        if (c.state == 1) {
            c.setLocalState(null);
        } else if (c.state == 4) {
            c.advanceIfReady();
        } else if (c.state == 5 && !c.syncEngine.finished) {
            c.pulse();
        }
    }
}
