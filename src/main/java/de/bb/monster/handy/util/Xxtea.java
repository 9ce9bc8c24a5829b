package de.bb.monster.handy.util;

/**
 * XXTEA block cipher over byte arrays. The plain length is stored in the first encrypted word,
 * so decrypt gives back exactly the bytes that were encrypted.
 */
public final class Xxtea
{
	private static final int DELTA = 0x9E3779B9;

	private Xxtea()
	{
	}

	public static byte[] encrypt(byte[] data, byte[] key)
	{
		// one word for the length, the data padded to whole words, at least two words in all
		int n = Math.max(2, 1 + (data.length + 3) / 4);
		int[] v = new int[n];
		v[0] = data.length;
		for (int i = 0; i < data.length; i++)
		{
			v[1 + i / 4] |= (data[i] & 0xff) << ((i & 3) << 3);
		}
		int[] k = toKey(key);
		int rounds = 6 + 52 / n;
		int sum = 0;
		int z = v[n - 1];
		while (rounds-- > 0)
		{
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++)
			{
				int y = v[(p + 1) % n];
				z = v[p] += mx(sum, y, z, p, e, k);
			}
		}
		return toBytes(v);
	}

	/**
	 * Returns null when the data is no XXTEA frame of this class.
	 */
	public static byte[] decrypt(byte[] data, byte[] key)
	{
		int n = data.length / 4;
		if (n < 2 || data.length % 4 != 0)
		{
			return null;
		}
		int[] v = new int[n];
		for (int i = 0; i < data.length; i++)
		{
			v[i / 4] |= (data[i] & 0xff) << ((i & 3) << 3);
		}
		int[] k = toKey(key);
		int rounds = 6 + 52 / n;
		int sum = rounds * DELTA;
		int y = v[0];
		while (rounds-- > 0)
		{
			int e = (sum >>> 2) & 3;
			for (int p = n - 1; p >= 0; p--)
			{
				int z = v[(p + n - 1) % n];
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			sum -= DELTA;
		}
		int length = v[0];
		if (length < 0 || length > (n - 1) * 4)
		{
			return null;
		}
		byte[] all = toBytes(v);
		byte[] result = new byte[length];
		System.arraycopy(all, 4, result, 0, length);
		return result;
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k)
	{
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
	}

	private static int[] toKey(byte[] key)
	{
		int[] k = new int[4];
		for (int i = 0; i < 16; i++)
		{
			k[i / 4] |= (key[i] & 0xff) << ((i & 3) << 3);
		}
		return k;
	}

	private static byte[] toBytes(int[] v)
	{
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) (v[i / 4] >>> ((i & 3) << 3));
		}
		return b;
	}
}
