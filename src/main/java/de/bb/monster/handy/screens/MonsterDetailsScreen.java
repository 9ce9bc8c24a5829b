/*
 * Shows a monster's attributes and runs the lobby fight-inquiry exchange around that view. enter
 * picks one of three setups from the game-data state. In state 12 it waits behind a loading popup
 * for the opponent. In state 22 it shows the opponent of an incoming inquiry. In any other state
 * it shows the player's own monster with any level-up bonuses. drawScreen paints the whole detail
 * sheet into an off-screen image that becomes the logo, so render only layers the menu, portrait
 * text, rank badge and countdown on top. Key presses move between details, menu and portrait
 * through the menuActive and imageReady flags, while handleData and popupDrawn react to popup
 * results and to changes in the shared gameData.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.audio.SoundPlayer;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.ProgressBar;
import de.bb.handy.graphics.font.BitmapFont;
import de.bb.handy.gui.ThemedScreen;
import de.bb.monster.handy.GameState;
import de.bb.monster.handy.MessageGameHandler;
import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.engine.Monster2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own popup listener, so results from every popup it opens come back to handleData and
 * popupDrawn.
 */
public final class MonsterDetailsScreen extends BaseScreen implements GuiCallback {
	
	/**
	 * The monster whose sheet is drawn. It is null from enter until opponent data arrives in state
	 * 12, and again after exit.
	 */
	private Monster2 monster;
	/**
	 * The game-data state captured at enter. Later code compares it with the live gameData.state,
	 * which can change while the screen is open.
	 */
	private byte mode;
	/**
	 * True while the portrait replaces the details. The next key press clears it and redraws the
	 * details.
	 */
	private boolean imageReady;
	private GraphicalMenu menu;
	private boolean menuActive;
	/**
	 * Shown only while the live state is 21 or 22. Its progress comes from gameData.timeLeft
	 * against a maximum of 45.
	 */
	private ProgressBar countdown;
	
	/**
	 * The level-up increments shown next to the bars. Only the own-monster branch of enter sets
	 * them, and a bonus is drawn only when it is above zero.
	 */
	private int healthBonus;
	private int psiBonus;
	private int dexBonus;
	private int strBonus;
	private BitmapFont bonusFont;
	private Image rankIcon;
	
	public MonsterDetailsScreen(Graphics g) {
		super(g);
	}
	
	/**
	 * A fixed help text that is the same in every mode.
	 */
	protected final String getTutorialText() {

		return "Monsterdetails" +
		"\n " +
		"\nTake a look at your monster attributes here." +
		"\n " +
		"\nIn the right top corner you can see the level of your monster. The higher the level, the more powerful weapons, armours and artefacts you can wear." +
		"\nStrength, Dexterity and Psi influence the handling of different weapons." +
		"\n " +
		"\nThe lower bar indicates the amount of needed experience points to reach the next level." +
		"\n " +
		"\nYou can save your monster in the Detail-Menu." +
		"\n For this purpose you need to be online." +
		"\n " +
		"\nAfter viewing your monster details go back to the Main Menu and then to the Arena.";
	}
	
