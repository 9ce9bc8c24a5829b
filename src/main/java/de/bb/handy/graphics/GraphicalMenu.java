package de.bb.handy.graphics;

import de.bb.handy.gui.BaseScreen;
import de.bb.handy.graphics.font.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modernes grafisches Menu.
 * <p>
 * Falls keine Eintr&auml;ge vorhanden sind, wird ein default Text verfasst.
 * <p>
 * Titel wird zentriert angezeigt.
 * 
 * @see BaseScreen
 * @see GameIcon
 * 
 */
public final class GraphicalMenu {
	/* unterer Rand, wird von der verfuegbaren Hoehe abgezogen. */
	private int bottomMargin = 0;

	/* Liste von Eintr&auml;gen in diesem Men&uuml;. */
	public Vector items = new Vector();

	/* aktueller Index, auf dem der Cursor steht. */
	public int selected = 0;

	/* Standard-Text, falls <code>items.isEmpty()</code>. */
	public String emptyText = "Keine Eintr\u00e4ge";

	private int highlightHeight;
	/* gibt an, auf welcher Reihe der Cursor steht */
	private int visibleSelection = 0; 

	/* totale Breite des Menus. */
	private int menuWidth;
	private int itemHeight = 0;

	private BitmapFont font;
	/* Schrift fuer "subtitle" und der Beschreibung */
	private BitmapFont subFont;

	private Graphics graphics;

	/* Die Obergrenze, bei der das Menu anfaengt */
	private int headerHeight;
	private String title = "";
	public String subtitle = "";

	private int scrollTop = 0;

	/* maximale Breite der Zeile. */
	private int maxTextWidth = 0;

	/* die Anzahl der komplett dargestellten Eintr&auml;ge, die sich auf dem screen befinden. */
	private int visibleCount = 6;

	private int menuX; /* x-Koord des Menu-Rahmens */
	private int menuY; /* y-Koord des Menu-Rahmens */
	private int textX; /* von wo aus die Eintraege im Text anfangen (x-koord) */
	
	private int columnWidth;
	private int rowHeight;

	private int pulseOffset = 0;
	private boolean pulseGrowing = true;
	private boolean dirty = true;
	
	private GraphicalMenu(Graphics g, int paddingLeft, int lineSpace, BitmapFont font, BitmapFont subFont) {
		this(g, paddingLeft, lineSpace, font);
		this.subFont = subFont;
	}

	private GraphicalMenu(Graphics g, int paddingLeft, int lineSpace, BitmapFont font) {
		this.graphics = g;
		this.font = font;
		this.columnWidth = paddingLeft;
		this.rowHeight = lineSpace;
	}
	
	/**
	 * Neues Menu.
	 * 
	 * @param g Graphicscontext
	 * @param titleText Titel
	 */
	public GraphicalMenu(Graphics g, String titleText) {
		// headerHeight stays 0, so menuY is never above 25.
		this(g, 0, 15, BaseScreen.font, BaseScreen.font);
		this.title = titleText;
		this.updateMaxWidth(font.stringWidth(titleText));
	}
	
	/**
	 * Neues Menu.
	 * 
	 * @param g Graphicscontext
	 * @param titleText Titel
	 * @param y - Punkt, bei dem der Menu-Inhalt anfaengt (immer unterhalb von 25px (Title-Sicherheitspuffer), 
	 * falls der Pixelwert zu klein gewaehlt ist, wird er verlaengert). 
	 * Der Titletext wird nochmals 25 Pixel hoeher gezeichnet.
	 */
	public GraphicalMenu(Graphics g, String titleText, int y) {
		this(g, 0, 15, BaseScreen.font, BaseScreen.font);
		this.title = titleText;
		this.headerHeight = y;
		this.updateMaxWidth(font.stringWidth(titleText));
	}

