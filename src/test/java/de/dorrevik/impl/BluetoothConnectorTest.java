package de.dorrevik.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dorrevik.Lobby;
import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two phones, each a Lobby with its BluetoothConnector on its own emulated Bluetooth adapter, meet
 * through BlueCove's emulator run in this JVM; each step is called as the arena and options do.
 */
public class BluetoothConnectorTest {

    private EmulatedAir air;
    private Phone host;
    private Phone guest;

    /** A phone's lobby with a handler that answers every request and records what it gets. */
    static final class Phone implements MessageHandler {
        final Lobby lobby;
        final BluetoothConnector bluetooth;
        final Vector got = new Vector();

        Phone(EmulatedAir air, String name) throws Exception {
            air.use(name);
            lobby = new Lobby(name);
            bluetooth = new BluetoothConnector();
            lobby.addConnector(bluetooth);
            lobby.setListener(this);
            lobby.onPeerReady("BluetoothConnector");
        }

        public byte[] request(Peer p, String tag, byte[] data) {
            got.addElement("asked " + tag + " by " + p.getPeerName());
            return (tag + " answered by " + lobby.getLocalName()).getBytes();
        }

        public void deliver(Peer p, String tag, byte[] data) {
            got.addElement(tag + " from " + p.getPeerName() + ": " + new String(data));
        }
    }

    @Before
    public void twoPhonesConnected() throws Exception {
        air = new EmulatedAir();
        host = new Phone(air, "Alpha");
        guest = new Phone(air, "Beta");
        air.connect(host.lobby, guest.lobby);
    }

    @After
    public void stopEmulator() {
        host.lobby.disconnect("BluetoothConnector");
        guest.lobby.disconnect("BluetoothConnector");
        air.stop();
    }

    @Test
    public void offerSearchConnectAndAnswerEachOther() throws Exception {
        Peer hostSeen = guest.lobby.findPeerByName("Alpha");
        Peer guestSeen = host.lobby.findPeerByName("Beta");
        assertEquals("Alpha", hostSeen.getPeerId());
        assertEquals("Beta", guestSeen.getPeerId());
        assertTrue(hostSeen.isReady());
        assertFalse("the host lists the guest as a player, not as a host", guestSeen.isReady());
        assertTrue(host.lobby.isConnected());
        assertFalse(guest.lobby.isConnected());

        hostSeen.receiveFrom("QM", "0".getBytes());
        EmulatedAir.await("the host's answer", () -> guest.got.contains("QM from Alpha: QM answered by Alpha"));
        assertTrue(host.got.contains("asked QM by Beta"));

        guestSeen.receiveFrom("QF", "1".getBytes());
        EmulatedAir.await("the guest's answer", () -> host.got.contains("QF from Beta: QF answered by Beta"));
        assertTrue(guest.got.contains("asked QF by Alpha"));
    }

    @Test
    public void btDisconnectOnTheHostEndsItOnBothSides() throws Exception {
        host.lobby.getManager().resume();

        EmulatedAir.await("the guest drops the host", () -> guest.lobby.findPeerByName("Alpha") == null);
        EmulatedAir.await("the host drops the guest", () -> host.lobby.findPeerByName("Beta") == null);
        assertFalse(host.lobby.isConnected());
    }

    @Test
    public void bluetoothOffInTheOptionsEndsIt() throws Exception {
        guest.lobby.disconnect("BluetoothConnector");

        EmulatedAir.await("the host drops the guest", () -> host.lobby.findPeerByName("Beta") == null);
        EmulatedAir.await("the guest drops the host", () -> guest.lobby.findPeerByName("Alpha") == null);
        assertNull(guest.lobby.findPeerByName("Alpha"));
    }
}
