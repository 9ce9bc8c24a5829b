/*
 * Shows a monster's weapon and lets the player wear, view or destroy weapons and attach or destroy
 * artefacts. enter builds the menus and calls paintWeaponScreen, which composes the 240 by 320
 * screen into an offscreen image set as the logo. currentWeapon decides what is drawn and may
 * differ from the weapon the monster wears. onKeyPress routes keys to whichever menu currentMenu
 * points at: the main menu, the weapon list, the wear and view actions, or the two artefact menus.
 * Destruction goes through a yes/no popup whose answer is handled in handleData, and each change
 * to the monster is followed by game.saveMonster.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.IconResource;
import de.bb.handy.graphics.ProgressBar;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.Weapon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WeaponScreen extends BaseScreen implements GuiCallback {
   
   /**
    * Menu that receives keys and is painted over the screen; null means only the weapon screen is
    * shown.
    */
   private GraphicalMenu currentMenu;
   private GraphicalMenu wearWeaponMenu;
   private GraphicalMenu weaponActionMenu;
   private GraphicalMenu attachArtefactMenu;
   private GraphicalMenu destroyArtefactMenu;
   private GraphicalMenu weaponMenu;

   /**
    * Weapon being displayed: the worn weapon on entry, replaced by View and after wearing or
    * destroying a weapon.
    */
   private Weapon currentWeapon;
   private Monster2 monster;
   /**
    * Maps a weapon's description to the type label drawn by paintWeaponScreen; a description not
    * listed here yields null.
    */
   private Hashtable weaponTypeNames;
   
   public WeaponScreen( Graphics aGraphics ) { super( aGraphics ); }
   public void popupDrawn( Popup aPopup ) {}
   
   protected String getTutorialText() {
      return "Weapons\n" + 
         " \n" + 
         "Here you can see the weapons of your monster.\n" +
         " \n" +
         "On the right top corner you can see the level of the weapon as a number and the quality with coloured dots. They influence the number and qualities of applicable artefacts.\n" + 
         " \n" +
         "Attack and defense values are displayed in the middle.\n"+ 
         " \n" +
         "In the lower area the experience points of the weapon are shown.\n" +
         " \n"+
         "Now the artefact \"Aimed Attack\" and set it into the weapon. Then go and fight your first opponent.";
   }
   /**
    * Order matters here. Both menus are created before buildWeaponMenu and populateWearMenu clear
    * and fill them, and currentWeapon is set before anything reads it. The screen opens with no
    * menu shown.
    */
   public void enter( Attributes anAttributes ) {
      super.enter( anAttributes );
      ((MonsterScreen)anAttributes).gameData.setState( ((byte)25) );
      
      monster = ((MonsterScreen)anAttributes).game.monster;
      wearWeaponMenu = new GraphicalMenu( graphics, "Wear weapon" );
      weaponMenu = new GraphicalMenu(graphics, "Weapon Menu");   
      currentWeapon = monster.getWeapon();   
      
      weaponTypeNames = new Hashtable();
      weaponTypeNames.put("STRWAFFE", "STR-Weapon");
      weaponTypeNames.put("PSIWAFFE", "PSI-Weapon");
      weaponTypeNames.put("DEXWAFFE", "DEX-Weapon");
      
      buildWeaponMenu();
      populateWearMenu();
      buildWeaponActionMenu();
      
      paintWeaponScreen();
      currentMenu = null; 
   }
   
   /**
    * Artefact entries appear only when the shown weapon is armed and is the one the monster wears.
    * Destroy weapon appears for any armed weapon, and More Weapons and Back always appear.
    * Example: viewing an armed weapon that is not worn gives More Weapons, Destroy weapon, Back.
    */
   private void buildWeaponMenu(){
      weaponMenu.clear();
      weaponMenu.setSubtitle( currentWeapon.name + " (" + currentWeapon.getLevel() + ")");   
      if( !currentWeapon.name.equals( "UNBEWAFFNET" ) ){
         if( currentWeapon.name.equals( monster.weaponName ) ){
            weaponMenu.addItem( new GameIcon( "/icons/icon_artefakt1.png", "Artefacts", "" ) );
         }
      }
      weaponMenu.addItem( new GameIcon( "/icons/waffen.png", "More Weapons", "" ) );
      if( !currentWeapon.name.equals( "UNBEWAFFNET" ) ){
         weaponMenu.addItem( new GameIcon( "/icons/zerstoeren.png", "Destroy weapon", "" ) );
         if( currentWeapon.name.equals( monster.weaponName ) )
            weaponMenu.addItem( new GameIcon( "/icons/no.png", "Destroy Artefact", "" ) );
      }
      weaponMenu.addItem( new GameIcon( "/icons/zurueck.png", "Back", "" ) );      
   }
   
   private void buildWeaponActionMenu(){
      weaponActionMenu = new GraphicalMenu( graphics, "Waffe" );
      weaponActionMenu.addItem( new GameIcon( "/icons/waffen.png", "Wear", "" ) );
      weaponActionMenu.addItem( new GameIcon( "/icons/ansehen.png", "View", "" ) );
      weaponActionMenu.addItem( new GameIcon( "/icons/zurueck.png", "Back", "" ) );
   }
   
   
   public Attributes exit() {
      wearWeaponMenu = null; 
      attachArtefactMenu = null; 
      currentMenu = null;
      weaponMenu = null;
      monster = null;
      clearLogo();
      return super.exit();
   }
   /**
    * The key is first passed to the current menu so its selection moves, and then that selection
    * is acted on: 2 steps back one level, and 5 or 8 confirm. Always returns false.
    */
   public boolean onKeyPress( int key) {
      if( currentMenu != null ){
         currentMenu.handleKey( key );
         if( currentMenu == weaponMenu ){
            if( key == 2 ){ currentMenu = null; }
            else if( (key == 5) || (key == 8) ){
               if( !weaponMenu.items.isEmpty() ){
                  String entry = weaponMenu.getSelected().name;
                  if( entry.equals( "More Weapons" ) ) currentMenu = wearWeaponMenu;
                  else if( entry.equals( "Back" ) ) setMessage( "EXIT" );
                  else if( entry.equals( "Artefacts" ) ) openAttachMenu();
                  else if( entry.equals( "Destroy weapon" ) ){
                     // Both destroy actions need a selection in the weapon list. The dialog id
                     // passed here comes back to handleData and decides what is removed.
                     if( wearWeaponMenu.getSelected() != null ){
                        YesNoDialogScreen popup = new YesNoDialogScreen( graphics, this, "Destroy weapon" );
                        popup.drawText( currentWeapon.name + " really destroy?", graphics );
                        showPopup( popup );
                     }
                  }
                  else if( entry.equals( "Destroy Artefact" ) ){
                     if( wearWeaponMenu.getSelected() != null )
                        openDestroyArtefactMenu();
                  }
               }
            }
         }
         else if( currentMenu == wearWeaponMenu ){
            if( key == 2 ){ currentMenu = weaponMenu; }
            else if( (key == 5) || (key == 8) ){
               if( null != wearWeaponMenu.getSelected() ){
                  currentMenu = weaponActionMenu;
               }
            }
         }
         else if( currentMenu == weaponActionMenu ){
            // Read before the key check; the menu always holds the three entries from
            // buildWeaponActionMenu.
            String entry = weaponActionMenu.getSelected().name;
            if( key == 2 ){ currentMenu = weaponMenu; }
            else if( (key == 5) || (key == 8) ){
               // The note of the chosen list entry is either a weapon name or "UNBEWAFFNET" for
               // the No weapon entry.
               Weapon aWeapon = monster.findWeapon( wearWeaponMenu.getSelected().note );
               if( entry.equals( "View" ) ){
                  currentWeapon = aWeapon;
                  currentMenu = null;
                  paintWeaponScreen();
                  buildWeaponMenu();
                  populateWearMenu();
               }
               else if( entry.equals( "Wear" ) ){
                  // Wearing nothing clears the weapon and then reads back whatever getWeapon
                  // reports, so the screen and menus show the unarmed state.
                  if( aWeapon.name.equals( "UNBEWAFFNET" ) ){
                     monster.setWeapon( null );
                     currentWeapon = monster.getWeapon();
                     ((MonsterScreen)attributes).game.saveMonster();
                     currentMenu = null;
                     paintWeaponScreen();
                     buildWeaponMenu();
                     populateWearMenu();
                  }
                  else{
                     // Armour level and weapon level together must not exceed the monster's level.
                     // Example: armour level 3 plus weapon level 4 gives 7, so a level 6 monster
                     // is refused and told it needs level 7.
                     int minLevel = monster.getArmor().getLevel() + aWeapon.getLevel();
                     if( minLevel > monster.getLevel() ){
                        showPopup( createMessage( "The weapon can not be activated since the combination " +
                              "of the current armour and this weapon would exceed the level of your monster." +
                              "Your monster must be level " + minLevel + " at least." ) );
                     }
                     else{
                        monster.setWeapon( aWeapon );
                        currentWeapon = monster.getWeapon();
                        ((MonsterScreen)attributes).game.saveMonster();
                        currentMenu = null;
                        paintWeaponScreen();
                        buildWeaponMenu();
                        populateWearMenu();
                     }  
                  }             
               }
               else if( entry.equals( "Back" ) ){
                  currentMenu = weaponMenu;
               }
            }
         }
         else if( currentMenu == attachArtefactMenu ){
            if( key == 2 ){ currentMenu = weaponMenu; }
            else if( (key == 5) || (key == 8) ){
               // The list also shows artefacts that cannot be attached, so canAdd is checked
               // again. On success the artefact moves from abilities into the worn weapon, which
               // is the shown one because this menu is only offered in that case.
               Artifact art = monster.findAbility( attachArtefactMenu.getSelected().note );
               if( currentWeapon.canAdd( art ) ){
                  monster.getWeapon().entries.addElement( art );
                  monster.abilities.removeElement( art );
                  ((MonsterScreen)attributes).game.saveMonster();
                  // The main menu is not rebuilt, since its entries do not depend on the attached
                  // artefacts.
                  currentMenu = null;
                  paintWeaponScreen();
               }
               else
                  showPopup( createMessage( "Artefact can not be attached since it does not meet the quality requirements or a similar has already been set." ) );
            }
         }
         else if( currentMenu == destroyArtefactMenu ){
            if( key == 2 ){ currentMenu = weaponMenu; }
            else if( (key == 5) || (key == 8) ){
               // Nothing is removed yet; handleData does that once the player answers ok.
               YesNoDialogScreen popup = new YesNoDialogScreen( graphics, this, "Destroy Artefact" );
               popup.drawText( destroyArtefactMenu.getSelected().name + " from " + currentWeapon.name + " really destroy?", graphics );
               showPopup( popup );
            }
         }
      }
      else{
         // With no menu open, 2 leaves the screen and any other key opens the main menu.
         if( key == 2 ){ setMessage( "EXIT" ); }
         else
            currentMenu = weaponMenu;
      }
      return false;
   }
   public void render() {
      drawBackground();
      if( currentMenu != null ) currentMenu.paint();
      super.render();
   }
   /**
    * Handles popup results by their "id" and "outcome". Only "ok" from one of the two destroy
    * dialogs changes anything, and only that case reaches the repaint.
    */
   public void handleData(Hashtable data) {
      String dialogId = (String)data.get( "id" );
      if( dialogId.equals( "Destroy weapon" ) ){
         if( ((String)data.get( "outcome" )).equals( "ok" ) ){
            removeWeapon();
         }
         else return; //no actions if user chickend "no"
      }
      else if( dialogId.equals( "Destroy Artefact") ){
         if( ((String)data.get( "outcome" )).equals( "ok" ) ){
            // userData holds the Artefact set in openDestroyArtefactMenu. Unlike removeWeapon,
            // the removed artefact is not returned to abilities.
            currentWeapon.entries.removeElement( destroyArtefactMenu.getSelected().userData );
            ((MonsterScreen)attributes).game.saveMonster();
            currentMenu = null;
         }
         else return; //no actions if user chickend "no"
      }
      else return;
      paintWeaponScreen();
   }
   /**
    * Rebuilds the weapon list: first a No weapon entry, then one entry per owned weapon. The worn
    * entry gets the yes icon, the shown one gets the icon that View uses, and the others get a
    * blank sprite. A weapon that is both worn and shown gets the yes icon, because that test comes
    * first.
    */
   private void populateWearMenu(){
      wearWeaponMenu.clear();
      Weapon aWeapon;
      GameIcon aGameIcon = null;
      
      //NO WEAPON
      if( monster.getWeapon().name.equals( "UNBEWAFFNET" ) ) //monster is wearing no weapon
         aGameIcon = new GameIcon( "/icons/hand.png", "No weapon", "" );
      else{ //monster wears weapon
         if( currentWeapon.name.equals( "UNBEWAFFNET" ) )
            aGameIcon = new GameIcon( "/icons/ansehen.png", "No weapon", "" );
         else
            aGameIcon = new GameIcon( "/sprites/block_small_trans.png", "No weapon", "" );
      }
   
      // onKeyPress passes this note to findWeapon, so it must be a weapon name or "UNBEWAFFNET".
      aGameIcon.note = "UNBEWAFFNET";
      wearWeaponMenu.addItem( aGameIcon );   
      
      for(Enumeration e = monster.weapons.elements();e.hasMoreElements();){ 
         aWeapon = (Weapon) e.nextElement();
         if( monster.getWeapon().name.equals( aWeapon.name ) )
            aGameIcon = new GameIcon( "/icons/yes.png", aWeapon.name, "" );
         else if( currentWeapon.name.equals( aWeapon.name ) )
            aGameIcon = new GameIcon( "/icons/ansehen.png", aWeapon.name, "" );
         else 
            aGameIcon = new GameIcon( "/sprites/block_small_trans.png", aWeapon.name, "" );
         aGameIcon.note = aWeapon.name;
         wearWeaponMenu.addItem( aGameIcon );
      }      
   }   
   /**
    * Lists every ability, attachable ones with their level icon and the rest with the level-0
    * icon. The menu opens only if at least one can be attached; otherwise an info popup says there
    * are none.
    */
   private void openAttachMenu(){
      attachArtefactMenu = new GraphicalMenu( graphics, "Attach artefact" );      
      Artifact anArtefact;
      boolean foundAttachable = false;
      for( Enumeration e = monster.abilities.elements(); e.hasMoreElements(); ){
         anArtefact = (Artifact) e.nextElement();
         if( currentWeapon.canAdd( anArtefact ) ){
            attachArtefactMenu.addItem( new GameIcon( "/icons/icon_artefakt" + anArtefact.getLevel() + ".png", anArtefact.name, "", anArtefact.name ) );
            foundAttachable = true;
         }
         else
            attachArtefactMenu.addItem( new GameIcon( "/icons/icon_artefakt0.png", anArtefact.name, "", anArtefact.name ) );         
      }
      if( foundAttachable )
         currentMenu = attachArtefactMenu;    
      else{
         InfoDialogScreen id = new InfoDialogScreen( this, graphics );
         id.setListener( this );
         id.getView().addWrappedText( 1, "No artefacts to attach", screenWidth );
         showPopup( id );
      } 
   }   
   /**
    * Each entry carries its artefact in userData, so handleData can remove that exact object from
    * the weapon.
    */
   private void openDestroyArtefactMenu(){
      destroyArtefactMenu = new GraphicalMenu( graphics, "Destroy Artefact" );
      Artifact anArtefact;
      for( Enumeration e = currentWeapon.entries.elements(); e.hasMoreElements(); ){
         anArtefact = (Artifact) e.nextElement();
         GameIcon gi = new GameIcon( "/icons/icon_artefakt" + anArtefact.getLevel() + ".png", anArtefact.name, "" );
         gi.userData = anArtefact;
         destroyArtefactMenu.addItem( gi );   
      }
      if( destroyArtefactMenu.items.size() > 0 )
         currentMenu = destroyArtefactMenu;
      else{
         InfoDialogScreen id = new InfoDialogScreen( this, graphics );
         id.setListener( this );
         id.getView().addWrappedText( 1, "Your weapon has no artefacts attached", screenWidth );
         showPopup( id );
      }   
   }   
   /**
    * The weapon's artefacts go back to abilities before the weapon is removed, so none of them are
    * lost. The shown weapon then falls back to the worn one, and both menus are rebuilt.
    */
   private void removeWeapon(){
      // copy all artefacts back to abilities
      for( Enumeration e = currentWeapon.entries.elements(); e.hasMoreElements(); ){
         monster.abilities.addElement( e.nextElement() );
      }
      monster.weapons.removeElement( currentWeapon );
      ((MonsterScreen)attributes).game.saveMonster();
      currentWeapon = monster.getWeapon();
      populateWearMenu();
      buildWeaponMenu();
      currentMenu = null;      
   }   
   /**
    * Any IOException while loading images stops the drawing and sets the message "error".
    */
   private void paintWeaponScreen() {
      setBackground( 0, 0, 0 );
      
      try {
         Image corner = Image.createImage( "/screen/ecke_ol_ur.png" );
         // Fixed 240 by 320 canvas; all coordinates below assume this size.
         Image off = Image.createImage( 240, 320 );
         Graphics ggg = off.getGraphics();
         
         GraphicsUtil.tileImage( "/screen/muster.png", ggg );
         
         Image image = Image.createImage( "/screen/artefaktfassung.png" );
         ggg.drawImage( image, 30, 145, Graphics.TOP | Graphics.LEFT );
         
         image = Image.createImage( "/screen/waffewerte.png" );
         ggg.drawImage( image, 35, 106, Graphics.TOP | Graphics.LEFT );
         
         // Five slot frames 18 pixels apart, starting at y 156. Each is 16 high, so their middles
         // at 164, 182 and onward line up with the artefact rows drawn below.
         GraphicsUtil.drawFilledFrame( "/screen/gauge.png", 60, 156, 142, 16, ggg );
         
         GraphicsUtil.drawFilledFrame( "/screen/gauge.png", 60, 174, 142, 16, off.getGraphics() );
         GraphicsUtil.drawFilledFrame( "/screen/gauge.png", 60, 192, 142, 16, off.getGraphics() );
         GraphicsUtil.drawFilledFrame( "/screen/gauge.png", 60, 210, 142, 16, off.getGraphics() );
         GraphicsUtil.drawFilledFrame( "/screen/gauge.png", 60, 228, 142, 16, off.getGraphics() );
         
         ggg.setColor( 73, 64, 43 );      
         ggg.fillRect( 0, 95, 4, 90 ); //links
         ggg.fillRect( 236, 135, 4, 90 ); //rechts
         ggg.fillRect( 125, 316, 55, 4 ); //unten
         
         // Ecken
         ggg.drawImage( corner, 0, 0, Graphics.TOP | Graphics.LEFT );
         ggg.drawImage( Image.createImage( "/screen/ecke_or.png" ), 240, 0, Graphics.TOP | Graphics.RIGHT );
         // The top-left corner image, rotated by 180 degrees, serves as the bottom-right corner.
         ggg.drawRegion( corner, 0, 0, corner.getWidth(), corner.getHeight(), Sprite.TRANS_ROT180, 240, 320, Graphics.BOTTOM | Graphics.RIGHT );
         ggg.drawImage( Image.createImage( "/screen/ecke_ul.png" ), 0, 320, Graphics.BOTTOM | Graphics.LEFT );
         
         image = Image.createImage( "/screen/trenner_o.png" );
         ggg.drawImage( image, 96, 0, Graphics.HCENTER | Graphics.TOP );
         
         image = Image.createImage( "/screen/frame_32x32.png" );
         ggg.drawImage( image, 168, 88, Graphics.HCENTER | Graphics.VCENTER );     
         
         ProgressBar progressBar = new ProgressBar( ggg );
         
         /*weapon level and exp*/
         progressBar.setLabel( "/screen/gauge.png" );
         // The bar's maximum is the XP needed for the next level. Below train level 5 it shows the
         // XP gained within the level; from 5 on it is drawn full with "Maximum reached".
         progressBar.configure( 4, 30, 270, 180, 16, currentWeapon.xpToNextLevel() );
         if( currentWeapon.getTrainLevel() < 5 ){
            progressBar.setText( "" + currentWeapon.xpIntoLevel() + "/" + currentWeapon.xpToNextLevel() + " " + "Experience", font );
            progressBar.setProgress( currentWeapon.xpIntoLevel() );
         }
         else{
            progressBar.setText( "Maximum reached", font );
            progressBar.setProgress( currentWeapon.xpToNextLevel() );
         }
         progressBar.draw();
         
         GraphicsUtil.drawLevelBars( ggg, currentWeapon.getRequirement() );
         
         //draw artefact list
         int i = 0;
         // Attached artefacts fill rows from the top, 18 pixels apart, starting at y 164.
         for( Enumeration e = currentWeapon.entries.elements(); e.hasMoreElements(); ){
            Artifact art = (Artifact) e.nextElement();
            Image artIcon = Image.createImage( "/icons/icon_artefakt" + art.getLevel() + ".png" );
            ggg.drawImage( artIcon, 50, 164 + (18 * i), Graphics.HCENTER | Graphics.VCENTER );
            ggg.setColor( 255, 255, 0 );
            font.drawString( ggg, art.name, 67, 164 + (18 * i), Graphics.LEFT | Graphics.VCENTER );
            i++;
         }
         // Rows left over, up to five in all, are free when the train level exceeds the row index
         // and locked otherwise. Example: one artefact and train level 3 leave rows 1 and 2 free,
         // and rows 3 and 4 are shown as Unopen.
         for( int j = i; j < 5; j++ ){
            if( currentWeapon.getTrainLevel() > j )
               font.drawString( ggg, "Free slot", 67, 164+(18*j), Graphics.LEFT | Graphics.VCENTER );
            else{
               Image lockedIcon = Image.createImage( "/screen/slotfilled.png" );
               ggg.drawImage( lockedIcon, 50, 163 + (18 * j), Graphics.HCENTER | Graphics.VCENTER );
               font.drawString( ggg, "Unopen", 67, 164+(18*j), Graphics.LEFT | Graphics.VCENTER );
            }
         }
         
         font.drawString( ggg, (currentWeapon.name.equals( "UNBEWAFFNET" ) ? "No weapon" : currentWeapon.name), 40, 50, Graphics.LEFT | Graphics.TOP );
         // The type label comes from weaponTypeNames; the unarmed state shows none.
         font.drawString( ggg, (currentWeapon.name.equals( "UNBEWAFFNET" ) ? "" : (String)weaponTypeNames.get( currentWeapon.description ) ), 50, 50 + font.getHeight() + 1, Graphics.LEFT | Graphics.TOP );
         font.drawString( ggg, "" + currentWeapon.getLevel(), 223, 18, Graphics.HCENTER | Graphics.VCENTER );
         font.drawString( ggg, "" + currentWeapon.getRange(), 55, 135, Graphics.HCENTER | Graphics.VCENTER );
         font.drawString( ggg, "" + currentWeapon.getAccuracy(), 81, 135, Graphics.HCENTER | Graphics.VCENTER );

         // The picture is decoded from the bytes the weapon returns for an IconResource keyed by
         // its description, or by "UNBEWAFFNET" when unarmed.
         Image weaponImage = Image.createImage( new ByteArrayInputStream( currentWeapon.getImage( new IconResource( (currentWeapon.name.equals( "UNBEWAFFNET" ) ? "UNBEWAFFNET" : currentWeapon.description) ) ) ) );
         ggg.drawImage( weaponImage, 168, 88, Graphics.HCENTER | Graphics.VCENTER );
         
         // The composed image becomes the screen's logo, and the dialog pattern becomes its tile.
         setLogo(off);
         setTile( Image.createImage("/screen/muster_idialog.png") );
         
      } catch( IOException e ) {
         e.printStackTrace();
         setMessage( "error" );
      }
   }
   /**
    * Builds an info popup with wrapped text and this screen as its listener; callers show it with
    * showPopup.
    */
   private Popup createMessage( String contents ) {
      InfoDialogScreen infoDialog = new InfoDialogScreen( this, graphics );
      infoDialog.setListener( this );
      infoDialog.getView().addWrappedText( 1, contents, screenWidth );
      return infoDialog;
   }
}
