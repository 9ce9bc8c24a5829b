package de.bb.monster.handy;

import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.dorrevik.impl.RemotePeer;
import de.dorrevik.impl.TcpConnector;
import de.bb.gameserver.shared.GameMessage;
import de.bb.monster.handy.engine.MonsterBot;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.util.Bytes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Represents the current state of a midlets program flow and handles the
 * messages from peers and the game server.
 * Note that this handler does just represent the state. So put your reaction
 * on state changes in the code where you check that state and not here.
 */
public final class MessageGameHandler extends GameState implements MessageHandler
{
	private MonsterScreen screen;
	private boolean authPending;
	private boolean deletePending;
	private Timer loginTimer;
	private Monster2 pendingMonster;
	private Peer fightPeer;
	/**
	 * Listeners get every request and delivery first, in the order they were added, before this
	 * handler's own handling.
	 */
	private Vector listeners = new Vector(2);
	private boolean fightDenied = false;
	public boolean started = false;
	public boolean badLogin;
	private int savedRank = -1;
	public Hashtable pendingMessages = new Hashtable(); 
	private TcpConnector tcpConnector; 
	
	
	public MessageGameHandler(MonsterScreen screen)
	{
		this.screen = screen;
		// Kept so the login task and resetLoginFlags can check whether the TCP connector is
		// enabled; resetLoginFlags skips that check when this is null.
		this.tcpConnector = (TcpConnector)this.screen.connection.findConnector("TCPConnector");
		resetFlags();
	}
	
	public final void resetFlags()
	{
		authPending = false;
		deletePending = false;
	}

	
	public final void sendAuth()
	{
		// The state is set before sending; setState only informs the server when the value
		// actually changes.
		setState((byte) 31);
		try
		{
			peer.sendTo("AF", screen.game.monster.getName().getBytes());
		} catch (final IOException e)
		{
			MonsterMidlet.showError(e.toString(),false);
			e.printStackTrace();
		}		
	}

	public final void sendFightRequest()
	{
		setState((byte) 21);
		try
		{
			Monster2 mon2 = screen.game.monster.copy();
			/*
			 * over Bluetooth the full monster including the stored monster data is sent
			 */
			if ( peer.getOwner().getName().equals("BluetoothConnector"))
			{
				mon2.loadFrom(screen.game.readMonsterBytes());
				peer.receiveFrom("QF", mon2.serialize(0));
			}
			else
			{
				peer.receiveFrom("QF", mon2.serialize(2));
			}
			
		} catch (final IOException e)
		{
			MonsterMidlet.showError(e.toString(), false);
			e.printStackTrace();
		}
	}
		
	@Override
	public synchronized byte[] request(Peer peer, String requestName, byte[] data)
	{
		// "U" is returned when there are no listeners and no known request name. Each listener's
		// answer overwrites the previous one, so only the last listener's answer is kept unless
		// the QM or QF branch replaces it.
		byte[] result = "U".getBytes();
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
		{
			MessageHandler msg = (MessageHandler) e.nextElement();
			result = msg.request(peer, requestName, data);
		}
		if (requestName.equals("QM"))
		{
			// State 25 is the state consumeDeletePending sets; in that state every monster query
			// is answered with BSY.
			if (state != 25)
			{
				byte[] nameBytes = Bytes.stringToBytes(
						screen.game.monster.className);
				
				Monster2 mon2 = screen.game.monster.copy();
				int mode = 2;
				
				/*
				 * over Bluetooth the full monster including the stored monster data is sent
				 */
				if ( peer.getOwner().getName().equals("BluetoothConnector"))
				{
					mon2.loadFrom(screen.game.readMonsterBytes());				
					mode = 0;
				}
				// The reply is the class name bytes followed by the serialized monster. The QM
				// branch in deliver splits such a reply and compares the name with MonsterBot's
				// class name.
				result = Bytes.concat(nameBytes, mon2.serialize(mode));
			}
			else
			{
				result = "BSY".getBytes();
			}
			
		} else if (requestName.equals("QF"))
		{
			// Fight requests are accepted only in state 1 or 32 (canFight); otherwise the answer
			// is BSY.
			if (canFight())
			{
				// The peer and monster are only stored here. applyPendingFight later turns them
				// into peer and opponent.
				setState((byte) 22);
				result = "W".getBytes(); // WAIT
				// save the monster we got
				fightPeer = peer;
				pendingMonster = new Monster2(data);
			}
			else
			{
				result = "BSY".getBytes();
			}
		}
		System.out.println("GAMESATE: " + state);
		return result;
	}

