/*
 * Runs the back-alley shop screen. On entry it asks the game data for the merchant list, then lets
 * the player move through a stack of menus: from the alley to a merchant counter to an item list,
 * or to the bank's gold offers. Each server exchange is a handler object registered with gameData;
 * update() polls these handlers in a fixed priority order, removes the finished one and moves the
 * screen on, while menuPending blocks most keys and shows a waiting indicator. A purchase passes
 * through a yes/no popup whose answer arrives in handleData, then a shop command and a buy
 * acknowledgement, before handleTransaction applies the item and deducts gold. The counter entry's
 * note string ("Waffenkauf", "Questreihen" and so on) is the shared key that picks request codes,
 * confirmation texts, previews and item handling everywhere.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.impl.BotConnector;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.IconResource;
import de.bb.gameserver.shared.model.Dealer;
import de.bb.gameserver.shared.model.Persistable;
import de.bb.monster.handy.GameState;
import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.engine.Weapon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MerchantScreen extends BaseScreen implements GuiCallback {
    /**
     * When true, choosing the Bank in the alley shows a hint popup instead of opening the bank;
     * the constructor sets it to true.
     */
    private boolean freeMode = false;
    /**
     * While true, onKeyPress ignores every key except 2 and render draws the waiting indicator; it
     * is set before each server request and cleared when update handles that request's result.
     */
    private boolean menuPending;
    /**
     * Local account balance: loaded with the merchant list, raised by bank charges and lowered by
     * purchases in handleTransaction; item icons and affordability checks compare prices against
     * it.
     */
    private int gold = 0;
    private GraphicalMenu alleyMenu;
    private BankHandler bankRequest;
    private DealerHandler merchantRequest;
    private ShopItemHandler shopRequest;
    /**
     * Shared by purchase acknowledgements and bank charges; handleTransaction tells them apart by
     * ackResult.
     */
    private AcknowledgeHandler transactionRequest;
    private Vector merchants;
    /**
     * Menu currently shown and receiving keys; the menus it replaced wait on menuStack so the back
     * key can return to them.
     */
    private GraphicalMenu currentMenu;
    private GraphicalMenu counterMenu = null;
    private GraphicalMenu itemMenu = null;
    private Stack menuStack;
    /**
     * Maps each counter note to the category digit, stored as a string, that sendPurchase and
     * confirmPurchase parse into a byte.
     */
    private Hashtable optionCodes;
    /**
     * Items the merchant will actually sell, keyed by item name; a listed item missing here is
     * shown grayed or refused when chosen.
     */
    private Hashtable shopItems = new Hashtable();
    /**
     * Every listed item keyed by name, including ones that cannot be bought; used for previews and
     * prices.
     */
    private Hashtable priceList = new Hashtable();
    private Hashtable itemImages;
    /**
     * Item previewed behind the item menu; render draws it only while the item menu is current.
     */
    private Object pendingItem = null;
    /**
     * Hashtables read from the bank reply, each holding "gold", "price", "key" and "url" entries.
     */
    private Vector bankOffers;
    /**
     * Extra data returned by the shop command, loaded into the bought item or quest series when
     * the acknowledgement succeeds; set to null for artefact purchases, which skip the shop
     * command.
     */
    private byte[] pendingData;
    private Monster2 monster;
    private Hashtable itemTypeNames;

    /**
     * Every instance starts in freeMode.
     */
    public MerchantScreen(Graphics g) {
        super(g);
        freeMode = true;
    }

    /**
     * Unregisters the merchant list handler so a late reply no longer reaches this screen once it
     * is left.
     */
    public final Attributes exit() {
        ((MonsterScreen) attributes).gameData.removeHandler(merchantRequest);
        return super.exit();
    }

    /**
     * Keys stay blocked through menuPending until update sees the merchant list, which also calls
     * showPopup(null) in place of the intro popup shown here.
     */
    public final void enter(Attributes a) {
        super.enter(a);
        monster = ((MonsterScreen) a).game.monster;
        alleyMenu = null;
        menuPending = true;

        // Created fresh on each visit, so menus from an earlier visit cannot be reached with the
        // back key.
        menuStack = new Stack();
        optionCodes = new Hashtable();
        optionCodes.put("Waffenkauf", "1");
        optionCodes.put("Rüstungskauf", "2");
        optionCodes.put("Artefaktkauf", "3");
        optionCodes.put("Monsterverwaltung", "4");
        optionCodes.put("Questreihen", "5");
        // Labels that drawWeaponInfo shows for a weapon's description value.
        itemTypeNames = new Hashtable();
        itemTypeNames.put("STRWAFFE","STR-Weapon");
        itemTypeNames.put("PSIWAFFE","PSI-Weapon");
        itemTypeNames.put("DEXWAFFE","DEX-Weapon");
        
        // show popup
        final InfoDialogScreen info = new InfoDialogScreen(this, graphics);
        info.getView().addLine(0, "Merchant");
        info.getView()
                .addWrappedText(
                        1,
                        "You turn into a dark back alley. You have been told to find the best merchants here...  ",
                        screenWidth);
        info.startTimer(16000);

        info.setListener(this);
        showPopup(info);

        // get a list of merchants
        ((MonsterScreen) a).gameData.setState((byte) 25);
        // The state byte is set before the DealerHandler is registered; update later picks up the
        // merchant list from it.
        merchantRequest = new DealerHandler((MonsterScreen) a);
        ((MonsterScreen) attributes).gameData.addHandler(merchantRequest);

        buildDialogFrame();

    }

    /**
     * Used after leaving an item list or finishing a purchase, where the shop frame drawn by
     * drawShopFrame has to give way to the normal dialog frame.
     */
    private void resetView() {
        setBackground(0, 0, 0);
        buildDialogFrame();
    }

    /**
     * Linear search of the merchant list by dealer id; returns null when no dealer matches.
     */
    private Dealer findMerchant(int number) {
        final Enumeration enu = merchants.elements();
        while (enu.hasMoreElements()) {
            final Dealer m = (Dealer) enu.nextElement();
            if (m.getId() == number) {
                return m;
            }
        }
        return null;
    }

    /**
     * Dispatches the key to whichever menu is current; returns false only for keys swallowed while
     * a reply is pending.
     */
    public final boolean onKeyPress(int key) {
        // Key 2 still passes while a reply is pending, so the player can always leave.
        if (menuPending && key != 2) {
            // wait for selection to be shown...
            // user pressed key too soon
            return false;
        }

        if (isCurrent(alleyMenu)) {
            // select a merchant class
            alleyMenu.handleKey(key);
            // Key 2 in the alley sends "EXIT", which leaves the screen.
            if (key == 2) {
                setMessage("EXIT");
            }
            // Keys 5 and 8 confirm the selection in every menu on this screen.
            if (key == 5 || key == 8) {
                // The Bank is recognised by its display name; every other entry is a merchant
                // whose order field holds the dealer id.
                if (!alleyMenu.getSelected().name.equals("Bank")) {
                    // a merchant counter
                    final Dealer dealer = findMerchant(alleyMenu.getSelected().order);

                    // The counter entries follow the dealer's option flags: 2 adds the dungeon
                    // (monster) counter, 8 quests, 4 weapons, 1 armour and 16 artefacts. Each
                    // icon's note later selects the shop request code and how the bought item is
                    // handled.
                    counterMenu = new GraphicalMenu(graphics, "Counter");
                    if (dealer.hasOption(2)) {
                        counterMenu.addItem(new GameIcon("/icons/spielerdetails.png",
                                "Dungeon", "", "Monsterverwaltung"));
                    }
                    if (dealer.hasOption(8)) {
                        counterMenu.addItem(new GameIcon("/icons/quest.png",
                                "Buy Quests", "", "Questreihen"));
                    }
                    if (dealer.hasOption(4)) {
                        counterMenu.addItem(new GameIcon("/icons/waffen.png",
                                "Buy Weapons", "", "Waffenkauf"));
                    }
                    if (dealer.hasOption(1)) {
                        counterMenu.addItem(new GameIcon("/icons/ruestungen.png",
                                "Buy Armour", "", "Rüstungskauf"));
                    }
                    if (dealer.hasOption(16)) {
                        counterMenu.addItem(new GameIcon("/icons/icon_artefakt1.png",
                                "Buy Artefacts", "", "Artefaktkauf"));
                    }
                    // pushMenu keeps the alley on the stack so that key 2 returns to it.
                    pushMenu(counterMenu);
                } else {
                    if(freeMode) {
                        InfoDialogScreen popUp = new InfoDialogScreen(this,graphics);
                        popUp.getView().addWrappedText(0, "Please visit gold-shop.example to get more Gold!",screenWidth);
                        popUp.startTimer(16000);
                        showPopup(popUp);
                    }
                    else {
                        openBank();
                    }
                }
            }
        } else if (isCurrent(counterMenu)) {
            // select an article
            counterMenu.handleKey(key);

            if (key == 2) {
                popMenu();
                // Leaving a counter refreshes the alley subtitle, since purchases or bank charges
                // may have changed the gold.
                alleyMenu.setSubtitle("Account:" + gold + " Gold");
                return true;
            }
            if (key == 5 || key == 8) {
                // Of all counter menus, only the bank menu has a "back" entry.
                if (counterMenu.getSelected().name.equals("back")) {
                    popMenu();
                    return true;
                }
                // Each shop entry calls openShop for the dealer chosen in the alley, with the
                // request code for its category, and keeps keys blocked until update receives the
                // item list.
                menuPending = true;
                if (counterMenu.getSelected().note.equals("Monsterverwaltung")) {
                    openShop(alleyMenu.getSelected().order, 25);

                } else if (counterMenu.getSelected().note.equals("Waffenkauf")) {
                    menuPending = true;
                    openShop(alleyMenu.getSelected().order, 20);
                } else if (counterMenu.getSelected().note.equals("Rüstungskauf")) {
                    menuPending = true;
                    openShop(alleyMenu.getSelected().order, 21);
                } else if (counterMenu.getSelected().note.equals("Artefaktkauf")) {
                    menuPending = true;
                    openShop(alleyMenu.getSelected().order, 22);
                } else if (counterMenu.getSelected().note.equals("Questreihen")) {
                    menuPending = true;
                    openShop(alleyMenu.getSelected().order, 27);
                } else {
                    // Any other note is a bank offer's gold amount. The matching offer's price
                    // goes into the SMS confirmation popup, whose "Bank" answer comes back in
                    // handleData. Example: note "500" finds the offer whose "gold" is 500.
                    menuPending = false;
                    showPaymentConfirm(new YesNoDialogScreen(graphics, this, "Bank"),
                            (String) findBankOffer(counterMenu.getSelected().note).get("price"));
                }
            }
        } else if (isCurrent(itemMenu)) {
            // select an item
            itemMenu.handleKey(key);
            // Moving the selection updates the preview item and redraws the panel for the current
            // category.
            if (key == 1 || key == 6) {
                pendingItem = priceList.get(itemMenu.getSelected().note);
                drawItemPanel(counterMenu.getSelected().note);
            } else if (key == 5 || key == 8) {
                // The selected item from the full list; it can be bought only if it is also
                // present in shopItems.
                Persistable pob = (Persistable) priceList.get(itemMenu.getSelected().note);

                if (shopItems.containsKey(itemMenu.getSelected().note)) {
                    // first handling of shop item (clear confirmation)
                    final YesNoDialogScreen popupScreen = new YesNoDialogScreen(this.graphics,
                            this, "Shopitem kaufen");
                    
                    // An unaffordable item opens an info popup instead of the confirmation; the
                    // popMenu below still runs in this case.
                    if(pob.getPrice() > gold) {
                        startBargain("info","Not enough gold", "You can not afford this item! Please visit the bank and recharge some gold.");
                    } else {
                        // open big dialog
                        if (counterMenu.getSelected().note.equals("Monsterverwaltung")) {
                            // Buying a monster replaces the current one, so this confirmation
                            // carries that warning.
                            showConfirm(popupScreen,"Do you really want to buy the monster "
                                            + pob.getName() + " for the price of "
                                            + pob.getPrice() + " gold?",
                                    "Your current monster will be -deleted-!");
                        } else if (counterMenu.getSelected().note.equals("Questreihen")) {
                            showConfirm(
                                    popupScreen,
                                    "In return for his services the traveller wants some gold.",
                                    "Only "
                                            + pob.getPrice()
                                            + " gold will make him reveal his knowledge: "
                                            + pob.getName()
                                            + " He points out that your current quest will be replaced!");
                        } else {
                            
                            // do an abstract check
                            boolean canBuy = true;
                            // For weapons, armour and artefacts, a failed compatibility check only
                            // adds a warning text. Reaching the carry limit stops the purchase
                            // with an info popup instead.
                            String warning = null;
                            
                            if(counterMenu.getSelected().note.equals("Artefaktkauf")) {
                                final Artifact artifact = ((Artifact) pob);
                                // Warns only when the artefact level exceeds both the worn
                                // armour's rank and the worn weapon's requirement. Level 5 against
                                // rank 3 and requirement 4 warns; level 4 against requirement 4
                                // does not.
                                if (artifact.getLevel() > monster.getArmor().getRank()
                                        && artifact.getLevel() > monster.getWeapon().getRequirement()) {
                                    warning = "The artefact can not be applied to your worn armour nor to your worn weapon.    ";
                                }
                                // limit artefact limit too
                                if(monster.abilities.size() >= 20) {
                                    startBargain("info","Too many artefacts", "Your monster can not wear more than 20 artefacts.");
                                    canBuy = false;
                                }
                            } else if(counterMenu.getSelected().note.equals("Waffenkauf")) {
                                final Weapon weapon = ((Weapon) pob);
                                // The new weapon's level plus the worn armour's level must not
                                // exceed the monster level. Monster level 10, armour 6 and weapon
                                // 5 gives 11 > 10, so the warning is set.
                                if(monster.getLevel() < monster.getArmor().getLevel() + weapon.getLevel()) {
                                    warning = "This weapon can not be applied in combination with your worn armour.    ";
                                }
                                // limit weapon limit too
                                if(monster.weapons.size() >= 3) {
                                    startBargain("info","Too many weapons", "Your monster can not wear more than 3 weapons.");
                                    canBuy = false;
                                }
                            } else if(counterMenu.getSelected().note.equals("Rüstungskauf")) {
                                final Monster armour = ((Monster) pob);
                                if(monster.getLevel() < monster.getWeapon().getLevel() + armour.getLevel()) {
                                    warning = "This armour can not be applied in combination with your worn weapon.    ";
                                }
                                if(monster.armors.size() >= 3) {
                                    startBargain("info","Too many armours", "Your monster can not wear more than 3 armours.");
                                    canBuy = false;
                                }
                            }
                            
                            if(canBuy)
                                // else buying is possible (even if not recommended)
                                showConfirm(popupScreen, "Do you really want to buy the item "
                                            + pob.getName() + " paying for it with "
                                            + pob.getPrice() + " gold?", warning);
                            
                        }
                    }
                    // Returns to the counter menu while the popup is open; the "Shopitem kaufen"
                    // answer then continues in handleData.
                    popMenu();
                } else {
                    // Items that are not for sale are refused. With too little gold the "info"
                    // popup pops a menu when closed; otherwise the "donothing" popup leaves the
                    // menus as they are.
                    if(pob.getPrice() > gold)
                        startBargain("info", "The merchant says no.",
                            "You can not afford this item! Please visit the bank and recharge some gold.");
                    else
                        startBargain("donothing", "The merchant says no.",
                            "You do not have enough experience!");
                }
            } else if (key == 2) {
                // Back from an item list restores the counter menu and the normal frame.
                popMenu();
                resetView();
            }
        }
        return true;
    }

    /**
     * On an empty stack the current menu stays as it is.
     */
    private void popMenu() {
        if (menuStack.size() > 0) {
            currentMenu = (GraphicalMenu) menuStack.pop();
        }
    }

    /**
     * When no menu is current yet, as on the first push of the alley, nothing goes onto the stack.
     */
    private void pushMenu(final GraphicalMenu pushMe) {
        if (currentMenu != null) {
            menuStack.push(currentMenu);
        }
        currentMenu = pushMe;
    }

    /**
     * Returns false whenever no menu is current, so a null argument never matches.
     */
    private boolean isCurrent(final GraphicalMenu menu) {
        if (currentMenu != menu || currentMenu == null) {
            return false;
        }
        return true;
    }

    /**
     * The bank reply is picked up in update, which then builds the offer menu or reports that the
     * bank is closed.
     */
    private void openBank() {
        bankRequest = new BankHandler((MonsterScreen) attributes);
        bankRequest.requestBankInfo();
        ((MonsterScreen) attributes).gameData.addHandler(bankRequest);
        menuPending = true;
    }

    /**
     * amount is the offer's "price" string; the gold quantity shown comes from the selected
     * counter entry's note.
     */
    private void showPaymentConfirm(final YesNoDialogScreen info,
            final String amount) {
        info.getView().addLine(0, "Confirmation SMS-Payment!");
        info.getView().addLine(0, "");
        info.getView()
                .addWrappedText(
                        1,
                        "for "
                                + amount
                                + " Pound/SMS you will get "
                                + counterMenu.getSelected().note
                                + " gold.", screenWidth);
        info.getView().addLine(0, "");
        info
                .getView()
                .addWrappedText(
                        1,
                        "Do you really want to give money for gold and send -one- SMS now?",
                        screenWidth);
        showPopup(info);
    }

    /**
     * A null attention skips the warning block.
     */
    private void showConfirm(final YesNoDialogScreen info, final String text,
            final String attention) {
        info.getView().addLine(0, "Confirmation!");
        info.getView().addLine(0, " ");
        info.getView().addWrappedText(1, text, screenWidth);
        info.getView().addLine(0, " ");
        if (attention != null) {
            info.getView().addWrappedText(1, "Attention!", screenWidth);
            info.getView().addWrappedText(1, attention, screenWidth);
        }
        showPopup(info);
    }

    /**
     * Sends the confirmation of a purchase to the server.
     * 
     * @param itemName the selected item
     * @param category the shop category
     */
    private void confirmPurchase(final String itemName, final String category) {
        transactionRequest = new AcknowledgeHandler((MonsterScreen) attributes);
        ((MonsterScreen) attributes).gameData.addHandler(transactionRequest);
        // category must be a key of optionCodes; its value is parsed to the byte sent with the
        // confirmation, e.g. "Artefaktkauf" gives 3.
        transactionRequest.sendBuyAck(Byte.parseByte((String) optionCodes.get(category)),
                itemName, monster.getName());
    }

    /**
     * When the "Low Traffic (kB)" setting equals "true", the request asks for the small variant of
     * the item list; update watches shopRequest for the reply.
     */
    private void openShop(final int merchantId, final int op) {
        boolean small = false;
        if (((MonsterScreen) attributes).game.settings.get("Low Traffic (kB)").equals(
                "true")) {
            small = true;
        }
        shopRequest = new ShopItemHandler((MonsterScreen) attributes);
        shopRequest.sendRequest(merchantId, op, small);
        ((MonsterScreen) attributes).gameData.addHandler(shopRequest);
    }

    /**
     * Send an SMS to a target. This is used for payment.
     * 
     * @param sms the message text
     * @param target the connection URL
     * @throws InterruptedIOException
     * @throws IOException
     */
    private static void sendSms(String sms, final String target)
            throws InterruptedIOException, IOException {
        // A null text is replaced by a fixed default before sending.
        if (sms == null) {
            sms = "MM leer";
        }
        System.out.println("sende: " + sms + " an " + target);
        // The offer's URL must open a MessageConnection; any other connection type makes the cast
        // throw ClassCastException, which the caller catches with the send errors.
        final MessageConnection smsconnection = (MessageConnection) Connector
                .open(target);
        // prepare message and send it
        final TextMessage txtmessage = (TextMessage) smsconnection
                .newMessage(MessageConnection.TEXT_MESSAGE);
        txtmessage.setPayloadText(sms);
        smsconnection.send(txtmessage);
        smsconnection.close();
    }

    /**
     * Order matters: the preview is drawn under the item menu, the waiting indicator over the
     * menus, and super.render comes last.
     */
    public final void render() {
        drawBackground();
        if (pendingItem != null && isCurrent(itemMenu)) {
            drawSelectedItem();
        }
        if (isCurrent(alleyMenu)) {
            alleyMenu.paint();
        }
        if (isCurrent(counterMenu)) {
            counterMenu.paint();
        }
        if (isCurrent(itemMenu)) {
            itemMenu.paint();
        }

        if (menuPending) {
            drawWaiting();
        }
        super.render();
    }

    /**
     * Casts pendingItem according to the counter note, so pendingItem must come from that same
     * counter's item list.
     */
    private void drawSelectedItem() {
        if (counterMenu.getSelected().note.equals("Waffenkauf")) {
            drawWeaponInfo((Weapon) pendingItem);
        } else if (counterMenu.getSelected().note.equals("Rüstungskauf")) {
            drawArmourInfo((Monster) pendingItem);
        } else if (counterMenu.getSelected().note.equals("Artefaktkauf")) {
            drawArtefactInfo((Artifact) pendingItem);
        } else if (counterMenu.getSelected().note.equals("Monsterverwaltung")) {
            drawMonsterInfo((Monster2) pendingItem);
        } else if (counterMenu.getSelected().note.equals("Questreihen")) {
            drawQuestInfo((QuestSeries) pendingItem);
        }
    }

    /**
     * On a 240x320 screen y = (160 - 160) + 48 = 48 and x = 30, so the quest name wraps from x 53
     * within 126 pixels.
     */
    private void drawQuestInfo(final QuestSeries quest) {
        final int y = (screenHeight / 2 - 160) + 30 + 18;
        final int x = (screenWidth / 2 - 120) + 30;

        font.drawWrapped(graphics, quest.questName,
                x + 23, y, Graphics.LEFT, 126);
    }

    /**
     * Rows step by the font height plus one; rows 2 and 5 stay blank as spacing.
     */
    private void drawMonsterInfo(final Monster2 m) {
        final int y = (screenHeight / 2 - 160) + 30 + 18;
        final int x = (screenWidth / 2 - 120) + 30;
        final int h = font.getHeight() + 1;

        font.drawString(graphics, m.getName(), x + 23, y
                + 0                * h, Graphics.LEFT);
        font.drawString(graphics, m.getPrice() + " Gold", x + 23, y
                + 1                * h, Graphics.LEFT);

        font.drawString(graphics, "Health (Level): " + m.getHealth() + "(" + m.getLevel() + ")",
                x + 23, y
                        + 3                        * h, Graphics.LEFT);
        font.drawString(graphics, "STR/DEX/PSI: " + m.getStrength() + "/" + m.getDexterity() + "/"
                + m.getPsi(), x + 23, y
                + 4                * h, Graphics.LEFT);
        font.drawString(graphics, "Weapon: " + m.getWeapon().name, x + 23, y
                + 6                * h, Graphics.LEFT);

    }

    /**
     * Coordinates are relative to the centred 240x320 frame: on that screen x = 30 and y = 30, and
     * the level is centred at (227, 12).
     */
    private void drawArtefactInfo(final Artifact artefact) {
        final int y = ((screenHeight / 2) - 160) + 30;
        final int x = ((screenWidth / 2) - 120) + 30;

        // Active artefacts show their uses, with " Round" for exactly one use and " CR" otherwise;
        // for example, 3 uses prints "Active artefact, 3 CR".
        if (artefact.active) {
            font.drawString(graphics,
                    "Active artefact, " + (new Integer(artefact.getUses())).toString()
                    + (artefact.getUses() == 1 ? " Round" : " CR"),
                    x + 23, y
                    + 18, Graphics.LEFT);
        } else {
            font.drawString(graphics, "Passive artefact",
                    x + 23, y
                    + 18, Graphics.LEFT);
        }
        font.drawString(graphics, "Cost: " + artefact.getPrice() + " Gold",
                x + 23, y
                + 30, Graphics.LEFT);
        font.drawWrapped(graphics, artefact.getDescription(),
                x + 23, y
                + 42, Graphics.LEFT, 126);

        font.drawString(graphics, "" + artefact.getLevel(), x
                + 197, y
                - 18, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Positions match the stats artwork drawn by drawShopFrame. On 240x320 the name sits at (53,
     * 38), strength and agility are centred at (70, 99) and (98, 99), and the image is at (130,
     * 84).
     */
    private void drawArmourInfo(final Monster armour) {
        final int y = (screenHeight / 2 - 160) + 30;
        final int x = (screenWidth / 2 - 120) + 30;

        font.drawString(graphics, armour.name, x + 23, y
                + 18 - 10, Graphics.LEFT);
        font.drawString(graphics, "" + armour.getPrice() + " Gold", x + 23, y
                + 30 - 10, Graphics.LEFT);
        font.drawString(graphics, "" + armour.getLevel(), x + 193, y
                - 13, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, "" + armour.getStrength(), x + 40, y
                + 69, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, "" + armour.getAgility(), x + 68, y
                + 69, Graphics.HCENTER | Graphics.VCENTER);
        // The image comes from itemImages, filled by loadArmourImages and keyed by item name.
        graphics.drawImage((Image) itemImages.get(armour.name), x + 100, y
                + 54, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawLevelBars(graphics, armour.getRank());
    }

    /**
     * Same layout as drawArmourInfo, with range and accuracy in the two stat slots and the weapon
     * type label in front of the price.
     */
    private void drawWeaponInfo(final Weapon weapon) {
        final int y = (screenHeight / 2) - 160 + 30;
        final int x = (screenWidth / 2) - 120 + 30;

        font.drawString(graphics, weapon.name, x + 23, y
                + 18 - 10, Graphics.LEFT);
        font.drawString(graphics, "" + itemTypeNames.get(weapon.description)+" - "+weapon.getPrice() + " Gold", x + 23, y
                + 30 - 10, Graphics.LEFT);
        font.drawString(graphics, "" + weapon.getLevel(), x + 193, y
                - 13, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, "" + weapon.getRange(), x + 40, y
                + 69, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(graphics, "" + weapon.getAccuracy(), x + 68, y
                + 69, Graphics.HCENTER | Graphics.VCENTER);

        graphics.drawImage((Image) itemImages.get(weapon.name), x + 100, y
                + 54, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawLevelBars(graphics, weapon.getRequirement());
    }

    /**
     * Handles at most one finished request per call. The else-if order gives priority to the
     * merchant list, then request failures, the shop item list, the shop payload, the shop error,
     * the transaction and finally the bank reply.
     */
    public final void update() {
        if (!loginFailed) {
            showLoginFailure(this);
        }

        if (merchantRequest != null && merchantRequest.isLoaded()) {
            ((MonsterScreen) attributes).gameData.removeHandler(merchantRequest);
            // Each dealer becomes an alley icon: its order is the dealer id that findMerchant
            // reads back, and its description is getTypeName of the dealer's amount.
            alleyMenu = new GraphicalMenu(graphics, "Back Alley");
            gold = merchantRequest.getGold();
            merchants = merchantRequest.getDealers();
            final Enumeration enu = merchants.elements();
            while (enu.hasMoreElements()) {
                final Dealer m = (Dealer) enu.nextElement();
                final GameIcon icon = new GameIcon(m.getId(), m
                        .getName());
                icon.description = getTypeName(m.amount);
                if (m.getName().equals("Bank")) {
                    icon.loadImage("/icons/bank.png");
                } else {
                    icon.loadImage("/icons/haendler.png");
                }
                alleyMenu.addItem(icon);
            }
            pushMenu(alleyMenu);
            alleyMenu.setSubtitle("Account:" + gold + " Gold");
            showPopup(null);
            merchantRequest = null;
            menuPending = false;
        } else if (merchantRequest != null && merchantRequest.connectFailed || bankRequest != null
                && bankRequest.failed) {
            ((MonsterScreen) attributes).gameData.removeHandler(merchantRequest);
            ((MonsterScreen) attributes).gameData.removeHandler(bankRequest);
            // A failed merchant list or bank request removes and clears both handlers, then shows
            // the no-merchant popup.
            bankRequest = null;
            merchantRequest = null;
            showNoMerchant();
        } else if (null != shopRequest && shopRequest.isLoaded()) {
            ((MonsterScreen) attributes).gameData.removeHandler(shopRequest);
            // valid conversation established
            if (!buildItemMenu(shopRequest.readItems(counterMenu
                    .getSelected().note))) {
                // An empty item list for the current counter's category reports that nothing is of
                // interest and pops back to the counter.
                startBargain("info", "Bargain", "The merchant has nothing of interest.");
                popMenu();                
            } else {
                // The item menu must be current before loadShop runs, because loadShop reads the
                // menu's selection for the first preview.
                pushMenu(itemMenu);
                
                loadShop();
                if (counterMenu.getSelected().note.equals("Waffenkauf")) {
                    loadWeaponImages();
                    drawShopFrame("Waffenkauf");
                } else if (counterMenu.getSelected().note.equals("Rüstungskauf")) {
                    loadArmourImages();
                    drawShopFrame("Rüstungskauf");
                } else if (counterMenu.getSelected().note.equals("Artefaktkauf")) {
                    drawShopFrame("Artefaktkauf");
                }
                
            }
            shopRequest = null;
            menuPending = false;
        } else if (null != shopRequest && null != shopRequest.getPayload()) {
            ((MonsterScreen) attributes).gameData.removeHandler(shopRequest);
            // confirm the purchase
            pendingData = shopRequest.getPayload();
            // A payload means the shop command from sendPurchase has answered; the purchase is
            // then acknowledged with the item and category that are still selected.
            confirmPurchase(itemMenu.getSelected().note, counterMenu
                    .getSelected().note);
            shopRequest = null;
        } else if (null != shopRequest && shopRequest.error) {
            ((MonsterScreen) attributes).gameData.removeHandler(shopRequest);
            shopRequest = null;
            showNoMerchant();
        } else if (null != transactionRequest && transactionRequest.isDone()) {
            ((MonsterScreen) attributes).gameData.removeHandler(transactionRequest);
            handleTransaction(transactionRequest);
            transactionRequest = null;
            
            menuPending = false;
            // After the acknowledgement the counter menu is pushed again, so the player lands back
            // on the counter.
            pushMenu(counterMenu);
        } else if (null != bankRequest && bankRequest.isLoaded()) {
            ((MonsterScreen) attributes).gameData.removeHandler(bankRequest);
            // An empty offer list leaves counterMenu as it was and sends the player back to the
            // alley with a closed-bank notice.
            bankOffers = bankRequest.getBankInfos();
            if (!showBankMenu()) {
                startBargain("info", "Bank", "The bank is closed.");
                pushMenu(alleyMenu);
            }
            bankRequest = null;
            menuPending = false;
        }
        super.update();
    }
     
    /**
     * Maps a dealer's amount value to the label shown under its alley icon; 8 and any unlisted
     * value give an empty label.
     */
    private static String getTypeName(final int type){
    	switch(type){
    	case 1:
    		return "Dexterity";
    	case 2:
    		return "Psi";
    	case 3:
    		return "Strength";
    	case 4:
    		return "Honor";
    	case 5:
    		return "Quests";
    	case 6:
    		return "Quest Reward";
    	case 7:
    		return "Monsters Dungeon";
    	case 8:
    		return "";
    	}
    	
    	return "";
    }
    

    /**
     * Replaces counterMenu with one entry per offer plus "back"; each entry's note is the offer's
     * gold amount as a string. An offer with gold 500 gives the entry "500 charge gold" with note
     * "500". With no offers it returns false before touching counterMenu.
     */
    private boolean showBankMenu() {
        final Enumeration enu = bankOffers.elements();
        if (bankOffers.size() > 0) {
            counterMenu = new GraphicalMenu(graphics, "bank deposit");
        } else {
            return false;
        }
        while (enu.hasMoreElements()) {
            final Hashtable offerHashtable = (Hashtable) enu.nextElement();
            int value = (Integer) offerHashtable.get("gold");
            GameIcon icon;
            icon = new GameIcon("/icons/bank.png", value + " charge gold","");
            icon.note = "" + value;
            counterMenu.addItem(icon);
        }
        counterMenu.addItem(new GameIcon("/icons/zurueck.png","back",""));
        pushMenu(counterMenu);
        return true;
    }

    /**
     * Must run after shopRequest has loaded and after itemMenu has been built.
     */
    private void loadShop() {
        shopItems = shopRequest.getAvailableItems();
        priceList = shopRequest.getItemsByKey();
        pendingItem = priceList.get(itemMenu.getSelected().note);
    }

    /**
     * Builds each armour's image from its sprite; items missing from shopItems are converted to
     * grayscale. An image that fails to load is skipped and gets no entry.
     */
    private void loadArmourImages() {
        System.out.println("create ShopImageCash");
        itemImages = new Hashtable();
        Image im;

        Enumeration enu = priceList.elements();
        while (enu.hasMoreElements()) {
            final Monster m = (Monster) enu.nextElement();
            try {
                im = Image.createImage(new ByteArrayInputStream(m.getSprite(new IconResource(m.attackName))));
                if (!shopItems.containsKey(m.name)) {
                    im = GraphicsUtil.toGrayscale(im);
                }
                itemImages.put(m.name, im);
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same as loadArmourImages, but for weapons, using the image resource named by each weapon's
     * description.
     */
    private void loadWeaponImages() {
        System.out.println("create ShopImageCash");
        itemImages = new Hashtable();
        Image im;

        Enumeration enu = priceList.elements();
        while (enu.hasMoreElements()) {
            final Weapon w = (Weapon) enu.nextElement();
            try {
                im = Image.createImage(new ByteArrayInputStream(w.getImage(new IconResource(w.description))));
                if (!shopItems.containsKey(w.name)) {
                    im = GraphicsUtil.toGrayscale(im);
                }
                itemImages.put(w.name, im);
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * ackResult 2 finishes a bank charge and 1 a purchase. Any other value, or a purchase whose
     * item name is not found in shopItems, ends in the refusal popup at the bottom.
     */
    private void handleTransaction(final AcknowledgeHandler ack) {
        String message = "";
        if (ack.ackResult == 2) {
            // SMS gold payment
            gold += Integer.parseInt(counterMenu.getSelected().note);
            // The gold field has already been raised by the note's amount before the SMS is tried.
            // The local gold declared below shadows the field and only goes into the SMS text; for
            // example, note "500" sends "<key> <monster name> 500".
            final Hashtable offer = findBankOffer(counterMenu.getSelected().note);
            final String key = (String) offer.get("key");
            final String target = (String) offer.get("url");
            final int gold = ((Integer) offer.get("gold")).intValue();
            try {
                sendSms(key + " " + monster.getName() + " " + gold,
                        target);
                startBargain("info", "Bargain", "The banker hands over your gold wishing you good business.");
            } catch (Exception e) {
                startBargain("info", "Error!", "The SMS could not be sent.");
            }
            return;
        } else if (ack.ackResult == 1) {
            final Enumeration enu = shopItems.elements();
            while (enu.hasMoreElements()) {
                final Persistable item = (Persistable) enu.nextElement();
                // Matched by name against the item still selected in the item menu.
                if (item.getName().equals(itemMenu.getSelected().note)) {
                    // A bought monster replaces the game's monster, takes the player's name and
                    // loads the payload; saveExtra and then save persist it.
                    if (item instanceof Monster2) {
                        ((MonsterScreen) attributes).game.monster = (Monster2) item;
                        ((MonsterScreen) attributes).game.monster
                                .setName(((MonsterScreen) attributes).game.playerName);
                        ((MonsterScreen) attributes).game.monster
                                .loadFrom(pendingData);
                        ((MonsterScreen) attributes).game.saveExtra();
                        pendingData = null;

                        ((MonsterScreen) attributes).game.save();
                    } else if (item instanceof QuestSeries) {
                        // A quest series is built from the payload; a read failure shows an error
                        // and returns before any gold is deducted.
                        try {
                            ((MonsterScreen) attributes).game
                                    .setQuestSeries(new QuestSeries(pendingData));
                            ((MonsterScreen) attributes).game.save();
                            ((MonsterScreen) attributes).connection
                                    .addConnector(new BotConnector(
                                    ((MonsterScreen) attributes).game.getTutorial()));
                        } catch (final IOException ex) {
                            MonsterMidlet.showError("Konnte die Questreihe nicht laden! Hilfe auf www.game-help.example",true);
                            return;
                        }
                    } else {
                        if (pendingData != null) {
                            item.loadFrom(pendingData);
                        }
                        monster.addItem(item);

                        ((MonsterScreen) attributes).game
                                .save();
                    }
                    // Gold is deducted only after the item has been applied.
                    gold -= item.getPrice();
                    // Replacing the monster marks the game state as not ready and leaves the
                    // screen.
                    if (item instanceof Monster2) {
                        GameState.ready=false;
                        setMessage("EXIT");
                    }
                    if (item instanceof Weapon || item instanceof Monster
                            || item instanceof Artifact) {
                        message = "\nHe points out that you should attach the item before you can use it. ";
                    }
                    // Checked after the general case, so artefacts get the more specific hint.
                    if (item instanceof Artifact) {
                        message = "\nHe points out that you should apply the artefact to a weapon or armour before you can use it. ";
                    }
                    startBargain("info", "Bargain",
                            "The merchant takes a bow and whishes you well while showing you the way out. "
                                    + message);

                    resetView();
                    return;
                }
            }
        }
        startBargain("info", "Bargain", "For some reason this merchant does not want to talk to you.");
    }

    /**
     * Compares each offer's gold with the parsed amount and returns null when none matches; a
     * non-numeric amount throws NumberFormatException as soon as an offer is examined.
     */
    private Hashtable findBankOffer(final String amount) {
        final Enumeration enu = bankOffers.elements();
        while (enu.hasMoreElements()) {
            final Hashtable offer = (Hashtable) enu.nextElement();
            final int num = Integer.parseInt(amount);
            if (((Integer) offer.get("gold")).intValue() == num) {
                return offer;
            }
        }
        return null;
    }

    /**
     * backTo becomes the popup's id, which handleData receives: "info" pops a menu when closed,
     * while other ids only redraw the frame.
     */
    private void startBargain(final String backTo, final String title,
            final String message) {
        final InfoDialogScreen info = new InfoDialogScreen(this, graphics, backTo);
        info.getView().addLine(0, title);
        info.getView().addWrappedText(1, message, screenWidth);
        info.getView().addLine(0, " - Press key -");

        info.setListener(this);
        showPopup(info);
    }

    /**
     * rows is a Vector of Vectors of items. Unaffordable items get the no-money icon first.
     * Artefacts get a level icon when they are in the available list, and the level-0 icon
     * otherwise. Any other item gets the yes icon in the first row and the no icon in later rows.
     * For example, with 100 gold a 150-gold item gets bankNo whatever its row.
     */
    private boolean buildItemMenu(final Vector rows) {
        itemMenu = new GraphicalMenu(graphics, counterMenu
                .getSelected().name, screenHeight/2);

        final Hashtable artefacts = shopRequest.getAvailableItems();

        final Enumeration reihen = rows.elements();
        String yesIcon = "/icons/yes.png";
        String noIcon = "/icons/no.png";
        boolean first = true;
        while (reihen.hasMoreElements()) {
            final Vector reihe = (Vector) reihen.nextElement();
            Persistable item;
            GameIcon icon;
            final Enumeration itemEnum = reihe.elements();
            while (itemEnum.hasMoreElements()) {
                item = (Persistable) itemEnum.nextElement();
                icon = new GameIcon(item.getName());
                icon.note = item.getName();
                if (item.getPrice() > gold) {
                    icon.loadImage("/icons/bankNo.png");
                } else if (item instanceof Artifact) {
                    if (artefacts.containsKey(item.getName())) {
                        icon.loadImage("/icons/icon_artefakt"
                                + ((Artifact) item).getLevel() + ".png");
                    } else {
                        icon.loadImage("/icons/icon_artefakt0.png");
                    }
                } else if (first) {
                    icon.loadImage(yesIcon);
                } else {
                    icon.loadImage(noIcon);
                }
                itemMenu.addItem(icon);
            }
            first = false;
        }
        // With no items, itemMenu becomes null, and false tells update to report that nothing is
        // of interest.
        if (itemMenu.items.size() <= 0) {
            itemMenu = null;
            return false;
        }
        return true;
    }

    /**
     * The panel is 176x220, centred in the clip: for a 240x320 clip it starts at (32, 50). The
     * top-right corner ornament is drawn only for weapons and armour.
     */
    private void drawItemPanel(final String type) {
        try {
            final int sw = graphics.getClipWidth();
            final int sh = graphics.getClipHeight();

            final int eckeH = 24;
            final int zusatziconX = (sw / 2) + 28;
            final int zusatziconY = (sh / 2) - 42;

            /*
             * 1. frame
             */
            Image screenRam = Image.createImage("/screen/muster.png");
            GraphicsUtil.tileImageInRect(screenRam, graphics, sw/2-88, sh/2-110, 176, 220);

            /*
             * 2. texts/value
             */
            screenRam = Image.createImage("/screen/info.png");
            GraphicsUtil.drawFrame(screenRam, sw/2-88, sh/2-110, 176, 220, graphics);

            if (!type.equals("Artefaktkauf") && !type.equals("Monsterverwaltung") && !type.equals("Questreihen")) {
                final Image eckLeft = Image.createImage("/screen/ecke_or.png");
                graphics.drawImage(eckLeft, sw / 2 + 88, sh / 2
                        - 110, eckeH);
            }

            if (type.equals("Waffenkauf")) {
                /*
                 * 3. item icon
                 */
                screenRam = Image.createImage("/screen/frame_32x32.png");
                graphics.drawImage(screenRam, zusatziconX, zusatziconY,
                        Graphics.HCENTER | Graphics.VCENTER);
                screenRam = Image.createImage("/screen/waffewerte.png");
                graphics.drawImage(screenRam, sw / 2 - 68, sh / 2 - 69,
                        Graphics.TOP | Graphics.LEFT);
            } else if (type.equals("Rüstungskauf")) {
                /*
                 * 3. item icon
                 */
                screenRam = Image.createImage("/screen/frame_32x32.png");
                graphics.drawImage(screenRam, zusatziconX, zusatziconY,
                        Graphics.HCENTER | Graphics.VCENTER);
                screenRam = Image.createImage("/screen/ruestungwerte.png");
                graphics.drawImage(screenRam, sw / 2 - 68, sh / 2 - 72,
                        Graphics.TOP | Graphics.LEFT);
            }
        } catch (final IOException ex) {
            setMessage("error");
        }
    }

    /**
     * Composes the whole 240x320 frame into an offscreen image and hands it to setLogo, so these
     * coordinates are fixed rather than relative to the screen.
     */
    private void drawShopFrame(final String type) {
        setBackground(0, 0, 0);
        try {
            final int sw = 240;
            final int sh = 320;

            Image screenRamMini;

            // ram corners and ram borders
            Image screenRam = Image.createImage("/screen/ecke_ol_ur.png");
            Image screenRamTemp = Image.createImage(240, 320);
            Graphics gRam = screenRamTemp.getGraphics();
            GraphicsUtil.tileImage("/screen/muster.png", gRam);
            gRam.setColor(73, 64, 43); // base
            gRam.fillRect(0, 95, 4, 90); //left
            gRam.fillRect(236, 78, 4, 155); //right
            gRam.fillRect(125, 316, 55, 4); //bottom
            gRam.drawImage(screenRam, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Artefact frames use mirrored fight corners; the others draw the plain right corner
            // and the top-left image rotated 180 degrees at the bottom right.
            if (type.equals("Artefaktkauf")) {
                screenRamMini = Image
                        .createImage("/screen/fight_ecke_olor.png");
                gRam.drawRegion(screenRamMini, 0, 0, screenRamMini.getWidth(),
                        screenRamMini.getHeight(), Sprite.TRANS_MIRROR,
                        sw, 0, Graphics.TOP
                                | Graphics.RIGHT);

                screenRamMini = Image.createImage("/screen/fight_ecke_ulur.png");
                gRam.drawRegion(screenRamMini, 0, 0, screenRamMini.getWidth(),
                        screenRamMini.getHeight(), Sprite.TRANS_MIRROR,
                        sw, sh, Graphics.BOTTOM
                                | Graphics.RIGHT);
            } else {
                screenRamMini = Image.createImage("/screen/ecke_or.png");
                gRam.drawImage(screenRamMini, sw, 0, Graphics.RIGHT
                        | Graphics.TOP);

                gRam.drawRegion(screenRam, 0, 0, screenRam.getWidth(),
                        screenRam.getHeight(), Sprite.TRANS_ROT180,
                        sw, sh, Graphics.RIGHT | Graphics.BOTTOM);
            }
            gRam.drawImage(Image.createImage("/screen/ecke_ul.png"), 0, sh,
                    Graphics.LEFT | Graphics.BOTTOM);

            screenRamMini = Image.createImage("/screen/trenner_o.png");
            gRam.drawImage(screenRamMini, 96, 0, Graphics.TOP
                    | Graphics.HCENTER);

            // --------- sondermodule
            final Image frameRam;
            final int insetX = 52;
            if (type.equals("Waffenkauf")) {
                frameRam = Image.createImage("/screen/frame_32x32.png");
                gRam.drawImage(frameRam, 146, 98,
                        Graphics.HCENTER | Graphics.VCENTER);
                gRam.drawImage(Image.createImage("/screen/waffewerte.png"),
                        insetX, 71, Graphics.TOP
                                | Graphics.LEFT);
            } else if (type.equals("Rüstungskauf")) {
                frameRam = Image.createImage("/screen/frame_32x32.png");
                gRam.drawImage(frameRam, 146, 98,
                        Graphics.HCENTER | Graphics.VCENTER);
                gRam.drawImage(Image.createImage("/screen/ruestungwerte.png"),
                        insetX, 70, Graphics.TOP
                                | Graphics.LEFT);
            }
            // --------- sondermodule end

            setLogo(screenRamTemp);
        } catch (final IOException ex) {
            setMessage("error");
        }
    }

    /**
     * Called when a popup is closed.
     * 
     * @param response the user input of the popup
     */
    public final void handleData(final Hashtable response) {
        // Closing a popup with id "unidentified" by ok or cancel leaves the screen, and its
        // timeout shows the no-merchant popup; "WLD" marks notes as seen and exits the game.
        if (response.get("id").equals("unidentified")) {
            if (response.get("outcome").equals("cancel")
                    || response.get("outcome").equals("ok")) {
                setMessage("EXIT");
            }
            if (response.get("outcome").equals("timeout")) {
                showNoMerchant();
            }
        } else if (response.get("id").equals("WLD")) {
            ((MonsterScreen) attributes).game.markNotesSeen();
            setMessage("EXITGAME");
        } else if (response.get("id").equals("Bank")) {
            // On ok, the selected offer's gold amount, taken from the counter note, is charged.
            if (response.get("outcome").equals("ok")) {
                startBankCharge(Integer.parseInt(counterMenu
                        .getSelected().note));
            }
        } else if (response.get("id").equals("Shopitem kaufen")) {
            if (response.get("outcome").equals("ok")) {
                menuPending = true;
                // These categories first fetch the goods with a shop command, and update passes
                // that payload on to confirmPurchase. Artefacts skip that step and are
                // acknowledged directly, with no payload.
                if (counterMenu.getSelected().note.equals("Monsterverwaltung") || counterMenu.getSelected().note.equals("Rüstungskauf") || 
                        counterMenu.getSelected().note.equals("Waffenkauf") || counterMenu.getSelected().note.equals("Questreihen")) {
                    sendPurchase(itemMenu.getSelected().note, (Byte.parseByte((String) optionCodes.get(counterMenu.getSelected().note))));                        
                }
                else {
                    pendingData = null;
                    confirmPurchase(itemMenu.getSelected().note, counterMenu
                        .getSelected().note);
                }
            }
        } else if (response.get("id").equals("info")) {
            popMenu();
        }
        // Every popup response redraws the standard dialog frame.
        buildDialogFrame();
    }

    /**
     * update notices the reply once shopRequest.getPayload() is non-null or shopRequest.error is
     * set; the "mpd" popup shows in the meantime.
     */
    private void sendPurchase(final String itemName, final byte category) {
        shopRequest = new ShopItemHandler((MonsterScreen) attributes);
        ((MonsterScreen) attributes).gameData.addHandler(shopRequest);
        shopRequest.sendCommand(itemName, category);

        // show gui
        final InfoDialogScreen info = new InfoDialogScreen(this, graphics, "mpd");
        info.getView().addLine(0, "Your goods are being transfered.");
        info.getView().addWrappedText(1, "This might take a minute...", screenWidth);
        info.setListener(this);
        showPopup(info);
    }

    /**
     * Start a bank charge process. At this point, the user has selected the
     * amount.
     */
    private void startBankCharge(final int cost) {
        // cost is the gold amount from the selected offer's note, not its price; the result comes
        // back in handleTransaction with ackResult 2.
        menuPending = true;
        transactionRequest = new AcknowledgeHandler((MonsterScreen) attributes);
        ((MonsterScreen) attributes).gameData.addHandler(transactionRequest);
        transactionRequest.sendGoldAck(cost);
    }

    private void showNoMerchant() {
        // Clears menuPending so keys work again while the popup is shown.
        menuPending = false;
        final InfoDialogScreen popup = new InfoDialogScreen(this, graphics);
        popup.getView().addLine(0, "No merchant is open");
        popup
                .getView()
                .addWrappedText(
                        1,
                        "This can be caused by several reasons. Most likely your GPRS/UMTS/etc. connection is not online or has incorrect settings.", screenWidth);
        popup.setListener(this);
        showPopup(popup);
    }

	/**
	 * Required by GuiCallback; nothing is done when a popup is drawn.
	 */
	@Override
	public final void popupDrawn(Popup p) {
	}
}
