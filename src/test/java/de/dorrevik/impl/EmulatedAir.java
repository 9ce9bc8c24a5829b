package de.dorrevik.impl;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import de.bb.monster.handy.Game;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.util.Hashtable;

/**
 * BlueCove's emulator server run in this JVM (bluecove.emulator.properties in the project root makes
 * every device a phone and an inquiry short), with one emulated adapter per phone.
 */
public final class EmulatedAir {

    private final Hashtable stacks = new Hashtable();

    public EmulatedAir() {
        EmulatorTestsHelper.startInProcessServer();
        BlueCoveImpl.useThreadLocalBluetoothStack();
    }

    /** JSR-82 calls of the current thread go to this phone's adapter, made on first use. */
    public void use(String phone) throws Exception {
        Object id = stacks.get(phone);
        if (id == null) {
            final Object[] made = new Object[2];
            Thread t = new Thread() {
                public void run() {
                    try {
                        EmulatorTestsHelper.useThreadLocalEmulator();
                        made[0] = BlueCoveImpl.getThreadBluetoothStackID();
                    } catch (Exception e) {
                        made[1] = e;
                    }
                }
            };
            t.start();
            t.join();
            if (made[1] != null) {
                throw (Exception) made[1];
            }
            id = made[0];
            stacks.put(phone, id);
        }
        BlueCoveImpl.setThreadBluetoothStackID(id);
    }

    /** Threads the connectors start from now on (server, client) use this phone's adapter. */
    public void threadsOf(String phone) {
        BlueCoveImpl.setDefaultThreadBluetoothStackID(stacks.get(phone));
    }

    /** "BT offer" on the host, "BT search" on the guest, then the guest picks the host's entry. */
    public void connect(final Lobby host, final Lobby guest) throws Exception {
        threadsOf(host.getLocalName());
        host.getBluetoothConnector().disconnect();
        host.getBluetoothConnector().offer();
        await("the host offers", () -> host.isConnected());
        threadsOf(guest.getLocalName());
        guest.joinConnector("BluetoothConnector");
        await("the search finds the host", () -> guest.findPeerByName(host.getLocalName()) != null);
        Peer found = guest.findPeerByName(host.getLocalName());
        if (!found.isReady()) {
            throw new AssertionError("the host's entry is not ready");
        }
        guest.getBluetoothConnector().onPeerAdded(found);
        await("the host lists the guest", () -> host.findPeerByName(guest.getLocalName()) != null);
        await("the guest has the host's hello",
                () -> ((StreamPeer) guest.findPeerByName(host.getLocalName())).helloReceived);
    }

    public void stop() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Polls until the condition holds; fails after ten seconds. */
    public static void await(String what, Game.Condition condition) throws Exception {
        Game.await(what, 10000, condition);
    }
}
