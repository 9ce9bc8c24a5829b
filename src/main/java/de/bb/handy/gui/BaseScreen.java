package de.bb.handy.gui;

import de.bb.handy.graphics.font.BitmapFont;

import javax.microedition.lcdui.Graphics;

/**
 * Screen base with popup handling, transitions requested through message, and one font shared by
 * all screens.
 */
public abstract class BaseScreen extends Screen {

	protected Graphics graphics;

	protected Popup popup;

	public int screenWidth;

	public int screenHeight;

	protected String message = "";

	protected Attributes attributes;

	public static BitmapFont font;

	protected BaseScreen(Graphics g) {
		graphics = g;
		initFont();
	}

	/**
	 * Hand the current key state to the screen. Implementation of processing
	 * must be done in onKeyPress(). If the screen has a popup, it will be
	 * active until the callback releases it.
	 * 
	 * @param i
	 *            the current key state; if the screen has a popup, it will
	 *            receive the key
	 * @return true, if the key was processed or the popup was closed.
	 */
	public final boolean handleKey(int i) {
		boolean r = false;
		// While a popup exists, keys go only to it. It is checked for closing every frame, and
		// closing counts as handled so the caller clears the key.
		if (popup != null) {
			if (i != 0)
				r |= popup.handleKey(i);
			if (!popup.isActive()) {
				popup = null;
				r = true;
			}
		} else {
			// Only positive key states reach onKeyPress.
			if (i > 0)
				r |= onKeyPress(i);
		}
		return r;
	}

	public void enter(Attributes context) {
		attributes = context;
		// MainCanvas resets the clip to the full canvas before enter, so these are the canvas
		// size.
		screenWidth = graphics.getClipWidth();
		screenHeight = graphics.getClipHeight();
		// Cleared so a message left from an earlier visit does not trigger a transition right
		// away.
		message = "";
	}

	public Attributes exit() {
		if (popup != null)
			popup.dismiss();
		popup = null;
		return attributes;
	}

	public final String getMessage() {
		return message;
	}

	public final boolean hasMessage() {
		// MainCanvas hands any non-empty message to the state machine every frame until enter
		// clears it, including when the transition fails.
		if (!message.equals(""))
			return true;
		return false;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public void render() {
		if (popup != null)
			popup.draw(graphics);
	}

	/**
	 * Shows a status window on the screen. Only one popup is shown a time, as
	 * popups block the input and rendering.
	 * 
	 * @param popup
	 */
	public final void showPopup(Popup popup) {
		// Only one popup exists at a time, so the replaced one is dismissed.
		if (this.popup != null)
			this.popup.dismiss();
		this.popup = popup;
	}

	public final boolean hasPopup() {
		if (popup != null)
			return true;
		return false;
	}

	private static void initFont() {
		// Static, so it is loaded once and then shared.
		if (font == null) {
			// Indexed by char value after mapUmlaut. Chars without a set width measure 0, and
			// values of 255 or more throw.
			int[] charsWidth = new int[255];
			charsWidth[' '] = 5; // space
			charsWidth['!'] = 3; // !
			charsWidth['"'] = 8; // "
			charsWidth['#'] = 8; // #
			charsWidth['$'] = 8; // $
			charsWidth['%'] = 8; // %
			charsWidth['&'] = 8; // &
			charsWidth['\''] = 8; // '
			charsWidth['('] = 8; // (
			charsWidth[')'] = 8; // )
			charsWidth['*'] = 6; // *
			charsWidth['+'] = 8; // +
			charsWidth[','] = 4; // ,
			charsWidth['-'] = 8; // -
			charsWidth['.'] = 4; // .
			charsWidth['/'] = 4; // /
			charsWidth['0'] = 6; // 0
			charsWidth['1'] = 4; // 1
			charsWidth['2'] = 6; // 2
			charsWidth['3'] = 6; // 3
			charsWidth['4'] = 6; // 4
			charsWidth['5'] = 6; // 5
			charsWidth['6'] = 6; // 6
			charsWidth['7'] = 6; // 7
			charsWidth['8'] = 6; // 8
			charsWidth['9'] = 6; // 9
			charsWidth[':'] = 8; // :
			charsWidth[';'] = 8; // ;
			// no char width for '<'
			charsWidth['='] = 6; // =
			charsWidth['>'] = 6; // >
			charsWidth['?'] = 6; // ?
			// no char width for '@'
			charsWidth['A'] = 7; // A
			charsWidth['B'] = 7; // B
			charsWidth['C'] = 7; // C
			charsWidth['D'] = 7; // D
			charsWidth['E'] = 7; // E
			charsWidth['F'] = 7; // F
			charsWidth['G'] = 7; // G
			charsWidth['H'] = 7; // H
			charsWidth['I'] = 3; // I
			charsWidth['J'] = 7; // J
			charsWidth['K'] = 7; // K
			charsWidth['L'] = 6; // L
			charsWidth['M'] = 7; // M
			charsWidth['N'] = 7; // N
			charsWidth['O'] = 7; // O
			charsWidth['P'] = 7; // P
			charsWidth['Q'] = 7; // Q
			charsWidth['R'] = 7; // R
			charsWidth['S'] = 7; // S
			charsWidth['T'] = 7; // T
			charsWidth['U'] = 7; // U
			charsWidth['V'] = 7; // V
			charsWidth['W'] = 7; // W
			charsWidth['X'] = 7; // X
			charsWidth['Y'] = 7; // Y
			charsWidth['Z'] = 6; // Z
			charsWidth['a'] = 6; // a
			charsWidth['b'] = 6; // b
			charsWidth['c'] = 5; // c
			charsWidth['d'] = 6; // d
			charsWidth['e'] = 5; // e
			charsWidth['f'] = 5; // f
			charsWidth['g'] = 6; // g
			charsWidth['h'] = 6; // h
			charsWidth['i'] = 4; // i
			charsWidth['j'] = 5; // j
			charsWidth['k'] = 5; // k
			charsWidth['l'] = 3; // l
			charsWidth['m'] = 7; // m
			charsWidth['n'] = 5; // n
			charsWidth['o'] = 5; // o
			charsWidth['p'] = 5; // p
			charsWidth['q'] = 6; // q
			charsWidth['r'] = 5; // r
			charsWidth['s'] = 5; // s
			charsWidth['t'] = 5; // t
			charsWidth['u'] = 6; // u
			charsWidth['v'] = 4; // v
			charsWidth['w'] = 7; // w
			charsWidth['x'] = 4; // x
			charsWidth['y'] = 6; // y
			charsWidth['z'] = 6; // z
			charsWidth['['] = 8; // [
			charsWidth['\\'] = 8; // backslash
			charsWidth[']'] = 8; // ]
			charsWidth['^'] = 6; // ^
			charsWidth['_'] = 5; // _
			charsWidth['`'] = 5; // `
			// NO CHAR WIDTH { | } ~ INDEX HERE
			charsWidth[127] = 6;
			// The strip starts at '!' and has 95 cells up to 127. Space has a width but no cell,
			// and its offset leaves the clip empty.
			font = BitmapFont.load("/font/monsterfont_big_proportional.png", 
					charsWidth, 33, 0);
		}
	}

}
