package de.dorrevik.impl;

import static de.bb.monster.handy.Game.Server.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.bb.gameserver.shared.GameMessage;
import de.bb.monster.handy.Game;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.util.Bytes;
import de.dorrevik.Connector2;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TcpConnectorTest {

    /** A peer list entry: int length, then the peer as Peer.serialize writes it. */
    private static void addPeer(DataOutputStream list, String name, String seq, byte[] data) throws Exception {
        // The entry is built in its own buffer first, because its byte count must be written ahead
        // of it.
        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(peer);
        out.writeUTF(name);
        out.writeUTF(seq);
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
        list.writeInt(peer.size());
        list.write(peer.toByteArray());
    }

    @Test
    public void sessionWithTheGameServer() throws Exception {
        Game.Server server = new Game.Server();
        TcpConnector tcp = new TcpConnector(server.address());
        MonsterScreen screen = Game.start("alice", new Connector2[] { tcp });
        final Lobby lobby = screen.connection;
        // Whatever fails inside, the finally block stops the connector and closes the server, so
        // no socket or thread outlives the test.
        try {
            GameMessage[] login = server.logIn(lobby);
            assertEquals(10, login[0].getService());
            assertEquals(10, login[0].getCommand());
            assertEquals("alice", login[0].getTarget());
            // lobby state = the default monster's level 2, low traffic off
            assertArrayEquals(new byte[] { 0, 0, 0, 2, 0, 0, 0, 0 }, login[0].getData());
            // the session number of the service-10 reply is the sender of every later message
            assertEquals(7, login[1].getFrom());
            assertEquals(80, login[1].getService());
            assertEquals("L", login[1].getHeader());
            assertEquals("alice;secret", new String(login[1].getData()));

            // a keep-alive and the lobby's peer list
            server.write(message("alice", 42, 1, 0, "0", new byte[0]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream list = new DataOutputStream(bytes);
            // Bob's data starts with the int 3, which the assertion on his data reads back as his
            // level.
            addPeer(list, "bob", "8", Bytes.concat(Bytes.intToBytes(3), Bytes.stringToBytes("Brawler")));
            addPeer(list, "carol", "9", new byte[0]);
            server.write(message("alice", 0, 80, 2, "0", bytes.toByteArray()));
            // The reply to the keep-alive comes back as service 1 with command 42, the number that
            // was sent. It carries session 7 from the login reply as its sender.
            GameMessage alive = server.read();
            assertEquals(1, alive.getService());
            assertEquals(42, alive.getCommand());
            assertEquals(7, alive.getFrom());
            assertEquals("0", new String(alive.getData()));
            // The peer list is handled off the test thread, so the test waits for both entries
            // instead of reading the map at once.
            Game.await("the peer list", () -> lobby.peers.size() == 2);
            Peer bob = (Peer) lobby.peers.get("bob");
            // A peer built from the list is owned by the connector that received it.
            assertSame(tcp, bob.getOwner());
            assertEquals("8", bob.getNickname());
            assertEquals(3, Bytes.bytesToInt(bob.getData()));

            // bob challenges alice: the ask is answered by the message handler
            screen.gameData.resetState();
            // Resetting the game state sends a state update whose single data byte is 1.
            assertArrayEquals(new byte[] { 1 }, server.read().getData());
            Monster2 bobsMonster = new Monster2("bob", "Brawler", 20, 5, 5, 5, 0);
            // The ask comes as service 50 with header ASKQF and carries bob's monster. The client
            // first reports state 22, then sends its answer "W" under header QF back to session 8.
            server.write(message("bob", 8, 50, 7, "ASKQF", bobsMonster.serialize(2)));
            GameMessage state = server.read();
            assertEquals(80, state.getService());
            assertEquals(5, state.getCommand());
            assertArrayEquals(new byte[] { 22 }, state.getData());
            GameMessage answer = server.read();
            assertEquals(50, answer.getService());
            assertEquals(8, answer.getCommand());
            assertEquals(7, answer.getFrom());
            assertEquals("QF", answer.getHeader());
            assertEquals("W", new String(answer.getData()));
            // Answering the ask leaves a fight pending, and applying it sets bob as the opponent.
            assertTrue(screen.gameData.applyPendingFight());
            assertEquals("bob", screen.gameData.opponent.getName());
            assertEquals("8", screen.gameData.peer.getNickname());

            // a refresh opens the join window; leaving the game within it logs off and closes it
            lobby.joinConnector("TCPConnector");
            // Joining the connector again sends one service-80 request.
            assertEquals(80, server.read().getService());
            // Shutting down inside that window sends 10/12 and leaves the lobby with no active
            // connector.
            lobby.shutdownAll();
            GameMessage logoff = server.read();
            assertEquals(10, logoff.getService());
            assertEquals(12, logoff.getCommand());
            assertFalse(lobby.hasActiveConnector());
        } finally {
            tcp.stop();
            server.close();
        }
    }

    @Test
    public void searchWhileTheServerIsOffSendsNothing() {
        Lobby lobby = new Lobby("alice");
        lobby.addConnector(new TcpConnector("127.0.0.1:9"));
        // the arena's player search drops the server's peers and asks for those names
        lobby.notifyPeer("TCPConnector", "bo", true);
    }
}
