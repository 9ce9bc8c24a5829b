/*
 * Contract that MainCanvas drives: enter, then each frame handleKey, render, update and message
 * checks, then exit handing Attributes on.
 */
package de.bb.handy.gui;

public abstract class Screen {

	public abstract boolean handleKey(int i);

	public abstract boolean onKeyPress(int i);

	public abstract void enter(Attributes context);

	public abstract Attributes exit();

	public abstract String getMessage();

	public abstract boolean hasMessage();

	public abstract void render();

	public void update() {
	}

}