	/**
	 * Fuege Item in die Liste der Menueintraege hinzu. Kann auch Text verwalten.
	 * 
	 * @param item
	 */
	public final void addItem(GameIcon item) {
		// wandle Strings fuer items und description moeglicherweise um
		item.name = GraphicsUtil.wrapText(item.name, font, graphics.getClipWidth()-50);
		if ( item.description != null )
			item.description = GraphicsUtil.wrapText(item.description, font, graphics.getClipWidth()-50);
		items.addElement(item);
		// This local and the one at itemHeight shadow the fields. The width field changes only
		// through updateMaxWidth.
		int maxTextWidth = 0;
		if (item.description != null && (!item.description.equals("") || item.getImage() != null)) {
			if (item.getImage() == null) {
				maxTextWidth = (font.stringWidth(item.name) > subFont
						.stringWidth(item.description)) ? font
						.stringWidth(item.name) : subFont
						.stringWidth(item.description);
			} else {
				if ( item.hoverImage == null ) {
					maxTextWidth = (font.stringWidth(item.name) > subFont
							.stringWidth(item.description)) ? font
							.stringWidth(item.name) : subFont
							.stringWidth(item.description);
				} else {
					// Breite des Texts und Breite der BoostImage Icons berechnen
					maxTextWidth = (font.stringWidth(item.name) > 10 * item.hoverImage.getWidth() ) ? font.stringWidth(item.name) : 10 * item.hoverImage.getWidth();
				}
				// Bilder-Breite dazufuegen
				maxTextWidth += item.getImage().getWidth();
			}
		} else
			maxTextWidth = font.stringWidth(item.name);

		
		int itemHeight = 0;
		if (item.description != null && item.description.length() > 0
				&& item.getImage() == null)
			itemHeight = font.getHeight() * 2;
		else if ( item.caption != null && item.name != null && item.pressedImage != null ) {
			// Items mit Captions und UpgradeImages
			itemHeight = font.getHeight() + item.hoverImage.getHeight();
		} else {
			// Items mit Images haben als Hoehe die Bildehoehe
			if ( item.getImage() != null )
				itemHeight = item.getImage().getHeight();
			else
			itemHeight = font.getHeight();
		}

		// Row height only grows, so every row fits the tallest item added.
		if ( this.itemHeight < itemHeight )
			this.itemHeight = itemHeight;
		this.rowHeight = this.itemHeight + 2;


		// Space below the header, minus the 25 px title band and 3 px, divided by the largest row
		// height so far. It is capped at the item count.
		this.visibleCount = ( this.graphics.getClipHeight() - headerHeight - this.bottomMargin - 25 - 3) / this.rowHeight;
		if ( this.visibleCount > this.items.size() )
			visibleCount = this.items.size(); 

		this.updateMaxWidth(maxTextWidth);
	}

	/**
	 * Mitte des Screens auf X-Achse.<br>
	 * Bet&auml;ge des Men&uuml;s werden errechnet.
	 */
	private void computeLayout() {
		// Each visible row is shifted right by columnWidth, so the width includes that shift.
		// Example: text 100, 6 rows, columnWidth 0 gives 110.
		this.menuWidth = this.maxTextWidth + this.visibleCount * this.columnWidth + 10;
			highlightHeight = itemHeight + 1;
			menuX = (this.graphics.getClipWidth() - this.menuWidth) / 2;
			// Centers the rows vertically, 12 px lower. Example: clip height 200, 6 rows of 17
			// gives 61. The clamp keeps the title band below headerHeight.
			int centeredY = this.graphics.getClipHeight() / 2 - this.visibleCount * rowHeight / 2 + 12;

		
			if ( centeredY < this.headerHeight + 25 )
				menuY = this.headerHeight + 25;
			else
				menuY = centeredY;
			this.textX = this.menuX + (this.menuWidth - this.maxTextWidth) / 2;
	}

	public final void clear() {
		this.items.removeAllElements();
		this.scrollTop = 0;
		this.selected = 0;
		this.visibleSelection = 0;
		this.visibleCount = 0;
		// With visibleCount 0 the width is the text width plus 10. maxTextWidth is kept, and menuY
		// is set directly without computeLayout.
		this.menuWidth = this.maxTextWidth + this.visibleCount * this.columnWidth + 10;
		menuX = (this.graphics.getClipWidth() - this.menuWidth) / 2;
		menuY = 25 + this.graphics.getClipHeight() / 2;
	}

