/*
 * Holds an artifact's name, description, level, active flag, uses, charges, price and a property
 * table, and turns them into bytes and back. The byte constructor reads the fields in the order
 * toBytes writes them, and both paths set them through initialize. setUses sets charges to the
 * same value while decrementUses lowers only uses, so isFresh tells whether an active artifact is
 * still at the charge count its last setUses gave it.
 */
package de.bb.monster.handy.engine;

import de.bb.gameserver.shared.model.Persistable;
import de.bb.monster.handy.util.Bytes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Byte layout: UTF name, UTF description, int level, boolean active, int uses, int charges, int
 * price, then an int length and the property table bytes.
 */
public final class Artifact implements Persistable
{	
	public Artifact()
	{
	}
	
	public Artifact(byte[] objectToSerialize) throws IOException
	{

		ByteArrayInputStream l_BAIS = new ByteArrayInputStream(objectToSerialize);
		DataInputStream l_DIS = new DataInputStream(l_BAIS);
		
		initialize(
				l_DIS.readUTF(), 
				l_DIS.readUTF(),
				l_DIS.readInt(), 
				l_DIS.readBoolean(),
				l_DIS.readInt(),
				l_DIS.readInt(),				
				l_DIS.readInt());
		
		int l_PropertySize = l_DIS.readInt();
		// A negative length, or one past the remaining bytes, throws IOException before any buffer
		// is allocated, so corrupt data cannot cause a huge allocation or a short read.
		if (l_PropertySize < 0 || l_PropertySize > l_DIS.available())
		{
			throw new IOException("Invalid property length: " + l_PropertySize);
		}
		byte[] l_Buffer = new byte[l_PropertySize];
		l_DIS.readFully(l_Buffer);
		properties = Bytes.bytesToHashtable(l_Buffer);
	}
	
	
	public Artifact(String p_Name, int p_Level, boolean p_Active)
	{
		setDescription("Unbekanntes Artefakt");
		// Active artifacts start with 1 use and 1 charge, inactive ones with 999 of each; uses
		// equal charges, so a new active artifact is fresh.
		int l_Value = p_Active ? 1 : 999;

		// The default description is set first so getDescription can pass it on; price starts at
		// 0.
		initialize(p_Name, getDescription(), p_Level, p_Active, l_Value, l_Value, 0);

		properties = new Hashtable();
	}		
			
	
	/*
	 * 
	 * Serialization
	 * 
	 */
	public final byte[] toBytes(int p_Version)
	{
		byte[] l_ByteArray = null;

		try						
		{
			ByteArrayOutputStream l_BAOS = new ByteArrayOutputStream();			
			DataOutputStream l_DOS = new DataOutputStream(l_BAOS);
		
			l_DOS.writeUTF(name);
			// Only version 0 keeps the description; other versions write an empty string, which
			// the byte constructor reads back as the description.
			l_DOS.writeUTF(p_Version == 0 ? getDescription() : "");
			l_DOS.writeInt(getLevel());
			l_DOS.writeBoolean(active);
			l_DOS.writeInt(uses);
			l_DOS.writeInt(charges);
			l_DOS.writeInt(this.getPrice());
			

			byte[] l_Buffer = Bytes.hashtableToBytes(properties);			
			l_DOS.writeInt(l_Buffer.length);
			l_DOS.write(l_Buffer);

			l_ByteArray = l_BAOS.toByteArray();
					
			l_BAOS.close();
			l_DOS.close();
		}

		catch(IOException l_IOException)
		{
			// On failure the trace is printed and null is returned instead of bytes.
			l_IOException.printStackTrace();
		}
				
		return l_ByteArray;
	}
		
	private void initialize(String p_Name, String p_Description, int p_Level, boolean p_Active, int p_Uses, int p_Charges, int p_Price)
	{
		name = p_Name;
		setDescription(p_Description);
		level = p_Level;
		active = p_Active;
		uses = p_Uses;
		charges = p_Charges;
		price = p_Price;
	}
	
		
	/**
	 * Returns a new table holding only the entries whose key starts with the prefix, with the
	 * prefix cut off: prefix "ATK_" turns key "ATK_FIRE" into "FIRE". Every key must be a String,
	 * or the cast throws ClassCastException.
	 */
	public final Hashtable getPropertiesWithPrefix(String p_Prefix)
	{
		Hashtable l_Properties = new Hashtable();
		Enumeration l_KeysEnumeration = properties.keys();
		
		while (l_KeysEnumeration.hasMoreElements())
		{ 
			String l_Key = (String)l_KeysEnumeration.nextElement();
			
			if (l_Key.startsWith(p_Prefix))
			{
				l_Properties.put(l_Key.substring(p_Prefix.length()), properties.get(l_Key));
			}
		}	
		
		return l_Properties;
	}		
	
	public final String getName()
	{
		return name;
	}
	
	public final int getPrice()
	{	
		return price;
	}
	
	public final int getUses()
	{
		return uses;
	}
	
	/**
	 * Resetting charges along with uses makes an active artifact fresh again.
	 */
	public final void setUses(int p_Uses)
	{		
		uses = p_Uses;
		charges = uses;
	}
	
	public final void decrementUses()
	{
		uses -= 1;
	}
	
	public final boolean isFresh()
	{
		// With charges 3, one decrementUses leaves uses at 2, so the artifact is no longer fresh.
		return charges == getUses() && active ? true : false;
	}	
	
	public final void loadFrom(byte[] p_Data) {}
	public final int getLevel()		 {return level;}	

	public final void setDescription(String p_Description) {description = p_Description;}
	public final String getDescription() {return description;}
	public String name;
	public boolean active;
	private int level;
	private int uses;
	private String description;
	public Hashtable properties;
	private int price;
	public int charges;
}
