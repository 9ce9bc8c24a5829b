/*
 * Main menu screen. On entry it resets the game data unless the login was bad, and it builds a
 * nine-item menu. The selection and visibility come back from GameState statics, which exit writes
 * again. It then starts all connections and loads the pattern tile, the monster portrait and the
 * rank icon. Key presses toggle or drive the menu, and selecting an item other than Help posts
 * that item's note as the screen message. render also checks for an incoming fight, and update
 * keeps the menu subtitle in line with the online and login flags.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.GameState;
import de.bb.monster.handy.MonsterMidlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//####################################################
public final class TutorialScreen extends BaseScreen implements GuiCallback
{
  //.................................................
  private GraphicalMenu menu;
  /**
   * Hidden, the screen shows the portrait with a title, the player name and a key prompt instead
   * of the menu.
   */
  private boolean menuVisible = false;
  private Image portrait;
  private Image rankIcon;
  //.................................................
  public TutorialScreen(Graphics g)
  {
    super(g);
  }
  //.................................................
  public void enter(Attributes p_attr)
  {
    super.enter(p_attr);

    if (!((MonsterScreen)p_attr).gameData.badLogin) {
      ((MonsterScreen)p_attr).gameData.resetState();
    }
    menu = new GraphicalMenu(graphics, "Main Menu");

    // The item order matters: GameState.menuSelection stores the selected index, so reordering shifts
    // the restored selection. The fourth argument is the note that onKeyPress passes to
    // setMessage.
    menu.addItem(new GameIcon("/icons/kampfplatz.png", "Arena", "", "Kampfplatz"));
    menu.addItem(new GameIcon("/icons/spielerdetails.png", "Monsterdetails", "", "Monsterdetails"));
    menu.addItem(new GameIcon("/icons/waffen.png", "Weaponry", "", "Waffen"));
    menu.addItem(new GameIcon("/icons/ruestungen.png", "Armoury", "", "Rüstungen"));
    menu.addItem(new GameIcon("/icons/icon_artefakt1.png", "Artefacts", "", "Artefakte"));
    menu.addItem(new GameIcon("/icons/haendler.png", "Merchant", "", "Händler"));
    menu.addItem(new GameIcon("/icons/hilfe.png", "Help", "", "Hilfe"));
    menu.addItem(new GameIcon("/icons/optionen.png", "Options", "", "Optionen"));
    menu.addItem(new GameIcon("/icons/no.png", "Exit", "", "Beenden"));
    menu.setSelected(GameState.menuSelection);

    // The visibility is restored from what exit last stored.
    menuVisible = GameState.ready;

    ((MonsterScreen)p_attr).reset();
    ((MonsterScreen)p_attr).gameData.connectAll();

    //setup screen
    try {
      setTile(Image.createImage("/screen/muster_idialog.png"));
      // The portrait is decoded from the monster's stored bytes; an IOException here or in the
      // rank icon is reported through showError.
      portrait = Image.createImage(new ByteArrayInputStream(((MonsterScreen)p_attr).game.readMonsterBytes()));
      rankIcon = this.loadRankIcon(((MonsterScreen)p_attr).game.monster);
    }
    catch(IOException e)
    {
      MonsterMidlet.showError(e.toString() + ";" + e, true);
      e.printStackTrace();
    }
  }
  //.................................................
  public Attributes exit()
  {
    //remember what we intend to do
    GameState.menuSelection = menu.selected;
    GameState.ready = menuVisible;

    // The menu and portrait are dropped on leaving; enter rebuilds both.
    menu = null;

    portrait = null;

    return super.exit();
  }
  //.................................................
  protected String getTutorialText()
  {
    // Non-null, so BaseScreen.enter shows this text once, on the first entry.
    return "Tutorial\n" +
           " \n" +
           " Welcome to the mobile multiplayer game MicroMonster!\n" +
           " \n" +
           " For instant orientation read the following tips.\n" +
           " Follow the instructions and you will become a good warrior!\n" +
           " Every further view will assist you.\n" +
           " \nIn case you might want to reset the tutorial - go to the Options.\n" +
           " \n" +
           "Controls\n" +
           " \n" +
           "key fire = action \n" +
           "key left = back\n" +
           " \n" +
           "Please note that your provider charges data costs when playing online.\n" +
           " \n" +
           "At first you should take a look at your monster. So go to the Monsterdetails now!";
  }
  //------------------------------------------------------
  public boolean onKeyPress(int p_key)
  {
    if (menuVisible == true)
    {
      // The menu sees every key first, including the keys that then hide it or act on the
      // selection.
      menu.handleKey(p_key);
      // Key code 2 hides the menu; codes 8 and 5 act on the selection; other keys only reach
      // handleKey.
      if (p_key == 2)
      {
        menuVisible = false;
      }
      else if (p_key == 8 || p_key == 5)
      {
        GameIcon gi = menu.getSelected();
        // Help opens the help text with this screen as listener. Any other item shows "Please
        // wait" and posts its note, e.g. "Weaponry" posts "Waffen".
        if (gi.name.equals("Help")) {
          menuVisible = false;
          showHelp();
        } else {
          showWaitDialog();
          setMessage(gi.note);
        }
      }
    }
    else
    {
      // While hidden, any key only shows the menu; the key is not passed on to it.
      menuVisible = true;
    }
    return false;
  }
  //------------------------------------------------------
  private void showWaitDialog() {
    InfoDialogScreen id = new InfoDialogScreen(this, graphics);
    id.getView().addWrappedText(1, "Please wait", screenWidth);
    showPopup(id);
  }
  //------------------------------------------------------
  private void showHelp()
  {
    InfoDialogScreen id = new InfoDialogScreen(this, graphics);
    id.loadText("/text/help.txt");
    id.setListener(this);
    showPopup(id);
  }
  //.................................................
  public void render()
  {
    drawBackground();

    if (portrait != null)
    {
      graphics.drawImage(portrait, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.drawRankBadge(rankIcon, graphics);
    }

    if (menuVisible == true)
    {
      menu.paint();
    }
    else
    {
      // The prompt text is drawn only while no popup covers the screen.
      if (popup == null)
      {
        font.drawString(graphics, "Your MicroMonster!", screenWidth / 2, 10, Graphics.VCENTER | Graphics.HCENTER);
        font.drawString(graphics, ((MonsterScreen)attributes).game.playerName, screenWidth / 2, 10 + font.getHeight() + 1, Graphics.VCENTER | Graphics.HCENTER);
        font.drawString(graphics, " - Press a key - ", screenWidth / 2, screenHeight - 10, Graphics.VCENTER | Graphics.HCENTER);
      }
    }

    super.render();

    // Checked after each frame; a true result switches away with "OPPONENT".
    if (((MonsterScreen)attributes).gameData.applyPendingFight()) {
      setMessage("OPPONENT");
    }
  }
  //.................................................
  public void update()
  {
    super.update();

    boolean online = GameState.online;
    boolean loggedIn = GameState.loggedIn;
    boolean loginFailed = ((MonsterScreen)attributes).gameData.badLogin;

    // The subtitle is set only when it differs. Flag combinations that match no branch, e.g.
    // offline with a failed login, leave it unchanged.
    if ( online && loggedIn && !loginFailed && !menu.subtitle.equals("-Online-")) {
      menu.setSubtitle("-Online-");
    } else if ( online && !loggedIn && !loginFailed && !GameState.loggedIn && !menu.subtitle.equals("Connecting...")) {
      menu.setSubtitle("Connecting...");
    } else if ( online && !loggedIn && loginFailed && !menu.subtitle.equals("-Login-Error-")) {
      menu.setSubtitle("-Login-Error-");
    } else if (!online &&  !loggedIn && !loginFailed && !menu.subtitle.equals("-Offline-")) {
      menu.setSubtitle("-Offline-");
    }
  }
  //.................................................
  public void handleData(Hashtable p_table)
  {
    // Any data reply brings the menu back.
    menuVisible = true;
  }

  public void popupDrawn(Popup p_popup)
  {
  }

}
