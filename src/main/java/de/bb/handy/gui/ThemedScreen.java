/*
 * Adds a background to BaseScreen: either one colour over the whole clip, or tiles around a 176 by
 * 220 centre area that is optionally filled with that colour, with a centred logo drawn on top.
 * Logo and rank badge positions use screenWidth and screenHeight, which BaseScreen.enter sets, so
 * setLogo and drawRankBadge need enter first.
 */
package de.bb.handy.gui;

import de.bb.monster.handy.engine.Monster2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ThemedScreen extends BaseScreen {

	/**
	 * -1 means no colour set; any component above -1 turns the fill on.
	 */
	private int bgRed = -1;

	private int bgGreen = -1;

	private int bgBlue = -1;

	private Image logo = null;

	private int logoX;

	private int logoY;

	private boolean tiled = false;

	private Image tile = null;

	public ThemedScreen(Graphics graphics) {
		super(graphics);
	}

	public Attributes exit() {
		clearLogo();
		return super.exit();
	}

	protected final void drawBackground() {
		if (tiled) {
			int columns = this.graphics.getClipWidth() / this.tile.getWidth() + 1;
			int rows = this.graphics.getClipHeight() / this.tile.getHeight() + 1;
			int tileCount = columns * rows;
			int marginX = (this.graphics.getClipWidth() - 176) / 2;
			int marginY = (this.graphics.getClipHeight() - 220) / 2;
			for (int i = 0; i < tileCount; ++i) {
				int tileX = i % columns * this.tile.getWidth();
				int tileY = i / columns * this.tile.getHeight();
				// Only tiles touching the margin are drawn; e.g. a 240x320 clip with 16-pixel
				// tiles gives marginX 32 and marginY 50, so columns at x 32 or less or at 192 or
				// more are drawn in every row.
				if (tileX <= marginX || tileX >= this.graphics.getClipWidth() - marginX - this.tile.getWidth() || tileY <= marginY || tileY >= this.graphics.getClipHeight()
						- marginY - this.tile.getHeight()) {
					this.graphics.drawImage(this.tile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.bgRed > -1 || this.bgGreen > -1 || this.bgBlue > -1) {
				this.graphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
				this.graphics.fillRect(marginX, marginY, 176, 220);
			}
		} else if (this.bgRed > -1 || this.bgGreen > -1 || this.bgBlue > -1) {
			this.graphics.setColor(this.bgRed, this.bgGreen, this.bgBlue);
			this.graphics.fillRect(0, 0, this.graphics.getClipWidth(), this.graphics.getClipHeight());
		}
		// The logo goes last so it lies over tiles and fill; anchor 0 acts as top-left.
		if (null != this.logo) {
			this.graphics.drawImage(this.logo, this.logoX, this.logoY, 0);
		}
	}

	protected final void setBackground(int red, int green, int blue) {
		bgRed = red;
		bgGreen = green;
		bgBlue = blue;
		graphics.setColor(red, green, blue);
		// Also paints the colour at once, without waiting for a drawBackground call.
		graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
	}

	protected static Image loadRankIcon(Monster2 monster) {
		// Ranks map to icons: 1 to 3 rank1, 4 to 10 rank2, up to 50 rank3, up to 100 rank4, up to
		// 500 rank5, 501 to 1000 rank6; 0 or less, above 1000 or a load failure gives null.
		if (monster.getRank() <= 0)
			return null;
		try {
			if (monster.getRank() <= 3)
				return Image.createImage("/icons/rank1.png");
			if (monster.getRank() <= 10)
				return Image.createImage("/icons/rank2.png");
			if (monster.getRank() <= 50)
				return Image.createImage("/icons/rank3.png");
			if (monster.getRank() <= 100)
				return Image.createImage("/icons/rank4.png");
			if (monster.getRank() <= 500)
				return Image.createImage("/icons/rank5.png");
			if (monster.getRank() > 1000)
				return null;
			return Image.createImage("/icons/rank6.png");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

	}

	protected final void drawRankBadge(Image img, Graphics g) {
		if (img != null) {
			g.setColor(200, 150, 0);
			g.fillRect(screenWidth / 2 - 88 + 10, screenHeight / 2 - 110 + 172, 34, 34);
			g.drawImage(img, screenWidth / 2 - 88 + 11, screenHeight / 2 - 110 + 173, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void setLogo(Image image) {
		logo = image;
		logoX = screenWidth / 2 - logo.getWidth() / 2;
		logoY = screenHeight / 2 - logo.getHeight() / 2;
	}

	protected final void clearLogo() {
		logo = null;
	}

	public final void setTile(Image image) {
		tile = image;
		this.tiled = true;
	}

}
