/*
 * Tests the shop handlers of the monster screens. The first test parses a reply holding several
 * item groups. The second runs a round trip against an in-process Game.Server over TCP: it sends
 * the dealer, shop, picture and bank requests, checks their wire form, writes replies back and
 * reads what the handlers parsed. block and dealer build reply bodies in the layout the handlers
 * read, and the test ends with a purchase acknowledgement.
 */
package de.bb.monster.handy.screens;

import static de.bb.monster.handy.Game.Server.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.model.Dealer;
import de.bb.monster.handy.Game;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.Weapon;
import de.dorrevik.Connector2;
import de.dorrevik.impl.TcpConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class MerchantHandlersTest {

    /**
     * Writes a block in the form the handlers read: an int length, then exactly that many bytes.
     */
    private static void block(DataOutputStream out, byte[] bytes) throws Exception {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * A dealer record holds an int id, a UTF name, an int type and an int options bitmask, in that
     * order.
     */
    private static byte[] dealer(int id, String name, int type, int options) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeUTF(name);
        out.writeInt(type);
        out.writeInt(options);
        return bytes.toByteArray();
    }

    @Test
    public void eachGroupOfAReplyKeepsItsOwnLists() throws Exception {
        // The reply body holds four groups, each an int count of 1 followed by one block with a
        // serialized weapon.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] names = { "Club", "Great Axe", "Psi Staff", "Sling" };
        for (int i = 0; i < names.length; i++) {
            out.writeInt(1);
            block(out, new Weapon(names[i], "STRWAFFE", 1, 1, 0, 5, 2, 50, 0).serialize(0));
        }
        ShopItemHandler shop = new ShopItemHandler(new MonsterScreen());
        shop.deliver(null, "GW", bytes.toByteArray());
        // readItems returns one Vector per group in the order the groups arrived, and each group
        // holds its own single weapon.
        Vector lists = shop.readItems("Waffenkauf");
        assertEquals(4, lists.size());
        for (int i = 0; i < names.length; i++) {
            Vector list = (Vector) lists.elementAt(i);
            assertEquals(1, list.size());
            assertEquals(names[i], ((Weapon) list.elementAt(0)).name);
        }
        // Only two of the four weapons are expected in getAvailableItems.
        assertEquals(2, shop.getAvailableItems().size());
    }

    @Test
    public void handlersReadTheServersReplies() throws Exception {
        Game.Server server = new Game.Server();
        TcpConnector tcp = new TcpConnector(server.address());
        MonsterScreen screen = Game.start("alice", new Connector2[] { tcp });
        try {
            // The server side logs the screen's connection in before any request is sent.
            server.logIn(screen.connection);

            // the alley: busy, then the dealers; a counter's list; an item's picture; the bank
            screen.gameData.setState((byte) 25);
            assertArrayEquals(new byte[] { 25 }, server.read().getData());
            DealerHandler dealers = new DealerHandler(screen);
            screen.gameData.addHandler(dealers);
            ShopItemHandler shop = new ShopItemHandler(screen);
            shop.sendRequest(1, 20, false);
            shop.sendCommand("Club", (byte) 1);
            screen.gameData.addHandler(shop);
            BankHandler bank = new BankHandler(screen);
            bank.requestBankInfo();
            screen.gameData.addHandler(bank);
            // Sending the requests must not set any of the handlers' failure flags.
            assertFalse(dealers.connectFailed || shop.error || bank.failed);

            // The requests must arrive in this order. First comes GD, service 20, command 24,
            // whose data is a zero byte followed by a length-prefixed serialized Monster2 named
            // alice. Then come GW, P_GETSPIC and GB.
            GameMessage gd = server.read();
            assertEquals("GD", gd.getHeader());
            assertEquals(20, gd.getService());
            assertEquals(24, gd.getCommand());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(gd.getData()));
            assertEquals(0, in.readByte());
            byte[] monster = new byte[in.readInt()];
            in.readFully(monster);
            assertEquals("alice", new Monster2(monster).getName());
            GameMessage gw = server.read();
            assertEquals("GW", gw.getHeader());
            assertEquals(20, gw.getCommand());
            // These five bytes are an int 1 in big-endian form followed by a single zero byte.
            assertArrayEquals(new byte[] { 0, 0, 0, 1, 0 }, gw.getData());
            GameMessage picture = server.read();
            assertEquals("P_GETSPIC", picture.getHeader());
            assertEquals(26, picture.getCommand());
            GameMessage gb = server.read();
            assertEquals("GB", gb.getHeader());
            assertEquals(22, gb.getService());
            assertEquals(28, gb.getCommand());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The GD reply is the gold as an int, followed by two dealer blocks.
            out.writeInt(500);
            block(out, dealer(1, "Blacksmith", 3, 5));
            block(out, dealer(5, "Bank", 8, 0));
            server.write(message("alice", 0, 20, 24, "GD", bytes.toByteArray()));
            // reset clears the buffer so the same stream can build the next reply.
            bytes.reset();
            out.writeInt(1);
            block(out, new Weapon("Club", "STRWAFFE", 1, 1, 0, 5, 2, 50, 0).serialize(0));
            out.writeInt(1);
            block(out, new Weapon("Great Axe", "STRWAFFE", 2, 2, 0, 4, 3, 2000, 0).serialize(0));
            server.write(message("alice", 0, 20, 20, "GW", bytes.toByteArray()));
            // The picture reply is the raw payload, which must come back unchanged from
            // getPayload.
            server.write(message("alice", 0, 20, 26, "P_GETSPIC", new byte[] { 1, 2, 3 }));
            bytes.reset();
            // A bank offer is three UTF strings followed by an int gold amount, which appears as
            // the "key" and "gold" entries of the offer.
            out.writeUTF("sms://+000");
            out.writeUTF("GOLD100");
            out.writeUTF("1.99");
            out.writeInt(100);
            server.write(message("alice", 0, 22, 28, "GB", bytes.toByteArray()));

            // Game.await polls until every handler reports that it is loaded and the picture
            // payload is present.
            Game.await("the replies", () -> dealers.isLoaded() && shop.isLoaded() && shop.getPayload() != null
                    && bank.isLoaded());
            assertEquals(500, dealers.getGold());
            Vector alley = dealers.getDealers();
            assertEquals(2, alley.size());
            Dealer smith = (Dealer) alley.elementAt(0);
            assertEquals("Blacksmith", smith.getName());
            assertEquals(3, smith.amount);
            // Options 5 is binary 101, so bit 4 is set and bit 16 is clear.
            assertTrue(smith.hasOption(4) && !smith.hasOption(16));
            assertEquals("Bank", ((Dealer) alley.elementAt(1)).getName());
            Vector lists = shop.readItems("Waffenkauf");
            assertEquals(1, ((Vector) lists.elementAt(0)).size());
            assertEquals(1, ((Vector) lists.elementAt(1)).size());
            // Both weapons appear in getItemsByKey, but only Club is expected among the available
            // items.
            assertEquals("Club", ((Weapon) shop.getAvailableItems().get("Club")).name);
            assertEquals(1, shop.getAvailableItems().size());
            assertEquals(2, shop.getItemsByKey().size());
            assertArrayEquals(new byte[] { 1, 2, 3 }, shop.getPayload());
            Hashtable offer = (Hashtable) bank.getBankInfos().elementAt(0);
            assertEquals("GOLD100", offer.get("key"));
            assertEquals(100, ((Integer) offer.get("gold")).intValue());
            // The three handlers are removed before the purchase step, so the acknowledgement
            // handler is the one added for the reply that follows.
            screen.gameData.removeHandler(dealers);
            screen.gameData.removeHandler(shop);
            screen.gameData.removeHandler(bank);

            // the purchase is acknowledged
            AcknowledgeHandler ack = new AcknowledgeHandler(screen);
            screen.gameData.addHandler(ack);
            ack.sendBuyAck((byte) 1, "Club", "alice");
            GameMessage buy = server.read();
            assertEquals("ACK_BUY", buy.getHeader());
            assertEquals(21, buy.getService());
            assertEquals(50, buy.getCommand());
            in = new DataInputStream(new ByteArrayInputStream(buy.getData()));
            // The buy request is a byte for the amount, then the item name and the user name as
            // UTF strings.
            assertEquals(1, in.readByte());
            assertEquals("Club", in.readUTF());
            assertEquals("alice", in.readUTF());
            // The server's single reply byte of 1 must come back as ackResult.
            server.write(message("alice", 0, 21, 50, "ACK_BUY", new byte[] { 1 }));
            Game.await("the acknowledgement", () -> ack.isDone());
            assertEquals(1, ack.ackResult);
        } finally {
            // The connector and the server are closed even when an assertion above fails.
            tcp.stop();
            server.close();
        }
    }
}
