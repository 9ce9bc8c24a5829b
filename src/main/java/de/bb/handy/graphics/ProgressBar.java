package de.bb.handy.graphics;

import de.bb.handy.graphics.font.BitmapFont;

import javax.microedition.lcdui.Graphics;

/**
 * Custom progress bar class.
 *
 */
public final class ProgressBar {

	private Graphics graphics;

	private int left;
	private int top;
	private int width;
	private int height;
	private int fillWidth;
	private int colorScheme;
	private int maxValue;
	private BitmapFont font;
	private String text = null;
	private String label = null;
	private boolean leftToRight;
	
	public ProgressBar(Graphics g) {
		graphics = g;
	}
	
	/**
	 * Konfiguriert partiell.
	 * 
	 * @param colorScheme
	 * @param x - the left edge of the bar
	 * @param y - the top edge of the bar
	 * @param w - The width of the outer rectangle, in pixels
	 * @param h - The height of the outer rectangle, in pixels
	 * @param maxValue not in %
	 */
	public final void configure(int colorScheme, int x, int y, int w, int h, int maxValue) {
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		this.colorScheme = colorScheme;
		this.maxValue = maxValue;
		this.leftToRight = true;

		// Starts full. This must follow the width and maxValue assignments, which setProgress
		// reads.
		this.setProgress(maxValue);
	}
	
	/**
	 * Zeichnet den Fortschritt, der Rahmen und der Text (wenn vorhanden).
	 */
	public final void draw() {
		applyTrackColor();
		graphics.fillRect(left, top, width, height);
		applyBarColor();
		
		// Auslesen der RGB-Werte
		int[] rgb = new int[3];
		// Read back after applyBarColor so the gradient starts from the scheme's bar color. An
		// unknown scheme changes neither color.
		rgb[0] = graphics.getRedComponent();
		rgb[1] = graphics.getGreenComponent();
		rgb[2] = graphics.getBlueComponent();
		int v = 0;
		int[] rgb_new = null;
		// Helligkeitsschritt pro Linie
		int step = 255 / height;
		// Row 0 uses the bar color. v grows by 2*step per row in the top quarter, then falls by
		// step. With height 20, step is 12: row 5 is 120 brighter and the last row 48 darker. h
		// must be positive for the step division.
		for (int i = 0; i < height; i++) {
			if ( leftToRight )
				// vom linken Rand nach rechts
				graphics.drawLine(left, top + i, left + fillWidth - 1, top + i);
			else
				// vom rechten Rand nach links
				graphics.drawLine(left + width - 1, top + i, (left + width) - fillWidth, top + i);
			if ( i < height / 4)
				v += step * 2;
			else
				v -= step;
			// Always derived from the base color, so the steps do not compound.
			rgb_new = adjustBrightness(v, rgb);
			graphics.setColor(rgb_new[0], rgb_new[1], rgb_new[2]);
		}
		
		if ( label != null)
			GraphicsUtil.drawFrameFromPath(label, left, top, width, height, graphics);
		// zentriere den Text
		if ( text != null )
			font.drawString(graphics, text, left + (width - font.stringWidth(text)) /2, top + (height - font.getHeight()) /2, Graphics.TOP | Graphics.LEFT);
	}

	/* Verschiebt die Helligkeit einer RGB-Farbe ueber den YUV-Farbraum. */
	private static int[] adjustBrightness(int delta, int[] rgb) {
		// Only luma is shifted in an integer YUV round trip, so the hue stays. Each channel is
		// clamped to 0..255.
		int r = rgb[0];
		int g = rgb[1];
		int b = rgb[2];
		int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
		int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
		int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
		int c = (y + delta) - 16;
		int d = u - 128;
		int e = v - 128;
		return new int[] {
				Math.min(255, Math.max((298 * c + 409 * e + 128) >> 8, 0)),
				Math.min(255, Math.max((298 * c - 100 * d - 208 * e + 128) >> 8, 0)),
				Math.min(255, Math.max((298 * c + 516 * d + 128) >> 8, 0)) };
	}

	public final void setProgress(int progress) {
		int current = Math.min(maxValue, progress);
		// The percentage is truncated before scaling: width 120, maxValue 3 and progress 2 give 66
		// %, so 79 px. Progress above maxValue fills the whole bar.
		fillWidth = (current != 0) ? width * ((current * 100) / maxValue) / 100 : 0;
	}
	
	public final void setText(String someText, BitmapFont f) {
			font = f;
			text = someText;
	}
	
	private void applyTrackColor() {
		switch (colorScheme) {
		case 1:
			graphics.setColor(50, 0, 0);
			break;
		case 2:
			graphics.setColor(0, 0, 50);
			break;
		case 3:
			graphics.setColor(0, 50, 0);
			break;
		case 4:
			graphics.setColor(50, 50, 0);
			break;
		}	
	}

	private void applyBarColor() {
		switch (colorScheme) {
		case 1:
			graphics.setColor(100, 0, 0);
			break;
		case 2:
			graphics.setColor(0, 0, 100);
			break;
		case 3:
			graphics.setColor(0, 100, 0);
			break;
		case 4:
			graphics.setColor(100, 100, 0);
			break;
		}
	}

	public final void setLabel(String label) {
		this.label = label;
	}
	
	public final void setLeftToRight(boolean set) {
		this.leftToRight = set;
	}

	public final void setColorScheme(int colorScheme) {
		this.colorScheme = colorScheme;
	}
}
