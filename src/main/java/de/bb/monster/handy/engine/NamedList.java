package de.bb.monster.handy.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector of ChangeEntry elements. Byte layout: UTF name, UTF description, int count, then for
 * each entry an int length followed by that many bytes.
 */
public final class NamedList extends Vector
{
	public NamedList(String p_String, String p_String2)
	{
		name = p_String;	
		description = p_String2;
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
				// The length is checked against the bytes left, so a corrupt length fails before
				// the array is allocated.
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
			// A malformed buffer leaves the list holding only the entries read before the failure.
			// No exception reaches the caller.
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

			l_DOS.writeUTF(name);
			l_DOS.writeUTF(description);
			
			int count = this.size();									
			l_DOS.writeInt(count);
					
			Enumeration e = elements();
			while (e.hasMoreElements())
			{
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
				
		// Stays null if writing failed.
		return result;
	}

	public final void addEntry(String p_String1, String p_String2, String p_String3, String p_String4, String p_String5, int p_int, boolean p_boolean)
	{
		ChangeEntry sce = new ChangeEntry(p_String1, p_String2, p_String3, p_String4, p_String5, p_int, p_boolean);						
		this.addElement(sce);
	}

	/**
	 * Prepends the entry, shifting every existing index up by one.
	 */
	public final void insertEntryFirst(String p_String1, String p_String2, String p_String3, String p_String4, String p_String5, int p_int, boolean p_boolean)
	{
		ChangeEntry sce = new ChangeEntry(p_String1, p_String2, p_String3, p_String4, p_String5, p_int, p_boolean);						
		this.insertElementAt(sce, 0);
	}

	public String name;
	public String description;
}
