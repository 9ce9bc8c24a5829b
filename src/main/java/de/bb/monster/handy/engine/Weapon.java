/*
 * Describes a weapon with cost, requirement, power, range, accuracy, price, trainLevel, an image
 * and a list of Artifact entries, and turns it into versioned bytes and back. Its level is cost +
 * trainLevel + requirement - 1, and train raises trainLevel toward the level LevelTable derives
 * from power, capping it at 5. trainLevel also bounds how many entries canAdd allows. The byte
 * form holds the fixed fields, then price and image only in versions 0 and 1, then length-prefixed
 * artifacts up to the end of the data; copy is a version-0 round trip.
 */
package de.bb.monster.handy.engine;

import de.bb.gameserver.shared.model.Persistable;
import de.bb.handy.graphics.IconResource;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class Weapon
    implements Persistable
{

    public String name;
    public String description;
    private int cost;
    private int requirement;
    /**
     * Serves as the weapon's experience: LevelTable turns it into a level.
     */
    public int power;
    private int range;
    private int accuracy;
    private int price;
    /**
     * Goes up to 5 through train and is also the number of entry slots canAdd permits.
     */
    private int trainLevel;
    public byte image[];
    public Vector entries;

    /**
     * Sets only the image; name, entries and the other fields stay at their defaults.
     */
    public Weapon()
    {
        image = new byte[0];
    }

    public Weapon(String name, String description, int cost, int trainLevel, int requirement, int power, int range,
            int accuracy, int price)
    {
        image = new byte[0];
        init(name, description, cost, trainLevel, requirement, power, range, accuracy, price);
    }

    // Checks on a trained copy whether adding the given points would be allowed for the trainee
    public final boolean canEquip(Monster2 trainee, int costsOfGain)
    {
        // Works on a copy so this weapon's power and trainLevel stay unchanged; the check uses the
        // copy's level plus the trainee's armor level, and this weapon's own trainLevel.
        Weapon w = copy();
        w.power += costsOfGain;
        w.train();
        boolean ok = !name.equals("UNBEWAFFNET") && trainee.getLevel() >= w.getLevel() + trainee.getArmor().getLevel();
        ok &= getTrainLevel() < 5;
        return ok;
    }

    /**
     * Allowed only while free slots remain (fewer entries than trainLevel), the artifact's level
     * is at most requirement, and no entry has the same name.
     */
    public final boolean canAdd(Artifact a)
    {
        return trainLevel > entries.size() && a.getLevel() <= getRequirement() && isNameFree(a);
    }

    private boolean isNameFree(Artifact a)
    {
        Artifact aa = null;
        boolean free = true;
        for(Enumeration e = entries.elements(); e.hasMoreElements();)
        {
            aa = (Artifact)e.nextElement();
            if(aa.name.equals(a.name))
            {
                free = false;
                break;
            }
        }

        return free;
    }

    public final int getRange()
    {
        return range;
    }

    public final int getAccuracy()
    {
        return accuracy;
    }

    public final Weapon copy()
    {
        Weapon m = null;
        try
        {
            // Version 0 keeps the price and the image. Returns null if the round trip fails.
            m = new Weapon(serialize(0));
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return m;
    }

    public final int getPrice()
    {
        return price;
    }

    public final byte[] getImage(IconResource icons)
    {
        // Arrays of length 0 or 1 fall back to the icon's data.
        if(image.length > 1)
            return image;
        else
            return icons.getIconData();
    }

    public final int getRequirement()
    {
        return requirement;
    }

    public final int getTrainLevel()
    {
        return trainLevel;
    }

    public final boolean train()
    {
        boolean training = false;
        if(getTrainLevel() < 5)
        {
            // Level from power compared with getLevel, which includes trainLevel. With cost 1,
            // trainLevel 0, requirement 1 and power 3000: level 3 minus level 1 gives a gain of 2,
            // so trainLevel becomes 2. trainLevel never goes above 5.
            int l = computeLevel();
            int gain = l - getLevel();
            if(gain > 0)
            {
                training = true;
                trainLevel = Math.min(5, getTrainLevel() + gain);
            }
        }
        return training;
    }

    /**
     * Equals 1000 times getLevel: level 3 gives 6000 - 3000 = 3000.
     */
    public final int xpToNextLevel()
    {
        // Same triangular thresholds as Monster2, but based on getLevel and power.
        int i = getLevel();
        int j = ((i - 1) * (i - 1 + 1)) / 2 * 1000;
        int k = (i * (i + 1)) / 2 * 1000;
        return k - j;
    }

    /**
     * Power minus the threshold for getLevel: level 3 with power 4500 gives 1500; the result goes
     * negative when cost and requirement lift getLevel above the level power alone reaches.
     */
    public final int xpIntoLevel()
    {
        int i = getLevel();
        i--;
        int j = 1000;
        int k = ((i * (i + 1)) / 2) * j;
        int l = power - k;
        return l;
    }

    /**
     * With cost 1, trainLevel 2 and requirement 1 the level is 3.
     */
    public final int getLevel()
    {
        return cost + getTrainLevel() + getRequirement() - 1;
    }

    public final void loadFrom(byte bytes[])
    {
        // null becomes an empty array, so getImage falls back to the icon.
        if(bytes == null)
            bytes = new byte[0];
        image = bytes;
    }

    // Versions 0 and 1 also write the price and the image
    public final byte[] serialize(int version)
        throws IOException
    {
        java.io.ByteArrayOutputStream outBytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream outData = new java.io.DataOutputStream(outBytes);
        outData.writeInt(version);
        outData.writeUTF(name);
        outData.writeUTF(description);
        outData.writeInt(cost);
        outData.writeInt(trainLevel);
        outData.writeInt(getRequirement());
        outData.writeInt(power);
        outData.writeInt(getRange());
        outData.writeInt(getAccuracy());
        if(version == 0 || version == 1)
        {
            outData.writeInt(getPrice());
            // A null image is written as length 0.
            outData.writeInt(image != null ? image.length : 0);
            outData.write(image != null ? image : new byte[0]);
        }
        // Artifacts carry no count: each is written as its length plus its bytes, and the reader
        // takes them until the data ends, so they must stay last.
        Enumeration e = entries.elements();
        while(e.hasMoreElements())
        {
            Artifact a = (Artifact)e.nextElement();
            byte bdata[] = a.toBytes(version);
            outData.writeInt(bdata.length);
            outData.write(bdata);
        }
        byte bytes[] = outBytes.toByteArray();
        outBytes.close();
        outData.close();
        return bytes;
    }

    public final String getName()
    {
        return name;
    }

    private int computeLevel()
    {
        return LevelTable.levelOf(this);
    }

    private void init(String xname, String xdescription, int xcost, int xtrainLevel, int xrequirement, int xpower, int xrange,
            int xaccuracy, int xprice)
    {
        name = xname;
        description = xdescription;
        cost = xcost;
        trainLevel = xtrainLevel;
        requirement = xrequirement;
        power = xpower;
        range = xrange;
        accuracy = xaccuracy;
        price = xprice;
        // The entries Vector starts with a capacity of xtrainLevel.
        entries = new Vector(xtrainLevel);
    }

    public Weapon(byte data[])
        throws IOException
    {
        image = new byte[0];
        java.io.ByteArrayInputStream inBytes = new java.io.ByteArrayInputStream(data);
        java.io.DataInputStream inData = new java.io.DataInputStream(inBytes);
        int version = inData.readInt();
        String xname = inData.readUTF();
        String xdescription = inData.readUTF();
        int acost = inData.readInt();
        int aTrainlevel = inData.readInt();
        int arequirement = inData.readInt();
        int apower = inData.readInt();
        int arange = inData.readInt();
        int aaccuracy = inData.readInt();
        // Versions 2 and 3 carry no price, which then becomes 0.
        int aprice = version == 2 || version == 3 ? 0 : inData.readInt();
        init(xname, xdescription, acost, aTrainlevel, arequirement, apower, arange, aaccuracy, aprice);
        if(version == 0 || version == 1)
        {
            // allocate checks the image length against the bytes left.
            byte bdata[] = allocate(inData);
            inData.read(bdata);
            image = bdata;
        }
        // Reads artifacts until no bytes remain, matching serialize, which writes no count.
        while(inData.available() > 0) 
        {
            byte bytes[] = allocate(inData);
            inData.readFully(bytes);
            Artifact artifact = new Artifact(bytes);
            entries.addElement(artifact);
        }
    }

    /**
     * Reads a length and throws IOException if it is negative or exceeds the bytes left, before
     * allocating.
     */
    private static byte[] allocate(java.io.DataInputStream in)
        throws IOException
    {
        int len = in.readInt();
        if(len < 0 || len > in.available())
            throw new IOException("invalid length " + len);
        return new byte[len];
    }
}
