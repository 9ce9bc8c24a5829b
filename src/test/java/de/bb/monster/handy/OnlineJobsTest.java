/*
 * Runs the stubs.gameserver server in a daemon thread, logs the two players in one after the
 * other, waits until both have saved their e-mail and can find each other by name, and only then
 * lets the tests run. The tests work through the players' MessageGameHandler: they set its state,
 * add a handler for one exchange, poll its flags with Game.await and remove the handler again.
 * Tests that change a handler's state reset both players before and after, so no test depends on
 * the order JUnit picks.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bb.handy.graphics.Lcdui;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.screens.AcknowledgeHandler;
import de.bb.monster.handy.screens.DealerHandler;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.screens.ShopItemHandler;
import de.bb.monster.handy.screens.SyncController;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;
import de.dorrevik.impl.TcpConnector;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs of two players, Ann and Bob, each a Lobby with a TcpConnector and a
 * MessageGameHandler as LoginForm builds them, against the game-server stand-in started here on a
 * free port. GameState's online flags are static (one player per phone), so the players log in
 * one after the other, and a logged-in player's login task is kept quiet with Gameserver off.
 */
public class OnlineJobsTest {

    private static MonsterScreen ann;
    private static MonsterScreen bob;
    private static int port;

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        Lcdui.emptyRecordStore();
        // Binding port 0 lets the system pick a free port; closing the probe frees it for the
        // server thread to bind.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        Thread server = new Thread() {
            public void run() {
                try {
                    stubs.gameserver.GameServer.main(new String[] { String.valueOf(port), "stubs/catalogue.txt", "127.0.0.1" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, the server thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        // A socket that connects proves the server is accepting; the logins below would otherwise
        // race its startup for up to 5000 ms.
        Game.await("the stand-in listens", 5000, () -> {
            try {
                new Socket("127.0.0.1", port).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The order matters: logIn waits on the static GameState.loggedIn, which player() clears,
        // so each wait can only be passed by the player just started.
        ann = logIn("Ann", "pw1");
        bob = logIn("Bob", "pw2");
        // the login tasks' next runs finish both logins: level and title, state, e-mail; the SE
        // answer must not reach a handler of a later test
        Game.await("both logins finished", 20000, () -> ann.game.emailSaved && bob.game.emailSaved);
        // each lists the other, as entering the arena does
        ann.connection.joinConnector("TCPConnector");
        bob.connection.joinConnector("TCPConnector");
        // Later tests call findPeerByName without a null check, so they rely on this wait having
        // found both peers.
        Game.await("both listed", 5000, () -> ann.connection.findPeerByName("Bob") != null && bob.connection.findPeerByName("Ann") != null);
    }

    @AfterClass
    public static void stopPlayers() {
        for (MonsterScreen s : new MonsterScreen[] { ann, bob }) {
            // A field stays null when setup failed before that player was built.
            if (s != null) {
                s.game.settings.put("Gameserver", "false");
                s.connection.shutdownAll();
            }
        }
    }

    /** A player as LoginForm.connect builds it. */
    private static MonsterScreen player(String name, String password) throws Exception {
        MonsterScreen s = new MonsterScreen();
        s.game = new ConfigStore();
        s.game.setDefaults();
        s.game.playerName = name;
        s.game.password = password;
        s.game.email = name + "@mail.example";
        s.game.monster.setName(name);
        // The lobby is named after the monster, whose name setName has just made equal to the
        // player name.
        s.connection = new Lobby(s.game.monster.getName());
        s.connection.setPassword(s.game.password);
        s.connection.setState(s.game.monster.getLevel());
        s.connection.addConnector(new TcpConnector("127.0.0.1:" + port));
        s.gameData = new MessageGameHandler(s);
        // As the lobby's listener, the MessageGameHandler receives everything the TCP connector
        // brings in.
        s.connection.setListener(s.gameData);
        // Clearing the shared flags makes a later wait on loggedIn detect this player's login, not
        // an earlier player's.
        GameState.online = false;
        GameState.loggedIn = false;
        return s;
    }

    /** Started as the main menu starts it. */
    private static MonsterScreen logIn(String name, String password) throws Exception {
        MonsterScreen s = player(name, password);
        s.gameData.connectAll();
        // Up to 8000 ms for the server's answer; only the first stage of the login is awaited
        // here, the e-mail step is awaited in setup.
        Game.await(name + " logged in", 8000, () -> GameState.loggedIn);
        s.game.settings.put("Gameserver", "false");
        s.gameData.resetState();
        return s;
    }

    @Test
    public void loginFinishesWithTheEmailAndAWrongPasswordIsRefused() throws Exception {
        // The flag stays false and the e-mail is saved only after a login that went all the way
        // through.
        assertFalse(ann.gameData.badLogin);
        assertTrue(ann.game.emailSaved);

        // Same name as a logged-in player but a wrong password; player() also clears
        // GameState.loggedIn again.
        final MonsterScreen impostor = player("Ann", "wrong");
        impostor.gameData.connectAll();
        try {
            Game.await("bad login", 8000, () -> impostor.gameData.badLogin);
        } finally {
            impostor.game.settings.put("Gameserver", "false");
            impostor.connection.shutdownAll();
        }
    }

    @Test
    public void arenaSearchFindsTheOtherPlayer() throws Exception {
        // Asks the TCP connector to search with "bo", the start of the other name; the wait passes
        // once that player is listed.
        ann.connection.notifyPeer("TCPConnector", "bo", true);
        Game.await("search finds Bob", 5000, () -> ann.connection.findPeerByName("Bob") != null);
    }

    @Test
    public void tauntArrivesAsMessage() throws Exception {
        // The handler of the receiving side stores the text under the sending Peer in
        // pendingMessages, as the assertions below read it back.
        ann.connection.findPeerByName("Bob").sendTo("TT", "Grrrrrr!".getBytes());
        Game.await("taunt", 8000, () -> bob.gameData.pendingMessages.size() > 0);
        Peer from = (Peer) bob.gameData.pendingMessages.keys().nextElement();
        assertEquals("Ann", from.getPeerName());
        assertEquals("Grrrrrr!", bob.gameData.pendingMessages.get(from));
        // Cleared so a later check of pendingMessages starts from an empty table.
        bob.gameData.pendingMessages.clear();
    }

    /** View, as ArenaScreen asks; then the answer of a busy player. */
    private static void view(MonsterScreen viewer, String name) throws Exception {
        Peer host = viewer.connection.findPeerByName(name);
        // Clearing opponent after setting the state lets the caller detect the answer by opponent
        // turning non-null.
        viewer.gameData.setState((byte) 12);
        viewer.gameData.peer = host;
        viewer.gameData.opponent = null;
        // The QM message with "0" goes through the host's peer.
        host.receiveFrom("QM", "0".getBytes());
    }

    @Test
    public void viewShowsTheOtherMonsterAndABusyPlayerAnswersBusy() throws Exception {
        // Both reset, so neither player is still in a state left by an earlier test.
        ann.gameData.resetState();
        bob.gameData.resetState();
        view(ann, "Bob");
        Game.await("Bob's monster", 8000, () -> ann.gameData.opponent != null);
        assertEquals("Bob", ann.gameData.opponent.getName());

        // With the viewed player put in state 25, the same view returns a denial:
        // consumeFightDenied turns true and opponent stays null.
        bob.gameData.setState((byte) 25);
        view(ann, "Bob");
        Game.await("busy", 8000, () -> ann.gameData.consumeFightDenied());
        assertNull(ann.gameData.opponent);
        // Reset so later tests do not meet the second player still in state 25.
        bob.gameData.resetState();
    }

    @Test
    public void challengeIsAcceptedOrDeclined() throws Exception {
        // Runs the exchange twice, first accepting and then declining, each time from reset
        // states.
        for (final boolean accept : new boolean[] { true, false }) {
            ann.gameData.resetState();
            bob.gameData.resetState();
            view(ann, "Bob");
            Game.await("Bob's monster", 8000, () -> ann.gameData.opponent != null);
            ann.gameData.sendFightRequest();
            // applyPendingFight turns true once the inquiry has arrived; it leaves the challenged
            // side in state 22 with the challenger as opponent.
            Game.await("inquiry", 8000, () -> bob.gameData.applyPendingFight());
            assertEquals(22, bob.gameData.state);
            assertEquals("Ann", bob.gameData.opponent.getName());
            if (accept) {
                bob.gameData.sendAuth();
                // After sendAuth the challenger's checkAuthPending turns true and both handlers
                // end in state 31.
                Game.await("accepted", 8000, () -> ann.gameData.checkAuthPending());
                assertEquals(31, ann.gameData.state);
                assertEquals(31, bob.gameData.state);
            } else {
                bob.gameData.cancelInquiry();
                // After cancelInquiry the challenger sees consumeDeletePending turn true and no
                // authorisation pending.
                Game.await("declined", 8000, () -> ann.gameData.consumeDeletePending());
                assertFalse(ann.gameData.checkAuthPending());
            }
        }
        ann.gameData.resetState();
        bob.gameData.resetState();
    }

    @Test
    public void fightRunsRoundByRoundToTheSameEndOnBothSides() throws Exception {
        // Health 1 makes the fight end within a few rounds; the loop fails after round 5.
        bob.game.monster.setCurrentHealth(1);
        // Each side fights its own monster against a copy of the other's and talks to the other
        // player's peer; the first argument marks the master.
        final SyncController master = new SyncController(true, ann.game.monster, bob.game.monster.copy(),
                ann.connection.findPeerByName("Bob"), true);
        final SyncController slave = new SyncController(false, bob.game.monster, ann.game.monster.copy(),
                bob.connection.findPeerByName("Ann"), true);
        // Registered so the fight messages reach the controllers; the finally block removes them
        // even when an assertion fails.
        ann.gameData.addHandler(master);
        bob.gameData.addHandler(slave);
        try {
            master.startSync();
            for (int round = 1; !master.syncEngine.finished; round++) {
                assertTrue("rounds", round <= 5);
                // Each round: wait until both controllers reach state 1, submit a null local state
                // on both, then wait until both reach state 4.
                Game.await("both choose", 10000, () -> master.state == 1 && slave.state == 1);
                master.setLocalState(null);
                slave.setLocalState(null);
                Game.await("round synchronised", 10000, () -> master.state == 4 && slave.state == 4);
                // The master's first fighter is the slave's second and the other way round, so the
                // healths must agree crosswise after every round.
                assertEquals(master.syncEngine.firstFighter.getHealth(), slave.syncEngine.secondFighter.getHealth());
                assertEquals(master.syncEngine.secondFighter.getHealth(), slave.syncEngine.firstFighter.getHealth());
                master.advanceIfReady();
                slave.advanceIfReady();
                // Pulsed only while the fight goes on, so no round starts after the end.
                if (!master.syncEngine.finished) {
                    master.pulse();
                    slave.pulse();
                }
            }
            assertTrue(slave.syncEngine.finished);
            // Each side judges from its own view, where its first fighter is the other side's
            // second, so the two answers must differ.
            assertTrue(master.syncEngine.hasFirstWon() != slave.syncEngine.hasFirstWon());
        } finally {
            ann.gameData.removeHandler(master);
            bob.gameData.removeHandler(slave);
            // Restores full health so the monster is not left at 1 for later tests.
            bob.game.monster.setCurrentHealth(bob.game.monster.getMaxHealth());
        }
    }

    @Test
    public void saveAndRankGivesTheRank() throws Exception {
        // saveMonster returns true once the request is sent; the rank reads -1 until the server
        // answers.
        assertTrue(ann.gameData.saveMonster(ann.game.monster));
        Game.await("rank", 8000, () -> ann.gameData.getRank() != -1);
        // The expected rank follows from the server's data for this player.
        assertEquals(1, ann.gameData.getRank());
    }

    private static DealerHandler dealers(MonsterScreen s) throws Exception {
        // The handler is added only while the dealer list loads and removed again, so it gets no
        // later messages.
        final DealerHandler dealers = new DealerHandler(s);
        s.gameData.addHandler(dealers);
        Game.await("dealers", 8000, () -> dealers.isLoaded());
        s.gameData.removeHandler(dealers);
        return dealers;
    }

    private static byte buy(MonsterScreen s, int category, String item) throws Exception {
        final AcknowledgeHandler ack = new AcknowledgeHandler(s);
        s.gameData.addHandler(ack);
        // The result arrives in ackResult; the merchant test expects 1 where the gold covers the
        // item and 0 where it does not.
        ack.sendBuyAck((byte) category, item, s.game.monster.getName());
        Game.await("purchase answered", 8000, () -> ack.isDone());
        s.gameData.removeHandler(ack);
        return ack.ackResult;
    }

    @Test
    public void merchantSellsWhatTheGoldCoversAndTakesItOff() throws Exception {
        DealerHandler first = dealers(bob);
        // The gold is read before any purchase, to compare with after both buys.
        int gold = first.getGold();
        assertEquals(5, first.getDealers().size());

        final ShopItemHandler shop = new ShopItemHandler(bob);
        bob.gameData.addHandler(shop);
        shop.sendRequest(1, 20, false);
        Game.await("weapons", 8000, () -> shop.isLoaded());
        Vector rows = shop.readItems("Waffenkauf");
        assertTrue(shop.getAvailableItems().containsKey("Club"));
        assertTrue(((Vector) rows.elementAt(0)).size() > 0);
        // The payload of this command must parse into a QuestSeries with a current quest.
        shop.sendCommand("Cellar", (byte) 5);
        Game.await("quest series", 8000, () -> shop.getPayload() != null);
        bob.gameData.removeHandler(shop);
        assertNotNull(new QuestSeries(shop.getPayload()).getCurrentQuest());

        assertEquals(1, buy(bob, 1, "Club"));
        assertEquals(0, buy(bob, 1, "Great Axe"));
        // Only the Club was sold, so the drop of 50 is the Club's price.
        assertEquals(gold - 50, dealers(bob).getGold());
    }

    /** As the Options screen switches Gameserver on and off, for a third player. */
    @Test
    public void gameserverOnLogsInAndOffDisconnects() throws Exception {
        MonsterScreen cid = player("Cid", "pw3");
        // With Gameserver off before connectAll, the TCP connector stays disabled, as the next
        // assertion checks.
        cid.game.settings.put("Gameserver", "false");
        cid.gameData.connectAll();
        final TcpConnector tcp = (TcpConnector) cid.connection.findConnector("TCPConnector");
        try {
            assertFalse(tcp.enabled);

            cid.game.settings.put("Gameserver", "true");
            cid.connection.startConnector("TCPConnector");
            // Switching on takes the setting, the started connector and the login timer; the wait
            // is on the static GameState.loggedIn that player() cleared.
            cid.gameData.startLoginTimer();
            Game.await("logged in", 8000, () -> GameState.loggedIn);

            cid.game.settings.put("Gameserver", "false");
            cid.connection.disconnect("TCPConnector");
            assertFalse(tcp.enabled);
            // After disconnect the connector is disabled and send reports false instead of
            // sending.
            assertFalse(cid.connection.send(new de.bb.gameserver.shared.GameMessage("Cid"), "E"));
        } finally {
            cid.game.settings.put("Gameserver", "false");
            cid.connection.shutdownAll();
        }
    }
}
