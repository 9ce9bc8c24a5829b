/*
 * A Vector of ChangeEntry records with a name and description, convertible to bytes and back.
 * serialize writes the name, the description, the entry count, then each entry's bytes with a
 * length prefix. The byte constructor reads the same layout and rebuilds each entry with
 * ChangeEntry's byte constructor.
 */
package de.bb.monster.handy.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class NamedList extends Vector
{
	public NamedList(String p_Name, String p_Description)
	{
		name = p_Name;	
		description = p_Description;
	}	
	
	public NamedList(byte[] p_ByteArray)
	{
		try						
		{
			ByteArrayInputStream l_BAIS = new ByteArrayInputStream(p_ByteArray);
			DataInputStream l_DIS = new DataInputStream(l_BAIS);

			name = l_DIS.readUTF();			
			description = l_DIS.readUTF();			
						
			int count = l_DIS.readInt();									
			
			for(int i = 0; i < count; i++)
			{
				int length = l_DIS.readInt();									
				// A negative length, or one past the remaining bytes, throws IOException before
				// allocation.
				if (length < 0 || length > l_DIS.available())
				{
					throw new IOException("Invalid entry length: " + length);
				}
				byte[] eintrag = new byte[length]; 
				l_DIS.read(eintrag);
				ChangeEntry sce = new ChangeEntry(eintrag);				
				addElement(sce); 
			}			
			
			l_DIS.close();
			l_BAIS.close();
		}

		catch(IOException l_IOException)
		{
			// Entries read before the failure stay in the list.
			l_IOException.printStackTrace();
		}
	}
	
	public final byte[] serialize()
	{
		byte[] result = null;
		
		try						
		{
			ByteArrayOutputStream l_BAOS = new ByteArrayOutputStream();
			DataOutputStream l_DOS = new DataOutputStream(l_BAOS);

			// writeUTF throws NullPointerException on a null name or description, which this catch
			// does not handle.
			l_DOS.writeUTF(name);
			l_DOS.writeUTF(description);
			
			int count = this.size();									
			l_DOS.writeInt(count);
					
			Enumeration e = elements();
			while (e.hasMoreElements())
			{
				// Every element must be a ChangeEntry, or the cast throws ClassCastException.
				ChangeEntry sce = (ChangeEntry) e.nextElement(); 
				byte[] eintrag = sce.serialize();
				l_DOS.writeInt(eintrag.length);
				l_DOS.write(eintrag);
			}						
			
			result = l_BAOS.toByteArray();
					
			l_BAOS.close();
			l_DOS.close();
		}

		catch(IOException l_IOException)
		{
			l_IOException.printStackTrace();
		}
				
		return result;
	}

	public final void addEntry(String p_Owner, String p_Key, String p_Value, String p_Source, String p_Target, int p_Amount, boolean p_IsNew)
	{
		ChangeEntry sce = new ChangeEntry(p_Owner, p_Key, p_Value, p_Source, p_Target, p_Amount, p_IsNew);						
		this.addElement(sce);
	}

	public final void insertEntryFirst(String p_Owner, String p_Key, String p_Value, String p_Source, String p_Target, int p_Amount, boolean p_IsNew)
	{
		ChangeEntry sce = new ChangeEntry(p_Owner, p_Key, p_Value, p_Source, p_Target, p_Amount, p_IsNew);						
		// Existing entries shift up one index.
		this.insertElementAt(sce, 0);
	}

	public String name;
	public String description;
}
