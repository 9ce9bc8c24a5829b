/*
 * Records one change as owner, key, value, source and target strings plus an amount and a new/old
 * flag, and converts it to and from bytes. serialize writes the five strings with writeUTF, then
 * the int and the boolean, and the byte constructor reads them back in that same order, so the two
 * must change together. toString renders one line, using a single source name when source equals
 * target and an arrow form otherwise.
 */
package de.bb.monster.handy.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ChangeEntry
{
    public String owner;
    public String key;
    public String value;
    public String source;
    public String target;
    public int amount;
    public boolean isNew;

    public ChangeEntry(String owner, String key, String value, String source, String target,
            int amount, boolean isNew)
    {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.source = source;
        this.amount = amount;
        this.isNew = isNew;
        this.target = target;
    }

    public final String toString()
    {
        // source must be non-null here; when it equals target the arrow form is skipped, e.g.
        // source A, target A, key hp, value 5, amount 2 and isNew true give "A: hp=5 (2/new)"
        // after a leading newline.
        if(source.equals(target))
            return new StringBuffer().append("\n").append(source).append(": ").append(key).append("=").append(value).append(" (").append(amount).append("/").append(isNew ? "new" : "old").append(")").toString();
        else
            return new StringBuffer().append("\n").append(source).append(" --> ").append(target).append(": ").append(key).append("=").append(value).append(" (").append(amount).append("/").append(isNew ? "new" : "old").append(")").toString();
    }

    public final byte[] serialize()
    {
        byte result[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // writeUTF cannot take a null string, so all five strings must be set before calling.
            dataoutputstream.writeUTF(owner);
            dataoutputstream.writeUTF(key);
            dataoutputstream.writeUTF(value);
            dataoutputstream.writeUTF(source);
            dataoutputstream.writeUTF(target);
            dataoutputstream.writeInt(amount);
            dataoutputstream.writeBoolean(isNew);
            result = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // On IOException the stack trace is printed and null is returned.
        return result;
    }

    public ChangeEntry(byte bytes[])
    {
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Reads in the order serialize writes; if the data ends early, the fields read so far
            // keep their values and the rest keep Java defaults.
            owner = datainputstream.readUTF();
            key = datainputstream.readUTF();
            value = datainputstream.readUTF();
            source = datainputstream.readUTF();
            target = datainputstream.readUTF();
            amount = datainputstream.readInt();
            isNew = datainputstream.readBoolean();
            datainputstream.close();
            bytearrayinputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
}
