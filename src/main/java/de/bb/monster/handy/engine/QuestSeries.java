/*
 * Keeps an ordered series of MonsterBot quests with a position index, a finished flag, a price, a
 * key and a shared byte blob, and turns it into versioned bytes and back. The current quest is the
 * one whose rating equals index; advance moves index on and wraps at the end. getCurrentQuest
 * passes the blob to that quest through loadFrom on every call. Version 0 carries the full state,
 * while other versions keep only key, name and price.
 */
package de.bb.monster.handy.engine;

import de.bb.gameserver.shared.model.Persistable;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class QuestSeries
    implements Persistable
{

    public String questName;
    private int index;
    private MonsterBot currentQuest;
    private int price;
    private String key;
    private byte data[];
    public Vector quests;
    /**
     * Set once the series has wrapped; nothing in this class resets it.
     */
    private boolean finished = false;

    public QuestSeries()
    {
        init("Questreihe");
    }

    /**
     * Scans every quest without stopping, so the last one whose rating equals index wins; if none
     * matches, currentQuest keeps its earlier value.
     */
    private void updateCurrent()
    {
        MonsterBot q = null;
        for(Enumeration enuma = quests.elements(); enuma.hasMoreElements();)
        {
            q = null;
            q = (MonsterBot)enuma.nextElement();
            if(q.rating == index)
                currentQuest = q;
        }

    }

    public final MonsterBot getCurrentQuest()
    {
        currentQuest.loadFrom(data);
        return currentQuest;
    }

    public final int getPrice()
    {
        return price;
    }

    /**
     * Returns key, not questName.
     */
    public final String getName()
    {
        return key;
    }

    // Moves to the next quest; wraps around and marks the series finished after the last one
    public final void advance()
    {
        index++;
        // With three quests and index 2, advance gives 3, which equals the size, so finished is
        // set and index returns to 0.
        if(index == quests.size())
        {
            finished = true;
            index = 0;
        }
        updateCurrent();
    }

    public final void loadFrom(byte bytes[])
    {
        data = bytes != null ? bytes : new byte[0];
    }

    public final byte[] serialize(int version)
        throws IOException
    {
        java.io.ByteArrayOutputStream outBytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream outData = new java.io.DataOutputStream(outBytes);
        outData.writeInt(version);
        outData.writeUTF(key);
        outData.writeUTF(questName);
        // Only version 0 writes index, finished, data and the quests; other versions carry only
        // key, name and price.
        if(version == 0)
        {
            outData.writeInt(index);
            outData.writeBoolean(finished);
        }
        outData.writeInt(price);
        if(version == 0)
        {
            outData.writeInt(data.length);
            outData.write(data);
            outData.writeInt(quests.size());
            MonsterBot q = null;
            for(Enumeration enuma = quests.elements(); enuma.hasMoreElements();)
            {
                q = null;
                q = (MonsterBot)enuma.nextElement();
                byte bdata[] = q.serialize(version);
                outData.writeInt(bdata.length);
                outData.write(bdata);
            }

        }
        byte bytes[] = outBytes.toByteArray();
        outBytes.close();
        outData.close();
        return bytes;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * Sets key, clears the quest list and data and resets index; finished is left as it is.
     */
    private void init(String keya)
    {
        quests = new Vector();
        key = keya;
        index = 0;
        data = new byte[0];
    }

    public QuestSeries(byte bytes[])
        throws IOException
    {
        java.io.ByteArrayInputStream inBytes = new java.io.ByteArrayInputStream(bytes);
        java.io.DataInputStream inData = new java.io.DataInputStream(inBytes);
        int version = inData.readInt();
        String keya = inData.readUTF();
        init(keya);
        questName = inData.readUTF();
        // For versions other than 0, index stays 0, data stays empty and no quests or current
        // quest are loaded.
        if(version == 0)
        {
            index = inData.readInt();
            finished = inData.readBoolean();
        }
        price = inData.readInt();
        if(version == 0)
        {
            data = allocate(inData);
            inData.read(data);
            int howmany = inData.readInt();
            byte bdata[];
            // Each pass reads one length-prefixed quest into bdata and only then, in the update
            // clause, adds a MonsterBot built from it.
            for(; howmany-- > 0; quests.addElement(new MonsterBot(bdata))) {
                bdata = allocate(inData);
                inData.readFully(bdata);
            }

            // Runs after all quests are loaded so the rating lookup sees the whole list.
            updateCurrent();
        }
    }

    private static byte[] allocate(java.io.DataInputStream in)
        throws IOException
    {
        int len = in.readInt();
        if(len < 0 || len > in.available())
            throw new IOException("invalid length " + len);
        return new byte[len];
    }
}
