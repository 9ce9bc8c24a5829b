/*
 * Keeps the player's profile in a record store named "mmcfg", with fixed record ids: 1 name, 2
 * password, 3 settings, 4 stats, 5 monster, 6 tutorial, 7 email, 8 email-saved flag, 9 monster
 * image data, 10 notes. The constructor creates ten placeholder records on first use and then
 * loads them into the public fields, while setDefaults supplies a monster and settings from
 * bundled resources. Each save method opens the store, rewrites its records and closes it again,
 * and the synchronized savers keep those sequences from interleaving. Failures go to
 * MonsterMidlet.showError instead of being thrown.
 */
package de.bb.monster.handy;

import de.bb.gameserver.shared.SharedConstants;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.util.Bytes;
import de.bb.monster.handy.util.Xxtea;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This Class holds the data from the RMS. It contains only mappings
 * helping to access the data in the RMS. No game play functionality
 * is implemented here. 
 * 
 */
public final class ConfigStore
{
	/** set when stored player data was found or defaults were set */
	public boolean configLoaded = false;
	
	/** holds the player's current monster */
	public Monster2 monster;
	
	/** the player's name */
	public String playerName;
	
	/** the player's password */
	public String password;
	
	/** the player's email */
	public String email;			
	
	/** if the players' email is sent to the server */
	public boolean emailSaved;		
	
	/** tutorial serie */
	private QuestSeries tutorial;
	
	/** game settings */
	public Hashtable settings = new Hashtable();
	
	/** per/monster controlled statistics */
	public Hashtable stats = new Hashtable();
	
	/** notes for the player */
	public String notes = "";
	