	/**
	 * Legt Inhalt und Cursor fest.<br>
	 * Zeichnet Rahmen, Inhalt, Cursor.
	 */
	public final void paint() {
		// An empty menu gets a placeholder named emptyText. getSelected reports it as null.
		if (this.items.size() <= 0)
			this.addItem(new GameIcon(emptyText));

		// The frame paints the black background, so it goes first. Items are drawn over the
		// cursor.
		this.drawFrame(graphics);
		this.drawCursor(graphics);
		this.drawItems(graphics);
	}

	/**
	 * Liefert ausgew&auml;hlten Eintrag.
	 * 
	 * @return <code>null</code> bei Standard-Text oder <code>items.isEmpty()</code>,
	 *         sonst <code>GameIcon</code> mit darin enthaltenem Texten oder Bildern.
	 * @see GameIcon
	 */
	public final GameIcon getSelected() {
		if (this.items.size() > 0)
			if (((GameIcon) this.items.elementAt(this.selected)).name.equals(this.emptyText))
				return null;
			else
				return (GameIcon) items.elementAt(selected);
		return null;
	}

	/**
	 * Setzt Markierung nach Position.
	 * @param index Einfuegeposition
	 */
	public final void setSelected(int index) {
		// An index outside the list is only logged, and the selection is unchanged.
		try {
			this.focusItem((GameIcon) items.elementAt(index));
		} catch (ArrayIndexOutOfBoundsException ex) {
			System.out.println("[GraphicalMenu] Fokus falsch gesetzt mit Index " + index);
		}
	}

	/**
	 * Focus setzen auf Item
	 * 
	 * @param obj
	 *          Item aus der Liste der Eintraege
	 */
	private void focusItem(GameIcon obj) {
		int index = 0;
		// Matches by name and keeps the first hit. A hit at index 0 and no hit both reset to the
		// top.
		for (int i = 0; i < items.size() && index == 0; i++) {
			// Vergleich ueber den Namen
			GameIcon tempObj = (GameIcon) items.elementAt(i);
			if (tempObj.name.equals(obj.name))
				index = i;
		}

		if (index > 0) {
			// Example: 10 items, visibleCount 6, index 8. itemDiff is 5, so the cursor sits on row
			// 5 and scrollTop is 3, showing items 3 to 8.
			int itemDiff = (items.size() > visibleCount) ? visibleCount - 1 : items
					.size();
			selected = index;
			visibleSelection = (itemDiff > index) ? index : itemDiff;
			scrollTop = index - itemDiff;
			if (scrollTop < 0)
				scrollTop = 0;
		} else {
			visibleSelection = 0;
			selected = 0;
			scrollTop = 0;
		}
	}

	/**
	 * Verarbeitet die Tasten hoch/runter.
	 * 
	 * @param keys	Tastenfeld
	 */
	public final void handleKey(int keys) {
		if (Canvas.DOWN == keys) {
			if (selected < items.size() - 1) {
				selected++;
				if (selected >= visibleCount && selected >= scrollTop + visibleCount)
					scrollTop++;

				if (visibleSelection < visibleCount - 1)
					visibleSelection++;
				dirty = true;
			} else if (Canvas.DOWN == keys && selected == items.size() - 1) {
				selected = 0;
				visibleSelection = 0;
				selected = 0;
				scrollTop = 0;
				visibleSelection = 0;
				dirty = true;
			}
		}
		if (Canvas.UP == keys) {
			if (selected > 0) {
				selected--;
				if (selected < scrollTop)
					scrollTop--;
				if (visibleSelection > 0)
					visibleSelection--;
			} else if (Canvas.UP == keys && selected == 0) {
				selected = items.size() - 1;
				visibleSelection = items.size() - 1;
				selected = items.size() - 1;
				scrollTop = items.size() - visibleCount;
				visibleSelection = visibleCount - 1;
			}
			// Restarts the cursor pulse.
			dirty = true;
		}
	}

