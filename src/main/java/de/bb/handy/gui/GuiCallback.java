package de.bb.handy.gui;

import java.util.Hashtable;

/**
 * Callback for GUI-Elements on Screens.
 *
 */
public interface GuiCallback {

	/**
	 * Handle the given parameters.
	 */
	void handleData(Hashtable parameters);

	/**
	 * Called by the given popup each time it is drawn.
	 */
	void popupDrawn(Popup popup);

}
