package de.bb.monster.handy.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Byte conversions shared by the model and the network code. Strings are written as
 * DataOutputStream.writeUTF writes them, ints big-endian, and a table of Strings as an int count
 * followed by UTF key and UTF value pairs.
 */
public final class Bytes
{
	private Bytes()
	{
	}

	public static byte[] stringToBytes(String s)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			new DataOutputStream(baos).writeUTF(s);
		} catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
		}
		return baos.toByteArray();
	}

	/**
	 * Reads the UTF string at the start of the array; the bytes after it are ignored.
	 */
	public static String bytesToString(byte[] b)
	{
		try
		{
			return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
		} catch (IOException e)
		{
			return "";
		}
	}

	public static byte[] intToBytes(int i)
	{
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	/**
	 * Reads the first four bytes as a big-endian int.
	 */
	public static int bytesToInt(byte[] b)
	{
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static byte[] hashtableToBytes(Hashtable table) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeInt(table.size());
		for (Enumeration e = table.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			out.writeUTF(key.toString());
			out.writeUTF(table.get(key).toString());
		}
		return baos.toByteArray();
	}

	/**
	 * The inverse of hashtableToBytes; an empty array gives an empty table.
	 */
	public static Hashtable bytesToHashtable(byte[] b) throws IOException
	{
		Hashtable table = new Hashtable();
		if (b == null || b.length == 0)
		{
			return table;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		for (int n = in.readInt(); n > 0; n--)
		{
			String key = in.readUTF();
			table.put(key, in.readUTF());
		}
		return table;
	}
}
