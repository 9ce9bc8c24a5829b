/*
 * Shows two splash images in turn on a black background. It moves on 6 seconds after each step, or
 * at once on any key press. The second advance sets the message "EXIT". stage counts the advances,
 * and each advance re-arms the single timer before acting.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.MonsterMidlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen
{
  private Timer timer;
  private int stage = 0;

  public SplashScreen(Graphics g)
  {
    super(g);
  }

  public void enter(Attributes p_attr)
  {
    super.enter(p_attr);

    stage = 0;

    try {
      setBackground(0, 0, 0);
      setLogo(Image.createImage("/splash.png"));
      // The first advance is due 6000 ms after entry.
      scheduleNext();
    }
    catch (IOException e) {
      MonsterMidlet.showError("MicroMonster hat einen Fehler festgestellt: SP_EN. Hilfe unter www.support.example", true);
      e.printStackTrace();
    }
  }

  private void scheduleNext()
  {
    // Cancelling the old timer keeps at most one pending advance.
    if (timer != null) {
      timer.cancel();
    }

    timer = new Timer();
    timer.schedule(new TimerTask() {
      public final void run() {
        advance();
      }
    }
    , 6000);
  }

  public boolean onKeyPress(int key)
  {
    advance();
    return false;
  }

  /**
   * Synchronized because both the timer thread and the key handler call it. Stage 1 swaps in the
   * second logo. Stage 2 cancels the timer that scheduleNext just started and requests "EXIT".
   * Later stages only re-arm the timer.
   */
  private synchronized void advance()
  {
    stage += 1;
    try
    {
      scheduleNext();
      switch (stage) {
      case 1:
        setBackground(0, 0, 0);
        setLogo(Image.createImage("/bblogo.png"));
        break;
      case 2:
        timer.cancel();
        setMessage("EXIT");
      }
    }
    catch (IOException e) {
      MonsterMidlet.showError("MicroMonster hat einen Fehler festgestellt: SP_CS. Hilfe unter www.support.example", true);
      e.printStackTrace();
    }
  }

  public Attributes exit()
  {
    // A key pressed after EXIT re-arms the timer, so it is cancelled when the screen is left.
    if (timer != null) {
      timer.cancel();
    }
    return super.exit();
  }

  public void render()
  {
    drawBackground();
    super.render();
  }

  public void handleData(Hashtable table)
  {
  }

  public void popupDrawn(Popup p)
  {
  }
}
