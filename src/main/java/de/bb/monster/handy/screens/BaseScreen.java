/*
 * Base for the game's screens. On each entry it clears the login-failure flag, loads the animated
 * sync sprite once for all screens, and shows the screen's tutorial popup the first time that
 * screen name is entered; it records the visit in the game's stats table and saves. Each update
 * gathers all pending peer messages into one dialog, but only while online and with no popup open.
 * Subclasses supply the tutorial text and the popup and data callbacks. Every method that reads
 * the attributes casts them to MonsterScreen, so a screen must be entered with that type.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.Peer;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.font.BitmapFont;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.handy.gui.ThemedScreen;
import de.bb.monster.handy.sprites.AnimatedSprite;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BaseScreen extends ThemedScreen
  implements GuiCallback
{
  /**
   * Static, so one sprite serves every screen; drawWaiting depends on an earlier enter having
   * loaded it.
   */
  private static AnimatedSprite syncSprite;
  protected boolean loginFailed;

  public BaseScreen(Graphics graphics)
  {
    super(graphics);
  }

  public void render() {
    super.render();
  }

  /**
   * Paints the current frame and then steps it, so each call shows the following frame.
   */
  public final void drawWaiting()
  {
    syncSprite.paint(graphics);
    syncSprite.nextFrame();
  }

  public void enter(Attributes attr)
  {
    super.enter(attr);

    loginFailed = false;

    if (syncSprite == null) {
      try {
        // Centred horizontally; vertically at screenHeight / 2 - 58, e.g. 102 on a 320-pixel-high
        // screen.
        syncSprite = new AnimatedSprite("/sprites/sync.png", screenWidth / 2, screenHeight / 2 - 88 + 30) ;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The stats table maps a screen name to the marker "1"; a missing key means this screen has
    // never been entered.
    Hashtable table = ((MonsterScreen)attr).game.stats;
    if (table.get(attr.get("screenname")) == null)
    {
      // The marker is stored and then saved before the popup is built, so the tutorial is shown at
      // most once per saved stats table.
      table.put(attr.get("screenname"), "1");
      ((MonsterScreen)attr).game.save();

      String tutorial = getTutorialText();
      if (tutorial != null) {
        // With this screen as listener, closing the tutorial calls back into this screen's
        // GuiCallback methods.
        InfoDialogScreen ts = new InfoDialogScreen(this, this.graphics, "TUTD");
        ts.getView().setText(tutorial);
        ts.setListener(this);
        showPopup(ts);
      }
    }
  }

  /**
   * Null suppresses the tutorial popup in enter; subclasses return text to enable it.
   */
  protected String getTutorialText() {
    return null;
  }

  public final void showLoginFailure(GuiCallback p_callback)
  {
    // The warning needs both the bad-login flag and the "Gameserver" setting equal to the string
    // "true".
    if ((((MonsterScreen)this.attributes).gameData.badLogin) && (((MonsterScreen)this.attributes).game.settings.get("Gameserver").equals("true")))
    {
      InfoDialogScreen id = new InfoDialogScreen(this, this.graphics, "WLD");
      if (p_callback != null) {
        id.setListener(p_callback);
      }
      id.getView().addWrappedText(1, "Login failed because your password is wrong, the user does already exist or your account is disabled. If you do not want to connect with the gameserver switch it off in the options menu (option Gameserver). The game will shutdown now, so you can retype your credentials after a restart.", this.screenWidth);
      showPopup(id);
      // Stays true until the next enter resets it.
      loginFailed = true;
    }
  }

  /**
   * Composes a 240x320 frame: the pattern is tiled first, then three strips in the frame colour,
   * then four corners, then the top separator centred at x 96. The result becomes the logo and the
   * dialog pattern becomes the tile. Any IOException replaces all of this with the message
   * "error".
   */
  public final void buildDialogFrame()
  {
    try
    {
      Image mask = Image.createImage("/screen/ecke_ol_ur.png");
      Image mask2 = Image.createImage("/screen/ecke_ul.png");
      Image frame = Image.createImage(240, 320);
      Graphics g = frame.getGraphics();

      GraphicsUtil.tileImage("/screen/muster.png", g);
      //fill rectangles
      g.setColor(73, 64, 43);
      g.fillRect(0, 95, 4, 90);
      g.fillRect(236, 130, 4, 95);
      g.fillRect(125, 316, 57, 4);

      //draw corners
      g.drawImage(mask, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The opposite corners reuse the two corner images turned 180 degrees, anchored at the right
      // and bottom edges.
      g.drawRegion(mask2, 0, 0, mask2.getWidth(), mask2.getHeight(), Sprite.TRANS_ROT180, 240, 0, Graphics.RIGHT | Graphics.TOP);
      g.drawRegion(mask, 0, 0, mask.getWidth(), mask.getHeight(), Sprite.TRANS_ROT180, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
      g.drawImage(mask2, 0, 320, Graphics.LEFT | Graphics.BOTTOM);

      Image split = Image.createImage("/screen/trenner_o.png");
      g.drawImage(split, 96, 0, Graphics.HCENTER | Graphics.TOP);

      setLogo(frame);
      setTile(Image.createImage("/screen/muster_idialog.png"));
    }
    catch (IOException e) {
      setMessage("error");
      e.printStackTrace();
    }
  }

  public static BitmapFont createNumberFont(boolean p_green)
  {
    // Every entry stays 0 except indices 47 through 57, which all get class 14.
    int[] classIds = new int[255];
    classIds[47] = 14;

    classIds[48] = 14;
    classIds[49] = 14;
    classIds[50] = 14;
    classIds[51] = 14;
    classIds[52] = 14;
    classIds[53] = 14;
    classIds[54] = 14;
    classIds[55] = 14;
    classIds[56] = 14;
    classIds[57] = 14;
    return BitmapFont.load(p_green ? "/font/numbersGreen.png" : "/font/numbersRed.png", classIds, 47, 70);
  }

  public final void setMessage(String p_msg)
  {
    super.setMessage(p_msg);
  }

  public void update() {
    super.update();

    // Messages are held back while a popup is open; they appear on the first update after it
    // closes.
    if ((((MonsterScreen)this.attributes).gameData.pendingMessages.size() > 0) && (((MonsterScreen)this.attributes).gameData.online) && (this.popup == null))
    {
      InfoDialogScreen ids = new InfoDialogScreen(this, this.graphics);

      // Each key is a Peer and its value is the message text. Every message adds a header with the
      // peer name, a blank line, the wrapped text and another blank line.
      Enumeration keys = ((MonsterScreen)this.attributes).gameData.pendingMessages.keys();
      while (keys.hasMoreElements()) {
        Peer conn = (Peer)keys.nextElement();
        ids.getView().addWrappedText(0, "Message from " + conn.getPeerName() + ": ", this.screenWidth);
        ids.getView().addLine(0, "");
        ids.getView().addWrappedText(0, (String)((MonsterScreen)this.attributes).gameData.pendingMessages.get(conn), this.screenWidth);
        ids.getView().addLine(0, "");
      }

      // The table is cleared right after the popup is shown, so each message is displayed once.
      showPopup(ids);
      ((MonsterScreen)this.attributes).gameData.pendingMessages.clear();
    }
  }

  public abstract void popupDrawn(Popup popup);

  public abstract void handleData(Hashtable data);
}