	public final void enter(Attributes attributes) {
		super.enter(attributes);
		// Cleared first so a reused instance starts on the plain details view, with no menu and no
		// monster.
		menuActive = false;
		monster = null;
		setBackground(0, 0, 0);
		// In state 12 the opponent is not known yet, so monster stays null and nothing is drawn
		// until popupDrawn receives the opponent data; render checks monster for null for this
		// reason.
		mode = ((MonsterScreen)attributes).gameData.state;
		if (mode == 12) {
			// "Name" is only a placeholder title; popupDrawn replaces it with the opponent's name
			// once the data arrives.
			menu = new GraphicalMenu(graphics, "Name");
			menu.addItem(new GameIcon("/icons/kampfplatz.png", "Attack", ""));
			menu.addItem(new GameIcon("/icons/spielerdetails.png", "Portrait", ""));
			
			InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
			popup.getView().addWrappedText(0, "Loading...", screenWidth);
			popup.getView().addWrappedText(1, "Receiving your opponents data. If this window does not close the opponent may have been vanished.", screenWidth);
			popup.setListener(this);
			showPopup(popup);			
		} else if (mode == 22) {
			((MonsterScreen)attributes).gameData.startCountdown(42);
			monster = ((MonsterScreen)attributes).gameData.opponent;
			menu = new GraphicalMenu(graphics, monster.getName());
			menu.setSubtitle("Level " + monster.getLevel());
			menu.addItem(new GameIcon("/icons/kampfplatz.png", "Attack", ""));
			InfoDialogScreen popup = new InfoDialogScreen(this, graphics, "_ID_NOTHING");
			popup.getView().addWrappedText(1, "You got a fight inquiry. Press a key and have a look at your opponent.", screenWidth);
			popup.setListener(this);
			showPopup(popup);
			// The opponent is already known here, so the sheet can be drawn right away behind the
			// popup.
			drawScreen();
			SoundPlayer player = (SoundPlayer) attributes.get("a");
			player.play("/sound/request.mid");
		} else {
			((MonsterScreen)attributes).gameData.setState((byte)25);
			monster = ((MonsterScreen)attributes).game.monster;
			menu = new GraphicalMenu(graphics, monster.getName());
			menu.setSubtitle("Level " + monster.getLevel());
			menu.addItem(new GameIcon("/icons/kampfplatz.png", "Honor", ""));
			menu.addItem(new GameIcon("/icons/save.png", "Save and Rank", ""));
			healthBonus = strBonus = dexBonus = psiBonus = 0;
			// Level-up values are held as strings, and a missing key adds zero. The entry is
			// removed after reading, so the bonuses appear only on the first entry after a
			// level-up. For example, {"STR":"2","HEALTH":"5"} gives strBonus 2, healthBonus 5, and
			// 0 for dex and psi.
			Hashtable levelupData = (Hashtable) attributes.get("LEVELUP");
			if (levelupData != null) {
				attributes.remove("LEVELUP");
				String key = "STR";
				strBonus += levelupData.get(key) != null ? Integer.parseInt((String) levelupData.get(key)) : 0;
				key = "DEX";
				dexBonus += levelupData.get(key) != null ? Integer.parseInt((String) levelupData.get(key)) : 0;
				key = "PSI";
				psiBonus += levelupData.get(key) != null ? Integer.parseInt((String) levelupData.get(key)) : 0;
				key = "HEALTH";
				healthBonus += levelupData.get(key) != null ? Integer.parseInt((String) levelupData.get(key)) : 0;
				// bonusFont is created only here. The bonus drawing in drawScreen depends on each
				// bonus being above zero to avoid touching it otherwise.
				bonusFont = BaseScreen.createNumberFont(true);
			}
			drawScreen();
		}
		// Back is appended in every mode, so it is always the last menu entry.
		menu.addItem(new GameIcon("/icons/zurueck.png", "Back", ""));
		((MonsterScreen)attributes).gameData.resetFlags();
		countdown = new ProgressBar(graphics);
		// Placed relative to the real screen size. On a 240x320 screen the bar starts at x 63 and
		// y 293, is 120 wide and has a maximum of 45.
		countdown.configure(2, screenWidth / 2 - 57, screenHeight / 2 + 133, 120, 8, 45);
		countdown.setText("COUNTDOWN", font);
	}

	public final Attributes exit() {
		menu = null;
		monster = null;
		countdown = null;
		return super.exit();
	}

