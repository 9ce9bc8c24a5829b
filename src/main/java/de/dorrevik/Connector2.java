/*
 * Contract through which a Lobby drives each transport: start, join and stop it, send messages or
 * asks to peers, and report peer changes.
 */
package de.dorrevik;

public interface Connector2 {
	int			sendMessage(String peerId, String tag, byte[] data);
	
	void		sendAsk(String peerId, String tag, byte[] data);
	
	void		onPeerAdded(Peer peer);

	void		join();
	
	void		onPeerReady(String who);
	
	void		onPeerLost(String who);
	
	void		setLobby(Lobby lobby);
	
	void		stop();
	boolean		start();
	
	boolean		isActive();

	void offer();
	void disconnect();

	String		getName();
	int			getType();
	boolean		isBusy();
}
