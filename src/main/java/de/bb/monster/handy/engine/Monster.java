package de.bb.monster.handy.engine;

import de.bb.gameserver.shared.model.Persistable;
import de.bb.handy.graphics.IconResource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Byte layout: int version, UTF name, ints level, trainLevel, rank, xp, strength, agility.
 * Versions 0 and 1 add int price and a length-prefixed sprite. Length-prefixed artifacts follow to
 * the end of the data.
 */
public final class Monster implements Persistable
{
	public Monster()
	{
	}
	
	public Monster(byte[] objectToSerialize) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(objectToSerialize);
		DataInputStream l_DIS = new DataInputStream(bis);

		int version = l_DIS.readInt();

		
		// Arguments are read left to right in the order serialize writes them. Versions 2 and 3
		// carry no price field and load with price 0.
		init(
				l_DIS.readUTF(),
				l_DIS.readInt(),
				l_DIS.readInt(),
				l_DIS.readInt(),
				l_DIS.readInt(),
				l_DIS.readInt(),
				l_DIS.readInt(),
				version == 2 || version == 3 ? 0 : l_DIS.readInt()
				);

		
		if (version == 0 || version == 1)
		{
			int len = l_DIS.readInt();
			if (len < 0 || len > l_DIS.available())
			{
				throw new IOException("Invalid sprite length: " + len);
			}
			this.sprite = new byte[len];
			l_DIS.read(sprite);
		}

		
		Artifact artifact;
		