	/**
	 * Builds a fixed 240x320 sheet whatever the screen size, and needs monster to be non-null. An
	 * IOException from any resource stops the drawing and posts "error" instead of setting a new
	 * logo.
	 */
	private void drawScreen() {
		setBackground(0, 0, 0);
		try {
			Image image = Image.createImage(240, 320);
			Graphics g = image.getGraphics();
			GraphicsUtil.tileImage("/screen/muster.png", g);
			g.setColor(73, 64, 43);
			
			g.fillRect(0, 145, 4, 90);
			g.fillRect(236, 85, 4, 93);
			g.fillRect(50, 316, 67, 4);
			g.drawImage(Image.createImage("/screen/monster_ecke_ol.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(Image.createImage("/screen/monster_ecke_or.png"), 240, 0, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(Image.createImage("/screen/monster_ecke_ur.png"), 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(Image.createImage("/screen/monster_ecke_ul.png"), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(Image.createImage("/screen/monster_trenner.png"), 120, 0, Graphics.TOP | Graphics.HCENTER);
			Image gauge = Image.createImage("/screen/monster_gauge.png");
			g.drawImage(gauge, 95, 157, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(gauge, 120, 194, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(gauge, 145, 231, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(Image.createImage("/screen/monster_str.png"), 53, 157, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(Image.createImage("/screen/monster_dex.png"), 78, 194, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(Image.createImage("/screen/monster_psi.png"), 103, 232, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(Image.createImage("/screen/monster_lifegauge.png"), 80, 98, Graphics.HCENTER | Graphics.VCENTER);

			// Each attribute bar is scaled to MAX_ATTRIBUTES. The bars step 25 px right and 37 px
			// down, in line with the gauge images drawn above.
			ProgressBar strengthBar = new ProgressBar(g);
			strengthBar.configure(1, 65, 147, 80, 11, monster.MAX_ATTRIBUTES);
			strengthBar.setText(monster.getStrength() + " Strength", font);
			strengthBar.setProgress(monster.getStrength());
			strengthBar.draw();
			ProgressBar dexterityBar = new ProgressBar(g);
			dexterityBar.configure(3, 90, 184, 80, 11, monster.MAX_ATTRIBUTES);
			dexterityBar.setText(monster.getDexterity() + " Dexterity", font);
			dexterityBar.setProgress(monster.getDexterity());
			dexterityBar.draw();
			ProgressBar psiBar = new ProgressBar(g);
			psiBar.configure(2, 115, 221, 80, 11, monster.MAX_ATTRIBUTES);
			psiBar.setText(monster.getPsi() + " Psi", font);
			psiBar.setProgress(monster.getPsi());
			psiBar.draw();
			
			ProgressBar experienceBar = new ProgressBar(g);
			// For an opponent the bar shows the share of wins: the maximum is victories plus
			// defeats and the progress is victories. For example, 6 wins and 2 defeats fill 6 of
			// 8, while escapes appear only in the text.
			if (mode == 12 || mode == 22) {
				experienceBar.configure(4, 30, 270, 180, 16, monster.getVictories() + monster.getDefeats());
				experienceBar.setText(monster.getVictories() + "W/" + monster.getDefeats() + "L/" + monster.getEscapes() + "D", font);
				experienceBar.setLabel("/screen/gauge.png");
				experienceBar.setProgress(monster.getVictories());
			} else {
				experienceBar.configure(4, 30, 270, 180, 16, monster.experienceToNextLevel());
				// Below level 30 the bar shows experience gained within the current level. From
				// level 30 on, the progress is set equal to the maximum, so the bar is full.
				if (monster.getLevel() < 30) {
					experienceBar.setText(monster.experienceIntoLevel() + "/" + monster.experienceToNextLevel() + " Experience", font);
					experienceBar.setLabel("/screen/gauge.png");
					experienceBar.setProgress(monster.experienceIntoLevel());
				} else {
					experienceBar.setText("maximum achieved", font);
					experienceBar.setProgress(monster.experienceToNextLevel());
				}
			}
			experienceBar.draw();
			
			// draw texts
			font.drawString(g, monster.getName(), 30, 35, Graphics.TOP|Graphics.LEFT);
			font.drawString(g, monster.getTitle(), 30, 53, Graphics.TOP|Graphics.LEFT);
			font.drawString(g, String.valueOf(monster.getLevel()), 226, 17, Graphics.HCENTER|Graphics.VCENTER);
			font.drawString(g, String.valueOf(monster.getHealth()), 40, 95, Graphics.HCENTER|Graphics.VCENTER);
			// draw Bonus
			if (strBonus > 0) {
				bonusFont.drawString(g, "/" + strBonus, 170, 142, Graphics.HCENTER|Graphics.VCENTER);
			}
			if (dexBonus > 0) {
				bonusFont.drawString(g, "/" + dexBonus, 190, 179, Graphics.HCENTER|Graphics.VCENTER);
			}
			if (psiBonus > 0) {
				bonusFont.drawString(g, "/" + psiBonus, 210, 212, Graphics.HCENTER|Graphics.VCENTER);
			}
			if (healthBonus > 0) {
				bonusFont.drawString(g, "/" + healthBonus, 155, 82, Graphics.HCENTER|Graphics.VCENTER);
			}
			// The finished sheet becomes the logo, so render does not redraw it on every frame.
			setLogo(image);
			setTile(Image.createImage("/screen/muster_idialog.png"));
		} catch (IOException e) {
			setMessage("error");
		}
	}
	
	/**
	 * Uses the monster's embedded image bytes when there are any, and a skull image otherwise.
	 * imageReady is set only after the logo and the rank icon have both loaded, so an IOException
	 * leaves the view flags unchanged.
	 */
	private void loadPortrait() {
		try {
			if (monster.getImageData() != null && monster.getImageData().length > 0) {
				setLogo(Image.createImage(new ByteArrayInputStream(monster.getImageData())));
			} else {
				setLogo(Image.createImage("/screen/fight_schaedel.png"));
			}
			rankIcon = ThemedScreen.loadRankIcon(monster); // load icon
			imageReady = true;
		} catch (IOException e) {
			e.printStackTrace();
			setMessage("error");
		}
	}

	/**
	 * The branches are checked in order. Key 2 leaves the screen when neither the menu nor the
	 * portrait is shown. Any key while the portrait is shown goes back to the details with the
	 * menu open. With the menu open, the key goes to the menu, and keys 5 or 8 act on the selected
	 * item. Otherwise any key opens the menu. The method always returns false.
	 */
	public final boolean onKeyPress(int keyCode) {
		if (keyCode == 2 && !menuActive && !imageReady) {
			exitScreen();
		} else if (imageReady) {
			imageReady = false;
			menuActive = true;
			drawScreen(); // show the details again instead of the portrait
		} else if (menuActive) {
			// menu is visible
			menu.handleKey(keyCode);
			if (keyCode == 5 || keyCode == 8) {
				// Items are matched by their display names, so these strings must match the labels
				// added in enter.
				String selected = menu.getSelected().name;
				if (selected.equals("Attack")) {
					// Attack does something only in state 12 or 22. In state 12 it sends a request
					// and waits up to 45 s. In state 22 it accepts by sending auth and clearing
					// ready before posting "FIGHT".
					if (((MonsterScreen)attributes).gameData.state == 12) {
						((MonsterScreen)attributes).gameData.sendFightRequest();
						((MonsterScreen)attributes).gameData.startCountdown(45);
						InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
						popup.setListener(this);
						popup.startTimer(45000);
						popup.getView().addLine(0, "Fight inquiry");
						popup.getView().addWrappedText(1, monster.getName() + " gets your inquiry. Please wait...", screenWidth);
						showPopup(popup);
					}
					else if (((MonsterScreen)attributes).gameData.state == 22) {
						((MonsterScreen)attributes).gameData.sendAuth();
						((MonsterScreen)attributes).ready = false;
						setMessage("FIGHT");
					}
				} else if (selected.equals("Portrait")) {
					// Closing the menu lets render show the portrait with its rank badge, provided
					// loadPortrait succeeded.
					loadPortrait();
					menuActive = false;
				} else if (selected.equals("Save and Rank")) {
					Popup popup;
					// When logged in, the yes/no answer returns to handleData under the id "Save
					// and Rank". Otherwise the info popup uses "_ID_NOTHING", which handleData
					// ignores.
					if(GameState.loggedIn) {
						popup = new YesNoDialogScreen(graphics, this, "Save and Rank");
						((YesNoDialogScreen) popup).drawText("Beware! Your old saved monster will be overridden. Really save the monster?", graphics);
					} else {
						popup = new InfoDialogScreen(this, graphics, "_ID_NOTHING");
						((InfoDialogScreen) popup).getView().addWrappedText(0, "You do not have a connection to the gameserver. Choose Options to switch the gameserver on/off.", screenWidth);
						((InfoDialogScreen) popup).setListener(this);
					}
					showPopup(popup);
				} else if (selected.equals("Honor")) {
					// A rank of -1 is shown as "unknown".
					int rank = monster.getRank();
					int bestRank = monster.getBestRank();
					InfoDialogScreen popup = new InfoDialogScreen(this, graphics, "_ID_NOTHING");
					popup.setListener(this);
					try {
						popup.getView().addImageLine(Image.createImage("/icons/pokal.png"), "Honor");
						popup.getView().addLine(0, "");
						popup.getView().addLine(0, "Rang:" + (rank != (-1) ? String.valueOf(rank) : "unknown"));
						popup.getView().addLine(0, "Bester Rang:" + (bestRank != (-1) ? String.valueOf(bestRank) : "unknown"));
						popup.getView().addLine(0, "");
						popup.getView().addLine(0, monster.getVictories() + " Victories ");
						popup.getView().addLine(0, monster.getDefeats() + " Defeats");
						popup.getView().addLine(0, monster.getEscapes() + " Escape");
					} catch (IOException e) {
						MonsterMidlet.showError("MicroMonster hat einen Fehler festgestellt: MS_HN. Hilfe unter www.support.example", true);
						e.printStackTrace();
					}
					
					showPopup(popup);
				} else if (selected.equals("Back")) {
					exitScreen();
				}
			} else if (keyCode == 2) {
				menuActive = false;
			}
		} else {
			menuActive = true;
		}
		return false;
	}

	/**
	 * The inquiry is cancelled when the screen was entered in state 22 or the live state is 21.
	 * Entered in state 12, the screen returns to the lobby without cancelling. Any other case
	 * posts "EXIT". The shared screen data is reset in every case, after the message.
	 */
	private void exitScreen() {
		if (mode == 22 
				|| ((MonsterScreen)attributes).gameData.state == 21) {
				((MonsterScreen)attributes).gameData.cancelInquiry();
				setMessage("EXITLOBBY");
				
		} else if (mode == 12) {
			setMessage("EXITLOBBY");
		} else {
			setMessage("EXIT");
		}
		((MonsterScreen)attributes).reset();
	}

	/**
	 * Polls for a save result, where a rank of -1 means none is pending. Setting it back to -1
	 * after showing the popup makes it appear once. The game is saved again only when the new rank
	 * differs from the stored one.
	 */
	public final void update() {
		super.update();
		if (((MonsterScreen)attributes).gameData.getRank() != (-1)) {
			int newRank = ((MonsterScreen)attributes).gameData.getRank();
			InfoDialogScreen popup = new InfoDialogScreen(this, graphics, "_ID_NOTHING");
			popup.setListener(this);
			popup.getView().addWrappedText(0, "The monster has been saved. You can get it back from any dealer anytime.", screenWidth);
			popup.getView().addLine(0, "");
			popup.getView().addLine(0, "Your rank: " + newRank);
			showPopup(popup);
			((MonsterScreen)attributes).gameData.setRank((-1));
			if (monster.getRank() != newRank) {
				monster.setRank(newRank);
				((MonsterScreen)attributes).game.save();
			}
		}
	}

	/**
	 * Draws in layers: background and logo, then the portrait overlay, then the menu, then the
	 * base rendering, and last the countdown. The inquiry checks below also run once per frame.
	 */
	public final void render() {
		drawBackground();
		if (monster != null) {
			if (imageReady) {
				font.drawString(graphics, "Press a key", screenWidth / 2, screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
				drawRankBadge(rankIcon, graphics);
			}
		}
		if (menuActive) {
			menu.paint();
		}
		super.render();
		if (((MonsterScreen)attributes).gameData.state == 21) {
			countdown.setProgress(((MonsterScreen)attributes).gameData.timeLeft);
			countdown.draw();
			// The opponent's acceptance arrives here; ready is set back to true and the fight
			// starts.
			if (((MonsterScreen)attributes).gameData.checkAuthPending()) {
				((MonsterScreen)attributes).ready = true;
				setMessage("FIGHT");
			}
			if (((MonsterScreen)attributes).gameData.consumeDeletePending()) {
				InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
				popup.setListener(this);
				popup.getView().addLine(0, "Fear!");
				popup.getView().addWrappedText(1, monster.getName() + " Rejects your inquiry", screenWidth);
				showPopup(popup);
			}
			// Moving to state 25 stops this block from running on the next frame, so the popup is
			// shown only once.
			if (((MonsterScreen) attributes).gameData.timeLeft <= 0) {
				((MonsterScreen) attributes).gameData.setState((byte) 25);
				InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
				popup.setListener(this);
				popup.getView().addLine(0, "Escape!");
				popup.getView().addWrappedText(1, monster.getName() + " fleed from the battle.", screenWidth);
				showPopup(popup);
			}
		}
		if (((MonsterScreen)attributes).gameData.state == 22) {
			countdown.setProgress(((MonsterScreen) attributes).gameData.timeLeft);
			countdown.draw();
			if (((MonsterScreen)attributes).gameData.consumeDeletePending()) {
				// The "_ID_EXITNOW" id makes closing this popup post "EXIT" through handleData.
				InfoDialogScreen popup = new InfoDialogScreen(this, graphics, "_ID_EXITNOW");
				popup.setListener(this);
				popup.getView().addLine(0, "Fear!");
				popup.getView().addWrappedText(1, monster.getName() + " Rejects your inquiry", screenWidth);
				showPopup(popup);
			}
			// When an incoming inquiry runs out, the state is set to 25 and the inquiry is
			// cancelled after the popup is shown.
			if (((MonsterScreen) attributes).gameData.timeLeft <= 0) {
				((MonsterScreen) attributes).gameData.setState((byte) 25);
				InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
				popup.setListener(this);
				popup.getView().addLine(0, "Coward");
				popup.getView().addWrappedText(1, "You have left the battle ground.", screenWidth);
				showPopup(popup);
				((MonsterScreen) attributes).gameData.cancelInquiry();
			}
		}
	}

	/**
	 * Routes popup results by id. Any id not listed here leads to exitScreen. For "Save and Rank",
	 * only the outcome "ok" starts the save, and the resulting rank arrives later in update.
	 */
	public final void handleData(Hashtable hashTable) {
		String popupId = (String) hashTable.get("id");
		if (popupId.equals("TUTD")) {
			return;
		} else if (popupId.equals("_ID_NOTHING")) {
			return;
		} else if (popupId.equals("Save and Rank")) {
			if (((String)hashTable.get("outcome")).equals("ok")) {
				InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
				popup.getView().addWrappedText(0, "Please wait while your monster gets saved...", screenWidth);
				showPopup(popup);
				((MonsterScreen)attributes).gameData.saveMonster(monster);
			} else {
				return;
			}
		} else if (popupId.equals("_ID_EXITNOW")) {
			setMessage("EXIT");
		} else {
			exitScreen();
		}
	}

	/**
	 * Checks the shared gameData each time a popup is drawn. In state 12 it adopts the opponent
	 * once it arrives and draws the sheet. Each state test comes before consumeFightDenied, so
	 * that call is made only in state 12 or 21. In state 21 a denial also resets the game state.
	 */
	public final void popupDrawn(Popup popup) {
		MessageGameHandler gameData = ((MonsterScreen)attributes).gameData;
		if (gameData.opponent != null && gameData.state == 12) {
			monster = gameData.opponent;
			menu.setTitle(monster.getName());
			popup.dismiss();
			drawScreen(); // redraws the monsters details with the new data
		}
		if (gameData.state == 12
				&& gameData.consumeFightDenied()) {
			popup.dismiss();
			InfoDialogScreen popup2 = new InfoDialogScreen(this, graphics);
			popup2.getView().addLine(0, "Busy");
			popup2.getView().addWrappedText(1, "Your opponent is busy and does not hear you.", screenWidth);
			popup2.setListener(this);
			showPopup(popup2);
		}
		if (gameData.state == 21 && gameData.consumeFightDenied()) {
			popup.dismiss();
			InfoDialogScreen popup2 = new InfoDialogScreen(this, graphics);
			popup2.getView().addLine(0, "Gone?");
			popup2.getView().addWrappedText(1, "Your opponent has left the battle ground.", screenWidth);
			popup2.setListener(this);
			showPopup(popup2);
			gameData.resetState();
		}
	}
}
