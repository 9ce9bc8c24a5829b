package de.dorrevik.impl;

import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.SharedConstants;
import de.bb.monster.handy.util.Bytes;
import de.bb.monster.handy.util.Xxtea;
import de.dorrevik.Connector2;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Each incoming message is handled in its own thread.
 */
public final class TcpConnector implements Connector2, Runnable, SharedConstants {
	/** false, when this connector has failed or has been stopped */
	public boolean enabled = false;
	protected String address;
	private Thread thread;
	private SocketConnection socket;
	/**
	 * 0 means no session yet; set from the server's service 10 reply and reset by stop.
	 */
	private int sequence = 0;
	protected DataInputStream input;
	protected DataOutputStream output;
	private Timer timer;
	protected Lobby lobby;
	/**
	 * True for about five seconds after a join; join is ignored meanwhile and isActive reports it.
	 */
	private boolean active = false;
	
	/**
	 * @param addr host:port
	 */
	public TcpConnector(String addr) {
		this.address = addr;
	}
	
	public final void sendAsk(final String nickname, final String tag
        , byte[] data) {
		// Asks are marked by prefixing ASK to the tag, so QF becomes ASKQF; run on the receiving
		// side strips those three letters and sends an answer back.
		StringBuffer sb = new StringBuffer("ASK");
		sb.append(tag);
		sendMessage(nickname, sb.toString(), data);
	}
	
	/**
	 * Where Lobby.send ends; false until the server has assigned a session number.
	 */
	public final boolean forwardToServer(GameMessage message, String tag) {
		if(sequence == 0) return false;
		message.setFrom(sequence);
		message.setHeader(tag);
		return send(message);
	}
	
	@Override
	public final void stop() {
		enabled = false;
		sequence = 0;
		// the join window closes with the timer, so the next join after a restart is sent
		active = false;
		if(timer != null) {
			timer.cancel();
		}
	}

	@Override
    public final boolean start() {
		// A start while enabled returns false and starts nothing.
		if(enabled) return false;
		enabled = true;
		System.out.println("[TCPConnector] connecting..."+toString());
		thread = new Thread(this);
		thread.start();
		return true;
    }

