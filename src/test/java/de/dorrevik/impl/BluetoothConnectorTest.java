package de.dorrevik.impl;

import static org.junit.Assert.assertFalse;

import de.dorrevik.Lobby;
import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two phones, each a Lobby with its BluetoothConnector on its own emulated Bluetooth adapter, are
 * connected through BlueCove's emulator run in this JVM; then one of them ends the connection as the
 * arena ("BT Disconnect") or the options ("Bluetooth" off) do.
 */
public class BluetoothConnectorTest {

    private EmulatedAir air;
    private Phone host;
    private Phone guest;

    /** A phone's lobby with a handler that answers every request. */
    static final class Phone implements MessageHandler {
        final Lobby lobby;

        Phone(EmulatedAir air, String name) throws Exception {
            air.use(name);
            lobby = new Lobby(name);
            lobby.addConnector(new BluetoothConnector());
            lobby.setListener(this);
            lobby.startConnector("BluetoothConnector");
        }

        public byte[] request(Peer p, String tag, byte[] data) {
            return "OK".getBytes();
        }

        final java.util.Vector delivered = new java.util.Vector();

        public void deliver(Peer p, String tag, byte[] data) {
            delivered.addElement(tag);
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
    public void btDisconnectOnTheHostEndsItOnBothSides() throws Exception {
        host.lobby.getBluetoothConnector().disconnect();

        EmulatedAir.await("the guest drops the host", () -> guest.lobby.findPeerByName("Alpha") == null);
        EmulatedAir.await("the host drops the guest", () -> host.lobby.findPeerByName("Beta") == null);
        assertFalse(host.lobby.isConnected());
    }

    @Test
    public void bluetoothOffInTheOptionsEndsIt() throws Exception {
        guest.lobby.disconnect("BluetoothConnector");

        EmulatedAir.await("the host drops the guest", () -> host.lobby.findPeerByName("Beta") == null);
        EmulatedAir.await("the guest drops the host", () -> guest.lobby.findPeerByName("Alpha") == null);
    }

    @Test
    public void aMessageBeforeTheHelloReplyWaitsForIt() throws Exception {
        StreamPeer alpha = (StreamPeer) guest.lobby.findPeerByName("Alpha");
        alpha.helloReceived = false;
        alpha.sendTo("TX", "hi".getBytes());
        Thread.sleep(1500);
        // the host's hello reply arrives
        alpha.helloReceived = true;
        EmulatedAir.await("the host has the message", () -> host.delivered.contains("TX"));
    }
}
