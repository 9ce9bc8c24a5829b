package de.bb.handy.audio;

import de.bb.monster.handy.screens.MonsterScreen;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI sound effects (/sound/*.mid). Registered in the shared attributes under key "a".
 * Follows the "Sound" setting as OptionScreen cycles it: "0" on, "1" FX only, "2" off. The game
 * has sound effects only, so "on" and "FX only" both play them.
 */
public final class SoundPlayer {

	private MonsterScreen attributes;

	/** The effect playing now, or null. Only one MIDI player is kept open at a time. */
	private Player player;

	/** Set by start(), cleared by stop(). */
	private boolean running;

	public SoundPlayer(MonsterScreen attributes) {
		this.attributes = attributes;
	}

	public void start() {
		running = true;
	}

	/**
	 * Stops and closes the playing effect; no sound is played afterwards.
	 */
	public void stop() {
		running = false;
		close();
	}

	/**
	 * Called after the "Sound" setting changed: switched off, the playing effect stops.
	 */
	public void toggle() {
		if (isOff())
			close();
	}

	/**
	 * Plays the MIDI resource once, unless stopped or the sound is switched off. Errors leave the
	 * game silent.
	 */
	public void play(String resource) {
		if (!running || isOff())
			return;
		close();
		try {
			// Only the InputStream form of createPlayer works in MicroEmulator.
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			player.start();
		} catch (Exception e) {
			System.out.println("SoundPlayer: " + resource + " " + e);
			close();
		}
	}

	/** The setting is read at each call: OptionScreen edits it and ConfigStore may load it later. */
	private boolean isOff() {
		return "2".equals(attributes.game.settings.get("Sound"));
	}

	private void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
