/*
 * Holds a transition table read from a resource and the current state name; MainCanvas polls
 * hasChanged, reads the state with takeState, which clears the flag, and passes screen messages to
 * transition.
 */
package de.bb.handy.gui;

import de.bb.monster.handy.util.Tokenizer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StateMachine {

	public boolean running = true;

	private Hashtable transitions = new Hashtable();

	private String state;

	private boolean changed = true;

	public StateMachine(final String filename) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(filename));
		int read = 0;
		try {
			while ((read = dataInputStream.read()) != -1) {
				buffer.append((char) read);
			}
		} catch (final Exception exception) {
			System.out.println("Unable to create stream");
		}
		final Tokenizer tokenizer = new Tokenizer(buffer.toString(), ";");
		// The first semicolon-separated piece is the start state; each later piece is a state name
		// followed by comma-separated message:target pairs, e.g. "menu,fight:fight".
		this.state = tokenizer.nextToken();
		while (tokenizer.hasMoreTokens()) {
			final Tokenizer entryTokenizer = new Tokenizer(tokenizer.nextToken(), ",");
			final String key = entryTokenizer.nextToken();
			final Hashtable<String, String> value = new Hashtable<String, String>();
			while (entryTokenizer.hasMoreTokens()) {
				final String nextToken = entryTokenizer.nextToken();
				// Only the state name is trimmed; a repeated message replaces the earlier one.
				value.put(nextToken.substring(0, nextToken.indexOf(":")), nextToken.substring(nextToken.indexOf(":") + 1));
			}
			this.transitions.put(key.trim(), value);
		}
		dataInputStream.close();
	}

	public final boolean transition(final String s) {
		boolean result = false;
		try {
			String target;
			// An unknown state or an unknown message both land in the catch, leaving the state
			// unchanged and returning false.
			if ((target = (String) ((Hashtable) this.transitions.get(this.state)).get(s)) == null) {
				throw new Exception();
			}
			this.state = target;
			this.changed = true;
			result = true;
			// Reaching exit clears running, which ends the game loop.
			if (this.state.equals("exit")) {
				this.running = false;
			}
		} catch (final Exception ex) {
			System.out.println("[Statemachine] Transition nicht vorhanden: " + this.state + "-->" + s);
		}
		return result;
	}

	public final String takeState() {
		this.changed = false;
		return this.state;
	}

	public final boolean hasChanged() {
		return this.changed;
	}

}