	@Override
	public synchronized void deliver(Peer peer, String message, byte[] data)
	{
		// deliver message to all listeners
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
		{
			MessageHandler msg = (MessageHandler) e.nextElement();
			msg.deliver(peer,message,data);
		}
		// QM answers are only used in state 12; in any other state they are ignored.
		if (message.equals("QM") && state == 12)
		{
			if (new String(data).equals("BSY"))
			{
				fightDenied = true;
			} else
			{
				String name = Bytes.bytesToString(data);
				int len = Bytes.stringToBytes(name).length;
				// The split offset must lie within data, otherwise opponent is left
				// unchanged. An offset equal to data.length gives an empty monster array.
				if (len >= 0 && len <= data.length)
				{
					byte[] monsterBytes = new byte[data.length - len];
					System.arraycopy(data, len, monsterBytes, 0, monsterBytes.length); 
					// A bot is recognised by comparing with the class name of a freshly built
					// MonsterBot.
					opponent = name.equals(new MonsterBot("Dummy").className)
						?new MonsterBot(monsterBytes):new Monster2(monsterBytes);				
				}
			}
		} else if (message.equals("QF"))
		{
			System.out.println("ask4fight: " + new String(data));
			if (new String(data).equals("BSY"))
			{
				fightDenied = true;
			}
		} else if (message.equals("TT"))
		{
			System.out.println("gottext: " + new String(data));
			// Texts are keyed by peer, so a newer text from the same peer replaces the older one.
			pendingMessages.put(peer, new String(data));
		} else if (message.equals("DF"))
		{
			// Only flagged here; consumeDeletePending acts on it.
			deletePending = true;
		} else if (message.equals("AF"))
		{
			// Only flagged here; checkAuthPending acts on it.
			authPending = true;
		} else if (message.equals("L"))
		{
			// Only the answer "BPU" counts as a bad login and any other answer counts as success.
			// badLogin stops the login task from retrying until resetLoginFlags clears it.
			if (new String(data).equals("BPU"))
			{
				System.out.println("BAD LOGIN");
				badLogin = true;
			} else
			{
				System.out.println("LOGIN SUCCESSFUL");
				loggedIn = true;
			}
		} else if (message.equals("SM"))
		{
			System.out.println("GOT ANSWER FOR SAVING MONSTER: "
					+ "Rank: " + Bytes.bytesToInt(data));
			// saveMonster sets the rank to -1 first, so getRank returns -1 until this answer
			// arrives.
			setRank(Bytes.bytesToInt(data));
		} else if (message.equals("SE"))
		{
			System.out.println("Server saved Email");
			screen.game.emailSaved = true;
			// Persisted so that later login runs do not send the email again.
			screen.game.save();
		}
	}

	
	public final void cancelInquiry()
	{
		try
		{
			peer.sendTo("DF", screen.game.monster.getName().getBytes());
		} catch (final IOException e)
		{
			MonsterMidlet.showError(e.toString(),false);
			e.printStackTrace();
		}
	}

	public final boolean checkAuthPending()
	{
		if (authPending)
		{
			authPending = false;
			// Uses 32 against a bot and 31 otherwise; canFight accepts 32 but not 31.
			setState(((opponent instanceof MonsterBot)?(byte) 32:(byte) 31));
			return true;
		}
		return false;
	}