	@Override
	public final synchronized void join() {
		// Ignored before start, after a failure, and within five seconds of the previous join.
		if(active || !enabled) return;
		// Peers of this connector class are dropped first; the server's command 2 answer fills
		// them in again.
		lobby.removePeersOf(this);
		if(timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			// Ticks at 0 to 5 seconds: the first five take remaining from 5 down to 0, and the
			// sixth, at five seconds, finds 0, clears active and cancels.
			long remaining = 5;
			{
				// active is set as soon as the task exists, before the request below is sent.
				active=true;
			}
			
			@Override
			public void run() {
				if(remaining-- <= 0) {
					active = false;
					cancel();
				}
			}
		}, 0, 1000);
		// Service 80 command 2 carrying the lobby state requests the player list; the answer
		// arrives as a command 2 message handled in run.
		GameMessage message = new GameMessage(lobby.getInitialName(), sequence);
		message.setService((byte) 80);
		message.setCommand(2);
		message.setData(Bytes.intToBytes(lobby.getState()));
		send(message);
	}

	@Override
    public final void run() {
		try {
			System.out.println("connecting to socket://"+address);
			socket = (SocketConnection) Connector.open("socket://"+address);
			input = new DataInputStream(socket.openInputStream());
			output = new DataOutputStream(socket.openOutputStream());
			System.out.print("[TCPConnector] Connecting with GameServer...");
			// The login carries the lobby state and 1 or 0 for the low-traffic setting.
			GameMessage message = new GameMessage(lobby.getInitialName());
			message.setService((byte) 10);
			message.setCommand(10);
			message.setDataIntValue(lobby.getState());
			message.setDataIntValue(lobby.isLowTraffic()?1:0);
			send(message); //anmelden beim GameServer
			while(enabled == true) {
				// Polls available once a second instead of blocking on read, so a stop is noticed
				// within about a second.
				while(input.available() == 0 && enabled == true) {
					try {
						Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
				}
				if(input.available() > 0) {
					// A frame is an int length and that many encrypted bytes, decrypted with the
					// shared PACKET_KEY before parsing.
					int len = input.readInt();
					byte[] buffer = readBlock(input, len);
					buffer = Xxtea.decrypt(buffer, SharedConstants.PACKET_KEY);
					final GameMessage incoming = new GameMessage(buffer);
					// Each message gets its own thread, so a handler waiting up to eight seconds
					// in Lobby.sendRequest does not hold up reading.
					new Thread() {
						final Connector2 connector = TcpConnector.this;
						GameMessage message = incoming;
						public void run() {
							try {
								// Login answer: its from field is the session number for all later
								// messages.
								if(message.getService() == 10) {
									sequence = message.getFrom();
									return;
								}
								
								if(message.getService() == 1) {
									// Sollte ein Keep-Alive kommen, dann mit einem dummy antworten
									GameMessage reply = new GameMessage(lobby.getInitialName(), sequence);
									reply.setService((byte) 1);
									reply.setCommand(message.getFrom());
									reply.setData("0".getBytes());
									TcpConnector.this.send(reply);
									return;
								}
								
								// Peer lists answer commands 2 (join), 3 (onPeerLost) and 6
								// (onPeerReady); the data is repeated blocks of an int length and
								// a serialized Peer.
								if((message.getCommand() == 2 || message.getCommand() == 3 || message.getCommand() == 6) && message.getService() == 80) {
									ByteArrayInputStream bis = new ByteArrayInputStream(message.getData());
									DataInputStream dis = new DataInputStream(bis);
									System.out.println("GP: -------> "+message);
									while(dis.available() > 0) {
										int len = dis.readInt();
										// A length beyond the remaining bytes ends the whole
										// message with an IOException; peers read before it stay
										// added.
										if(len < 0 || len > dis.available()) {
											throw new IOException("invalid peer length " + len);
										}
										byte[] peerBytes = new byte[len];
										dis.readFully(peerBytes);
										// Owned by this connector, so Lobby.addPeer weighs the
										// peer with type 2.
										Peer p = new RemotePeer(peerBytes, connector);
										lobby.addPeer(p);
									}
									return;
								} 
								
								if(message.getHeader().startsWith("ASK")) {
									// A header such as ASKQM gives tag QM for the lobby, and the
									// service 50 reply takes the asker's from value as its command
									// so the answer goes back to it.
									byte[] sendBytes = lobby.sendRequest(message.getTarget(), message.getFrom(), message.getHeader().substring("ASK".length()), message.getData(), connector);
									GameMessage reply = new GameMessage(lobby.getInitialName(), sequence);
									reply.setService((byte) 50);
									reply.setCommand(message.getFrom());
									reply.setHeader(message.getHeader().substring("ASK".length()));
									if(sendBytes != null) {
										reply.setData(sendBytes);
										TcpConnector.this.send(reply);
									} else {
										// No answer is sent when the target never appeared or the
										// handler returned null.
										System.out.println("[TCPConnector] Transmit (chat) failed --> nullanswer");
									}
								} else {
									// Plain messages get no reply; the lobby still waits for the
									// target peer as it does for asks.
									lobby.sendWithRetry(message.getTarget(), message.getFrom(), message.getHeader(), message.getData(), connector);
								}
								return;
								
							} catch (IOException e) {
								System.out.println("[MessageBroker] Fehler bei Nachricht "+message);
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			//Verbindung abbauen
			GameMessage disconnect = new GameMessage(lobby.getInitialName());
			// Under service 10, command 10 logs in and command 12 logs out.
			disconnect.setService((byte) 10);
			disconnect.setCommand(12);
			send(disconnect); //abmelden beim GameServer
			input.close();
			output.close();
		} catch (Throwable e) {
			// A failure while connecting or reading stops the connector and closes the socket, as
			// a normal end does.
			stop();
			System.out.println("[TCPConnector] closed");
			if(socket != null) {
				try {
	                socket.close();
                } catch (IOException e1) {
	                e1.printStackTrace();
                }
			}
			return;
		}
		stop();
		System.out.println("[TCPConnector] closed");
		if(socket != null) {
			try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
		}
	}
	
	/**
	 * peerId must be decimal digits: it is sent as the command, the same field where replies put
	 * the asker's from value; anything else throws NumberFormatException.
	 */
	public final int sendMessage(String peerId, String tag, byte[] data) {
		GameMessage message = new GameMessage(lobby.getInitialName());
		message.setFrom(sequence);
		message.setService((byte) 50);
		message.setCommand(Integer.parseInt(peerId));
		message.setHeader(tag);
		message.setData(data);
		send(message);
		return 0;
    }
	
	@Override
    public final void setLobby(Lobby lobby) {
		this.lobby = lobby;
	}
	
	private static byte[] readBlock(DataInputStream in, int len) throws IOException {
		if(len < 0) {
			throw new IOException("invalid message length " + len);
		}
		// Reads exactly len bytes in chunks of at most 4096, since read may return fewer; len
		// 10000 takes at least three reads (4096, 4096, 1808), and len 0 returns an empty array
		// without reading.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[Math.min(len, 4096)];
		int remaining = len;
		while(remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0) {
				throw new IOException("unexpected end of stream");
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	/**
	 * Synchronized so frames from concurrent handler threads are written whole, one after another.
	 * Any failure, such as writing before run has opened the streams, stops the connector, closes
	 * the socket and returns false.
	 */
	protected final synchronized boolean send(GameMessage message) {
		byte[] data;
		try {
			data = Xxtea.encrypt(message.toBytes(),SharedConstants.PACKET_KEY);
			
			output.writeInt(data.length); //Nachrichtenlänge angeben
			output.write(data); //Nun die Nachricht absenden
			output.flush();
			return true;
		} catch (Throwable e) {
			stop();
			if(socket != null)
			try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public final boolean isActive() {
		return active;
	}

	@Override
	public final String getName() {
	    return "TCPConnector";
	}

	@Override
	public final void onPeerReady(String peerId) {
		// Service 80 with command 6 asks the server for the peer with this session number. Command 3
		// below asks for the players whose name starts with the given text.
		GameMessage message = new GameMessage(lobby.getInitialName(), sequence);
		message.setService((byte) 80);
		message.setCommand(6);
		message.setData(Bytes.stringToBytes(peerId));
		send(message);
	}

	@Override
	public final void onPeerLost(String peerId) {
		GameMessage message = new GameMessage(lobby.getInitialName(), sequence);
		message.setService((byte) 80);
		message.setCommand(3);
		message.setData(Bytes.stringToBytes(peerId));
		send(message);
	}

	@Override
	public final void onPeerAdded(Peer peer) {
	}

	@Override
	public final void offer() {
	}

	@Override
	public final void disconnect() {
	}
	
	@Override
	public final boolean isBusy() {
		return false;
	}
	
	@Override
	public final int getType() {
		// Higher than BotConnector's 0, so in Lobby.addPeer a bot peer replaces a TCP peer under
		// the same id.
		return 2;
	}

}
