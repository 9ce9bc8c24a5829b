/*
 * Plays a quest bot as a local opponent without any network. join takes the current quest's bot
 * and puts it in the lobby as the only peer of this connector class. Asks tagged QM and QF set up
 * a match, and after QF a one-second timer drives the bot by calling into its SyncController.
 * Later asks and messages go to that controller while its state is not 60, with replies travelling
 * back through lobby.sendWithRetry or the RelayClient.
 */
package de.dorrevik.impl;

import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.engine.MonsterBot;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.screens.SyncController;
import de.bb.monster.handy.util.Bytes;
import de.dorrevik.Connector2;
import de.dorrevik.Lobby;
import de.dorrevik.Peer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class BotConnector implements Connector2 {
	private Lobby lobby;
	private QuestSeries series;
	private MonsterBot bot;
	private SyncController botScreen;
	private Timer timer;
	/**
	 * Created anew on each QF and handed to the controller; answers to later asks go out through
	 * it.
	 */
	private RelayClient callback;

    public BotConnector(QuestSeries series) {
	    	this.series = series;
    } 

	@Override
    public final boolean start() {
	    return true;
    }

	/**
	 * Replaces any earlier bot peer with one named after the current quest. Does nothing without
	 * a quest series. bot is set only here, so QM and QF need a prior join.
	 */
	@Override
    public final void join() {
		if(series != null) {
			this.bot = series.getCurrentQuest();
			lobby.removePeersOf(this);
			lobby.addPeer(new RemotePeer(bot.getName(), this));
		}
    }

	@Override
	public final void setLobby(Lobby lobby) {
		this.lobby = lobby;
	}

	@Override
	public final void stop() {
		// Only the match timer stops; the bot peer stays in the lobby.
		if(timer != null) timer.cancel();
	}
    
	@Override
	public final synchronized void sendAsk(String peerId, final String tag
        , byte[] data) {
		System.out.println("[BotCon] chat: "+tag);
		// QM answers with the class name bytes followed by the serialized bot.
		if(tag.equals("QM")) {
			byte[] nameb = Bytes.stringToBytes(bot.className);
			byte[] configb = bot.serialize(0);
			nameb = Bytes.concat(nameb, configb);
			// If the asker is not yet a lobby peer, each retry calls onPeerReady here, which
			// rejoins the bot.
			lobby.sendWithRetry(peerId, 0, tag, nameb, this);
			return;
		}
		if(tag.equals("QF")) {
			callback = new RelayClient(lobby);
			// The opponent arrives as the ask's data and is rebuilt as a Monster2; the old timer
			// is cancelled below, so one match runs at a time.
			botScreen = new SyncController(false, bot, new Monster2(data), callback, false);
			lobby.sendWithRetry(peerId, 0, tag, "W".getBytes(), this);
			lobby.sendWithRetry(peerId, 0, "AF", bot.getName().getBytes(), this);
			if(timer != null) timer.cancel();
			// First tick one second after QF, then every second; a tick acts only when
			// consumeChanged reports a change.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(botScreen.consumeChanged()) {
						if(botScreen.state == 1) {
							Vector v = botScreen.syncEngine.activeEffectsFor(bot.getName());
							botScreen.setLocalState(((MonsterBot)botScreen.syncEngine.firstFighter).chooseArtifact(v));
						} else {
							if(botScreen.state == 4) {
								botScreen.advanceIfReady();
							} else {
								if(botScreen.state == 5) {
									botScreen.pulse();
								} else {
									if(botScreen.syncEngine.finished) {
										System.out.println("------------------------------------------------------BotTimer end");
										// Stops this task only; the Timer itself is cancelled on
										// the next QF or on stop.
										cancel();
									}
								}
							}
						}
					}
				}
			}, 1000, 1000);
			return;
		}
		// Before any QF there is no controller and the ask is ignored.
		if(botScreen != null && botScreen.state != 60) {
			try {
	            callback.sendTo(tag, botScreen.request(callback, tag, data));
            } catch (IOException e) {
	            MonsterMidlet.showError(e.toString(), false);
	            e.printStackTrace();
            }
		}
	}
	
	@Override
	public final int sendMessage(String peerId, String tag, byte[] data) {
		if(botScreen != null && botScreen.state != 60) {
			botScreen.deliver(callback, tag, data);
		}
		return 0;
	}
	
	@Override
	public final boolean isActive() {
		return false;
	}

	@Override
	public final String getName() {
	    return "BotConnector";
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
		// Lowest type, so in Lobby.addPeer a bot peer takes over an id held by a peer from a
		// connector of higher type.
		return 0;
	}

	/**
	 * Any peer notice just rebuilds the bot peer, so Lobby's retries end up refreshing it.
	 */
	@Override
    public final void onPeerReady(String peerId) {
		join();
    }

	@Override
    public final void onPeerLost(String peerId) {
		join();
    }
}
