/*
 * Shows the arena: a list of peers taken from the shared connection, plus a second opponent menu
 * of actions for the chosen entry. enter resets the game state, registers this screen with the
 * connection, joins the bot and TCP connectors and fills the list from connection.peers. Further
 * peers arrive through onPeerAdded and refreshOpponents, which change arenaMenu under listLock
 * while render paints it. Key presses switch activeMenu between the two menus, and the CDLG and
 * SPDLG popups report back through handleData. Each list entry keeps the peer name as its note,
 * and findPeerByName uses that note to get the peer back.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.Connector2;
import de.dorrevik.Peer;
import de.dorrevik.impl.BotConnector;
import de.dorrevik.impl.StreamPeer;
import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.GameState;
import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.util.Bytes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ArenaScreen 
extends BaseScreen 
implements GuiCallback
{
	/**
	 * Given to the taunt TextInput as extra choices, so a player can send a ready-made message
	 * instead of typing one.
	 */
	private final String tauntMessages[]={
		"Grrrrrr!","Next time you are dust!","Who are you?",
		"I dare you!","Wait for me!","Not bad!"
	};
	
	private GraphicalMenu opponentMenu;
	private GraphicalMenu activeMenu;
	private GraphicalMenu arenaMenu;
	private Connector2 connectionManager;
	
	private GameIcon selectedEntry;
	/**
	 * Guards arenaMenu's items, which connection callbacks change while render paints them.
	 */
	private Object listLock=new Object();
	private Peer selectedOpponent;
	private String searchText="";

	public ArenaScreen(Graphics g){
		super(g);
	}

	public void popupDrawn(Popup dlg){}

	public void enter(Attributes attr){
		super.enter(attr);
		setBackground(0,0,0);
		
		// update calls showLoginFailure for as long as this stays false.
		this.loginFailed=false;

		arenaMenu=new GraphicalMenu(graphics,"Arena",20);
		arenaMenu.emptyText="No opponents";
		opponentMenu=new GraphicalMenu(graphics,"Arena");
		// Entering always starts on the opponent list.
		activeMenu=arenaMenu;

		((MonsterScreen)attr).gameData.resetState();		
		((MonsterScreen)attr).connection.setScreen( this );
		((MonsterScreen)attr).connection.setState ( (((MonsterScreen)attr).game.monster.getLevel()));
		
		((MonsterScreen)attr).connection.joinConnector("BotConnector");
		((MonsterScreen)attr).connection.joinConnector("TCPConnector");
		
		// May be null; showOpponentMenu then leaves out every Bluetooth item.
		connectionManager=((MonsterScreen)attr).connection.getBluetoothConnector();
		// arenaMenu must exist before this call, because refreshList clears it first. Here the
		// list is filled without taking listLock.
		refreshList();
		
		buildDialogFrame();
	}
	
	protected final String getTutorialText(){
		return 
			"Arena"+"\n"+" "+"\n"+
			"This is the place where you meet your opponents. "+
			"Here you can find the current quest, players "+
			"from all over the world and from your surroundings (Bluetooth,tm)."+"\n"+" "+"\n"+
			"Find an opponent, take a look and decide to "+
			"request a fight. Now go and challenge your "+
			"first opponent from the quest TUTORIAL!";
	}

	public Attributes exit(){
		arenaMenu=null;
		opponentMenu=null;
		activeMenu=null;

		((MonsterScreen)attributes).connection.clearScreen();
		
		return super.exit();
	}
	
	public boolean onKeyPress(int keyCode){
		boolean terminate;
		terminate=false;

		// Only the menu in activeMenu gets the key. Any other value, such as null after exit, just
		// switches back to the list.
		if(activeMenu==arenaMenu){
			arenaMenu.handleKey(keyCode);

			if(keyCode==Canvas.LEFT)
				setMessage("EXIT");

			if(keyCode==Canvas.FIRE || keyCode==Canvas.RIGHT){
				selectedEntry=arenaMenu.getSelected();
				
				// HOST marks a ready Bluetooth peer (see onPeerAdded). If its StreamPeer is not
				// yet opened, it is handed to the Bluetooth connector's onPeerAdded before the
				// menu opens.
				if(selectedEntry!=null && selectedEntry.description.equals("HOST")){
					Peer host=((MonsterScreen)attributes).connection.findPeerByName(selectedEntry.note);
					if(!((StreamPeer)host).opened){
						((MonsterScreen)attributes).connection.getBluetoothConnector().onPeerAdded(host);
					}
				}
				
				// An empty note builds the menu without View and Taunt.
				showOpponentMenu(selectedEntry!=null?selectedEntry.note:"");		
				terminate=true;
			}
		}else if(activeMenu==opponentMenu){
			opponentMenu.handleKey(keyCode);

			if(keyCode==Canvas.LEFT)
				activeMenu=arenaMenu;

			if(keyCode==Canvas.FIRE || keyCode==Canvas.RIGHT){
				// Compared against the labels that showOpponentMenu adds.
				String s=opponentMenu.getSelected().name;

				if(s.equals("View") && selectedEntry!=null){
					Peer host=((MonsterScreen)attributes).connection.findPeerByName(selectedEntry.note);
					((MonsterScreen)attributes).gameData.setState((byte)12);
					((MonsterScreen)attributes).gameData.peer=host;
					((MonsterScreen)attributes).gameData.opponent=null;
					System.out.println("ASKING FOR MONSTER: "+host.getPeerName());
					
					try{
						host.receiveFrom( "QM", "0".getBytes() );
					}catch(IOException e){
						MonsterMidlet.showError(e.toString(),false);
						e.printStackTrace();
					}
					
					setMessage("OPPONENT");
				}

				if(s.equals("Taunt") && selectedEntry!=null){
					// Remembered for handleData, which sends the CDLG text to this peer.
					selectedOpponent=((MonsterScreen)attributes).connection.findPeerByName(selectedEntry.note);
					TextInput txt=new TextInput(graphics,this,"CDLG");

					txt.setExtraChars(tauntMessages);
					txt.getInputField().addLine(1,"Your message");
					txt.getInputField().addLine(1,"(fire to send)");
					txt.getInputField().addLine(1,"");

					showPopup(txt);
				}else{

					// The chain below handles every label except Taunt, View included. BT offer
					// disconnects before offering again. Search player and Main Menu return early.
					// Labels other than Lobby that match nothing here, View included, return with
					// the opponent menu still active.
					if(s.equals("BT offer")){
						((MonsterScreen)attributes).connection.getBluetoothConnector().disconnect();
						((MonsterScreen)attributes).connection.getBluetoothConnector().offer();
						terminate=true;
					}else{
						if(s.equals("BT Disconnect")){
							((MonsterScreen)attributes).connection.getBluetoothConnector().disconnect();
							terminate=true;
						}else{
							if(s.equals("BT search")){
								((MonsterScreen)attributes).connection.joinConnector("BluetoothConnector");
							}else{
								if(s.equals("Search player")){											
									// Prefilled with the last search text, so a repeated search
									// can be edited.
									TextInput txt=new TextInput(graphics,this,"SPDLG");											

									txt.getInputField().addLine(1,"First Letters:");
									txt.getInputField().addLine(1,"(fire to send)");
									txt.setText(searchText);
									showPopup(txt);
									// Returns early, so the opponent menu stays active behind the
									// popup.
									return terminate;
								}else{
									if(s.equals("Gameserver Refresh")){
										((MonsterScreen)attributes).connection.joinConnector("TCPConnector");
									}else{										
										if(s.equals("Main Menu")){
											setMessage("EXIT");
											return terminate;
										}
										if(!s.equals("Lobby")){
											return terminate;
										}
									}
								}
							}
						}
					}

					// Reached after BT offer, BT Disconnect, BT search, Gameserver Refresh or
					// Lobby, and goes back to the list.
					activeMenu=arenaMenu;
				}
			}
		}else{
			activeMenu=arenaMenu;
		}

		return terminate;
	}

	/**
	 * Builds a new menu on each call. View and Taunt appear only when a peer name is given.
	 * Bluetooth items appear only when a connector exists and the Bluetooth setting is "true":
	 * offer and search while not connected, otherwise disconnect. Server items need the Gameserver
	 * setting "true" and a login. Main Menu always comes last.
	 */
	private void showOpponentMenu(String receiver){
		if(!receiver.equals(""))	{
			opponentMenu=new GraphicalMenu(graphics,receiver);
			opponentMenu.addItem(new GameIcon("/icons/ansehen.png","View",""));
			opponentMenu.addItem(new GameIcon("/icons/quest.png","Taunt",""));
		}else{
			opponentMenu=new GraphicalMenu(graphics,"Arena");
		}

		if(connectionManager!=null){
			if(((MonsterScreen)attributes).game.settings.get("Bluetooth").equals("true")){
				if(!((MonsterScreen)attributes).connection.isConnected())	{
					opponentMenu.addItem(new GameIcon("/icons/btnode.png","BT offer",""));							
					opponentMenu.addItem(new GameIcon("/icons/bt.png","BT search",""));
				}else{
					opponentMenu.addItem(new GameIcon("/icons/btnode.png","BT Disconnect",""));
				}
			}
		}

		if(((MonsterScreen)attributes).game.settings.get("Gameserver").equals("true")){
			if(GameState.loggedIn){
				opponentMenu.addItem(new GameIcon("/icons/gprs.png","Search player",""));
				opponentMenu.addItem(new GameIcon("/icons/gprs.png","Gameserver Refresh",""));
			}
		}

		opponentMenu.addItem(new GameIcon("/icons/no.png","Main Menu",""));

		activeMenu=opponentMenu;
	}


	public void render(){
		GraphicalMenu swap;

		drawBackground();

		// Everything that reads the menus is drawn while holding listLock, so a peer callback
		// can't change arenaMenu mid-paint.
		synchronized(listLock){
			if(activeMenu!=null && hasPopup()==false)
				activeMenu.paint();

			if(((MonsterScreen)attributes).connection.hasActiveConnector())
				drawWaiting();

			if(((MonsterScreen)attributes).connection.isConnected()){
				// The subtitle is always set on arenaMenu, whichever menu is showing.
				swap=arenaMenu;
				swap.setSubtitle("Bluetooth ENABLED");
			}else{
				swap=arenaMenu;
				swap.setSubtitle("");
			}
			
			super.render();

			// Checked each frame, so a fight that arrives while this screen is open moves to the
			// OPPONENT screen.
			if(((MonsterScreen)attributes).gameData.applyPendingFight()) setMessage("OPPONENT");
		}
	}

	public void update(){
		if(this.loginFailed==false)
			this.showLoginFailure(this);
		
		super.update();
	}
	
	public void handleData(Hashtable data){
		// Dispatches on the popup id. WLD marks notes as seen and exits the game. CDLG sends a
		// taunt. SPDLG starts a player search.
		if(((String)data.get("id")).equals("WLD")){
			((MonsterScreen)attributes).game.markNotesSeen();
			setMessage("EXITGAME");
		}else if(((String)data.get("id")).equals("CDLG")){
			String message=(String)data.get("outcome");

			// A null or empty taunt sends nothing, but selectedOpponent is cleared either way.
			if(message!=null && !message.equals("")){
				try {
					selectedOpponent.sendTo("TT", message.getBytes());
				} catch (IOException e) {
					MonsterMidlet.showError(e.toString(),false);
					e.printStackTrace();
				}
			}

			selectedOpponent=null;
		}else if(((String)data.get("id")).equals("SPDLG")){
			// Kept even when empty, and used to prefill the next search popup.
			searchText=(String)data.get("outcome");

			if(searchText!=null && !searchText.equals("")){
				((MonsterScreen)attributes).connection.notifyPeer("TCPConnector",searchText,true);
				activeMenu=arenaMenu;
			}
		}

	}
	
	/**
	 * Rebuilds the list from scratch, with one entry per peer via onPeerAdded. Entries come in the
	 * Hashtable's enumeration order, which is unspecified.
	 */
	private void refreshList(){
		arenaMenu.clear();
		Hashtable peers = ((MonsterScreen)attributes).connection.peers;
		
		for( Enumeration e = peers.elements(); e.hasMoreElements();){
			Peer p = (Peer) e.nextElement();
			onPeerAdded(p);
		}
	}
	
	
	/**
	 * The entry depends on the peer's owner. Bluetooth peers are matched by connector name and
	 * marked HOST when ready, BT-Player otherwise. Bot peers show the tutorial name and are drawn
	 * uncolored once it is finished. All other peers show their level and race from the peer data,
	 * for example "(7)name".
	 */
	public void onPeerAdded(Peer p) {
		synchronized(listLock){
			// The peer name is passed as the entry note, and onKeyPress uses it to look the peer
			// up again.
			if( p.getOwner().getName().equals("BluetoothConnector")) {
				if( p.isReady() ){
					arenaMenu.addItem(
							new GameIcon(	"/icons/btnode.png", p.getPeerName(), "HOST", p.getPeerName()) );	
				}else{
					arenaMenu.addItem(
						new GameIcon(	"/icons/bt.png", p.getPeerName(), "BT-Player", p.getPeerName()) );
					
				}
			}else{
				if( p.getOwner() instanceof BotConnector){
					GameIcon icon= new GameIcon(	"/icons/quest.png", p.getPeerName(), ((MonsterScreen)attributes).game.getTutorial().getName(), p.getPeerName());
					if( ((MonsterScreen)attributes).game.getTutorial().isFinished() ){
						icon.setColored(false);
					}
					arenaMenu.addItem( icon );
				}else{
					arenaMenu.addItem(
							new GameIcon(	"/icons/gprs.png", "("+describeLevel(p)+")"+p.getPeerName(), describeRace(p), p.getPeerName()) );
				}
			}
		}
	}

	private static String describeLevel(Peer p){
		// Empty peer data gives an empty level, so the label reads "()name".
		if( p.getData().length==0 ) return "";
		int level = Bytes.bytesToInt(p.getData());
		return level +"";
	}
	
	// the peer data holds the race text after its first four bytes
	private static String describeRace(Peer p){
		// Empty data gives an empty race. Otherwise everything from index 4 on is converted; for
		// example, 10 bytes of data yield a 6-byte race array.
		if( p.getData().length==0 ) return "";
		byte[] raceArray = new byte[ p.getData().length - 4 ];
		System.arraycopy( p.getData(), 4, raceArray, 0, p.getData().length -4 );
		return Bytes.bytesToString( raceArray );
	}
	
	/**
	 * The locked entry point for a list rebuild, unlike the unlocked call in enter.
	 */
	public void refreshOpponents() {
		synchronized(listLock){
			refreshList();
		}
	}
}
