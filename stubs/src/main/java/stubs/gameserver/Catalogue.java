// Plain stand-in for the game server, which is not part of this project.
package stubs.gameserver;

import de.bb.monster.handy.engine.Monster;
import de.bb.monster.handy.engine.Weapon;
import de.bb.monster.handy.util.Bytes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The merchant's dealers and items, read from a text file: one record a line, fields split by
 * '|', '#' starts a comment line. The file itself describes the records. Images are PNG files
 * named relative to the catalogue file, or "-".
 */
final class Catalogue {

    /** category codes of P_GETSPIC and ACK_BUY (MerchantScreen optionCodes) */
    static final int WEAPON = 1, ARMOUR = 2, ARTEFACT = 3, MONSTER = 4, QUEST = 5;

    private final ByteArrayOutputStream dealers = new ByteArrayOutputStream();
    private final List<Item> items = new ArrayList<Item>();

    /** An item of a counter. */
    static final class Item {
        int dealer;
        int category;
        /** the monster level from which the item is buyable; below it is shown greyed */
        int minLevel;
        String name;
        int price;
        /** the item's bytes with and without its picture (the same when there is none) */
        byte[] listBytes;
        byte[] smallListBytes;
        /** P_GETSPIC answer: the picture, for a quest series its whole serialization */
        byte[] purchaseBytes;
        /** name of a quest series (its name above is the key) */
        String title;
    }

    /** Category of an item-list request (its service command, ShopItemHandler.sendRequest). */
    static int categoryOf(int command) {
        switch (command) {
        case 20: return WEAPON;
        case 21: return ARMOUR;
        case 22: return ARTEFACT;
        case 25: return MONSTER;
        default: return QUEST; // 27
        }
    }

