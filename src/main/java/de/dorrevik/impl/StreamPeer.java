/*
 * Peer for a Bluetooth connection that holds either open streams or a service URL, and sends
 * through its owner addressed by peerId rather than nickname.
 */
package de.dorrevik.impl;

import de.dorrevik.Peer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamPeer extends Peer {

	/**
	 * Reported by isReady; Peer's own isReady always answers false.
	 */
	public boolean ready = false;
	public boolean opened = false;
	public DataInputStream input;
	public DataOutputStream output;
	public boolean helloReceived = false;
	public String url;
	
	/**
	 * Id and nickname both take the given name; peerName keeps Peer's placeholder until
	 * setPeerName.
	 */
	public StreamPeer(String peerName, BluetoothConnector con, DataInputStream dis, DataOutputStream dos) throws IOException {
		super(peerName, peerName, con);
		input = dis;
		output = dos;
	}

	public StreamPeer(String serviceName, BluetoothConnector con, String url) throws IOException {
		super(serviceName, serviceName, con);
		this.url = url;
	}

	public final void sendTo(String action, byte[] data) throws IOException {
		owner.sendMessage(peerId, action, data);
	}

	public final void receiveFrom(String action, byte[] data) {
		owner.sendAsk(peerId, action, data);
	}

	public final boolean isReady() {
		return ready;
	}
	
}
