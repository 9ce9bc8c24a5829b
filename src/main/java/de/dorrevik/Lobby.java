/*
 * Keeps the table of known peers and the list of connectors, and routes traffic between them and
 * the game. Connectors feed peers in through addPeer, which keeps one peer per id and prefers the
 * connector with the lower type; the arena screen, when set, is told of each change. Incoming
 * traffic from a connector goes through sendRequest or sendWithRetry, which wait for the target
 * peer and then hand the data to the MessageHandler from setListener, so the listener has to be
 * set before a connector delivers. Outgoing game-server messages leave through the first
 * TcpConnector.
 */
package de.dorrevik;

import de.bb.gameserver.shared.GameMessage;
import de.bb.monster.handy.screens.ArenaScreen;
import de.dorrevik.impl.RemotePeer;
import de.dorrevik.impl.TcpConnector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Lobby {
	/** peerId -> Peer */
	public Hashtable		peers	= new Hashtable();
	/**
	 * Kept in registration order; addConnector keeps at most one connector per name, so
	 * findConnector's first match is the only one.
	 */
	private Vector			connectors	= new Vector();
	private String			localName;
	private int				state;
	private String			password;
	private ArenaScreen		screen;
	private MessageHandler	listener;
	private String			initialName;
	private boolean			lowTraffic	= false;
	
	public Lobby(String localName) {
		// -1 until setState; TcpConnector sends this value on login and on join.
		this.state = -1;
		this.localName = localName;
		// initialName never changes: it is the sender name on every TcpConnector message and the
		// id that sendWithRetry treats as the local player.
		this.initialName = localName;
		
	}

	public final void addConnector(Connector2 con) {
		// A connector with the same name is stopped and replaced; the new one is not started here,
		// startConnector does that.
		Connector2 old = findConnector(con.getName());
		if(old != null) {
			old.stop();
			connectors.removeElement(old);
		}
		connectors.addElement(con);
		con.setLobby(this);
	}
	
	public final void addPeer(Peer p) {
		System.out.println("Try to add Peer: "+p.getPeerName());
		Peer old = (Peer)peers.get(p.getPeerId());
		if(old == null) {
			peers.put(p.getPeerId(), p);
			// A new peer is stored even without a screen; only the screen notice is skipped.
			if(screen == null) return;
		} else {
			// The same connector reporting an id it already holds is ignored.
			if(old.getOwner().getName().equals(p.getOwner().getName())) {
				return;
			}
			// Lower type wins: a bot peer (type 0) replaces a TCP peer (type 2) under the same id,
			// a TCP peer arriving for an id a bot holds is dropped, and with equal types the old
			// peer stays.
			if(p.getOwner().getType() < old.getOwner().getType()) {
				/*
				 * The type of the incoming connector indicates a better
				 * connection transport - remove the slower one
				 */
				removePeer(old);
			} else {
				return;
			}
			peers.put(p.getPeerId(), p);
			if(screen == null) return;
		}
		screen.onPeerAdded(p);
	}

	/**
	 * Looks the target up four times, two seconds apart; after each miss the origin's onPeerReady
	 * gets the sequence as text, which for TcpConnector asks the server for that peer so its reply
	 * can add it meanwhile. Returns null when all four lookups miss, else the listener's reply.
	 * Being synchronized, a wait of up to eight seconds also holds off sendWithRetry on this
	 * lobby.
	 */
	public final synchronized byte[] sendRequest(String target, int sequence, String tag, byte[] data, Connector2 origin) {
		Peer p = null;
		int retries = 4;
		while(p == null && retries > 0) {
			System.out.println("TRY "+retries);
			retries--;
			p = (Peer)peers.get(target);
			if(p == null) {
				notifyConnector(origin.getName(), String.valueOf(sequence), false);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// With the flag restored, later sleeps return at once, so the remaining tries
					// run without waiting.
					Thread.currentThread().interrupt();
				}
			}
		}
		if(p == null) {
			return null;
		}
		return listener.request(p, tag, data);
	}
	
	/**
	 * Only the first TcpConnector is tried; false when none is registered or its forward fails, as
	 * before the server has assigned a session number.
	 */
	public final boolean send(GameMessage message, String tag) {
		for(int i = 0; i < connectors.size(); i++) {
			Connector2 c = (Connector2)connectors.elementAt(i);
			if(c instanceof TcpConnector) {
				return ((TcpConnector)c).forwardToServer(message, tag);
			}
		}
		return false;
	}
	
	public final void startConnector(String connectorName) {
		Connector2 connector = findConnector(connectorName);
		if(connector != null) {
			connector.start();
		}
	}

	public final boolean hasActiveConnector() {
		for(int i = 0; i < connectors.size(); i++) {
			Connector2 c = (Connector2) connectors.elementAt(i);
			if(c.isActive()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same four-try wait as sendRequest, but one-way: data goes to listener.deliver and is dropped
	 * without notice if the peer never appears.
	 */
	public final synchronized void sendWithRetry(String peerName, int sequence, String tag, byte[] data, Connector2 connector) {
		Peer p = null;
		int retries = 4;
		// Messages for initialName skip the lookup and the wait.
		if(!peerName.equals(initialName)) {
			while(p == null && retries > 0) {
				retries--;
				p = (Peer)peers.get(peerName);
				if(p == null) {
					notifyConnector(connector.getName(), String.valueOf(sequence), false);
					try {
						Thread.sleep(2000);
	                } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
                    }
				}
			}
		} else {
			/* 
			 * The local player is the target himself,
			 * so a RemotePeer is built on the fly.
			 */
			p = new RemotePeer(initialName, "0", null);
		}
		if( p != null) {
			listener.deliver(p, tag, data);
		}
	}
 
	/**
	 * Both callers pass false, so this only calls onPeerReady; senderName carries the message
	 * sequence, not a name.
	 */
	private void notifyConnector(String connectorName, String senderName, boolean terminated) {
		Connector2 sender = findConnector(connectorName);
		if(terminated) {
			removePeersOf(sender);
		}
		if(sender != null) {
			sender.onPeerReady(senderName);
		}
	}
	
	/**
	 * With terminated set, every peer owned by a connector of the same class is dropped before
	 * onPeerLost, which for TcpConnector requests a fresh player list.
	 */
	public final void notifyPeer(String connectorName, String senderName, boolean terminated) {
		Connector2 sender = findConnector(connectorName);
		if(terminated && sender != null) {
			removePeersOf(sender);
		}
		if(sender != null) {
			sender.onPeerLost(senderName);
		}
	}
	
	public final void shutdownAll() {
		for(int i = 0; i < connectors.size(); i++) {
			Connector2 connector = (Connector2) connectors.elementAt(i);
			System.out.println("[DorreVik] Shutting down "+connector.toString());
			connector.stop();
		}
	}
	
	/**
	 * Works only for a connector whose getName returns exactly this string; null otherwise.
	 */
	public final Connector2 getBluetoothConnector() {
		return findConnector("BluetoothConnector");
	}
	
	public final Connector2 findConnector(String name) {
		for(int i = 0; i < connectors.size(); i++) {
			Connector2 c = (Connector2)connectors.elementAt(i);
			if(c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}
	
	public final int getState() {
		return state;
	}
	
	public final String getLocalName() {
		return localName;
	}
	
	public final String getPassword() {
		return password;
	}
	
	/**
	 * Linear scan by peerName rather than id; with duplicate names the result depends on Hashtable
	 * order.
	 */
	public final Peer findPeerByName(String pName) {
		Enumeration en = peers.elements();
		while (en.hasMoreElements()) {
			Peer p = (Peer)en.nextElement();
			if(p.getPeerName().equals(pName)) {
				return p;
			}
		}
		return null;
	}
	
	public final void joinConnector(String connectorName) {
		Connector2 connector = findConnector(connectorName);
		if(connector != null) {
			connector.join();
		}
	}
	
	public final void disconnect(String connectorName) {
		Connector2 connector = findConnector(connectorName);
		if(connector != null) {
			connector.stop();
		}
	}
	
	public final void setPassword(String password) {
	    this.password = password;
	}
	
	public final void setScreen(ArenaScreen screen) {
		this.screen = screen;		
	}
	
	public final void setState(int state) {
		this.state = state;
	}

	public final void setListener(MessageHandler lis) {
		this.listener = lis;
	}
	
	/**
	 * Returns the live table, so callers' changes affect routing.
	 */
	public final Hashtable getPeers() {
		return peers;
    }
	
	public final String getInitialName() {
		return initialName;
	}

	public final void clearScreen() {
		screen = null;
	}
	
	/**
	 * The screen is refreshed on every call, even when the id was not stored.
	 */
	public final void removePeer(Peer p) {
		peers.remove(p.peerId);
		if(screen != null) screen.refreshOpponents();
		System.out.println("Removed Peer "+p.peerName);
	}
	
	/**
	 * Matches by connector class rather than instance, so two connectors of one class lose their
	 * peers together.
	 */
	public final void removePeersOf(Connector2 con) {
		Enumeration en = peers.elements();
		while (en.hasMoreElements()) {
			Peer p = (Peer)en.nextElement();
			if(p.getOwner().getClass().equals(con.getClass())) {
				removePeer(p);
			}
		}
		
	}

	/**
	 * True as soon as any connector reports busy.
	 */
	public final boolean isConnected() {
		for(int i = 0; i < connectors.size(); i++) {
			Connector2 connector = (Connector2)connectors.elementAt(i);
			if(connector.isBusy()) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean isLowTraffic() {
		return lowTraffic;
	}

	/**
	 * TcpConnector sends this as 1 or 0 in its login, so a change applies from the next start.
	 */
	public final void setLowTraffic(boolean r) {
		this.lowTraffic = r;
	}
	
	
}
