package de.bb.monster.handy;

import de.bb.handy.gui.MainCanvas;
import de.bb.monster.handy.screens.LoginForm;
import de.bb.monster.handy.screens.MonsterScreen;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: holds the display, the attributes shared by the screens and the canvas, and
 * shows messages to the player.
 */
public final class MonsterMidlet extends MIDlet {
	/** The display the login form and the canvas are shown on. */
	public static Display display;

	/** The running MIDlet, ended by a fatal message. */
	private static MonsterMidlet midlet;

	/** Attributes shared between the screens: saved game, lobby connection, message handler. */
	public MonsterScreen screen;

	/** The canvas that runs the screens, built by LoginForm.connect(). */
	public MainCanvas canvas;

	public MonsterMidlet() {
		midlet = this;
	}

	/**
	 * The first start shows the login form, which loads the saved game and builds the canvas; a
	 * resume after pauseApp shows the canvas again.
	 */
	protected void startApp() {
		if (screen != null) {
			if (canvas != null)
				display.setCurrent(canvas);
			return;
		}
		display = Display.getDisplay(this);
		screen = new MonsterScreen();
		new LoginForm(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Shows the text to the player as an Alert. A fatal message ends the MIDlet once the player
	 * dismisses it; any other message returns to the current screen.
	 */
	public static void showError(String text, boolean fatal) {
		System.out.println(text);
		if (display == null)
			return;
		Alert alert = new Alert(fatal ? "Error" : "MicroMonster", text, null, fatal ? AlertType.ERROR : AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		if (fatal) {
			alert.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					midlet.notifyDestroyed();
				}
			});
			display.setCurrent(alert);
			return;
		}
		Displayable current = display.getCurrent();
		if (current == null || current instanceof Alert)
			display.setCurrent(alert);
		else
			display.setCurrent(alert, current);
	}
}
