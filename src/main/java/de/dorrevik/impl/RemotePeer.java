/*
 * Peer that forwards all traffic to its owning connector, addressing it by nickname; it is built
 * from a name, from Peer's serialized bytes, or from an id and nickname.
 */
package de.dorrevik.impl;

import de.dorrevik.Connector2;
import de.dorrevik.Peer;

import java.io.IOException;

/**
 * Peer reached through its owning connector by nickname.
 */
public final class RemotePeer extends Peer {

    /**
     * Id, nickname and peerName all take the same value.
     */
    public RemotePeer(String incomingPeerName, Connector2 owner) {
    	super(incomingPeerName, incomingPeerName, owner);
    	setPeerName(incomingPeerName);
    }

    public RemotePeer(byte[] data, Connector2 owner) throws IOException {
        super(data, owner);
    }

    public RemotePeer(String peerId, String nickname, Connector2 connector) {
        super(peerId, nickname, connector);
    }

    /**
     * With TcpConnector the nickname is parsed as an int, so it must be numeric.
     */
    public final void sendTo(String message, byte[] data) {
    	owner.sendMessage(getNickname(), message, data);
    }

    public final void receiveFrom(String message, byte[] data) {
    	owner.sendAsk(getNickname(), message, data);
    }

}
