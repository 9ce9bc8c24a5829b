package de.bb.handy.graphics.font;

import de.bb.monster.handy.util.Tokenizer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional font drawn from one horizontal strip image. Each glyph sits in a fixed-width
 * cell, but the pen advances by that char's own entry in charWidths.
 */
public final class BitmapFont {

	private int height;

	private int cellWidth;

	private int[] charWidths;

	private Image image;

	private int firstChar;

	public static BitmapFont load(final String name, final int[] charWidths, final int firstChar, final int charsAfterStrip) {
		Image img;
		try {
			img = Image.createImage(name);
		} catch (final Throwable t) {
			t.printStackTrace();
			throw new IllegalArgumentException("Could not locate font: " + name + " : " + t);
		}
		return new BitmapFont(img, charWidths, firstChar, charsAfterStrip);
	}

	/**
	 * Constructs a new font from the given strip image, the given character
	 * widths and the char value of the first char in the strip.
	 * 
	 * @param image
	 *            the strip containing the font characters
	 * @param charWidths
	 *            an array indexed by char value, specifying the width of that
	 *            char.
	 * @param firstChar
	 *            the first char (its int value) in the strip
	 * @param charsAfterStrip
	 *            number of char values below 128 that are not part of the
	 *            strip at its end
	 */
	private BitmapFont(final Image image, final int[] charWidths, final int firstChar, final int charsAfterStrip) {
		this.charWidths = charWidths;
		this.firstChar = firstChar;
		try {
			this.image = image;
			this.height = this.image.getHeight();
			// Example: with firstChar 33 and charsAfterStrip 0 the strip holds 95 cells, so a
			// 665-pixel-wide image gives 7-pixel cells. If firstChar plus charsAfterStrip is 128,
			// the division throws and the error is rethrown as IllegalArgumentException.
			this.cellWidth = this.image.getWidth() / (128 - firstChar - charsAfterStrip);
		} catch (final Throwable t) {
			t.printStackTrace();
			throw new IllegalArgumentException("Specified font is invalid: " + t);
		}
	}

	public final int charsWidth(char[] chars, int n) {
		int width = 0;
		// If n exceeds the array, the width is reported as 0 instead of throwing.
		if (n > chars.length) {
			System.out.println("ERROR! in FONT charsWidth");
			return 0;
		}

		for (int i = 0; i < n; i++) {
			width += charWidth(chars[i]);
		}

		return width;
	}

	public final int charWidth(final char c) {
		// The char is mapped through mapUmlaut first. Chars with no width set measure 0, and
		// values past the end of charWidths throw.
		return charWidths[mapUmlaut(c)];
	}

	/**
	 * Returns the height in pixels of the characters.
	 * 
	 * @return the height for all characters. (All characters have the same
	 *         height.)
	 */
	public final int getHeight() {
		return height;
	}

	public final int stringWidth(final String value) {
		return charsWidth(value.toCharArray(), value.length());
	}

	private void drawChars(final Graphics g, final char[] data, int offset, int length, int x, int y, final int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			// All callers pass offset 0 and the full length, so measuring the whole array covers
			// the drawn text.
			x -= stringWidth(String.valueOf(data));
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(String.valueOf(data)) / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			// The y shift lets every glyph below be drawn anchored TOP|LEFT.
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}

