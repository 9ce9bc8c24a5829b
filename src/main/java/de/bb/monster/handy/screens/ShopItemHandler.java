/*
 * Requests shop data from the game server over a Lobby connection and turns the replies into item
 * objects. sendRequest sends a dealer request. The reply arrives through deliver, which keeps its
 * bytes as a stream and sets loaded, and readItems then parses that stream into weapons, monsters,
 * artifacts, challengers or quest series according to its argument. sendCommand clears payload and
 * sends a named command on the shopRequest channel; deliver stores the answer there for
 * getPayload. Callers must poll isLoaded or getPayload, because deliver itself never parses or
 * notifies.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.Lobby;
import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.model.Persistable;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.engine.Weapon;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This handler is used for communication between client and server when
 * managing items like monsters, weapons, artifacts or questseries.
 */

public final class ShopItemHandler implements MessageHandler {

    /**
     * Set by deliver on the first item reply and never cleared here.
     */
    private boolean loaded;

    /**
     * Holds the unread part of the last item reply; readItems consumes it.
     */
    private DataInputStream input;

    private ByteArrayInputStream buffer;

    /**
     * After readItems, holds the first list of every group in reply order; getAvailableItems reads
     * from it.
     */
    private Vector items;

    /**
     * Maps names to items from both lists of every group; an item whose name repeats replaces the
     * earlier one.
     */
    private Hashtable itemsByKey = new Hashtable();

    private Lobby connection;

    /**
     * The reply to sendCommand, null while that reply is still awaited.
     */
    private byte[] payload;

    /**
     * deliver compares headers against the current value, so changing it also changes where
     * command replies are stored.
     */
    public String shopRequest = "P_GETSPIC"; // Can be used as channel name

    public boolean error;

    public ShopItemHandler(MonsterScreen screen) {
        loaded = false;
        this.connection = screen.connection;
    }

    /**
     * The data is the dealer id as bytes plus one flag byte (1 = low traffic). Replies arrive in
     * deliver() under the matching headline: 20 GW, 21 GA, 22 GU, 25 and 27 GM, others empty. Does
     * nothing without a connection. error is only ever set here.
     */
    public final void sendRequest(int dealerId, int command, boolean lowTraffic) {
        if (connection != null) {
            GameMessage g = new GameMessage(this.connection.getInitialName());
            g.setData(GameMessage.intToByteArray(dealerId));
            g.appendData(lowTraffic ? new byte[] { 1 } : new byte[] { 0 });
            // Service 20 is used by both sendRequest and sendCommand.
            g.setService((byte) 20);
            g.setCommand(command);
            String headline = "";

            switch (command) {
            case 20:
                headline = "GW";
                break;
            case 21:
                headline = "GA";
                break;
            case 25:
                headline = "GM";
                break;
            case 27:
                headline = "GM";
                break;
            case 22:
                headline = "GU";
                break;
            default:
                break;
            }
            // A command without a mapped headline is sent with an empty headline.
            if (!connection.send(g, headline)) {
                System.out.println("[ShopItemHandler] Error connecting to server.");
                error = true;
            }

        }
    }

    public final byte[] request(Peer peer, String headline, byte[] payload) {
        // Synchronous requests are not answered; every call returns null.
        System.out.println("[ShopItemHandler.chat] UNUSED!");
        return null;
    }

