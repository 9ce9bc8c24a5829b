/*
 * Shows the monster's talents and artefacts read-only in one menu, with a scrolling panel that
 * describes the selected artefact. enter takes the monster from the attributes, builds the menu,
 * creates the panel and background, and shows details for the first entry. UP and DOWN look the
 * selected name up again with player.getArtefact and redraw the panel. The two navigation entries
 * switch to the weapon or armor screens instead.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.ScrollTextView;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BagScreen extends BaseScreen implements GuiCallback {
	/**
	 * The constructor overrides this with 320. enter uses it to place the detail panel: with
	 * screenHeight 320, screenHeight/2-panelWidth/2+20 gives 20.
	 */
	private int panelWidth=220;
	private GraphicalMenu activeMenu;
	private GraphicalMenu bagMenu;
	private Monster2 player;
	private Artifact selectedArtefact;
	private ScrollTextView detailPanel;
	
	public BagScreen(Graphics g){
		super(g);
		panelWidth=320;
	}
	
	public void popupDrawn(Popup dlg){}
	
	protected final String getTutorialText() {
		return "Artefact bag"+"\n"+" "+"\n"+"Here you can see descriptions of your monster talents and all artefacts your monster has."+"\n"+" "+"\n"+"As you might see the artefact \"Aimed Attack\" is free and can be attached to your weapon's free slot. "+"\n"+" "+"\n"+"Now go in the Main Menu to Weapons!";
	}
	
	public void enter(Attributes attr){
		super.enter(attr);
		
		player=((MonsterScreen) attr).game.monster;
		buildBagMenu();
		activeMenu=bagMenu;
		
		// Must be created before showArtefactDetails runs below.
		detailPanel=new ScrollTextView(font,font,graphics,screenHeight/2-panelWidth/2+20,screenHeight/2+10);
		this.buildBackground();
		
		// With an empty bag no details are shown, and the popup opened by buildBagMenu stays up.
		if(activeMenu.items.size()>0){
			selectedArtefact=
				player.getArtefact(
						activeMenu.getSelected().name
				);
			
			showArtefactDetails(selectedArtefact);
		}
	}
	
	/**
	 * Paints a 240x320 offscreen image from a tiled pattern, three border bars, four corner pieces
	 * and a separator, then uses it as the logo. A failed image load sends "error", and neither
	 * image is set.
	 */
	private void buildBackground(){
		Graphics backG;
		Image backI;
		Image tmp;
		
		setBackground(0,0,0);
		
		try{
			tmp=Image.createImage("/screen/ecke_ol_ur.png");
			backI=Image.createImage(240,320);
			backG=backI.getGraphics();
			
			GraphicsUtil.tileImage("/screen/muster.png",backG);
			
			backG.setColor(0x49,0x40,0x2b);
			backG.fillRect(000,0x5f,0x4,0x5a);
			backG.fillRect(0xec,0x4e,0x4,0x5a);
			backG.fillRect(0x7d,0x13c,0x37,0x4);
			
			backG.drawImage(tmp,000,000,Graphics.TOP|Graphics.LEFT);
			
			tmp=Image.createImage("/screen/fight_ecke_olor.png");
			// Mirrored and anchored TOP|RIGHT at x 240, so the mirrored corner sits flush with the
			// right edge.
			backG.drawRegion(tmp,0,0,tmp.getWidth(),tmp.getHeight(),Sprite.TRANS_MIRROR,240,0,Graphics.TOP|Graphics.RIGHT);
			
			tmp=Image.createImage("/screen/fight_ecke_ulur.png");
			backG.drawRegion(tmp,0,0,tmp.getWidth(),tmp.getHeight(),Sprite.TRANS_MIRROR,240,320,Graphics.BOTTOM|Graphics.RIGHT);
			
			tmp=Image.createImage("/screen/ecke_ul.png");
			backG.drawImage(tmp,0,320,Graphics.BOTTOM|Graphics.LEFT);
			
			tmp=Image.createImage("/screen/trenner_o.png");
			backG.drawImage(tmp,0x60,000,Graphics.TOP|Graphics.HCENTER);
			
			this.setLogo(backI);
			this.setTile(Image.createImage("/screen/muster_idialog.png"));
		}catch(IOException e){
			setMessage("error");
		}
	}
	
	public Attributes exit(){
		player=null;
		bagMenu=null;
		activeMenu=null;
		
		return super.exit();
	}
	
	/**
	 * Always returns false, whichever key is pressed.
	 */
	public boolean onKeyPress(int keyCode){
		if(activeMenu!=null){
			activeMenu.handleKey(keyCode);
			
			if(activeMenu==bagMenu){
				if(keyCode==Canvas.LEFT){
					setMessage("EXIT");
				}else if(keyCode==Canvas.RIGHT || keyCode==Canvas.FIRE){
					if(activeMenu.getSelected().name.equals("Go to Weapon...")) setMessage("WAFFEN");
					if(activeMenu.getSelected().name.equals("Go to Armor...")) setMessage("RUESTUNG");
				}else if((keyCode==Canvas.UP || keyCode==Canvas.DOWN) && (!activeMenu.getSelected().name.equals("Go to Weapon...") && !activeMenu.getSelected().name.equals("Go to Armor..."))){
					selectedArtefact=
						player.getArtefact(
							activeMenu.getSelected().name
						);
					
					showArtefactDetails(selectedArtefact);
				}else if((keyCode==Canvas.UP || keyCode==Canvas.DOWN) && activeMenu.getSelected().name.equals("Go to Weapon...") || activeMenu.getSelected().name.equals("Go to Armor...")){
						// With no artefact selected, render stops drawing the panel and the level
						// number.
						selectedArtefact=null;
				}
			}
		}
		return false;
	}
	
	public void render(){
		drawBackground();
		
		if(activeMenu!=null)
			if(this.hasPopup()==false)
				activeMenu.paint();
		
		// The artefact's level is drawn at a fixed offset from the screen center.
		if(selectedArtefact!=null){
			detailPanel.paint();
			
			font.drawString(
				graphics,
				""+selectedArtefact.getLevel(),
				screenWidth/2+108,screenHeight/2-147,
				Graphics.HCENTER|Graphics.VCENTER
			);
		}
		
		super.render();
	}
	
	/**
	 * Active artefacts get a line with their uses in CR, and passive ones a fixed label. A blank
	 * line and the description follow, both wrapped at 166. With screenWidth 240, contentX becomes
	 * 240/2-88+20 = 52.
	 */
	private void showArtefactDetails(Artifact artefact) {
		detailPanel.clear();
			
		if(artefact.active)
			detailPanel.addWrappedText(1,"Active Artefact, "+artefact.getUses()+" CR",166);
		else
			detailPanel.addLine(1,"Passive Artifact");
		
		detailPanel.addLine(1,"");
		
		detailPanel.addWrappedText(
			1,
			artefact.getDescription(),
			166
		);
			
		detailPanel.contentX=screenWidth/2-88+20;
		
	}
	
	/**
	 * TUTD popups are ignored. Any other popup, such as the empty-bag notice, leaves the screen.
	 */
	public void handleData(Hashtable data){
		if(((String)data.get("id")).equals("TUTD")){
			return;
		}else{
			setMessage("EXIT");
		}
	}
	
	/**
	 * Adds talents, unattached abilities, weapon entries and armor artifacts, in that order.
	 * Artefact icons are chosen by level, so level 2 uses /icons/icon_artefakt2.png. The two
	 * navigation entries are added only while unattached abilities exist. An empty menu opens an
	 * info popup instead.
	 */
	private void buildBagMenu(){
		bagMenu=new GraphicalMenu(graphics,"Artefacts",screenHeight/2);
		bagMenu.setSubtitle("- Inspect -");
		
		Enumeration e=player.skills.elements();
		
		while(e.hasMoreElements()){
			Artifact skillAsArtifact=(Artifact)e.nextElement();
			GameIcon item=
				new GameIcon("/icons/spielerdetails.png",skillAsArtifact.name,"Talent");
			item.enabled=false;
			bagMenu.addItem(item);
		}
		
		e=player.abilities.elements();
		
		while(e.hasMoreElements()){
			Artifact attatchedArtefact=(Artifact)e.nextElement();
			GameIcon item=
				new GameIcon("/icons/icon_artefakt"+attatchedArtefact.getLevel()+".png",attatchedArtefact.name,"attachable");
			item.enabled=false;
			bagMenu.addItem(item);
		}
		
		e=player.getWeapon().entries.elements();
		
		while(e.hasMoreElements()){
			Artifact attatchedArtefact=(Artifact)e.nextElement();
			GameIcon item=
				new GameIcon("/icons/icon_artefakt"+attatchedArtefact.getLevel()+".png",attatchedArtefact.name,"Weapon");
			item.enabled=false;
			bagMenu.addItem(item);
		}
		
		e=player.getArmor().artifacts.elements();
		
		while(e.hasMoreElements()){
			Artifact attatchedArtefact=(Artifact)e.nextElement();
			GameIcon item=
				new GameIcon("/icons/icon_artefakt"+attatchedArtefact.getLevel()+".png",attatchedArtefact.name,"Armor");
			item.enabled=false;
			
			bagMenu.addItem(item);
		}
		
		if(player.abilities.size()>0){
			bagMenu.addItem(new GameIcon("/icons/waffen.png","Go to Weapon...",""));
			bagMenu.addItem(new GameIcon("/icons/ruestungen.png","Go to Armor...",""));
		}
		
		if(bagMenu.items.size()>0){
			activeMenu=bagMenu;
			
		}else{
			InfoDialogScreen dlg;
			dlg=new InfoDialogScreen(this,graphics);
			dlg.getView().addWrappedText(1,"Only gaping void in your bag...",screenWidth);
			dlg.setListener(this);
			showPopup(dlg);
		}
	}
}
