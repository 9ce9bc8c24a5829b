/*
 * Lists the entries of game.settings as menu items and edits that same Hashtable in place; exit
 * saves it. Entries holding "true" or "false" flip when chosen, and flipping Gameserver, Bluetooth
 * or Low Traffic also starts or stops connectors or sends the option to the server. Game Speed and
 * Sound cycle through numeric values. Reset asks for confirmation through the RESETD dialog, which
 * handleData acts on.
 */
package de.bb.monster.handy.screens;

import de.bb.gameserver.shared.GameMessage;
import de.bb.handy.audio.SoundPlayer;
import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.ConfigStore;
import de.bb.monster.handy.GameState;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionScreen 
extends BaseScreen 
implements GuiCallback
{
	/**
	 * speedNames is indexed by the stored Game Speed minus one (stored values 1 to 4). soundNames
	 * is indexed by the stored Sound value itself (0 to 2).
	 */
	private final String speedNames[]={"extreme fast","fast","moderate","slow"};
	private final String soundNames[]={"on","FX only","off"};
	private GraphicalMenu
	activeMenu,
	optionsMenu;

	private String
	yesIconPath="/icons/yes.png";

	private String
	noIconPath="/icons/no.png";

	private String
	refreshIconPath="/icons/refresh.png";

	/**
	 * The same table as game.settings, so every put below changes the game's settings directly.
	 */
	private Hashtable settings;

	public OptionScreen(Graphics g){
		super(g);
	}

	public void enter(Attributes attr){
		super.enter(attr);
		
		((MonsterScreen)attr).gameData.resetState();

		settings=((MonsterScreen)attr).game.settings;
		buildOptionsMenu();
		activeMenu=optionsMenu;
		buildDialogFrame();
	}

	public Attributes exit(){
		((MonsterScreen)attributes).game.saveSettings();
		return super.exit();
	}

	private void buildOptionsMenu(){
		optionsMenu=new GraphicalMenu(graphics,"Options");

		Enumeration enu=settings.keys();
		String keyName;

		// Items follow the Hashtable's key order. A key holding neither "true" nor "false" gets no
		// item unless it is Game Speed or Sound.
		while(enu.hasMoreElements()){
			keyName=enu.nextElement().toString();

			// The Bluetooth entry is left out while no Bluetooth connector exists.
			if(keyName.equals("Bluetooth") && ((MonsterScreen)attributes).connection.getBluetoothConnector()==null)
				continue;

			if(settings.get(keyName).equals("true"))
				optionsMenu.addItem(new GameIcon(yesIconPath,keyName,""));

			if(settings.get(keyName).equals("false"))
				optionsMenu.addItem(new GameIcon(noIconPath,keyName,""));

			// For example, a stored "3" gives index 2, so the item reads "moderate".
			if(keyName.equals("Game Speed"))
				optionsMenu.addItem(
					new GameIcon(
						refreshIconPath,"Game Speed",
						speedNames[Integer.parseInt(settings.get("Game Speed").toString())-1]
						)
					);

			if(keyName.equals("Sound")){
				int soundSetting=Integer.parseInt(settings.get("Sound").toString());

				optionsMenu.addItem(
					new GameIcon(
						soundSetting<2 ? yesIconPath : noIconPath,
						"Sound",
						soundNames[soundSetting]
						)
					);
			}
		}

		// These three action entries always follow the settings.
		optionsMenu.addItem(new GameIcon(noIconPath,"Reset Tutorial",""));
		optionsMenu.addItem(new GameIcon("/icons/icon_poison.png","Reset",""));
		optionsMenu.addItem(new GameIcon("/icons/zurueck.png","Back",""));
	}
	

	public void popupDrawn(Popup dlg){}

	public void render(){
		drawBackground();

		if(activeMenu!=null)
			if(hasPopup()==false)
				activeMenu.paint();

		super.render();
	}

	public boolean onKeyPress(int keyCode){
		boolean changed=false;
		int speed;

		// Parsed on every key press before anything else, so Game Speed must always hold a number.
		speed=Integer.parseInt(settings.get("Game Speed").toString())-1;
		optionsMenu.handleKey(keyCode);

		if(keyCode==Canvas.LEFT){
			setMessage("EXIT");
		}

		if(keyCode==Canvas.RIGHT || keyCode==Canvas.FIRE){

				if(activeMenu.getSelected().name.equals("Game Speed")){
					// Wraps around: a stored "4" gives speed 3, which becomes 4, then 0, and "1"
					// is stored.
					speed++;
					if(speed>3)speed=0;
					activeMenu.getSelected().description=speedNames[speed];
					settings.put("Game Speed",Integer.toString(speed+1));
				}else
				
					if(activeMenu.getSelected().name.equals("Sound")){
						int level=Integer.parseInt(settings.get("Sound").toString());
						// Cycles 0→1→2→0, and the SoundPlayer is toggled on each change.
						level++;
						if(level>2)level=0;
						activeMenu.getSelected().description=soundNames[level];
						activeMenu.getSelected().loadImage(level<2?yesIconPath:noIconPath);
						settings.put("Sound",Integer.toString(level));
						((SoundPlayer)attributes.get("a")).toggle();
					}else
					
						if(activeMenu.getSelected().name.equals("Back")){
							setMessage("EXIT");
						}else	if(activeMenu.getSelected().name.equals("Reset Tutorial")){
							((MonsterScreen)attributes).game.stats.clear();
							((MonsterScreen)attributes).game.save();
							// The icon switches to yes after stats are cleared and saved.
							activeMenu.getSelected().loadImage(yesIconPath);
						}else
							
						if(activeMenu.getSelected().name.equals("Reset")){
							YesNoDialogScreen dlg;
							
							dlg=new YesNoDialogScreen(graphics,this,"RESETD");
							dlg.getView().addWrappedText(
								0,
								"Warning! You will loose all your data! The game will be entirely reset. Do you really want to delete anything and start from scratch?",
								screenWidth
							);
							
							showPopup(dlg);
						}else{

							// Any other selected name is treated as a "true"/"false" setting and
							// flipped. changed becomes true only when Gameserver, Bluetooth or Low
							// Traffic is switched on. Turning Gameserver on also starts the login
							// timer and shows the data-charge notice.
							if(settings.get(activeMenu.getSelected().name).equals("false")){
								activeMenu.getSelected().loadImage(yesIconPath);
								settings.put(activeMenu.getSelected().name,"true");

								if(activeMenu.getSelected().name.equals("Gameserver")){
									((MonsterScreen)attributes).connection.startConnector("TCPConnector");
									((MonsterScreen)attributes).gameData.startLoginTimer();
									changed=true;

									InfoDialogScreen infoDialog;
									infoDialog=new InfoDialogScreen(this,graphics);
									infoDialog.setListener(this);

									infoDialog.getView().addLine(0,"Please note");
									infoDialog.getView().addWrappedText(1,"Please note that your mobile network provides will charge you for GPRS/UMTS data traffic when playing via the gameserver.",screenWidth);
									showPopup(infoDialog);
								}else if(activeMenu.getSelected().name.equals("Bluetooth")){
									((MonsterScreen)attributes).connection.startConnector("BluetoothConnector");
									changed=true;
								}else if(activeMenu.getSelected().name.equals("Low Traffic (kB)")){
									this.sendLowTrafficOption(true);
									changed=true;
								}
								
							}else if(settings.get(activeMenu.getSelected().name).equals("true")){
								activeMenu.getSelected().loadImage(noIconPath);
								settings.put(activeMenu.getSelected().name,"false");

								// Turning the server off also clears the login flags, so the arena
								// stops offering server actions.
								if(activeMenu.getSelected().name.equals("Gameserver")){
									((MonsterScreen)attributes).connection.disconnect("TCPConnector");

									((MonsterScreen)attributes).gameData.badLogin=false;
									GameState.online=false;
									GameState.loggedIn=false;
								}else if(activeMenu.getSelected().name.equals("Bluetooth")){
									((MonsterScreen)attributes).connection.disconnect("BluetoothConnector");
								}else if(activeMenu.getSelected().name.equals("Low Traffic (kB)")){
									this.sendLowTrafficOption(false);
								}
								
							}
					}
		}

		return changed;
	}
		

	/**
	 * Sends the low-traffic choice to the server as an int, 1 or 0, under the connection's initial
	 * name.
	 */
	private void sendLowTrafficOption(boolean value)
	{
		System.out.print("[OptionScreen] Setting Option Low: "+ value);
		GameMessage msg = new GameMessage(((MonsterScreen)attributes).connection.getInitialName() );
		msg.setService((byte)10);
		msg.setCommand(14);
		msg.setDataIntValue( ((value) ? 1 : 0 ));
		
		((MonsterScreen)attributes).connection.send(msg,"1");
	}
	
	public void handleData(Hashtable data){
		// Only a YesNoDialog answered "ok" does anything. RESETD resets the game, and any
		// confirmed dialog then exits the game.
		if(((String)data.get("dialog")).equals("YesNoDialog")){
			String id=(String)data.get("id");
			String outcome=(String)data.get("outcome");

			if(outcome.equals("ok")){
				ConfigStore game=((MonsterScreen)attributes).game;

				if(id.equals("RESETD")){
					game.reset();

				}
				setMessage("EXITGAME");
			}
		}
	}
}
