/*
 * Keeps a monster's name, title, stats in hundredths, level and experience, battle counters, rank,
 * image bytes and lists of weapons, armors, skills and abilities, and turns it into a versioned
 * byte form and back. Equipment is chosen by name: weaponName and armorName are looked up in the
 * lists, and unknown names yield a fresh default object. levelUpGains compares the stored level
 * with the one LevelTable derives from experience and raises the stats. serialize and readFrom
 * must write and read fields in the same order; version 0 is the full form, version 3 keeps all
 * weapons and armors, and other versions keep only the equipped ones.
 */
package de.bb.monster.handy.engine;

import de.bb.gameserver.shared.model.Persistable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Monster2 implements Persistable
{
    // Full scale of the strength, dexterity and psi bars. A level-up adds 10 hundredths per full
    // (level-1)*10+100 hundredths, so a stat of k points at level 1 is k*(level*10+90)/100 points
    // later. Level-ups stop at level 30 (k*3.9), and the largest starting stat in the code is 18
    // (ConfigStore's fallback monster): 18*3.9 = 70.
    public static final int MAX_ATTRIBUTES = 70;
    private String name;
    private String title;
    // health, maxHealth, strength, psi and dexterity are stored multiplied by 100
    private int health;
    private int maxHealth;
    private int strength;
    private int psi;
    private int dexterity;
    /**
     * Compared against LevelTable thresholds; stored as whole points, unlike the stats.
     */
    public int experience;
    /**
     * Stored level; it lags behind the level derived from experience until levelUpGains runs.
     */
    private int level;
    private int price;
    public int rounds;
    public String className;
    private int victories;
    private int defeats;
    private int escapes;
    private int rank;
    private int bestRank;
    /**
     * Name of the equipped entry in armors; "UNGERUESTET" means none, and any name not found makes
     * getArmor return a fresh default.
     */
    public String armorName;
    /**
     * Name of the equipped entry in weapons, with "UNBEWAFFNET" for none; works like armorName.
     */
    public String weaponName;
    /**
     * Holds Monster objects used as armor, searched by findArmor.
     */
    public Vector armors;
    /**
     * init, loadFrom and readFrom each set a non-null array, which serialize relies on when
     * writing its length.
     */
    private byte[] imageData;
    /**
     * skills and abilities both hold Artifact objects; addItem fills only abilities, and only
     * version 0 saves abilities while every version saves skills.
     */
    public Vector skills;
    public Vector abilities;
    public Vector weapons;

    /**
     * Starts with 50 health and 5 strength, dexterity and psi, passed already in hundredths, at
     * level 1 with no experience.
     */
    public Monster2(String name)
    {
        className = getClass().getName();
        armorName = "UNGERUESTET";
        weaponName = "UNBEWAFFNET";
        armors = new Vector();
        skills = new Vector();
        abilities = new Vector();
        weapons = new Vector();
        init(name, "", 5000, 500, 500, 500, 0, 1, 0);
    }

    public Monster2 copy()
    {
        // The copy's lists are rebuilt from bytes, so it shares no Weapon, Monster or Artifact
        // objects with this one.
        Monster2 copy = new Monster2(serialize(0));
        // The saved form carries the current health only; the copy keeps the maximum as well.
        copy.maxHealth = maxHealth;
        return copy;
    }

    /**
     * Takes whole points and clamps at zero: health 5000 (50 points) after damage(60) is 0.
     */
    public final void damage(int amount)
    {
        health = Math.max(0, health - amount * 100);
    }

    public final int getPrice()
    {
        return price;
    }

    /**
     * Each call searches armors by name, so a default returned for an unknown name is a new object
     * and changes to it are not kept.
     */
    public final Monster getArmor()
    {
        return findArmor(armorName);
    }

    public final Weapon getWeapon()
    {
        return findWeapon(weaponName);
    }

    public final int getDexterity()
    {
        return dexterity / 100;
    }

    public final int getHealth()
    {
        return health / 100;
    }

    public final int getLevel()
    {
        return level;
    }

    public final int getMaxHealth()
    {
        return maxHealth / 100;
    }

    public final String getName()
    {
        return name;
    }

    public final byte[] getImageData()
    {
        return imageData;
    }

    public final int getPsi()
    {
        return psi / 100;
    }

    public final int getStrength()
    {
        return strength / 100;
    }

    /**
     * The lists and equipment names are set before readFrom runs; on IOException the message is
     * printed and the fields keep whatever readFrom set before the failure.
     */
    public Monster2(byte bytes[])
    {
        className = getClass().getName();
        armorName = "UNGERUESTET";
        weaponName = "UNBEWAFFNET";
        armors = new Vector();
        skills = new Vector();
        abilities = new Vector();
        weapons = new Vector();
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            readFrom(datainputstream);
            datainputstream.close();
            bytearrayinputstream.close();
        }
        catch(IOException ioexception)
        {
            System.out.println("Could not deserialize Monsterdata!");
            ioexception.printStackTrace();
        }
    }

    /**
     * Arguments are whole points and are scaled to hundredths; maxHealth starts equal to health,
     * at level 1 and price 0.
     */
    public Monster2(String name, String title, int health, int strength, int dexterity, int psi, int experience)
    {
        className = getClass().getName();
        armorName = "UNGERUESTET";
        weaponName = "UNBEWAFFNET";
        armors = new Vector();
        skills = new Vector();
        abilities = new Vector();
        weapons = new Vector();
        init(name, title, health * 100, strength * 100, dexterity * 100, psi * 100, experience, 1, 0);
    }

    /**
     * Searches abilities only and returns the first match by name, or null; getArtefact also
     * searches skills and equipment.
     */
    public final Artifact findAbility(String s)
    {
        Artifact artifact = null;
        for(Enumeration enumeration = abilities.elements(); enumeration.hasMoreElements();)
        {
            Artifact artifact1 = null;
            artifact1 = (Artifact)enumeration.nextElement();
            if(artifact1.name.equals(s))
            {
                artifact = artifact1;
                break;
            }
        }

        return artifact;
    }

    // Searches abilities, skills, then the equipped weapon's and armor's artifacts
    public final Artifact getArtefact(String s)
    {
        Enumeration enumeration;
        for(enumeration = abilities.elements(); enumeration.hasMoreElements();)
        {
            Artifact artifact = null;
            artifact = (Artifact)enumeration.nextElement();
            if(artifact.name.equals(s))
                return artifact;
        }

        for(enumeration = skills.elements(); enumeration.hasMoreElements();)
        {
            Artifact artifact1 = null;
            artifact1 = (Artifact)enumeration.nextElement();
            if(artifact1.name.equals(s))
                return artifact1;
        }

        // If weaponName matches no weapon, findWeapon's default has an empty entries list, so this
        // loop finds nothing.
        for(enumeration = getWeapon().entries.elements(); enumeration.hasMoreElements();)
        {
            Artifact artifact2 = null;
            artifact2 = (Artifact)enumeration.nextElement();
            if(artifact2.name.equals(s))
                return artifact2;
        }

        for(enumeration = getArmor().artifacts.elements(); enumeration.hasMoreElements();)
        {
            Artifact artifact3 = null;
            artifact3 = (Artifact)enumeration.nextElement();
            if(artifact3.name.equals(s))
                return artifact3;
        }

        return null;
    }

    /**
     * Returns the first weapon with that name; otherwise a new "UNBEWAFFNET" weapon with cost 0,
     * trainLevel 0, requirement 1 and power 0, whose getLevel is 0.
     */
    public final Weapon findWeapon(String s)
    {
        for(Enumeration enumeration = weapons.elements(); enumeration.hasMoreElements();)
        {
            Weapon weapon1 = null;
            weapon1 = (Weapon)enumeration.nextElement();
            if(weapon1.name.equals(s))
                return weapon1;
        }

        return new Weapon("UNBEWAFFNET", "STRWAFFE", 0, 0, 1, 0, 5, 1, 0);
    }

    /**
     * Returns the first armor with that name, otherwise a new "UNGERUESTET" Monster built on each
     * call.
     */
    public final Monster findArmor(String s)
    {
        for(Enumeration enumeration = armors.elements(); enumeration.hasMoreElements();)
        {
            Monster monster1 = null;
            monster1 = (Monster)enumeration.nextElement();
            if(monster1.name.equals(s))
                return monster1;
        }

        return new Monster("UNGERUESTET", 0, 0, 1, 0, 0, 0, 0);
    }

    /**
     * Sorts the item into weapons, armors or abilities by runtime type, checking Weapon first; any
     * other type is ignored. Adding does not equip it: weaponName and armorName stay unchanged.
     */
    public final void addItem(Persistable persistable)
    {
        Vector vector = null;
        if(persistable instanceof Weapon)
            vector = weapons;
        else
        if(persistable instanceof Monster)
            vector = armors;
        else
        if(persistable instanceof Artifact)
            vector = abilities;
        else
            return;
        vector.addElement(persistable);
    }

    /**
     * Takes whole points and caps at maxHealth: health 4000 with maximum 5000 after heal(20) gives
     * 5000.
     */
    public final void heal(int amount)
    {
        health = Math.min(health + amount * 100, maxHealth);
    }

    // Applies pending level-ups and returns the stat gains, or null if there are none
    public final Hashtable levelUpGains()
    {
        Hashtable hashtable = null;
        int i;
        // Nothing happens at level 30 or above; otherwise i is the number of pending levels, e.g.
        // stored level 1 with 3000 experience gives 2.
        if(getLevel() < 30 && (i = computeLevel() - getLevel()) > 0)
        {
            hashtable = new Hashtable();
            int newStrength = strength;
            int newDexterity = dexterity;
            int newPsi = psi;
            int newHealth = maxHealth;
            for(; i-- > 0;)
            {
                // Integer division counts only full blocks: strength 500 at level 1 gains
                // (500/100)*10 = 50 to reach 550, then at level 2 gains (550/110)*10 = 50 to reach
                // 600.
                newStrength += (newStrength / ((level - 1) * 10 + 100)) * 10;
                newDexterity += (newDexterity / ((level - 1) * 10 + 100)) * 10;
                newPsi += (newPsi / ((level - 1) * 10 + 100)) * 10;
                newHealth += (newHealth / ((level - 1) * 10 + 100)) * 10;
                level++;
            }

            // Gains are taken in whole points, so a change of less than a point may add no entry:
            // 500 to 550 hundredths gives 5 - 5 = 0 and no STR key.
            int strengthGain = newStrength / 100 - strength / 100;
            int dexterityGain = newDexterity / 100 - dexterity / 100;
            int psiGain = newPsi / 100 - psi / 100;
            int healthGain = newHealth / 100 - maxHealth / 100;
            if(strengthGain > 0)
                hashtable.put("STR", String.valueOf(strengthGain));
            if(dexterityGain > 0)
                hashtable.put("DEX", String.valueOf(dexterityGain));
            if(psiGain > 0)
                hashtable.put("PSI", String.valueOf(psiGain));
            if(healthGain > 0)
                hashtable.put("HEALTH", String.valueOf(healthGain));
            strength = newStrength;
            dexterity = newDexterity;
            psi = newPsi;
            maxHealth = newHealth;
            // Current health is refilled to the new maximum.
            health = newHealth;
        }
        return hashtable;
    }

    /**
     * Equals 1000 times the stored level, the width of that level's LevelTable band: level 4 gives
     * 10000 - 6000 = 4000.
     */
    public final int experienceToNextLevel()
    {
        int i = getLevel();
        int j = ((i - 1) * (i - 1 + 1)) / 2 * 1000;
        int k = (i * (i + 1)) / 2 * 1000;
        return k - j;
    }

    /**
     * Subtracts the threshold of the stored level from experience: level 3 with 4500 experience
     * gives 4500 - 3000 = 1500. Since the stored level can lag, the result may exceed
     * experienceToNextLevel until levelUpGains runs.
     */
    public final int experienceIntoLevel()
    {
        int i = getLevel();
        i--;
        int j = 1000;
        int k = ((i * (i + 1)) / 2) * j;
        int l = experience - k;
        return l;
    }

    /**
     * Stores only the name; null selects "UNGERUESTET", and an armor not in armors makes getArmor
     * return the default.
     */
    public final void setArmor(Monster monster)
    {
        armorName = monster == null ? "UNGERUESTET" : monster.name;
    }

    public final void setWeapon(Weapon weapon)
    {
        weaponName = weapon == null ? "UNBEWAFFNET" : weapon.name;
    }

    /**
     * Takes whole points and sets health directly, with no clamp to zero or maxHealth.
     */
    public final void setCurrentHealth(int i)
    {
        health = i * 100;
    }

    public final void setName(String s)
    {
        name = s;
    }

    /**
     * Stores the image bytes, turning null into an empty array so serialize can write its length.
     */
    public final void loadFrom(byte bytes[])
    {
        if(bytes == null)
            bytes = new byte[0];
        imageData = bytes;
    }

    public final void setDefeats(int i)
    {
        defeats = i;
    }

    public final void setTitle(String s)
    {
        title = s;
    }

    public final void setVictories(int i)
    {
        victories = i;
    }

    public final void setEscapes(int i)
    {
        escapes = i;
    }

    /**
     * Lower values count as better for bestRank: bestRank 5 then setRank(3) gives 3, and a later
     * setRank(7) leaves it at 3.
     */
    public final void setRank(int i)
    {
        rank = i;
        // A bestRank of zero or less counts as unset and takes rank, and bestRank is never
        // left above rank.
        if(bestRank > rank || bestRank <= 0)
            bestRank = rank;
    }

    // Version 0 also writes experience, price and abilities; versions other than 0 and 3
    // write only the equipped weapon and armor
    public byte[] serialize(int i)
    {
        byte result[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The version comes first so readFrom knows which optional fields follow.
            dataoutputstream.writeInt(i);
            dataoutputstream.writeUTF(name);
            // getTitle writes an empty string for a null title; name must be non-null for
            // writeUTF.
            dataoutputstream.writeUTF(getTitle());
            dataoutputstream.writeInt(health);
            dataoutputstream.writeInt(strength);
            dataoutputstream.writeInt(dexterity);
            dataoutputstream.writeInt(psi);
            if(i == 0)
                dataoutputstream.writeInt(experience);
            dataoutputstream.writeInt(level);
            if(i == 0)
                dataoutputstream.writeInt(price);
            dataoutputstream.writeInt(rounds);
            dataoutputstream.writeInt(victories);
            dataoutputstream.writeInt(defeats);
            dataoutputstream.writeInt(escapes);
            dataoutputstream.writeInt(rank);
            dataoutputstream.writeInt(bestRank);
            dataoutputstream.writeUTF(weaponName);
            dataoutputstream.writeUTF(armorName);
            // Image bytes are length-prefixed; readFrom checks the length against the bytes left.
            dataoutputstream.writeInt(imageData.length);
            dataoutputstream.write(imageData);
            if(i == 0)
            {
                dataoutputstream.writeInt(abilities.size());
                Enumeration abilityEnum = abilities.elements();
                while(abilityEnum.hasMoreElements())
                {
                    Artifact artifact = (Artifact)abilityEnum.nextElement();
                    // Each artifact is written as its length and then its bytes, taken from two
                    // separate toBytes calls.
                    dataoutputstream.writeInt(artifact.toBytes(i).length);
                    dataoutputstream.write(artifact.toBytes(i));
                }
            }
            // Versions 0 and 3 write every weapon after its count.
            if(i == 0 || i == 3)
            {
                dataoutputstream.writeInt(weapons.size());
                Enumeration enumeration = weapons.elements();
                while(enumeration.hasMoreElements())
                {
                    Weapon weapon = (Weapon)enumeration.nextElement();
                    dataoutputstream.writeInt(weapon.serialize(i).length);
                    dataoutputstream.write(weapon.serialize(i));
                }
            } else
            if(!weaponName.equals("UNBEWAFFNET"))
            {
                dataoutputstream.writeInt(1);
                dataoutputstream.writeInt(getWeapon().serialize(i).length);
                dataoutputstream.write(getWeapon().serialize(i));
            } else
            {
                dataoutputstream.writeInt(0);
            }
            if(i == 0 || i == 3)
            {
                dataoutputstream.writeInt(armors.size());
                Enumeration armorEnum = armors.elements();
                while(armorEnum.hasMoreElements())
                {
                    Monster monster = (Monster)armorEnum.nextElement();
                    dataoutputstream.writeInt(monster.serialize(i).length);
                    dataoutputstream.write(monster.serialize(i));
                }
            } else
            if(!armorName.equals("UNGERUESTET"))
            {
                dataoutputstream.writeInt(1);
                dataoutputstream.writeInt(getArmor().serialize(i).length);
                dataoutputstream.write(getArmor().serialize(i));
            } else
            {
                dataoutputstream.writeInt(0);
            }
            // Skills are written for every version, so readFrom always reads them last.
            dataoutputstream.writeInt(skills.size());
            Enumeration skillEnum = skills.elements();
            while(skillEnum.hasMoreElements())
            {
                Artifact artifact1 = (Artifact)skillEnum.nextElement();
                dataoutputstream.writeInt(artifact1.toBytes(i).length);
                dataoutputstream.write(artifact1.toBytes(i));
            }
            // On IOException the message is printed and null is returned.
            result = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            System.out.println("Could not serialize Monster!");
            ioexception.printStackTrace();
        }
        return result;
    }

    public String toString()
    {
        // Shows the version-0 bytes decoded as text, cut to the first 80 bytes with a marker when
        // longer.
        byte bytes[] = serialize(0);
        if(bytes.length > 80)
            return new StringBuffer().append(new String(bytes, 0, 80)).append(" + [plenty bytes]").toString();
        else
            return new String(bytes);
    }

    private int computeLevel()
    {
        return LevelTable.levelOf(this);
    }

    /**
     * Resets the counters and image, sets maxHealth equal to health, and marks rank and bestRank
     * unset; readFrom overwrites the counters right afterwards.
     */
    private void init(String name, String title, int health, int strength, int dexterity, int psi, int experience,
            int level, int price)
    {
        this.name = name;
        setTitle(title);
        this.health = health;
        maxHealth = health;
        this.strength = strength;
        this.dexterity = dexterity;
        this.psi = psi;
        this.experience = experience;
        imageData = new byte[0];
        this.level = level;
        this.price = price;
        victories = 0;
        defeats = 0;
        escapes = 0;
        rounds = 0;
        // -1 marks rank and bestRank as not set.
        rank = -1;
        bestRank = -1;
    }

    protected final void readFrom(DataInputStream datainputstream)
        throws IOException
    {
        // The version is read first; 0 selects the full layout with experience, price and
        // abilities.
        int i = datainputstream.readInt();
        // Java evaluates arguments left to right, so the reads follow the written order. For
        // nonzero versions, experience and price are not read and become 0. init sets maxHealth to
        // the stored current health.
        init(datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), i != 0 ? 0 : datainputstream.readInt(), datainputstream.readInt(), i != 0 ? 0 : datainputstream.readInt());
        rounds = datainputstream.readInt();
        victories = datainputstream.readInt();
        defeats = datainputstream.readInt();
        escapes = datainputstream.readInt();
        rank = datainputstream.readInt();
        bestRank = datainputstream.readInt();
        weaponName = datainputstream.readUTF();
        armorName = datainputstream.readUTF();
        // allocate reads the image length and checks it against the bytes left before sizing the
        // array.
        imageData = allocate(datainputstream);
        datainputstream.read(imageData);
        // Abilities exist only in version 0, matching serialize.
        if(i == 0)
        {
            int j = datainputstream.readInt();
            for(; j-- > 0;)
            {
                byte bytes[] = allocate(datainputstream);
                datainputstream.readFully(bytes);
                Artifact artifact = new Artifact(bytes);
                abilities.addElement(artifact);
            }

        }
        // Weapons, armors and skills are each a count followed by length-prefixed entries,
        // appended to the existing Vectors, which the byte constructor has just created empty.
        int k = datainputstream.readInt();
        for(; k-- > 0;)
        {
            byte bytes[] = allocate(datainputstream);
            datainputstream.readFully(bytes);
            Weapon weapon = new Weapon(bytes);
            weapons.addElement(weapon);
        }

        int l = datainputstream.readInt();
        for(; l-- > 0;)
        {
            byte bytes[] = allocate(datainputstream);
            datainputstream.readFully(bytes);
            Monster monster = new Monster(bytes);
            armors.addElement(monster);
        }

        int m = datainputstream.readInt();
        for(; m-- > 0;)
        {
            byte bytes[] = allocate(datainputstream);
            datainputstream.readFully(bytes);
            Artifact artifact1 = new Artifact(bytes);
            skills.addElement(artifact1);
        }

    }

    /**
     * Reads a length and throws IOException if it is negative or larger than the bytes left in the
     * stream, before any array is allocated.
     */
    private static byte[] allocate(DataInputStream in)
        throws IOException
    {
        int len = in.readInt();
        if(len < 0 || len > in.available())
            throw new IOException("invalid length " + len);
        return new byte[len];
    }

    public final int getDefeats()
    {
        return defeats;
    }

    public final int getVictories()
    {
        return victories;
    }

    public final int getEscapes()
    {
        return escapes;
    }

    /**
     * Never returns null, so serialize can always write the title.
     */
    public final String getTitle()
    {
        if(title != null)
            return title;
        else
            return "";
    }

    public final int getBestRank()
    {
        return bestRank;
    }

    public final int getRank()
    {
        return rank;
    }
}
