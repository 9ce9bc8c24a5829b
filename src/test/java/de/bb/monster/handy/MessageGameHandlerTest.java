/*
 * Calls the game's message handler directly, without a network. Game.start only adds a
 * TcpConnector and never starts it, and peers are built by hand with a name and a number. request
 * plays the answering side and deliver the receiving side, so an answer from one player can be
 * passed to another. Three tests cover the monster query QM, the fight request QF in each state,
 * and the server's login, rank and email replies. The first two tests depend on the handler's
 * state byte, which decides between a real answer and BSY.
 */
package de.bb.monster.handy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.util.Bytes;
import de.dorrevik.Connector2;
import de.dorrevik.Peer;
import de.dorrevik.impl.RemotePeer;
import de.dorrevik.impl.TcpConnector;

import org.junit.Test;

public class MessageGameHandlerTest {

    /** A player whose game server connection was never opened, so nothing leaves the phone. */
    private static MonsterScreen player(String name) throws Exception {
        return Game.start(name, new Connector2[] { new TcpConnector("127.0.0.1:9") });
    }

    private static Peer peer(MonsterScreen of, String name, String seq) {
        // The second argument becomes the peer's nickname; the fight-request test reads it back as
        // "8".
        return new RemotePeer(name, seq, of.connection.findConnector("TCPConnector"));
    }

    @Test
    public void monsterQueryIsAnsweredWithClassNameAndMonster() throws Exception {
        MonsterScreen alice = player("alice");
        byte[] answer = alice.gameData.request(peer(alice, "bob", "8"), "QM", "0".getBytes());
        // The answer begins with Monster2's class name, read back with bytesToString; the monster
        // itself follows it.
        assertEquals(Monster2.class.getName(), Bytes.bytesToString(answer));

        // bob views alice: his handler reads her monster from the answer
        MonsterScreen bob = player("bob");
        Peer toAlice = peer(bob, "alice", "7");
        // State 12 is set first, as the arena's View sets it; only then is the QM answer taken
        // into opponent.
        bob.gameData.setState((byte) 12);
        bob.gameData.deliver(toAlice, "QM", answer);
        assertEquals("alice", bob.gameData.opponent.getName());
        assertEquals(alice.game.monster.getLevel(), bob.gameData.opponent.getLevel());
        assertFalse(bob.gameData.consumeFightDenied());

        // a busy player answers BSY, which the viewer takes as a refusal
        alice.gameData.setState((byte) 25);
        answer = alice.gameData.request(peer(alice, "bob", "8"), "QM", "0".getBytes());
        assertEquals("BSY", new String(answer));
        bob.gameData.deliver(toAlice, "QM", answer);
        // The refusal flag is read and cleared by the same call, so a second call returns false.
        assertTrue(bob.gameData.consumeFightDenied());
        assertFalse(bob.gameData.consumeFightDenied());
    }

    @Test
    public void fightRequestWaitsOnlyInAStateThatCanFight() throws Exception {
        MonsterScreen alice = player("alice");
        byte[] bobsMonster = new Monster2("bob", "Brawler", 20, 5, 5, 5, 0).serialize(2);
        // Every one of these states refuses with BSY and keeps its state. None leaves a fight
        // pending, which the check after the loop confirms.
        byte[] busy = { 127, 12, 21, 22, 25, 31 };
        for (int i = 0; i < busy.length; i++) {
            alice.gameData.setState(busy[i]);
            assertEquals("BSY", new String(alice.gameData.request(peer(alice, "bob", "8"), "QF", bobsMonster)));
            assertEquals(busy[i], alice.gameData.state);
        }
        assertFalse(alice.gameData.applyPendingFight());

        // States 1 and 32 answer "W" and move to 22. applyPendingFight then sets bob's monster as
        // the opponent and the requesting peer, nickname "8", as the peer.
        byte[] free = { 1, 32 };
        for (int i = 0; i < free.length; i++) {
            alice.gameData.setState(free[i]);
            assertEquals("W", new String(alice.gameData.request(peer(alice, "bob", "8"), "QF", bobsMonster)));
            assertEquals(22, alice.gameData.state);
            assertTrue(alice.gameData.applyPendingFight());
            assertEquals("bob", alice.gameData.opponent.getName());
            assertEquals("8", alice.gameData.peer.getNickname());
        }
    }

    @Test
    public void serverRepliesToLoginSaveAndEmail() throws Exception {
        MonsterScreen alice = player("alice");
        // A server peer with number "0" and no connector, used only as the sender.
        Peer server = new RemotePeer("alice", "0", null);
        // "BPU" sets badLogin and leaves GameState.loggedIn false, which Game.start had reset;
        // "OK" then sets it.
        alice.gameData.deliver(server, "L", "BPU".getBytes());
        assertTrue(alice.gameData.badLogin);
        assertFalse(GameState.loggedIn);
        alice.gameData.deliver(server, "L", "OK".getBytes());
        assertTrue(GameState.loggedIn);

        // SM carries the rank as an int; here 17 becomes getRank's result.
        alice.gameData.deliver(server, "SM", Bytes.intToBytes(17));
        assertEquals(17, alice.gameData.getRank());

        alice.game.email = "alice@example.org";
        // SE leads to the email being saved: a fresh ConfigStore reads it back and reports
        // emailSaved.
        alice.gameData.deliver(server, "SE", new byte[0]);
        ConfigStore restarted = new ConfigStore();
        assertTrue(restarted.emailSaved);
        assertEquals("alice@example.org", restarted.email);
        // None of the server replies sets an opponent.
        assertNull(alice.gameData.opponent);
    }
}
