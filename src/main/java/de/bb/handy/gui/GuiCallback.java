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
	 * Shows a status popup window on the GUI.
	 */
	void showPopup2(Popup popup);

}