		// drawChar narrows the clip to each glyph cell, so the clip is saved here and restored
		// after the loop.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		for (int i = 0; i < length; ++i) {
			char c = data[offset + i];
			drawChar(g, c, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth(c);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawChar(final Graphics g, final char c, final int x, final int y, final int anchor) {
		// Set clip to font size
		g.setClip(x, y, cellWidth, height);
		// The whole strip is shifted left so the glyph's cell lands at x, and the clip hides the
		// rest. Example: 'A' (65) with firstChar 33 and 7-pixel cells shifts by 224 pixels.
		g.drawImage(image, x - cellWidth * (mapUmlaut(c) - firstChar), y, anchor);
	}

	/**
	 * Maps umlauts and sharp s to the slots after 'Z' and to 127. Both measuring and drawing go
	 * through this method, so widths and glyphs stay in step.
	 */
	private static char mapUmlaut(final char c) {
		if (c == '\u00C4') { // U+00C4 LATIN CAPITAL LETTER A WITH DIAERESIS
			return '[';
		} else if (c == '\u00D6') { // U+00D6 LATIN CAPITAL LETTER O WITH
			// DIAERESIS
			return '\\';
		} else if (c == '\u00DC') { // U+00DC LATIN CAPITAL LETTER U WITH
			// DIAERESIS
			return ']';
		} else if (c == '\u00E4') { // U+00E4 LATIN SMALL LETTER A WITH
			// DIAERESIS
			return '^';
		} else if (c == '\u00F6') { // U+00F6 LATIN SMALL LETTER O WITH
			// DIAERESIS
			return '_';
		} else if (c == '\u00FC') { // U+00FC LATIN SMALL LETTER U WITH
			// DIAERESIS
			return '`';
		} else if (c == '\u00DF') { // U+00DF LATIN SMALL LETTER SHARP S
			return (char) 0x7f;
		}
		return c;
	}

	/**
	 * Draws a string at the specified position.
	 * 
	 * @param g
	 *            The graphics object on which the string should be drawn
	 * @param value
	 *            the string to draw
	 * @param x
	 *            the horizontal coordinate at which to draw the string
	 * @param y
	 *            the vertical coordinate at which to draw the string
	 * @param anchor
	 *            the anchor point for positioning the string
	 */
	public final void drawString(final Graphics g, final String value, final int x, final int y, final int anchor) {
		drawChars(g, value.toCharArray(), 0, value.length(), x, y, anchor);
	}

	/**
	 * Draws the given text with a maximum given width, the remainder is
	 * indicated with an added semikolon.
	 */
	public final void drawTruncated(final Graphics g, final String value, final int x, final int y, final int anchor, final int maxWidth) {
		int count = 0;
		int width = 0;
		// The width of ';' is reserved for the truncation marker.
		int ellipsisWidth = charWidth(';');
		width = 0;
		// The check happens before adding, so the char that crosses the limit is still kept. Each
		// char counts one extra pixel that drawChars does not draw.
		while (width <= maxWidth - ellipsisWidth) {
			if (count >= value.length()) {
				break;
			}
			width += charWidth(value.charAt(count)) + 1;
			++count;
		}

		String string = value.substring(0, count);
		// The marker is added whenever a char was dropped.
		if (count < value.length()) {
			string = string.concat(";");
		}
		drawChars(g, string.toCharArray(), 0, string.length(), x, y, anchor);
	}

	/**
	 * Draws the text word by word, starting a new line whenever the next word
	 * would exceed the given maximum width.
	 * 
	 * @param g
	 *            the graphics object onto which the block should be drawn.
	 * @param value
	 *            the string to draw
	 * @param x
	 *            the horizontal coordinate at which to draw the string
	 * @param y
	 *            the vertical coordinate at which to draw the string
	 * @param anchor
	 *            the anchor point for positioning each line
	 * @param maxWidth
	 *            the maximum width of a line
	 */
	public final void drawWrapped(final Graphics g, final String value, final int x, final int y, final int anchor, final int maxWidth) {

		StringBuffer stringBuffer = new StringBuffer();

		Tokenizer tokenizer = new Tokenizer(value);

		int line = 0;
		while (tokenizer.hasMoreTokens()) {
			String nextToken = tokenizer.nextToken();
			// The buffered line includes its trailing space. If the first word alone is wider than
			// maxWidth, an empty line is drawn before it. A too-wide word is never split.
			if (stringWidth(nextToken) + stringWidth(stringBuffer.toString()) > maxWidth) {
				// Lines are spaced one pixel more than the glyph height.
				drawString(g, stringBuffer.toString(), x, y + (height + 1) * line++, anchor);
				stringBuffer = new StringBuffer();
			}
			stringBuffer.append(nextToken);
			stringBuffer.append(" ");

		}
		// The last line is always drawn, even when it is empty.
		drawString(g, stringBuffer.toString(), x, y + (height + 1) * line, anchor);

	}

}