    static Catalogue read(String path) throws IOException {
        Catalogue c = new Catalogue();
        File dir = new File(path).getAbsoluteFile().getParentFile();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        List<String[]> bots = new ArrayList<String[]>();
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("bot")) {
                bots.add(f);
            } else if (f[0].equals("dealer")) {
                c.addDealer(f);
            } else {
                c.items.add(c.item(f, dir));
            }
        }
        r.close();
        for (Item quest : c.items) {
            if (quest.category == QUEST) {
                quest.purchaseBytes = questSeries(quest, bots);
            }
        }
        return c;
    }

    /** dealer|id|name|type|options: Dealer bytes = int id, UTF name, int type, int option flags. */
    private void addDealer(String[] f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(i(f[1]));
        d.writeUTF(f[2]);
        d.writeInt(i(f[3]));
        d.writeInt(i(f[4]));
        dealers.write(Bytes.intToBytes(bytes.size()));
        dealers.write(bytes.toByteArray());
    }

    /** The GD list: [int length][Dealer bytes] for each dealer. */
    byte[] dealerBytes() {
        return dealers.toByteArray();
    }

    private Item item(String[] f, File dir) throws IOException {
        Item item = new Item();
        item.dealer = i(f[1]);
        item.minLevel = i(f[2]);
        item.name = f[3];
        byte[] image = new byte[0];
        if (f[0].equals("weapon")) {
            // weapon|dealer|minLevel|name|description|cost|requirement|power|range|accuracy|price|image
            item.category = WEAPON;
            item.price = i(f[10]);
            Weapon w = new Weapon(f[3], f[4], i(f[5]), 0, i(f[6]), i(f[7]), i(f[8]), i(f[9]), item.price);
            item.smallListBytes = w.serialize(0);
            image = image(dir, f[11]);
            w.loadFrom(image);
            item.listBytes = w.serialize(0);
        } else if (f[0].equals("armour")) {
            // armour|dealer|minLevel|name|level|trainLevel|rank|experience|strength|agility|price|image
            item.category = ARMOUR;
            item.price = i(f[10]);
            Monster a = new Monster(f[3], i(f[4]), i(f[5]), i(f[6]), i(f[7]), i(f[8]), i(f[9]), item.price);
            item.smallListBytes = a.serialize(0);
            image = image(dir, f[11]);
            a.loadFrom(image);
            item.listBytes = a.serialize(0);
        } else if (f[0].equals("artefact")) {
            // artefact|dealer|minLevel|name|description|level|active|uses|price|properties (KEY=value,... or -)
            item.category = ARTEFACT;
            item.price = i(f[8]);
            item.listBytes = artifact(f[3], f[4], i(f[5]), Boolean.parseBoolean(f[6]), i(f[7]), item.price, f[9]);
            item.smallListBytes = item.listBytes;
        } else if (f[0].equals("monster")) {
            // monster|dealer|minLevel|name|title|health|strength|dexterity|psi|experience|level|price|image
            item.category = MONSTER;
            item.price = i(f[11]);
            image = image(dir, f[12]);
            item.listBytes = monster(f[3], f[4], i(f[5]), i(f[6]), i(f[7]), i(f[8]), i(f[9]), i(f[10]), item.price, image);
            item.smallListBytes = monster(f[3], f[4], i(f[5]), i(f[6]), i(f[7]), i(f[8]), i(f[9]), i(f[10]), item.price, new byte[0]);
        } else if (f[0].equals("quest")) {
            // quest|dealer|minLevel|key|name|price|image (the picture of its bots); its bots follow as bot lines
            item.category = QUEST;
            item.price = i(f[5]);
            // QuestSeries.serialize(1): int version, UTF key, UTF name, int price
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream q = new DataOutputStream(bytes);
            q.writeInt(1);
            q.writeUTF(f[3]);
            q.writeUTF(f[4]);
            q.writeInt(item.price);
            item.title = f[4];
            item.listBytes = bytes.toByteArray();
            item.smallListBytes = item.listBytes;
            image = image(dir, f[6]); // replaced by the whole series once the bots are read
        } else {
            throw new IOException("unknown catalogue record " + f[0]);
        }
        item.purchaseBytes = image;
        return item;
    }

    /**
     * QuestSeries.serialize(0): int 0, UTF key, UTF name, int index 0, boolean finished false,
     * int price, int length + data (the bots' picture), int count, [int length][MonsterBot bytes]*.
     * bot|questKey|rating|name|title|health|strength|dexterity|psi|experience|level|botName
     */
    private static byte[] questSeries(Item quest, List<String[]> bots) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream q = new DataOutputStream(bytes);
        List<byte[]> mine = new ArrayList<byte[]>();
        for (String[] f : bots) {
            if (f[1].equals(quest.name)) {
                // MonsterBot bytes: the Monster2 bytes, int rating, UTF botName
                ByteArrayOutputStream bot = new ByteArrayOutputStream();
                DataOutputStream b = new DataOutputStream(bot);
                b.write(monster(f[3], f[4], i(f[5]), i(f[6]), i(f[7]), i(f[8]), i(f[9]), i(f[10]), 0, new byte[0]));
                b.writeInt(i(f[2]));
                b.writeUTF(f[11]);
                mine.add(bot.toByteArray());
            }
        }
        q.writeInt(0);
        q.writeUTF(quest.name);
        q.writeUTF(quest.title);
        q.writeInt(0);
        q.writeBoolean(false);
        q.writeInt(quest.price);
        q.writeInt(quest.purchaseBytes.length);
        q.write(quest.purchaseBytes);
        q.writeInt(mine.size());
        for (byte[] bot : mine) {
            q.writeInt(bot.length);
            q.write(bot);
        }
        return bytes.toByteArray();
    }

    /**
     * Monster2.serialize(0) with no items: stats in whole points (stored in hundredths),
     * rank and best rank unset (-1).
     */
    private static byte[] monster(String name, String title, int health, int strength, int dexterity, int psi,
            int experience, int level, int price, byte[] image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(bytes);
        m.writeInt(0);
        m.writeUTF(name);
        m.writeUTF(title);
        m.writeInt(health * 100);
        m.writeInt(strength * 100);
        m.writeInt(dexterity * 100);
        m.writeInt(psi * 100);
        m.writeInt(experience);
        m.writeInt(level);
        m.writeInt(price);
        m.writeInt(0); // rounds
        m.writeInt(0); // victories
        m.writeInt(0); // defeats
        m.writeInt(0); // escapes
        m.writeInt(-1); // rank
        m.writeInt(-1); // best rank
        m.writeUTF("UNBEWAFFNET");
        m.writeUTF("UNGERUESTET");
        m.writeInt(image.length);
        m.write(image);
        m.writeInt(0); // abilities
        m.writeInt(0); // weapons
        m.writeInt(0); // armours
        m.writeInt(0); // skills
        return bytes.toByteArray();
    }

    /** Artifact.toBytes(0): UTF name, UTF description, int level, boolean active, int uses, int charges, int price, int length + property table. */
    private static byte[] artifact(String name, String description, int level, boolean active, int uses, int price,
            String properties) throws IOException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (!properties.equals("-")) {
            for (String p : properties.split(",")) {
                int eq = p.indexOf('=');
                table.put(p.substring(0, eq), p.substring(eq + 1));
            }
        }
        byte[] props = Bytes.hashtableToBytes(table);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(bytes);
        a.writeUTF(name);
        a.writeUTF(description);
        a.writeInt(level);
        a.writeBoolean(active);
        a.writeInt(uses);
        a.writeInt(uses);
        a.writeInt(price);
        a.writeInt(props.length);
        a.write(props);
        return bytes.toByteArray();
    }

    private static byte[] image(File dir, String name) throws IOException {
        return name.equals("-") ? new byte[0] : Files.readAllBytes(new File(dir, name).toPath());
    }

    private static int i(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Item lists of a counter: int n1, [int length][item]* the buyable items (from their level on), int n2, [int length][item]* the others (shown greyed). */
    byte[] itemLists(int dealer, int category, int level, boolean lowTraffic) throws IOException {
        ByteArrayOutputStream buyable = new ByteArrayOutputStream();
        ByteArrayOutputStream greyed = new ByteArrayOutputStream();
        int n1 = 0, n2 = 0;
        for (Item item : items) {
            if (item.dealer == dealer && item.category == category) {
                byte[] b = lowTraffic ? item.smallListBytes : item.listBytes;
                ByteArrayOutputStream to = level >= item.minLevel ? buyable : greyed;
                to.write(Bytes.intToBytes(b.length));
                to.write(b);
                if (level >= item.minLevel) n1++; else n2++;
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(Bytes.intToBytes(n1));
        buyable.writeTo(all);
        all.write(Bytes.intToBytes(n2));
        greyed.writeTo(all);
        return all.toByteArray();
    }

    Item find(int category, String name) {
        for (Item item : items) {
            if (item.category == category && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
