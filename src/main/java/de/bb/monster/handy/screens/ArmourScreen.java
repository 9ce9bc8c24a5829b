/*
 * Shows one of the monster's armours with its stats, artefact slots and experience, and lets the
 * player wear, view or destroy armours and attach or destroy artefacts. paintArmourScreen draws
 * everything once into an off-screen 240x320 image and hands it to the base screen as its logo.
 * Key presses go to whichever GraphicalMenu is active: the main menu leads to the wear list and
 * then to a Wear/View/Back menu, or to the attach and destroy-artefact menus. Destructive choices
 * open yes/no dialogs whose answers come back through handleData. Every change to armour or
 * artefacts saves the game, and the menus are rebuilt because their entries and icons depend on
 * the shown armour.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.IconResource;
import de.bb.handy.graphics.ProgressBar;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster;
import de.bb.monster.handy.engine.Monster2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ArmourScreen extends BaseScreen implements GuiCallback {

  /**
   * Null means no menu is open; onKeyPress then treats key 2 as exit and any other key as opening
   * the main menu.
   */
  private GraphicalMenu activeMenu;
  private GraphicalMenu wearMenu;
  private GraphicalMenu armourMenu;
  private GraphicalMenu attachMenu;
  private GraphicalMenu destroyMenu;
  private GraphicalMenu mainMenu;

  /**
   * The armour being displayed, which after "View" can differ from the one worn; it is compared
   * with monster.armorName and the "UNGERUESTET" marker by name only.
   */
  private Monster armour;
  private Monster2 monster;

  public ArmourScreen(Graphics g) {
    super(g);
  }

  // = Tutorial mode

  protected final String getTutorialText() {
    return "Armoury\n \nTake a look at your armour.\n \nOn the right top corner you can "
        + "see the level of the armour and the quality with coloured dots. They influence the number and "
        + "qualities of the applicable artefacts.\n \nDefense values against hits and Psi are displayed in the "
        + "middle.\n \nThe experience points of this armour are shown in the lower area.";
  }

  // = Construction

  public final void enter(Attributes attrs) {
    super.enter(attrs);

    ((MonsterScreen) attrs).gameData.setState((byte) 25);

    monster = ((MonsterScreen) attrs).game.monster;

    // wearMenu and mainMenu are created once per enter and only cleared later, while armourMenu,
    // attachMenu and destroyMenu are recreated each time they are built.
    wearMenu = new GraphicalMenu(graphics, "Wear Armour");
    mainMenu = new GraphicalMenu(graphics, "Armour Menu");

    // The screen starts on the worn armour, and the menu builders below read this field, so it
    // must be set first.
    armour = monster.getArmor();

    buildMainMenu();
    buildWearMenu();
    buildArmourMenu();

    paintArmourScreen();
    // Only the armour screen shows until a key opens the main menu.
    activeMenu = null;
  }

  /**
   * The entries depend on the shown armour: "Artefacts" and "Destroy artefact" appear only when it
   * is the worn, real armour, and "Destroy armor" for any real armour. Viewing an unworn armour
   * gives More Armor, Destroy armor, Back.
   */
  private void buildMainMenu() {
    mainMenu.clear();
    mainMenu.setSubtitle(armour.name + " (" + armour.getLevel() + ")");
    if (!armour.name.equals("UNGERUESTET") && armour.name.equals(monster.armorName)) {
      mainMenu.addItem(new GameIcon("/icons/icon_artefakt1.png", "Artefacts", ""));
    }
    mainMenu.addItem(new GameIcon("/icons/ruestungen.png", "More Armor", ""));
    if (!armour.name.equals("UNGERUESTET")) {
      mainMenu.addItem(new GameIcon("/icons/zerstoeren.png", "Destroy armor", ""));
      if (armour.name.equals(monster.armorName)) {
        mainMenu.addItem(new GameIcon("/icons/no.png", "Destroy artefact", ""));
      }
    }

    mainMenu.addItem(new GameIcon("/icons/zurueck.png", "Back", ""));
  }

  private void buildArmourMenu() {
    armourMenu = new GraphicalMenu(graphics, "Armour");
    armourMenu.addItem(new GameIcon("/icons/ruestungen.png", "Wear", ""));
    armourMenu.addItem(new GameIcon("/icons/ansehen.png", "View", ""));
    armourMenu.addItem(new GameIcon("/icons/zurueck.png", "Back", ""));
  }

  /**
   * Drops the menus and the monster, then clears the logo image set by paintArmourScreen before
   * the base screen exits.
   */
  public final Attributes exit() {
    wearMenu = null;
    attachMenu = null;
    activeMenu = null;
    mainMenu = null;
    monster = null;

    clearLogo();
    return super.exit();
  }

  // = Key handling

  public final boolean onKeyPress(int key) {
    if (activeMenu != null) {
      // The menu handles the key first, then the switch below reacts to it: key 2 backs out one
      // level, keys 5 and 8 act on the current selection.
      activeMenu.handleKey(key);

      if (activeMenu == mainMenu) {
        switch (key) {
          case 2:
            activeMenu = null;
            break;

          case 5:
          case 8:
            if (!mainMenu.items.isEmpty()) {
              // Actions are picked by the shown item name, so renaming an item in buildMainMenu
              // must be matched here.
              String entry = mainMenu.getSelected().name;
              if (entry.equals("More Armor")) {
                activeMenu = wearMenu;
              } else if (entry.equals("Back")) {
                setMessage("EXIT");
              } else if (entry.equals("Artefacts")) {
                buildAttachMenu();
              } else if (entry.equals("Destroy armor") && wearMenu.getSelected() != null) {
                // The dialog title "Destroy armor" comes back as the "id" that handleData checks,
                // so both strings must stay equal.
                YesNoDialogScreen dialog = new YesNoDialogScreen(graphics, this, "Destroy armor");
                dialog.drawText(armour.name + " Really destroy?", graphics);
                showPopup(dialog);
              } else if (entry.equals("Destroy artefact") && wearMenu.getSelected() != null) {
                buildDestroyMenu();
              }
            }

            break;
        }
      } else if (activeMenu == wearMenu) {
        // = Wear
        switch (key) {
          case 2:
            activeMenu = mainMenu;
            break;

          case 5:
          case 8:
            if (null != wearMenu.getSelected()) {
              activeMenu = armourMenu;
            }
            break;

        }
      } else if (activeMenu == armourMenu) {
        // Read before the switch, so key 2 also needs a selection in this menu.
        String entry = armourMenu.getSelected().name;
        // == Choose next Armour
        switch (key) {
          case 2:
            activeMenu = mainMenu;
            break;

          case 5:
          case 8:
            // The wear list stores each armour's name in note, with "UNGERUESTET" for the "No
            // armour" entry, and findArmor resolves it by that name.
            Monster newArmour = monster.findArmor(wearMenu.getSelected().note);
            if (entry.equals("View")) {
              // View changes only the displayed armour, not the worn one; the menus are rebuilt so
              // their markers and entries follow it.
              armour = newArmour;
              activeMenu = null;
              paintArmourScreen();

              buildMainMenu();
              buildWearMenu();
            } else if (entry.equals("Wear")) {
              if (newArmour.name.equals("UNGERUESTET")) {
                // Taking armour off passes null, and the field is then re-read from getArmor so it
                // matches what the monster reports.
                monster.setArmor(null);
                armour = monster.getArmor();
                activeMenu = null;
                ((MonsterScreen) attributes).game.save();
                paintArmourScreen();

                buildMainMenu();
                buildWearMenu();
              } else {
                // The monster's level must cover the weapon's level requirement plus this armour's
                // level. For example, a requirement of 3 and a level of 4 need level 7; at level
                // 6 only the message is shown and nothing is worn or saved.
                int minLevel = monster.getWeapon().getLevel() + newArmour.getLevel();
                if (minLevel <= monster.getLevel()) {
                  monster.setArmor(newArmour);
                  armour = monster.getArmor();

                  ((MonsterScreen) attributes).game.save();
                  activeMenu = null;
                  paintArmourScreen();

                  buildMainMenu();
                  buildWearMenu();
                } else {
                  showPopup(createMessage("The armour can not be activated since the combination of " + "the current weapon and this armour would exceed the level of your monster. Your "
                      + "monster must be level " + minLevel + " at least."));
                }

              }
            } else if (entry.equals("Back")) {
              activeMenu = mainMenu;
            }
            break;

        }
      } else if (activeMenu == attachMenu) {
        switch (key) {
          case 2:
            activeMenu = mainMenu;
            break;

          case 5:
          case 8:
            // Every free ability is listed, including ineligible ones, so canAddArtifact is
            // checked again before attaching.
            String abilityName = attachMenu.getSelected().name;
            Artifact newAbility = monster.findAbility(abilityName);

            if (armour.canAddArtifact(newAbility)) {
              // The artefact moves from the monster's free abilities into the worn armour;
              // "Artefacts" only appears while the shown armour is the worn one, so both refer to
              // the same armour.
              monster.getArmor().artifacts.addElement(newAbility);
              monster.abilities.removeElement(newAbility);
              ((MonsterScreen) attributes).game.save();
              activeMenu = null;
              paintArmourScreen();
            } else {
              showPopup(createMessage("Artefact can not be attached since it does not meet the "
                  + "quality requirements or a similar has already been set."));
            }
            break;

        }
      } else if (activeMenu == destroyMenu) {
        switch (key) {
          case 2:
            activeMenu = mainMenu;
            break;

          case 5:
          case 8:
            // The selection stays in destroyMenu until handleData reads its userData after the
            // player confirms.
            YesNoDialogScreen dialog = new YesNoDialogScreen(graphics, this, "Destroy artefact");
            dialog.drawText(destroyMenu.getSelected().name + " from " + armour.name + " Really destroy?", graphics);
            showPopup(dialog);
            break;
        }
      }
    } else if (key == 2) {
      setMessage("EXIT");
      activeMenu = null;
    } else {
      activeMenu = mainMenu;
    }

    // Every key path returns false.
    return false;
  }

  public final void render() {
    drawBackground();

    if (activeMenu != null) {
      // The active menu is painted over the background each frame.
      activeMenu.paint();
    }

    super.render();
  }

  /**
   * Receives dialog results; only an "ok" outcome for one of the two destroy dialogs acts, and
   * anything else returns without repainting.
   */
  public final void handleData(Hashtable data) {
    String dataId = (String) data.get("id");
    // == Armour destruction
    if (dataId.equals("Destroy armor") && ((String) data.get("outcome")).equals("ok")) {
      // The armour is destroyed
      removeArmour();
    } else if (dataId.equals("Destroy artefact") && ((String) data.get("outcome")).equals("ok")) {
      // A single artefact is removed
      armour.artifacts.removeElement(destroyMenu.getSelected().userData);
      ((MonsterScreen) attributes).game.save();
      activeMenu = null;
    } else {
      return;
    }

    paintArmourScreen();
  }

  // = private methods

  private void buildWearMenu() {
    wearMenu.clear();
    GameIcon icon = null;
    // The first entry's icon shows state: a hand when nothing is worn, the view icon when "No
    // armour" is being viewed, a blank block otherwise.
    if (monster.getArmor().name.equals("UNGERUESTET")) {
      icon = new GameIcon("/icons/hand.png", "No armour", "");
    } else if (armour.name.equals("UNGERUESTET")) {
      icon = new GameIcon("/icons/ansehen.png", "No armour", "");
    } else {
      icon = new GameIcon("/sprites/block_small_trans.png", "No armour", "");
    }
    icon.note = "UNGERUESTET";
    wearMenu.addItem(icon);

    // Owned armours get a tick when worn and the view icon when shown; matching is by name, so
    // armours sharing a name get the same marker.
    Enumeration e = monster.armors.elements();
    while (e.hasMoreElements()) {
      Monster cur = (Monster) e.nextElement();
      if (monster.getArmor().name.equals(cur.name)) {
        icon = new GameIcon("/icons/yes.png", cur.name, "");
      } else if (armour.name.equals(cur.name)) {
        icon = new GameIcon("/icons/ansehen.png", cur.name, "");
      } else {
        icon = new GameIcon("/sprites/block_small_trans.png", cur.name, "");
      }
      icon.note = cur.name;

      wearMenu.addItem(icon);
    }
  }

  /**
   * Eligible abilities get the icon for their level, ineligible ones icon_artefakt0. With one
   * eligible level-2 ability and one ineligible, both are listed and the first uses
   * icon_artefakt2.png.
   */
  private void buildAttachMenu() {
    attachMenu = new GraphicalMenu(graphics, "Attach artefact");

    boolean found = false;

    Enumeration e = monster.abilities.elements();
    while (e.hasMoreElements()) {
      Artifact cur = (Artifact) e.nextElement();
      if (armour.canAddArtifact(cur)) {
        attachMenu.addItem(new GameIcon("/icons/icon_artefakt" + cur.getLevel() + ".png", cur.name, ""));
        found = true;
      } else {
        attachMenu.addItem(new GameIcon("/icons/icon_artefakt0.png", cur.name, "", cur.name));
      }
    }

    // Without any eligible ability only an info popup shows and the active menu stays unchanged.
    if (found) {
      activeMenu = attachMenu;
    } else {
      InfoDialogScreen info = new InfoDialogScreen(this, graphics);
      info.setListener(this);
      info.getView().addWrappedText(1, "No artefacts to attach", screenWidth);
      showPopup(info);
    }
  }

  /**
   * Rebuilt on each request from the shown armour's artefacts; each icon carries its Artifact so
   * handleData can remove that exact object.
   */
  private void buildDestroyMenu() {
    destroyMenu = new GraphicalMenu(graphics, "Destroy artefact");

    Enumeration e = armour.artifacts.elements();
    while (e.hasMoreElements()) {
      Artifact cur = (Artifact) e.nextElement();
      GameIcon icon = new GameIcon("/icons/icon_artefakt" + cur.getLevel() + ".png", cur.name, "");
      icon.userData = cur;
      destroyMenu.addItem(icon);
    }

    // An armour without artefacts gets an info popup instead of an empty menu.
    if (destroyMenu.items.size() > 0) {
      activeMenu = destroyMenu;
    } else {
      InfoDialogScreen info = new InfoDialogScreen(this, graphics);
      info.setListener(this);
      info.getView().addWrappedText(1, "Your armour has no artefacts attached", screenWidth);
      showPopup(info);
    }
  }

  /**
   * Attached artefacts go back to the monster's abilities before the armour leaves the owned list,
   * so they are not lost with it.
   */
  private void removeArmour() {
    // Move Artefacts back
    Enumeration e = armour.artifacts.elements();
    while (e.hasMoreElements()) {
      monster.abilities.addElement(e.nextElement());
    }

    // Remove the armour from the owned armours
    monster.armors.removeElement(armour);

    ((MonsterScreen) attributes).game.save();

    // The display falls back to whatever getArmor returns, and both menus are rebuilt; handleData
    // repaints afterwards.
    armour = monster.getArmor();
    buildWearMenu();
    buildMainMenu();
    activeMenu = null;
  }

  private void paintArmourScreen() {
    setBackground(0, 0, 0);

    // Any IOException while loading images stops drawing, prints the trace and sets the "error"
    // message, leaving the previous logo.
    try {
      // == Draw screen
      Image image = Image.createImage("/screen/ecke_ol_ur.png");
      // The layout uses fixed coordinates on a 240x320 canvas regardless of screenWidth.
      Image screen = Image.createImage(240, 320);
      Graphics g = screen.getGraphics();

      GraphicsUtil.tileImage("/screen/muster.png", g);

      g.drawImage(Image.createImage("/screen/artefaktfassung.png"), 30, 145, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Image.createImage("/screen/ruestungwerte.png"), 35, 106, Graphics.TOP | Graphics.LEFT);
      GraphicsUtil.drawFilledFrame("/screen/gauge.png", 60, 156, 142, 16, g);
      // Each call fetches the graphics of the same screen image, so all five gauges land on one
      // picture.
      GraphicsUtil.drawFilledFrame("/screen/gauge.png", 60, 174, 142, 16, screen.getGraphics());
      GraphicsUtil.drawFilledFrame("/screen/gauge.png", 60, 192, 142, 16, screen.getGraphics());
      GraphicsUtil.drawFilledFrame("/screen/gauge.png", 60, 210, 142, 16, screen.getGraphics());
      GraphicsUtil.drawFilledFrame("/screen/gauge.png", 60, 228, 142, 16, screen.getGraphics());

      g.setColor(73, 64, 43);
      // Rahmen
      g.fillRect(0, 95, 4, 90);
      g.fillRect(236, 135, 4, 90);
      g.fillRect(125, 316, 55, 4);

      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Image.createImage("/screen/ecke_or.png"), 240, 0, Graphics.TOP | Graphics.RIGHT);
      // The top-left corner image is reused, rotated 180 degrees, as the bottom-right corner.
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, 240, 320, Graphics.RIGHT
          | Graphics.BOTTOM);
      g.drawImage(Image.createImage("/screen/ecke_ul.png"), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(Image.createImage("/screen/trenner_ruestung_o.png"), 96, 0, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(Image.createImage("/screen/frame_32x32.png"), 168, 88, Graphics.HCENTER | Graphics.VCENTER);

      ProgressBar b = new ProgressBar(g);
      b.setLabel("/screen/gauge.png");
      // The bar's maximum is the XP for the next level; below train level 5 it shows remaining XP,
      // for example remaining 40 of 100 shows "40/100 Experience" with the bar at 40, otherwise it
      // is full with "Maximum reached".
      b.configure(4, 30, 270, 180, 16, armour.getXpForNextLevel());
      if (armour.getTrainLevel() < 5) {
        b.setText(armour.getRemainingXp() + "/" + armour.getXpForNextLevel() + " Experience", font);
        b.setProgress(armour.getRemainingXp());
      } else {
        b.setText("Maximum reached", font);
        b.setProgress(armour.getXpForNextLevel());
      }
      b.draw();

      GraphicsUtil.drawLevelBars(g, armour.getRank());

      // Attached artefacts are listed 18 pixels apart from y 164, each with the icon for its
      // level.
      int base = 164;
      Enumeration e = armour.artifacts.elements();
      int i = 0;
      while (e.hasMoreElements()) {
        Artifact curAbility = (Artifact) e.nextElement();
        Image icon = Image.createImage("/icons/icon_artefakt" + curAbility.getLevel() + ".png");
        g.drawImage(icon, 50, base + i * 18, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(255, 255, 0);
        font.drawString(g, curAbility.name, 67, base + i * 18, Graphics.VCENTER | Graphics.LEFT);

        i++;
      }

      // Five slots are drawn in all. Those past the attached artefacts show "Free slot" while
      // getTrainLevel() exceeds the slot index, else "Unopen". With train level 3 and one artefact,
      // slot 0 shows it, slots 1–2 are free and slots 3–4 unopen.
      for (int n = i; n < 5; n++) {
        if (armour.getTrainLevel() > n) {
          font.drawString(g, "Free slot", 67, base + n * 18, Graphics.VCENTER | Graphics.LEFT);
        } else {
          g.drawImage(Image.createImage("/screen/slotfilled.png"), 50, base - 1 + n * 18,
              Graphics.HCENTER | Graphics.VCENTER);
          font.drawString(g, "Unopen", 67, base + n * 18, Graphics.VCENTER | Graphics.LEFT);
        }
      }
      font
          .drawString(g, armour.name.equals("UNGERUESTET") ? "No armour" : armour.name, 40, 50, Graphics.TOP | Graphics.LEFT);
      font.drawString(g, "Melee", 50, 50 + font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);

      font.drawString(g, String.valueOf(armour.getLevel()), 223, 18, Graphics.HCENTER | Graphics.VCENTER);
      font.drawString(g, String.valueOf(armour.getStrength()), 55, 135, Graphics.HCENTER | Graphics.VCENTER);
      font.drawString(g, String.valueOf(armour.getAgility()), 81, 135, Graphics.HCENTER | Graphics.VCENTER);
      // The armour's sprite bytes are looked up by attack name, or by "UNGERUESTET" for no armour,
      // and decoded into an image centred in the frame drawn above.
      g.drawImage(Image.createImage(new ByteArrayInputStream(armour.getSprite(new IconResource(armour.name
          .equals("UNGERUESTET") ? "UNGERUESTET" : armour.attackName)))), 168, 88, Graphics.HCENTER
          | Graphics.VCENTER);

      // The finished image becomes the screen's logo, then a tile image is set from
      // muster_idialog.png.
      setLogo(screen);
      setTile(Image.createImage("/screen/muster_idialog.png"));
    } catch (IOException ex) {
      ex.printStackTrace();
      setMessage("error");
    }

  }

  private Popup createMessage(String message) {
    // The popup reports back to this screen as its listener, with the message wrapped to the
    // screen width.
    InfoDialogScreen info = new InfoDialogScreen(this, graphics);
    info.setListener(this);
    info.getView().addWrappedText(1, message, screenWidth);
    return info;
  }

  /**
   * Required by GuiCallback; this screen needs no action when a popup is drawn.
   */
  public final void popupDrawn(Popup popup) {
  };
}
