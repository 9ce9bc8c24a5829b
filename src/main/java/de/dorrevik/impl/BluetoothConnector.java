/*
 * Connects game peers over Bluetooth serial-port links, acting as a server that accepts one client
 * at a time (run, started by offer) or as a client that opens a stream to a discovered peer
 * (ClientThread, started by onPeerAdded). join() runs a device inquiry, then a service search on
 * each phone found, and adds a StreamPeer to the lobby for each matching service record. All
 * outgoing messages share one queue that a timer from start() drains at most once per second. Both
 * read loops use readFrame's length-prefixed framing and dispatch on command codes; disconnect()
 * clears the flags they poll.
 */
package de.dorrevik.impl;

import de.bb.gameserver.shared.GameMessage;
import de.dorrevik.Connector2;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothConnector implements Connector2, Runnable {
	/**
	 * The same UUID string forms the server URL and the UUID that discovery searches for, so both
	 * ends must use the same value.
	 */
	private String serviceUuid = "1ca06526d14611da8fa30010dc3ccf63";
	private String serviceUrl = "btspp://localhost:" + serviceUuid;
	public Lobby host;
	private DiscoveryAgent discoveryAgent;
	private DiscoveryListener discoveryListener;
	private boolean inquiring;
	private StreamConnectionNotifier serverNotifier;
	private Thread thread;
	/**
	 * Static, so it is shared by all instances; startDiscovery replaces it, so it holds only
	 * devices from the latest inquiry.
	 */
	public static Vector discoveredDevices = new Vector();
	/**
	 * Collects diagnostic text; nothing in this class reads it back.
	 */
	private StringBuffer log = new StringBuffer();
	public LocalDevice localDevice;
	private String serverConnectionUrl;
	private boolean connecting = false;
	public boolean serverReady = false;
	private String serviceAddress;
	private StreamConnection streamConnection;
	private boolean clientActive;

	private boolean running;

	private ClientThread clientThread;
	/**
	 * Each entry is a two-element Vector, the StreamPeer at index 0 and the GameMessage at index
	 * 1; enqueue adds entries and only the timer task removes them.
	 */
	private Vector outgoingQueue = new Vector();

	private StreamConnection clientConnection;
	private Timer timer;

	/**
	 * Makes the local device generally discoverable and fetches its discovery agent; start()
	 * repeats this setup.
	 */
	public BluetoothConnector() {
		inquiring=false;

		try {
			localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (BluetoothStateException e1) {
			log.append(e1.toString());
			e1.printStackTrace();
		}

	}

	/**
	 * Queues a request (command 41) for the peer registered under the given id; the peer must be a
	 * StreamPeer for the cast to succeed.
	 */
	public final void sendAsk(String to, String header, byte[] data) {
		Peer p = (Peer) host.getPeers().get(to);
		GameMessage sent = new GameMessage(host.getInitialName());
		sent.setService((byte) 50);
		sent.setCommand(41);
		sent.setHeader(header);
		sent.setData(data);
		enqueue(sent,(StreamPeer)p);
	}

	public final void stop() {
		try {
			// the timer keeps running: it still has to send the goodbye that disconnect() queues
			disconnect();
		} catch (Exception e) {
			log.append(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier send timer, so repeated calls leave a single timer running; returns
	 * false only when the Bluetooth stack reports a state error.
	 */
	public final boolean start() {

				try {

					localDevice = LocalDevice.getLocalDevice();
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
					discoveryAgent = localDevice.getDiscoveryAgent();

					if (timer != null) {
						timer.cancel();
					}

					timer = new Timer();
					   // sends at most one queued message per second
					   timer.schedule(new TimerTask() {

					         public void run() {
					        // Each tick looks only at the head entry, so messages go out in queue
					        // order, one per second across all peers.
					        if (outgoingQueue.size() > 0 ) {

					        Vector toSend = (Vector) outgoingQueue.firstElement();
					        StreamPeer p = (StreamPeer) toSend.elementAt(0);
					        GameMessage sent = (GameMessage) toSend.elementAt(1);
					        System.out.println("Trying to transmit: " + sent );
					        System.out.println("Peer: "+ p.getPeerName() + " " + p.helloReceived + " " + p.ready);
					        if (p.output != null ) {

						        // A message is written if the peer is not marked ready, if it is a
						        // hello (command 10), or if the peer is ready and its hello has
						        // arrived; for example a command-40 message to a peer with ready
						        // true and helloReceived false is held back.
						        if( p.ready != true ||  sent.getCommand() == 10

						        		|| ((p.ready == true) && (p.helloReceived == true)))
								{
									try {
										byte[] ferti = sent.toBytes();
										// Frame layout: a four-byte length from writeInt, then the
										// message bytes; readFrame parses exactly this.
										p.output.writeInt(ferti.length);
										p.output.write(ferti);
										p.output.flush();

									} catch (Exception e) {
										e.printStackTrace();
										log.append(e.toString());

										// A write failure drops the peer from the lobby; the entry
										// is still removed below, so the message is not retried.
										host.removePeer(p);
									}

						        	System.out.println("Transmitted BT: " + sent );
						        } else {
						        	// the hello reply is still due: sent once it has arrived
						        	outgoingQueue.addElement(toSend);
						        }

					        	// Removing index 0 after the possible re-add moves a held-back
					        	// entry to the tail, so messages to other peers are not stuck
					        	// behind it.
					        	outgoingQueue.removeElementAt(0);
					        } else {
					        	// no stream to this peer: it cannot be sent
					        	outgoingQueue.removeElementAt(0);
					        }

					    }

					       }
					   }, 0, 1000);

				} catch (BluetoothStateException e1) {
					log.append(e1.toString());
					e1.printStackTrace();
					return false;
				}
				return true;
			}

	/**
	 * Only one outgoing connection at a time: connecting stays true until disconnect() or a
	 * connection error clears it, and further peers are only logged.
	 */
	public final void onPeerAdded(Peer p) {

		log.append("asking: " + p.getPeerName() );
		if (connecting == false) {
			connecting = true;
			clientThread = new ClientThread(p);
			clientThread.start();
		} else {
			log.append("allready connected!");
		}

	}

	/**
	 * Client side of one link: opens the peer's URL, queues a hello, reads frames until
	 * stopClient() or a remote goodbye, then sends its own goodbye if none arrived and closes the
	 * streams once the queue is empty.
	 */
	class ClientThread extends Thread {

		private StreamPeer streamPeer;
		private boolean active;

		ClientThread(Peer p) {
			streamPeer = (StreamPeer) p;

		}

		public void run() {

			try {
				// streamConnection is an outer-class field, so it refers to the most recent client
				// connection.
				streamConnection = (StreamConnection) Connector.open(streamPeer.url);

				serverReady = false;

				// With ready true and helloReceived false, the timer holds back everything for
				// this peer except the hello until the reply arrives.
				streamPeer.ready = true;
				streamPeer.opened = true;
				streamPeer.output = ((OutputConnection) streamConnection).openDataOutputStream();
				streamPeer.input = ((InputConnection) streamConnection).openDataInputStream();

				GameMessage hello = new GameMessage(host.getInitialName());
				hello.setService((byte) 50);
				hello.setCommand(10);
				hello.setHeader("0");
				hello.setData("0".getBytes());

				// The hello goes through the queue as well, so the timer thread writes it, not
				// this thread.
				enqueue(hello,streamPeer);

				connecting = true;

				active = true;
				boolean properDisconnect = false;
				while (active) {
					// poll so that stopClient() can end the loop
					while (streamPeer.input.available() == 0 && active) {
						try {
							sleep(100);
						} catch (InterruptedException e) {
						}
					}
					if (active == false) {
						break;
					}

					byte[] ferti = readFrame(streamPeer.input);

					GameMessage recv = new GameMessage(ferti);

					// Command 41 is a request: the lobby computes a response, which is sent to the
					// peer named as the message's target.
					if (recv.getCommand() == 41) {
						byte[] response = host.sendRequest(recv.getTarget(), recv.getFrom(), recv.getHeader(),recv.getData(), streamPeer.getOwner());
						Peer pReq = (Peer) host.getPeers().get(recv.getTarget());
						pReq.sendTo(recv.getHeader(),response);
					} else if(recv.getCommand() == 10){
						// Removing and re-adding the peer registers it under the name from the
						// hello reply, which the server side fills with its local name.
						host.removePeer(streamPeer);
						streamPeer.setPeerName(new String(recv.getData()));
						streamPeer.setNickname(new String(recv.getData()));
						streamPeer.setPeerId(new String(recv.getData()));
						streamPeer.helloReceived = true;
						host.addPeer(streamPeer);
					}   else if(recv.getCommand() == 12){
						// Command 12 is the remote goodbye: disconnect() calls stopClient on this
						// thread, so the loop ends after this frame, and properDisconnect
						// suppresses sending a goodbye back.
						disconnect();
						properDisconnect = true;

					} else if (recv.getCommand() == 40) {
						// Command 40 is a plain message, handed to the lobby with this peer's
						// owner as the connector.
						host.sendWithRetry(recv.getTarget(), recv.getFrom(), recv.getHeader(),recv.getData(), streamPeer.getOwner());

					}

				}
				if (properDisconnect == false ) {
					GameMessage bye = new GameMessage(host.getInitialName());
					bye.setService((byte) 50);
					bye.setCommand(12);
					bye.setHeader("0");
					bye.setData("0".getBytes());
					enqueue(bye,streamPeer);
				}
				// what is still queued for this peer goes out now, hello reply or not
				streamPeer.ready = false;
				// wait until the timer has sent all queued messages
				while (outgoingQueue.isEmpty() != true) {
					try { sleep(100); } catch (InterruptedException e) { }
				}
				streamPeer.helloReceived = false;
				streamPeer.input.close();
				streamPeer.output.close();
				streamConnection.close();
			} catch (BluetoothConnectionException e) {
				log.append("status: " + e.getStatus());
				connecting = false;
			}
				catch (IOException e) {
					log.append(e.toString());
					connecting = false;
					try {
						streamPeer.ready = false;
						streamPeer.input.close();
						streamPeer.output.close();
						streamConnection.close();
					} catch (Exception e2) {
					}
			}

		// Runs after a normal end and after either caught connection error, so the peer always
		// leaves the lobby in those cases.
		host.removePeer(streamPeer);
		}

		public void stopClient() {
			active = false;
		}
	}

	public final void join() {
		startDiscovery();
	}

	/**
	 * Queues a command-40 message and returns 0 at once, before anything is written.
	 */
	public final  int 	sendMessage(String peerId,String header,	byte[] message) {
		Peer p = (Peer) host.getPeers().get(peerId);
		GameMessage sent = new GameMessage(host.getInitialName());
		sent.setService((byte) 50);
		sent.setCommand(40);
		sent.setHeader(header);
		sent.setData(message);

		enqueue(sent,(StreamPeer)p);
		return 0;

	}

	public final void setLobby(Lobby host) {
		this.host = host;
	}

	/**
	 * Synchronized on the connector; the message is written later by the timer thread, once it
	 * reaches the head of the queue.
	 */
	public final synchronized void  enqueue(GameMessage msg, StreamPeer peer) {
		Vector entry = new Vector(2);
		entry.addElement(peer);
		entry.addElement(msg);
		outgoingQueue.addElement(entry);

	}

	/**
	 * Returns without doing anything while an inquiry or its service searches are still running.
	 * Otherwise it calls disconnect() first, ending any server or client loop, and starts a
	 * general inquiry whose callbacks do the rest.
	 */
	private void startDiscovery() {
		if (inquiring) {
			log.append("-rennt noch--");
			return;
		}

		try {
			disconnect();
			inquiring = true;
			discoveredDevices = new Vector();
			discoveryListener = new DiscoveryListener() {
				private BluetoothConnector owner = BluetoothConnector.this;
				private int pending = 0;
				public void deviceDiscovered(RemoteDevice btDevice,
						DeviceClass cod) {
					// 0x200 is the Bluetooth major device class for phones; other devices are
					// skipped, and duplicates are not added twice.
					if (cod.getMajorDeviceClass() == 0x200) {
						if (!discoveredDevices.contains(btDevice)) {
							discoveredDevices.addElement(btDevice);
							try {
								log
										.append("\n"
												+ btDevice
												.getFriendlyName(false));
							} catch (IOException e) {
								log.append("ERR: " + e.toString());
								e.printStackTrace();
							}
						}
					}

				}

				// After the inquiry, service searches run one device after another: before each,
				// this waits up to ten seconds for earlier searches, then one more second.
				// inquiring is set again, so isActive keeps reporting true until
				// serviceSearchCompleted clears it.
				public void inquiryCompleted(int discType) {

					inquiring = false;

					if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
						log.append("Inquiry completed\n");
					} else if (discType == DiscoveryListener.INQUIRY_TERMINATED) {
						log.append("Inquiry terminated\n");
					} else if (discType == DiscoveryListener.INQUIRY_ERROR) {
						log.append("Inquiry error\n");
					}
					System.out
							.println("service discovery completed with return code:");

					System.out.println("" + discoveredDevices.size() + " devices are discovered");

					// Attribute 0x0100 is the service name, which servicesDiscovered reads back as
					// the peer name.
					int[] attrSet = new int[] { 0x0100 };
					UUID[] uuidSet = new UUID[1];

					// The false argument makes the 32 hex digits a 128-bit UUID.
					uuidSet[0] = new UUID(serviceUuid, false);

					for (Enumeration e = discoveredDevices.elements(); e.hasMoreElements();) {
						try {
							RemoteDevice currentDevice = (RemoteDevice) e.nextElement();

							inquiring = true;

							// wait up to 10 seconds for running service searches
							int count = 10;
							// Example: with one search pending, the loop sleeps at most ten times,
							// then starts the next search anyway; serviceSearchCompleted
							// decrements pending.
							while(pending > 0 && count-- > 0) {
								Thread.sleep(1000);
							}

							pending++;
							Thread.sleep(1000);
							try {
									log.append("SD :" + currentDevice.getFriendlyName(false) + "\n");
							} catch (IOException e1) {
								log.append("SD: (ex)\n");
							}

							this.owner.discoveryAgent.searchServices(attrSet,
								     uuidSet,
								     currentDevice,
								     this);
						} catch (Exception ex) {
							log.append(ex.toString());
							ex.printStackTrace();
						}

					}
					log.append("-IC end-\n");
				}

				public void servicesDiscovered(int transID,
						ServiceRecord[] servRecord) {

						log.append(servRecord.length + " Services discovered \n");
						try {
							for (int i = 0; i < servRecord.length; i++) {
								String nameString = (String) servRecord[i].getAttributeValue(0x0100).getValue();
								log.append("(" + i + ")" + ": " + nameString + "\n");

								// The URL requests neither authentication nor encryption; the
								// StreamPeer keeps it so ClientThread can open it later.
								String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

								StreamPeer p = new StreamPeer(nameString, owner, url);
								p.setPeerName(nameString);
								p.ready = true;

								host.addPeer(p);
							}
						} catch (IOException e) {
							log.append(e.toString());
							e.printStackTrace();
						}

				}

				public void serviceSearchCompleted(int transID, int respCode) {
					if (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED) {
						log.append("SERVICE_SEARCH_COMPLETED\n");
					} else if (respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
						log.append("SERVICE_SEARCH_DEVICE_NOT_REACHABLE\n");
					} else if (respCode == DiscoveryListener.SERVICE_SEARCH_ERROR) {
						log.append("SERVICE_SEARCH_ERROR\n");
					} else if (respCode == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS) {
						log.append("SERVICE_SEARCH_NO_RECORDS\n");
					} else if (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
						log.append("SERVICE_SEARCH_TERMINATED\n");
					}
					// Decremented for each completed search, whatever its response code.
					pending--;
					inquiring=false;
				}
			};

			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, discoveryListener);

		} catch (BluetoothStateException e) {
			log.append("ERR: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Server side: opens the service notifier, then serves one client at a time until running is
	 * cleared. Any Throwable ends the server; the notifier and current connection are closed and
	 * serverReady cleared.
	 */
	public final void run() {

			running = true;
			clientConnection = null;

			try {

			// keepLetters strips the local name to ASCII letters for the URL's name parameter; for
			// example "Anna 2!" becomes "Anna".
			serverConnectionUrl = serviceUrl + ";authorize=false;authenticate=false;encrypt=false"
	        + ";name=" + keepLetters(host.getLocalName());

			serverNotifier = (StreamConnectionNotifier) Connector.open(serverConnectionUrl);

			serviceAddress = localDevice.getRecord(serverNotifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			// Keeps the URL up to the first ';', dropping its parameters.
			serviceAddress = serviceAddress.substring( 0, serviceAddress.indexOf(";") );

			serverReady = true;
			boolean properDisconnect = false;
	    	while (running) {
	    		clientActive = false;
	    		System.out
						.println("[BluetoothConnector] Waiting for Connections...");
	    		log.append("Server wait\n");
	    		// Blocks until a client connects; disconnect() closes the notifier, which ends
	    		// this wait with an exception caught below.
	    		clientConnection = serverNotifier.acceptAndOpen();

	    		if (clientConnection != null ) {
					log.append("Incoming\n");
					System.out.println("accepted a client connection.");

					RemoteDevice p = RemoteDevice.getRemoteDevice(clientConnection);

					DataInputStream clIn = ((InputConnection) clientConnection).openDataInputStream();
					DataOutputStream clOut = ((OutputConnection) clientConnection).openDataOutputStream();

					StreamPeer sp = null;

					clientActive = true;
					while (clientActive) {
						// poll like the ClientThread, so that disconnect() ("BT Disconnect") can end the loop
						while (clIn.available() == 0 && clientActive) {
							Thread.sleep(100);
						}
						if (clientActive == false) {
							break;
						}
						byte[] ferti = readFrame(clIn);

						GameMessage recv = new GameMessage(ferti);
						if(recv.getCommand() == 10) {
							// The server-side peer is named from the hello's target field and
							// wraps this connection's streams.
							sp = new StreamPeer(recv.getTarget(),this,clIn,clOut);
							sp.setPeerName(recv.getTarget());
							host.addPeer(sp);

							GameMessage hello = new GameMessage(host.getInitialName());
							hello.setService((byte) 50);
							hello.setCommand(10);
							hello.setHeader("0");
							// The reply carries the local name as data; the client side uses it as
							// the peer's name, nickname and id.
							hello.setData(host.getLocalName().getBytes());

							this.enqueue(hello,sp);
							sp.sendTo(recv.getHeader(), recv.toBytes());
							log.append("add(1): " + p.getFriendlyName(false) + "\n");
						}

					  if(recv.getCommand() == 40) {
						host.sendWithRetry(recv.getTarget(), recv.getFrom(), recv.getHeader(), recv.getData(),this);
					  }    else

						if(recv.getCommand() == 41) {

						byte[] response = host.sendRequest(recv.getTarget(), recv.getFrom(), recv.getHeader(),recv.getData(), this);
						sp.sendTo(recv.getHeader(), response);

					} else if(recv.getCommand() == 12){
						host.removePeer(sp);

						disconnect();
						properDisconnect = true;

					}

					}
					// A goodbye is sent only when a hello created a peer and the remote did not
					// say goodbye first.
					if(properDisconnect == false && sp != null) {
						GameMessage bye = new GameMessage(host.getInitialName());
						bye.setService((byte) 50);
						bye.setCommand(12);
						bye.setHeader("0");
						bye.setData("0".getBytes());
						enqueue(bye,sp);
						host.removePeer(sp);
					}
					// wait until the timer has sent all queued messages
					while (outgoingQueue.isEmpty() != true) {
						Thread.sleep(100);
					}

					clIn.close();
					clOut.close();
					clientConnection.close();

				}

			}
	    	serverNotifier.close();
		}

	catch (Throwable e) {
			log.append(e.toString());
			e.printStackTrace();
			if (serverNotifier != null)
			try {
				serverNotifier.close();
			} catch (IOException ee) {
			}
			if (clientConnection != null){
				try {
					clientConnection.close();
				} catch (IOException ee) {
				}
			}
		}
		serverReady = false;
	}

	// reads a length-prefixed frame; the buffer grows only as data actually arrives
	private static byte[] readFrame(DataInput in) throws IOException {
		int length = in.readInt();
		// A negative length is rejected; a length of zero returns an empty array.
		if (length < 0) {
			throw new IOException("invalid frame length: " + length);
		}
		byte[] buf = new byte[Math.min(length, 8192)];
		int filled = 0;
		while (filled < length) {
			if (filled == buf.length) {
				// The buffer doubles up to the frame length; for length 20000 it goes 8192, 16384,
				// 20000, each pass reading fully to the current size.
				int newSize = (int) Math.min((long) length, (long) buf.length * 2);
				byte[] grown = new byte[newSize];
				System.arraycopy(buf, 0, grown, 0, filled);
				buf = grown;
			}
			in.readFully(buf, filled, buf.length - filled);
			filled = buf.length;
		}
		return buf;
	}

	// only ASCII letters are kept for the service name
	private static String keepLetters(String theString){
  	StringBuffer buf = new StringBuffer();
  	char ch;
  	for(int i=0; i<theString.length(); i++) {
  		ch = theString.charAt(i);
  		if(    (ch >= 'A' && ch <= 'Z')
  		|| (ch >= 'a' && ch <= 'z')) buf.append(ch);
  	}
  	return buf.toString();
	}

	/**
	 * Clears all loop flags and closes the notifier to end a waiting accept; the server's read
	 * loop exits at its next poll and the client thread via stopClient. The queue and timer are
	 * left running.
	 */
	public final void disconnect() {
		clientActive = false;
		serverReady = false;
		running = false;
		connecting = false;
		try {
			if (serverNotifier != null)
				serverNotifier.close();
		} catch (IOException e3) {
			e3.printStackTrace();

		} if (clientThread != null && clientThread.isAlive()) {
			clientThread.stopClient();
		}
	}

	/**
	 * Reports only whether discovery or its service searches are running.
	 */
	public final boolean isActive() {
		return inquiring;
	}

	public final String getName() {
		return "BluetoothConnector";
	}

	public final void offer() {
		thread = new Thread(this);
		thread.start();

	}

	/**
	 * True while the server notifier is open; ClientThread clears it on connecting, as does
	 * disconnect().
	 */
	public final boolean isBusy() {
		return serverReady;
	}

	/**
	 * Losing a peer and a peer becoming ready both restart discovery through join().
	 */
	public final void onPeerLost(String peerId) {
		join();
	}

	public final void onPeerReady(String peer) {
	join();

	}

	public final int getType() {
		return 1;
	}

}
