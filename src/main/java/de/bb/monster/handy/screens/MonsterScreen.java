package de.bb.monster.handy.screens;

import de.dorrevik.Lobby;
import de.bb.handy.gui.Attributes;
import de.bb.monster.handy.ConfigStore;
import de.bb.monster.handy.MessageGameHandler;

/**
 * Attributes shared between screens: the saved game, the lobby connection and the message handler.
 */
public final class MonsterScreen extends Attributes {
   
   public ConfigStore game;
   
   public Lobby connection;
   
   public MessageGameHandler gameData;
   
   public boolean ready;
   
   /**
    * Drops the opponent and its peer and sets the countdown back to 25.
    */
   public void reset() { 
      gameData.opponent = null; 
      gameData.peer = null;      
      gameData.timeLeft = 25;
   }
}