    public final void deliver(Peer peer, String header, byte[] payload) {
        // GQ replies are accepted too, although sendRequest maps no command to that headline.
        if (header.equals("GW") || header.equals("GU") || header.equals("GA") ||
        header.equals("GM") || header.equals("GQ")) {
            // Rohdaten hereinnehmen
            buffer = new ByteArrayInputStream(payload);
            input = new DataInputStream(buffer);

            // Kein irgendwie gearteter Umgang mit den Daten
            // Dafür: s. readItems(String c)

            this.loaded = true;
        } else if (header.equals(shopRequest)) {
            // Any other header is ignored.
            this.payload = payload;
        }
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    /**
     * Expects a stream set by deliver. The reply is a run of groups; each group is an int count of
     * blocks for the first list, those blocks, then an int count and the blocks for the second
     * list. Every block is an int length followed by that many bytes, which go to the item
     * constructor. Example: counts 2 and 1 with blocks A, B and C give lists [[A, B], [C]], items
     * [A, B] and an itemsByKey holding A, B and C.
     */
    public final Vector readItems(String c) {
        Vector lists = new Vector();
        items = new Vector();
        itemsByKey = new Hashtable();
        Vector items2 = new Vector();

        try {
            // Groups are read until the stream is empty. A second call without a new deliver
            // therefore finds nothing: it returns an empty vector after clearing items and
            // itemsByKey.
            while (input.available() > 0) {
                // Each group gets lists of its own; items keeps the first lists of all groups.
                int first = items.size();
                items2 = new Vector();
                int l = input.readInt();

                for (int n = 0; n < l; n++) {
                    byte[] a = readBlock(input);
                    // If c matches none of the names, the blocks are still read and dropped, so
                    // the stream stays aligned and the returned lists are empty.
                    if (c.equals("Waffenkauf")) { // Expected values for c are
                                                  // ATM "Waffenkauf" (means
                                                  // weapons),
                                                  // "Artefaktkauf",
                                                  // "Rüstungskauf", challengers
                                                  // ("Monsterverwaltung")
                                                  // or "Questreihen".
                        Weapon item = new Weapon(a);
                        items.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Rüstungskauf")) {
                        Monster item = new Monster(a);
                        items.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Artefaktkauf")) {
                        Artifact item = new Artifact(a);
                        items.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Monsterverwaltung")) {
                        Monster2 item = new Monster2(a);
                        items.addElement(item);
                        itemsByKey.put(item.getName(), item);
                    } else if (c.equals("Questreihen")) {
                        QuestSeries item = new QuestSeries(a);
                        items.addElement(item);
                        itemsByKey.put(item.getName(), item);
                    }

                }

                int l2 = input.readInt();

                for (int n = 0; n < l2; n++) {

                    byte[] a = readBlock(input);
                    if (c.equals("Waffenkauf")) { // Expected values for c are
                                                  // ATM "Waffenkauf" (means
                                                  // weapons),
                                                  // "Artefaktkauf",
                                                  // "Rüstungskauf", challengers
                                                  // ("Monsterverwaltung")
                                                  // or "Questreihen".
                        Weapon item = new Weapon(a);
                        items2.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Rüstungskauf")) {
                        Monster item = new Monster(a);
                        items2.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Artefaktkauf")) {
                        Artifact item = new Artifact(a);
                        items2.addElement(item);
                        itemsByKey.put(item.name, item);
                    } else if (c.equals("Monsterverwaltung")) {
                        Monster2 item = new Monster2(a);
                        items2.addElement(item);
                        itemsByKey.put(item.getName(), item);
                    } else if (c.equals("Questreihen")) {
                        QuestSeries item = new QuestSeries(a);
                        items2.addElement(item);
                        itemsByKey.put(item.getName(), item);
                    }
                }
                // Closing a byte array stream has no effect, so later groups in the same reply can
                // still be read.
                buffer.close();
                input.close();
                Vector group = new Vector();
                // Copies only this group's part of items, starting at the size recorded before the
                // group.
                for (int n = first; n < items.size(); n++) {
                    group.addElement(items.elementAt(n));
                }
                lists.addElement(group);
                lists.addElement(items2);
            }
        } catch (IOException e) {
            // lists keeps only the groups completed before the error, while items and itemsByKey
            // may already hold entries from the broken group.
            System.out.println("[ShopItemHandler] Error getting Items from Server.");
            e.printStackTrace();
        }
        return lists;
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        int m = in.readInt();
        // Rejects a negative length, or one longer than the bytes left (for example 10 with 6
        // remaining), before allocating. The exception also ends readItems through its catch.
        if (m < 0 || m > in.available()) {
            throw new IOException("Invalid item length: " + m);
        }
        byte[] a = new byte[m];
        in.readFully(a);
        return a;
    }

    public final Hashtable getAvailableItems() {
        Hashtable result = new Hashtable();
        // Covers only the first lists, keyed by getName. Every item there must be a Persistable,
        // and readItems must have run first.
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Persistable i = (Persistable) e.nextElement();
            result.put(i.getName(), i);
        }
        return result;
    }

    public final Hashtable getItemsByKey() {
        // Returns the live table, which the next readItems replaces rather than clears.
        return this.itemsByKey;
    }

    public final void sendCommand(String name, byte type) {
        // Cleared first, so a caller polling getPayload sees null until deliver stores the reply.
        this.payload = null;
        GameMessage g = new GameMessage(this.connection.getInitialName());
        g.setService((byte) 20);
        g.setCommand(26);
        // Command 26 carries the type byte and the name.
        g.setDataByte(type);
        g.setDataString(name);
        // Unlike sendRequest, this expects a connection and ignores the send result, so error is
        // not set when the send fails.
        this.connection.send(g, shopRequest);
    }
}