		// Artifacts run to the end of the stream, so nothing may be appended after them.
		while (l_DIS.available() > 0)
		{
			int len = l_DIS.readInt();
			if (len < 0 || len > l_DIS.available())
			{
				throw new IOException("Invalid artifact length: " + len);
			}
			byte[] data = new byte[len];
			l_DIS.readFully(data);			
			artifact = new Artifact(data);
			artifacts.addElement(artifact);	
		}
	}
	
	
	
	public Monster(String name, int level, int trainLevel, int rank, int xp, int strength, int agility, int price)
	{
		init(name, level, trainLevel, rank, xp, strength, agility, price);
	}
	
	public final byte[] serialize(int version) throws IOException
	{
		ByteArrayOutputStream l_BAOS = new ByteArrayOutputStream();
		DataOutputStream l_DOS = new DataOutputStream(l_BAOS);

		l_DOS.writeInt(version);
		l_DOS.writeUTF(this.name);
		l_DOS.writeInt(baseLevel);
		l_DOS.writeInt(trainLevel);
		l_DOS.writeInt(getRank());
		l_DOS.writeInt(experience);
		l_DOS.writeInt(getStrength());
		l_DOS.writeInt(getAgility());		

		if (version == 0 || version == 1)
		{
			l_DOS.writeInt(getPrice());
			l_DOS.writeInt((sprite == null) ? 0 : sprite.length);
			l_DOS.write((sprite == null) ? new byte[] {} : sprite);			
		}
		
		Enumeration enumeration = artifacts.elements();

		while (enumeration.hasMoreElements())
		{
			Artifact l_Artifact = (Artifact)enumeration.nextElement();
			// Artifact descriptions survive only in version 0.
			byte[] l_ArtifactByteArray = l_Artifact.toBytes(version);
			l_DOS.writeInt(l_ArtifactByteArray.length);
			l_DOS.write(l_ArtifactByteArray);
		}
								
		byte[] result = l_BAOS.toByteArray();
		l_BAOS.close();
		l_DOS.close();			
		
		return result;
	}

	
	private int price;

	
	/**
	 * 
	 * method invoked from Constructor only
	 * 
	 */
	private void init(String name, int level, int trainLevel, int rank, int xp, int strength, int agility, int price)
	{
		this.name = name;
		this.baseLevel = level;
		this.trainLevel = trainLevel;
		this.rank = rank;
		this.experience = xp;		
		this.strength = strength; 
		this.agility = agility;
		this.price = price;
		
		// Capacity equals trainLevel, the most artifacts canAddArtifact allows.
		artifacts = new Vector<Artifact>(trainLevel);
	}
	
	private int calculateLevel()
	{
		return LevelTable.levelOf(this);
	}
	
	public final boolean canAddArtifact(Artifact p_Artifact)
	{
		// Requires a free slot, an artifact level no higher than the rank, and no held artifact
		// with the same name.
		return trainLevel > artifacts.size() && p_Artifact.getLevel() <= getRank() && isUniqueArtifact(p_Artifact) ? true : false;
	}
	
	private boolean isUniqueArtifact(Artifact p_Artifact)
	{
		boolean isUnique = true;
		
		Enumeration enumeration = artifacts.elements();

		while (enumeration.hasMoreElements())
		{
			Artifact l_Artifact = (Artifact)enumeration.nextElement();
			
			if (l_Artifact.name.equals(p_Artifact.name))
			{
				isUnique = false;
				break;
			}			
		}
		
		return isUnique;
	}
	
	public final boolean canEquip(Monster2 p_Monster, int p_AdditionalExperience)
	{	
		// The trial runs on a copy so this monster's experience and train level stay unchanged.
		Monster l_TrialMonster = this.copy();
		l_TrialMonster.experience += p_AdditionalExperience;					
		l_TrialMonster.levelUp();

		// A monster named UNGERUESTET never advances.
		return !name.equals("UNGERUESTET") && p_Monster.getLevel() >= l_TrialMonster.getLevel() + p_Monster.getWeapon().getLevel() 
				&& getTrainLevel() < 5 ? true : false;	
	}
	
	private Monster copy()
	{
		Monster l_TrialMonster = null;
		
		try
		{
			l_TrialMonster = new Monster(this.serialize(0));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return l_TrialMonster;
	}

	
	public final int getPrice()					{return price;}
	/**
	 * For example, baseLevel 3, trainLevel 2 and rank 1 give level 5.
	 */
	public final int getLevel() 			{return baseLevel + getTrainLevel() + getRank() - 1;} 


	
	/* getters */
	
	public final String getName() 			{return name;}
	public final byte[] getSprite(IconResource icon)		
	{
		// A sprite of 0 or 1 bytes falls back to the icon. Versions 2 and 3 never load a sprite,
		// so they always use the icon.
		if (sprite.length > 1)
		{
			return sprite;
		}
		else
		{
			return icon.getIconData();	
		}
		
	}
	public final int getRank() 				{return rank;}
	public final int getTrainLevel() 			{return trainLevel;}
	
	// Raises the train level by the levels gained from experience, at most up to 5
	public final boolean levelUp()
	{
		boolean advanced = false;
		int gainedLevels;
		
		// The level includes trainLevel, so raising trainLevel raises the level by the same
		// amount. With an experience level of 8, a level of 5 and train level 3, 3 levels are gained and
		// trainLevel becomes min(5, 6) = 5.
		if (getTrainLevel() < 5 && (gainedLevels = calculateLevel() - getLevel()) > 0)
		{
			advanced = true;
			trainLevel = Math.min(5, gainedLevels + getTrainLevel());
		}
		
		return advanced;
	}
	
	public final int getXpForNextLevel()
	{
		// Reaching level n takes n(n+1)/2*1000 xp in total. The product of consecutive integers is
		// even, so the division by 2 is exact. For level 4: 10000 - 6000 = 4000.
		int xpForCurrentLevel = (getLevel() - 1) * (getLevel() - 1 + 1) / 2 * 1000;
		return (getLevel() * (getLevel() + 1) / 2 * 1000) - xpForCurrentLevel;
	}

	public final int getRemainingXp()
	{ 
		final int prevLevel = getLevel() - 1;
		int prevPreviousLevels = 0;
		// This is xp earned past the threshold of level-1. For level 4 the threshold is
		// 6000, so 7500 xp leaves 1500.
		prevPreviousLevels = prevLevel * (prevLevel + 1) / 2 * 1000;
		
		return experience - prevPreviousLevels;
	}

	
	/* setters */	
	
	public final void loadFrom(byte[] p_Data) 				{sprite = p_Data;}

	public final int getStrength()
	{
		return strength;
	}
	
	public final int getAgility()
	{		
		return agility;
	}

	public Vector artifacts;

public byte[] sprite = new byte[] {};

public String name;
public int experience;

public String attackName = "Schlag";

private int rank;
private int trainLevel;
private int baseLevel;	
private int strength;
private int agility;

}