	public final boolean consumeFightDenied()
	{
		if (fightDenied)
		{
			fightDenied = false;
			return true;
		}
		return false;
	}

	public final boolean canFight()
	{
		return (state == 1 || state == 32);
	}

	public final void resetState()
	{
		// only inform server if it differs from current state
		if (state != 1)
		{
			// Same server message as setState((byte) 1).
			state = 1;
			GameMessage msg = new GameMessage(screen.connection.getInitialName());
			msg.setService((byte) 80);
			msg.setCommand(5);
			msg.setData(new byte[]{1});
			screen.connection.send(msg,"E");
		}			
	}
	
	public final void setState(byte s)
	{
		// only inform server if it differs from current state
		if (state != s)
		{
			state = s;
			// Service 80, command 5 with the one-byte state; the login task sends the same command
			// with state 1.
			GameMessage msg = new GameMessage(screen.connection.getInitialName());
			msg.setService((byte) 80);
			msg.setCommand(5);
			msg.setData(new byte[]{s});
			screen.connection.send(msg,"E");
		}		
	}

	public final boolean consumeDeletePending()
	{
		if (deletePending)
		{
			deletePending = false;
			// The state is assigned directly, so no state message goes to the server.
			state = 25;
			// disconnect when into deletion state
			peer = null;
			opponent = null;
			return true;
		}
		return false;
	}
	
	public final boolean applyPendingFight()
	{
		boolean result = false;
		if (pendingMonster!=null)
		{
			try
			{
				// If the peer cannot be rebuilt, the pending fight is dropped and false is
				// returned.
				peer = new RemotePeer(fightPeer.serialize(),fightPeer.getOwner());
			} catch (IOException e)
			{
				MonsterMidlet.showError("fightInquiry(): Could not init Peer asking for fight", false);
				pendingMonster = null;
				return false;
			}
			opponent = pendingMonster.copy();
			pendingMonster = null;
			fightPeer = null;
			result = true;
		}
		return result;
	}


