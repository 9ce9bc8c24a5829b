/*
 * Extends Monster2 with a rating and a bot name appended after the base data, and picks which
 * artifact a bot uses. The byte constructor lets readFrom consume the base part, then readBotData
 * reads the trailing fields. serialize writes them in that same order after super.serialize, and
 * copy round-trips through serialize(0).
 */
package de.bb.monster.handy.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class MonsterBot extends Monster2
{
	public int rating = 0;
	public String botName = "";
	private Random random;

	public MonsterBot(String name)
	{
		super(name);		
		random = new Random(System.currentTimeMillis());
	}

	public MonsterBot(byte[] objectToSerialize)
	{
		super("");
		
		try					
		{
			ByteArrayInputStream l_BAIS = new ByteArrayInputStream(objectToSerialize);
			DataInputStream l_DIS = new DataInputStream(l_BAIS);
			
			readFrom(l_DIS);
			readBotData(l_DIS);		
	
			l_DIS.close();
			l_BAIS.close();			
		}
		
		catch (IOException e)
		{
			System.out.println("Could not deserialize Monsterdata!");
			e.printStackTrace();			
			// Random is still created here, so chooseArtifact can run even after a failed read.
			random = new Random(System.currentTimeMillis());
		}		
	}

	
	private void readBotData(DataInputStream p_DIS) 	
	{
		try
		{
			// Data without the trailing fields loads with rating 0 and an empty bot name.
			if (p_DIS.available() > 0)
			{
				this.rating = p_DIS.readInt();
				this.botName = p_DIS.readUTF();
			}
			
			random = new Random(System.currentTimeMillis());
		}
		
		catch (IOException e)
		{
			System.out.println("Could not deserialize MonsterBotData!");
			e.printStackTrace();			
			random = new Random(System.currentTimeMillis());
		}		
	}

	public final byte[] serialize(int version)
	{
		byte[] result = null;
		
		try
		{
			byte[] baseData = super.serialize(version);
			
			ByteArrayOutputStream l_BAOS = new ByteArrayOutputStream();			
			DataOutputStream l_DOS = new DataOutputStream(l_BAOS);

			l_DOS.write(baseData);		
			l_DOS.writeInt(this.rating);
			l_DOS.writeUTF(this.botName);			
						
			result = l_BAOS.toByteArray();
							
			l_BAOS.close();								
			l_DOS.close();
		}	
		
		catch (IOException e)
		{
			System.out.println("Could not serialize MonsterBot!");
			e.printStackTrace();			
		}
		
		// Returns null when serialization fails.
		return result;
	}

	public final Monster2 copy()
	{
		return new MonsterBot(serialize(0));
	}

	private boolean rollPercent(int p_Chance)
	{
		// Math.abs keeps the remainder in 0..99, and the comparison is inclusive.
		return Math.abs(random.nextInt() % 100) <= p_Chance;
	}
	
	public final Artifact chooseArtifact(Vector p_Artifacts)
	{
		if (p_Artifacts != null && p_Artifacts.size() != 0)
		{
			Artifact artifactToUse = null;
			
			Enumeration enumeration = p_Artifacts.elements();
			int sumOfUses = 0;
			
			while (enumeration.hasMoreElements())
			{
				Artifact a = (Artifact) enumeration.nextElement();
				sumOfUses += a.getUses();	
			}
			
			// Weighted pick: each artifact lowers r by its uses, and the first to push r below 0
			// is chosen. The extra 2 can leave no pick: uses 3 and 1 give sum 6, so r 0-2 picks
			// the first, r 3 the second, and r 4-5 returns null.
			int sum = 2 + sumOfUses;
			int r = Math.abs(random.nextInt() % sum);
								
			enumeration = p_Artifacts.elements();

			while (enumeration.hasMoreElements())
			{
				Artifact a = (Artifact) enumeration.nextElement();
								
				// These two names are checked before uses are subtracted, so whichever comes first
				// in list order can win outright.
				if (a.name.equals("Stossgebet"))
				{
					artifactToUse = a;
					break;
				}
				
				if (a.name.equals("Meucheln") && rollPercent(66))				
				{
					artifactToUse = a;
					break;
				}
	
				r -= a.getUses();
								
				// Above 75% health, healing artifacts are skipped after their uses are subtracted,
				// so their share falls to the next artifact that is not skipped, or to none.
				if (getHealth() * 100 / getMaxHealth() > 75 && a.properties.containsKey("HEAL"))
				{
					continue;
				}				
				
				if (r < 0)
				{
					artifactToUse = a;
					break;
				}
			}

			return artifactToUse;
		}
						
		return null;					
	}
}