	private void drawCursor(Graphics g) {
		g.setColor(150, 120, 220);
		// Without a key press the pulse offset stays 0.
		if (!dirty)
			pulseOffset = 0;

		final int y = menuY + visibleSelection * rowHeight;
		g.drawRect(menuX, y - 1 + pulseOffset, menuWidth, highlightHeight + 1 - 2	* pulseOffset);
		g.setColor(110, 80, 180);
		g.fillRect(menuX, y + pulseOffset, menuWidth + 1, highlightHeight - 2 * pulseOffset);
		
		// The offset grows by 2 until it exceeds a third of the highlight, then shrinks. Dropping
		// below 0 ends the pulse until the next key.
		pulseOffset = ( pulseGrowing ) ? pulseOffset + 2 : pulseOffset - 2;

		if (pulseOffset > (highlightHeight / 3))
			pulseGrowing = false;
		if (pulseOffset < 0) {
			pulseGrowing = true;
			dirty = false;
		}

		g.setColor(255, 255, 255);
		// linker Pfeil
		int pwidth = highlightHeight / 4;
		g.fillTriangle(menuX - 7, y + 2 * pwidth, menuX - 7
				+ pwidth, y + pwidth, menuX - 7 + pwidth, y + 3 * pwidth);
		// The right arrow appears only for an enabled real item.
		if (getSelected() != null && getSelected().enabled) {
			// rechter Pfeil
			g.fillTriangle(menuX + menuWidth + 8, y + 2 * pwidth, menuX	+ menuWidth + 8 - pwidth, y + pwidth, menuX
					+ menuWidth + 8 - pwidth, y + 3 * pwidth);
		}
	}