	public final void startLoginTimer()
	{
		// first, make sure that no twin-timer can run
		if (loginTimer != null) loginTimer.cancel();
		// The task first runs after 3000 ms and then every 8000 ms until the timer is cancelled.
		loginTimer = new Timer();
	
		TimerTask logintask = new TimerTask()
		{
			private final MessageGameHandler handler;
			boolean loginDone = false;
			
			
			{ handler = MessageGameHandler.this; }
			
			/*
			 * connects if no connection
			 * does the login if connection is but no server entry
			 */

			@Override
			public final void run()
			{
				// reset the login flags if the TCP connection is gone
				handler.resetLoginFlags();
				// resetLoginFlags runs first on every tick, so a disabled TCP connector clears
				// online, loggedIn and badLogin before the branches below. Multiplayer counts as
				// on only when the setting is the string "true".
				boolean mpEnabled = (getScreen(handler).game.settings.get("Gameserver").equals("true"));
				
				// The branches run in order: connect, then log in, then finish the login. Each
				// tick performs at most one of these steps.
				if (!getTcpConnector(handler).enabled && mpEnabled)
				{
					// still offline? Lets try to connect.
					loginDone = false;
					System.out.print("[MessageGameHandler LoginThread] Connecting...");
					getScreen(handler).connection.startConnector("TCPConnector");
				} else
				if (getTcpConnector(handler).enabled && !online && mpEnabled && !handler.badLogin)
				{
					// online but not logged in? Try server login again
					loginDone = false;
					System.out.print("[MessageGameHandler LoginThread] Logging in...");
					GameMessage msg = new GameMessage(getScreen(handler).connection.getInitialName());
					msg.setService((byte) 80);
					msg.setCommand(1);
					msg.setData( (getScreen(handler).connection.getLocalName()+
							";"+getScreen(handler).connection.getPassword()).getBytes());					
					// online takes the send result, so a failed send is retried on the next tick.
					online = getScreen(handler).connection.send(msg,"L");
					System.out.println(" STATUS IS --> " + (online?"ONLINE":"OFFLINE"));
				} else
				if (online && loggedIn && !loginDone)
				{
					// logged in to server but not on server-db? ok, set visibility true
					// and some other things at this point too				
					System.out.print("[MessageGameHandler LoginThread] Finishing Login...");
					GameMessage msg = new GameMessage(getScreen(handler).connection.getInitialName());
					msg.setService((byte) 80);
					
					// level/title	 
					msg.setCommand(4);
					msg.setDataIntValue(getScreen(handler).game.monster.getLevel());
					msg.setDataString(getScreen(handler).game.monster.getTitle());
					getScreen(handler).connection.send(msg,"E");
					
					// announce state
					msg.setCommand(5);
					msg.setData(new byte[]{1});
					getScreen(handler).connection.send(msg,"E");
					
					// if email is not already saved, but enterd, save it!
					if (!getScreen(handler).game.emailSaved && 
							getScreen(handler).game.email != null && !getScreen(handler).game.email.equals(""))
					{
						GameMessage emsg = new GameMessage(getScreen(handler).connection.getInitialName());
						emsg.setService((byte) 100);
						emsg.setCommand(101);
						emsg.setData(getScreen(handler).game.email.getBytes());
						getScreen(handler).connection.send(emsg,"SE");
					}													
					// Stops the finishing messages from repeating every tick; the connect and
					// login branches reset it.
					loginDone = true;
				}
			}					
		};
		/*
		 * give the connectors 3 seconds time to connect in any way
		 */		
		loginTimer.schedule(logintask,3000,8000);
	}

	
	public final void connectAll()
	{
		started = true;

		if (screen.game.settings.get("Gameserver").equals("true"))
		{
			screen.connection.startConnector("TCPConnector");
		}
		
		// Bluetooth and bot connectors are readied regardless of the Gameserver setting.
		screen.connection.startConnector("BluetoothConnector");
		screen.connection.startConnector("BotConnector");
		
		startLoginTimer();		
	}

	public final boolean saveMonster(Monster2 monster)
	{
		boolean result = false;
		setRank(-1);
		System.out.print("[MessageGameHandler] SAVING MONSTER...");
		GameMessage msg = new GameMessage(screen.connection.getInitialName());
		msg.setService((byte) 100);
		msg.setCommand(100);
		byte[] serial,full; 
		
		// -- serialize --
		serial = monster.serialize(0);
		
		// The payload is one zero byte followed by the serialized monster. For example, a 200-byte
		// monster gives 201 bytes.
		full = new byte[serial.length+1];
		full[0] = 0;
		System.arraycopy(serial, 0, full, 1, serial.length);
		
		msg.setData(full);			   
		
		result = screen.connection.send(msg,"SM");
		

		return result;
	}

	
	/*
	 * Methods for special message handlers 
	 */

	public final void addHandler(MessageHandler msg)
	{
		listeners.addElement(msg);
	}

	public final void removeHandler(MessageHandler msg)
	{
		listeners.removeElement(msg);
	}

	public final void setRank(int savedRank)
	{
		this.savedRank = savedRank;
	}

	public final int getRank()
	{
		return savedRank;
	}
	
	public final void resetLoginFlags()
	{
		if (tcpConnector != null && !tcpConnector.enabled)
		{
			// Clears the flag through screen.gameData rather than through this.
			screen.gameData.badLogin = false;
			online = false;
			loggedIn = false;
		}		
	}
	
	static MonsterScreen getScreen(MessageGameHandler handler)
	{
		// Static accessors used by the login task.
		return handler.screen;
	}

	static TcpConnector getTcpConnector(MessageGameHandler handler)
	{
		return handler.tcpConnector;
	}
}
