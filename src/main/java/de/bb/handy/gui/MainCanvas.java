/*
 * Runs the game loop on a full-screen canvas: the state machine read from /matrix.txt names the
 * state, createScreen builds its screen, and each frame passes the last key, renders, updates and
 * turns a screen message into a transition. The Attributes returned by one screen's exit() go to
 * the next screen's enter(). The shutdown timer or an interrupt ends the loop through stop(),
 * after which shutdown calls run and the MIDlet is destroyed.
 */
package de.bb.handy.gui;

import de.bb.handy.audio.SoundPlayer;
import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.screens.ArenaScreen;
import de.bb.monster.handy.screens.ArmourScreen;
import de.bb.monster.handy.screens.BagScreen;
import de.bb.monster.handy.screens.FightScreen;
import de.bb.monster.handy.screens.MerchantScreen;
import de.bb.monster.handy.screens.MonsterDetailsScreen;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.screens.OptionScreen;
import de.bb.monster.handy.screens.SplashScreen;
import de.bb.monster.handy.screens.TutorialScreen;
import de.bb.monster.handy.screens.WeaponScreen;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {

	private MIDlet midlet;

	private boolean running = true;

	private StateMachine stateMachine;

	private Graphics graphics;

	private Attributes context;

	/**
	 * Last pressed key, or 0 after a release or after a screen consumed it; the loop reads it
	 * through getKeyStates.
	 */
	private int lastKey;

	private long lastInputTime;

	public MainCanvas(MIDlet midlet, Attributes context) throws IOException {
		super(false);
		this.midlet = midlet;
		this.context = context;
		this.stateMachine = new StateMachine("/matrix.txt");
		setFullScreenMode(true);
		// Taken after the switch to full screen, which may give the canvas a new off-screen buffer.
		this.graphics = getGraphics();
	}

	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	/**
	 * Returns the single last key rather than the GameCanvas bitmask of held keys.
	 */
	public final int getKeyStates() {
		return lastKey;
	}

	protected final void keyPressed(int key) {
		int code = getGameAction(key);
		// Negative codes are replaced by their game action; positive codes are kept as they are.
		lastKey = key < 0 ? code : key;
		super.keyPressed(key);
	}

	protected final void keyReleased(int key) {
		this.lastKey = 0;
		super.keyReleased(key);
	}

	private void clearKeys() {
		lastKey = 0;
	}

	public final void run() {
		Timer timer = null;
		try {
			Screen currentScreen = null;
			int framesSinceKey = 0;
			int lastKeys = 0;

			lastInputTime = System.currentTimeMillis();
			timer = new Timer();
			// shuts the game down after an hour without key input
			timer.schedule(new TimerTask() {

				// Runs every ten minutes, the first time ten minutes after start.
				public final void run() {
					if (System.currentTimeMillis() - lastInputTime > 3600000L) {
						System.out.println("AUTOSHUTDOWN initiated...");
						this.cancel();
						MainCanvas.this.stop();
					}
				}

			}, 600000L, 600000L);

			// takeState also clears the changed flag, so the first pass does not rebuild this
			// screen; the second call returns the same name.
			currentScreen = createScreen(stateMachine.takeState());
			context.put("screenname", stateMachine.takeState());
			graphics.setClip(0, 0, getWidth(), getHeight());
			if (currentScreen != null)
				currentScreen.enter(context);

			// A transition to exit clears stateMachine.running, so the loop ends before
			// createScreen is asked for that state.
			while (stateMachine.running && running && currentScreen != null) {
				long start = System.currentTimeMillis();
				if (stateMachine.hasChanged()) {
					graphics.setClip(0, 0, getWidth(), getHeight());
					context = currentScreen.exit();
					currentScreen = createScreen(stateMachine.takeState());
					if (currentScreen == null)
						break;
					context.put("screenname", stateMachine.takeState());
					currentScreen.enter(context);
					// Drops a key still held from the old screen so the new one does not react to
					// it.
					clearKeys();
				}

				int keys = getKeyStates();
				// A held, unchanged key reaches the screen only every fifth frame, because framesSinceKey
				// counts up to 4 first. A release or a change is passed at once.
				if (framesSinceKey++ >= 4 || keys == 0 || keys != lastKeys) {
					if (keys > 0)
						lastInputTime = System.currentTimeMillis();
					// A consumed key is cleared, so it reaches the screen again only after a new
					// press.
					if (currentScreen.handleKey(keys))
						clearKeys();
					lastKeys = keys;
					framesSinceKey = 0;
				}

				currentScreen.render();

				currentScreen.update();
				// A successful transition sets the changed flag, so the new screen is built at the
				// top of the next frame.
				if (currentScreen.hasMessage())
					stateMachine.transition(currentScreen.getMessage());

				// time in milliseconds spent on this frame
				int elapsed = (int) (System.currentTimeMillis() - start);
				// Keeps frames at least 60 ms apart: a 25 ms frame sleeps 35 ms, while a slower
				// frame is not delayed.
				if (elapsed < 60) {
					try {
						Thread.sleep(60 - elapsed);
					} catch (InterruptedException e) {
						// The loop then ends after this frame.
						stop();
					}
				}
				flushGraphics();
			}
			timer.cancel();
			// Null here means the state name had no case in createScreen.
			if (currentScreen == null)
				System.out.println("Screen fuer " + stateMachine.takeState() + " nicht vorhanden!");
			((MonsterScreen) context).connection.shutdownAll();
			((MonsterScreen) context).game.closeStore();
			((SoundPlayer) ((MonsterScreen) context).get("a")).stop();
			this.midlet.notifyDestroyed();
		} catch (Throwable t) {
			MonsterMidlet.showError("Fehler in MainCanvas. Hilfe unter www.support.example", true);
			t.printStackTrace();
			timer.cancel();
		}

	}

	/**
	 * Creates the screen for the given state name.
	 * 
	 * @return the screen, or null if there is none for the state
	 */
	private Screen createScreen(String key) {
		// Unknown names return null, which ends run().
		if (key.equals("menu"))
			return new TutorialScreen(graphics);
		else if (key.equals("lobby"))
			return new ArenaScreen(graphics);
		else if (key.equals("portrait"))
			return new MonsterDetailsScreen(graphics);
		else if (key.equals("weaponmenu"))
			return new WeaponScreen(graphics);
		else if (key.equals("ruestungmenu"))
			return new ArmourScreen(graphics);
		else if (key.equals("dealer"))
			return new MerchantScreen(graphics);
		else if (key.equals("upgrade"))
			return new BagScreen(graphics);
		else if (key.equals("fight"))
			return new FightScreen(graphics);
		else if (key.equals("options"))
			return new OptionScreen(graphics);
		else if (key.equals("splash"))
			return new SplashScreen(graphics);
		else
			return null;
	}

	public final void stop() {
		running = false;
	}

}
