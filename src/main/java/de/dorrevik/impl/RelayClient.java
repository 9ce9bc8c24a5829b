/*
 * Acts as a lobby peer without its own stream, handing traffic back to the lobby: sendTo goes
 * through host.sendWithRetry and receiveFrom through host.sendRequest, both addressed by this
 * peer's id with 0 and no connector.
 */
package de.dorrevik.impl;

import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.io.IOException;

public final class RelayClient extends Peer {

	private Lobby host;

	public RelayClient(Lobby host) {
		super(host.getInitialName(), host.getInitialName(), null);
		this.host = host;
	}

	public final void receiveFrom(String header, byte[] data) throws IOException {

		host.sendRequest(peerId, 0, header, data, null);
	}

	public final void sendTo(String header, byte [] data) throws IOException {
		host.sendWithRetry(peerId, 0, header, data, null);
	}

}
