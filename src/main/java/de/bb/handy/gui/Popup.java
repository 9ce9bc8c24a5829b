package de.bb.handy.gui;

import javax.microedition.lcdui.Graphics;

public interface Popup {

	/**
	 * Indicates, if the popup is still active, that means, if it needs to
	 * receive keys and will be drawn on the screen.
	 * 
	 * @return true, if the popup is active.
	 */
	boolean isActive();

	/**
	 * Draws the contents of the popup on the screen.
	 * 
	 * @param g
	 */
	void draw(Graphics g);

	/**
	 * Handles the key and returns true, if the key is processed by this popup
	 * and will be hidden from the screen.
	 * 
	 * @param keys
	 * @return true, if the key was processed.
	 */
	boolean handleKey(int keys);

	/**
	 * Called by BaseScreen when another popup replaces this one or the screen exits.
	 */
	void dismiss();

}
