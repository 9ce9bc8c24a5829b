/*
 * Tests Lobby's table of peers, which is keyed by peer name. addPeer keeps the current peer when a
 * repeat comes from the same connector. A peer on a connector of lower type replaces it and is not
 * displaced afterwards. removePeersOf drops every peer of a given connector class.
 */
package de.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.dorrevik.impl.BotConnector;
import de.dorrevik.impl.RemotePeer;
import de.dorrevik.impl.TcpConnector;

import org.junit.Test;

public class LobbyTest {

    @Test
    public void peerOfALowerConnectorTypeReplacesAndRepeatsAreIgnored() {
        Lobby lobby = new Lobby("alice");
        TcpConnector tcp = new TcpConnector("127.0.0.1:9");
        BotConnector bot = new BotConnector(null);
        lobby.addConnector(tcp);
        lobby.addConnector(bot);

        // The peer named bob arrives first over the TCP connector.
        Peer overServer = new RemotePeer("bob", "8", tcp);
        lobby.addPeer(overServer);
        assertSame(overServer, lobby.peers.get("bob"));
        // a repeat from the same connector is ignored
        lobby.addPeer(new RemotePeer("bob", "9", tcp));
        assertSame(overServer, lobby.peers.get("bob"));
        // the bot connector (type 0) ranks before the server (type 2)
        Peer local = new RemotePeer("bob", "bob", bot);
        lobby.addPeer(local);
        assertSame(local, lobby.peers.get("bob"));
        lobby.addPeer(overServer);
        assertSame(local, lobby.peers.get("bob"));
    }

    @Test
    public void removePeersOfDropsThePeersOfThatConnectorClass() {
        Lobby lobby = new Lobby("alice");
        TcpConnector tcp = new TcpConnector("127.0.0.1:9");
        BotConnector bot = new BotConnector(null);
        // Carol is created under "9" and then renamed, and removing by a fresh TcpConnector
        // instance must still drop her. The Rat peer on the bot connector stays.
        Peer carol = new RemotePeer("9", "9", tcp);
        carol.setPeerName("carol");
        lobby.addPeer(carol);
        lobby.addPeer(new RemotePeer("Rat", bot));

        // a replaced connector of the same class takes its predecessor's peers with it
        lobby.removePeersOf(new TcpConnector("127.0.0.1:9"));
        assertEquals(1, lobby.peers.size());
        assertEquals("Rat", ((Peer) lobby.peers.get("Rat")).getPeerName());
    }
}