	private void drawFrame(Graphics g) {

		final int x = this.menuX - 5;
		final int y = this.menuY - 5;
		final int height = this.rowHeight * this.visibleCount + 2 * 4;
		final int width = this.menuWidth + 5 * 2;
		// The black fill extends 25 px upward to cover the title band.
		fillBlack(g, x, y - 25 + 3, width + 1, height + 25 - 3);
		g.setColor(230, 230, 230);
		g.fillRect(x - 3, y, 3, 3);
		g.fillRect(x + width + 1, y, 3, 3);
		g.fillRect(x - 3, y + height, 3, 3);
		g.fillRect(x + width + 1, y + height, 3, 3);
		g.setColor(153, 153, 153);
		g.drawLine(x, y + 2, x + width, y + 2);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x - 1, y + 3, x - 1, y + height - 1);
		g.drawLine(x + width + 1, y + 3, x + width + 1, y + height - 1);
		g.setColor(64, 64, 64);
		g.drawLine(x - 1, y + 1, x + width + 1, y + 1);
		g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
		g.drawLine(x - 2, y + 2, x - 2, y + height);
		g.drawLine(x + width + 2, y + 2, x + width + 2, y + height);
		g.setColor(46, 46, 46);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y + height + 2, x + width, y + height + 2);
		g.drawLine(x - 3, y + 3, x - 3, y + height - 1);
		g.drawLine(x + width + 3, y + 3, x + width + 3, y + height - 1);
		g.setColor(230, 230, 230);
		g.fillRect(x - 3, y - 25, 3, 3);
		g.fillRect(x + width + 1, y - 25, 3, 3);
		g.setColor(153, 153, 153);
		g.drawLine(x, y - 25 + 2, x + width, y - 25 + 2);
		g.drawLine(x - 1, y - 25 + 3, x - 1, y - 1);
		g.drawLine(x + width + 1, y - 25 + 3, x + width + 1, y - 1);
		g.setColor(64, 64, 64);
		g.drawLine(x - 1, y - 25 + 1, x + width + 1, y - 25 + 1);
		g.drawLine(x - 2, y - 25 + 2, x - 2, y);
		g.drawLine(x + width + 2, y - 25 + 2, x + width + 2, y);
		g.setColor(46, 46, 46);
		g.drawLine(x, y - 25, x + width, y - 25);
		g.drawLine(x - 3, y - 25 + 3, x - 3, y - 1);
		g.drawLine(x + width + 3, y - 25 + 3, x + width + 3, y - 1);
	}

	private void drawItems(Graphics g) {
		// Title at the band top, subtitle 10 px below.
		font.drawString(g, title, g.getClipWidth() / 2, menuY - 25, Graphics.TOP | Graphics.HCENTER);
		subFont.drawString(g, subtitle, g.getClipWidth() / 2, 10 + menuY - 25, Graphics.TOP | Graphics.HCENTER);
		int baseX = this.textX;
		int baseY = this.menuY;
		int vissize = (items.size() > visibleCount) ? visibleCount : items.size();
		for (int i = 0; i < vissize; i++) {
			GameIcon it = (GameIcon) items.elementAt(i + scrollTop);
			// Both arrows sit below the last row. This one shows when items are hidden above.
			if (scrollTop > 0 && i == 0) {
				g.setColor(255, 255, 255);
				final int y = menuY + rowHeight * visibleCount;
				final int arrowX = g.getClipWidth() / 2 - 4;
				g.fillTriangle(arrowX, y, arrowX - 5, y + 5,
						arrowX + 5, y + 5);
			} else if (scrollTop + visibleCount < items.size()
					&& vissize - 1 == i) {
				g.setColor(255, 255, 255);
				final int y = menuY + rowHeight * visibleCount + 4 + 1;
				final int arrowX = g.getClipWidth() / 2 + 4;
				g.fillTriangle(arrowX, y, arrowX - 4, y - 4,
						arrowX + 4, y - 4);
			}
			if ( it.getImage() != null ) {
				g.drawImage(it.getImage(), baseX, baseY, Graphics.TOP | Graphics.LEFT);
				if ( it.description == null || it.description.equals("") ) {
					if ( it.pressedImage == null && it.hoverImage == null ) {
						font.drawString(g, it.name, baseX + it.getImage().getWidth() + 3, baseY + it.getImage().getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					}
					else {
						font.drawString(g, it.name, baseX + it.getImage().getWidth() + 3, baseY, Graphics.TOP | Graphics.LEFT);
						int iterZ = 0;
						// Icons start six hover-icon widths right of the row start.
						int startHoverX = baseX + it.hoverImage.getWidth() * 6;
						// A non-negative slot draws that many hover icons rightward. A negative
						// slot draws -slot pressed icons leftward.
						if ( it.slot >= 0 ) {
							for ( iterZ = 1; iterZ <= it.slot; iterZ++ ) {
								g.drawImage(it.hoverImage, startHoverX + iterZ * it.hoverImage.getWidth(), baseY + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							iterZ = 0;
							int dSlot = -it.slot;
							for ( iterZ = 0; iterZ < dSlot; iterZ++ ) {
								g.drawImage(it.pressedImage, startHoverX - iterZ * it.pressedImage.getWidth(), baseY + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					// Centers the name and description block within the image height.
					int offset = (it.getImage().getHeight() - font.getHeight() - subFont.getHeight() -2) / 2;
					font.drawString(g, it.name, baseX + it.getImage().getWidth() + 3, baseY + offset + 2, Graphics.TOP | Graphics.LEFT);
					subFont.drawString(g, it.description, baseX + it.getImage().getWidth() + 3, baseY + font.getHeight() + offset, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if ( it.description != null && it.getImage() == null ) {
					font.drawString(g, it.name, baseX, baseY, Graphics.TOP | Graphics.LEFT);
					subFont.drawString(g, it.description, baseX, baseY + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					font.drawString(g, it.name, baseX, baseY, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Each row moves right by columnWidth and down by rowHeight.
			baseX += columnWidth;
			baseY += rowHeight;
		}
	}

	private static void fillBlack(Graphics g, int x, int y, int width, int height) {
		g.setColor(0, 0, 0);
		g.fillRect(x, y, width, height);
	}

	/**
	 * The width never shrinks. Every change recomputes the layout.
	 */
	private void updateMaxWidth(int additional) {
		if (this.maxTextWidth < additional)
			this.maxTextWidth = additional;

		this.computeLayout();
	}

	/**
	 * Setzt den Titletext.
	 * <p>
	 * Wird mittig auf dem Bildschirm angezeigt.
	 * 
	 * @param title
	 */
	public final void setTitle(String title) {
		this.title = title;
		this.updateMaxWidth(font.stringWidth(title));
	}

	/**
	 * Setzt den Untertitletext.
	 * <p>
	 * Wird mittig unter dem Titletext angezeigt.
	 * 
	 * @param subtitle
	 */
	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		this.updateMaxWidth(font.stringWidth(subtitle));
	}
}