	/**
	 * Reassigned by every method that opens the store and closed again at the end of that call, so
	 * a method must reopen it before touching records.
	 */
	private RecordStore store;

	
	public ConfigStore() throws RecordStoreFullException, 
					RecordStoreNotFoundException, RecordStoreException, IOException
	{
		// The store is opened with create set to true, which succeeds whether or not it exists, so
		// existence is checked beforehand by name; otherwise a new store would have no records for
		// getRecord and setRecord to address.
		boolean firsttime = true;
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null)
		{
			for (int i = 0; i < recordStores.length; i++)
			{
				if (recordStores[i].equals("mmcfg"))
				{
					firsttime =false;
				}
			}
		}
		// init
		store = RecordStore.openRecordStore("mmcfg", true);
		if (firsttime)
		{
			initRecords();
		}
		// False when record 1 holds fewer than two characters, which includes the single zero byte
		// written by initRecords.
		configLoaded = loadFromStore();
		store.closeRecordStore();		
	}
	
	/**
	 * Settings are put into the existing table, so keys not listed here keep their values;
	 * createDefaultMonster also clears name, password and email and reloads the tutorial.
	 */
	public final void setDefaults()
	{
		System.out.println("Making Default Monster");
		monster = createDefaultMonster();
		settings.put("Bluetooth","true");
		settings.put("Gameserver","true");
		settings.put("Sound","0");
		settings.put("Low Traffic (kB)","false");
		settings.put("Game Speed","3");
		configLoaded = true;
	}

	public final void closeStore()
	{
		try
		{
			store.closeRecordStore();
		} catch (Exception e)
		{
		}
	}
	
	public final QuestSeries getTutorial()
	{
		return tutorial;
	}

		
	/**
	 * Returns the contents of record 9, which is written by saveExtra, or null if the store cannot
	 * be read.
	 */
	public final byte[] readMonsterBytes()
	{
		byte[] serial = null;
		try
		{
			// init
			store = RecordStore.openRecordStore("mmcfg", true);
			serial = store.getRecord(9);
			store.closeRecordStore();
		} 
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf den Recordstore zugreifen. Hilfe auf www.help-site.example",true);
			e.printStackTrace();
		}
		return serial;
	}
	
	
	private QuestSeries loadTutorial()
	{
		QuestSeries serie = null;
		try
		{
			DataInputStream dataInput = new DataInputStream(
					getClass().getResourceAsStream("/tutorial.dat")
				);
			/*
			 * the first four bytes are the length of 
			 * the following byte data!
			 */
			byte[] tutSerial = new byte[dataInput.readInt()];
			dataInput.readFully(tutSerial);
			dataInput.close();
			serie = new QuestSeries(Xxtea.decrypt(tutSerial,SharedConstants.PACKET_KEY));
		} catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf den Recordstore zugreifen. Hilfe auf www.help-site.example",true);
			e.printStackTrace();
		}
		// Null if the resource could not be read or decoded.
		return serie;
	}
	
	
	private boolean loadFromStore() throws IOException
	{
		try
		{
			byte[] bytes = store.getRecord(1);
			String sts = bytes != null?new String(bytes):"";
			
			// A one-byte placeholder decodes to a one-character string, so it counts as a new
			// player, and so does any stored name shorter than two characters.
			if (sts.length()<2) 
			{
				// new player
				return false;
			}
			
			playerName = sts;
			password = new String(store.getRecord(2));
			settings = Bytes.bytesToHashtable(store.getRecord(3));
			stats = Bytes.bytesToHashtable(store.getRecord(4));
			monster = new Monster2(store.getRecord(5));
			tutorial = new QuestSeries(store.getRecord(6));
			email = new String(store.getRecord(7));
			// save writes "0" for an empty email, and this reverses that.
			if (email.equals("0")) email = "";
			emailSaved = (new String(store.getRecord(8))).equals("1");
			bytes = store.getRecord(10);
			// Record 10 may be empty, in which case notes become the empty string.
			notes = (bytes != null && bytes.length > 0) ? new String(bytes) : "";
		}
		catch (Exception e)
		{
			MonsterMidlet.showError(
					"Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
		return true;
	}

	
	/**
	 * setDefaults already clears name and password; they are set here again before the monster is
	 * renamed and every record except 9 is rewritten.
	 */
	public final void reset()
	{
		setDefaults();
		playerName = "";
		password = "";
		monster.setName(playerName);
		save();
	}
	
	/**
	 * Replaces the notes record with "1", so the next load reads notes as "1" rather than the
	 * previous text.
	 */
	public final void markNotesSeen()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(10, "1".getBytes());
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
		}
	}
	
	
	public final void setQuestSeries(QuestSeries tut)
	{
		tutorial = tut;
	}
	

	/**
	 * Writes records 1 to 8 and 10, but not 9; the image data is stored only by saveExtra.
	 */
	public final synchronized void save()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(1,playerName.getBytes());
			writeRecord(2,password.getBytes());
			writeRecord(7,(email.length()==0?"0":email).getBytes());
			writeRecord(8,(emailSaved?"1":"0").getBytes());
			writeRecord(10, notes.getBytes());
			writeRecord(3,Bytes.hashtableToBytes(settings));
			writeRecord(4,Bytes.hashtableToBytes(stats));
			writeRecord(5,monster.serialize(0));
			writeRecord(6,tutorial.serialize(0));			
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}	


	public final synchronized void saveMonster()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(5,monster.serialize(0));
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}
	

	public final synchronized void saveSettings()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(3,Bytes.hashtableToBytes(settings));
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}

	
	public final synchronized void saveExtra()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			// store the full image data
			writeRecord(9,monster.getImageData());
			// Record 9 has to be written before this call, because getImageData is read first.
			monster.loadFrom(null);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}


	/**
	 * Only record 6 is written; the tutorial field is left as it is, so setQuestSeries is needed
	 * to keep the field in step.
	 */
	public final synchronized void saveTutorial(QuestSeries series)
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(6,series.serialize(0));
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}

	
	public final synchronized void saveStats()
	{
		try
		{
			store = RecordStore.openRecordStore("mmcfg", true);
			writeRecord(4,Bytes.hashtableToBytes(stats));
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf die gespeicherten Daten zugreifen. Hilfe auf www.help-site.example; " + e.getMessage(),true);
			e.printStackTrace();
		}
	}

	
	private Monster2 createDefaultMonster()
	{
		playerName = "";
		password = "";
		email = "";
		emailSaved = false;
		tutorial = loadTutorial();
		// A fallback monster, replaced if monster.dat can be read.
		Monster2 mon = new Monster2("NoName","Testrasse",2,18,6,3,0);
		try
		{
			DataInputStream dataInput = new DataInputStream(
					getClass().getResourceAsStream("/monster.dat")
				);
			/*
			 * the first four bytes are the length of the following byte data!
			 */
			byte[] monsterSerial = new byte[dataInput.readInt()];
			dataInput.readFully(monsterSerial);
			dataInput.close();
			mon = new Monster2(Xxtea.decrypt(monsterSerial, SharedConstants.PACKET_KEY));
		} catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf den Recordstore zugreifen. Hilfe auf www.help-site.example",true);
			e.printStackTrace();
		}
		// Whichever monster is used, it receives this ability in addition to its own.
		Artifact abi = new Artifact("Aimed Attack",1,true);
		abi.setDescription("The monster does an especially precise attack.");
		abi.properties.put("ATT","10");
		mon.abilities.addElement(abi);
		
		return mon;
	}

	
	private void initRecords()
	{
		try
		{
			// In a new store, addRecord assigns ids counting up from 1, so these ten calls create
			// ids 1 to 10, the ids that writeRecord and loadFromStore use.
			for (int i=0; i<10; i++)
			{
				store.addRecord(new byte[] {0},0,1);
			}
		}
		catch (Exception e)
		{
			MonsterMidlet.showError("Konnte nicht auf den Recordstore zugreifen. Hilfe auf www.help-site.example",true);
			e.printStackTrace();
		}
	}
	
	private void writeRecord(int recordId, byte[] data) throws RecordStoreNotOpenException, 
						InvalidRecordIDException, RecordStoreFullException, RecordStoreException
	{
		// setRecord replaces the entire record, which must already exist in a store that is
		// currently open.
		store.setRecord(recordId, data, 0, data.length);
	}
}
