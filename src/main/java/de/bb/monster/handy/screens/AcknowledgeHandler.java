/*
 * Sends acknowledgement messages to the server over the screen's connection and records the
 * one-byte answer. The constructor builds one GameMessage that both send methods fill and send:
 * sendGoldAck writes an int, and sendBuyAck writes a byte and two strings, both under the same
 * service and command. deliver stores the reply in ackResult and sets the flag that callers poll
 * through isDone.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.bb.gameserver.shared.GameMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class AcknowledgeHandler implements MessageHandler {

   public AcknowledgeHandler( MonsterScreen aFunctionScreen ) {
      // Needs a screen whose connection is already set, because its initial name is read here.
      packet = new GameMessage( aFunctionScreen.connection.getInitialName() );
      screen = aFunctionScreen;
   }
   private boolean received = false;
   private GameMessage packet;
   private MonsterScreen screen;
   public byte ackResult;

   public void sendGoldAck( int amount ) {
      packet.setService((byte)21);  
      packet.setCommand( 50 ); 
      
      packet.setDataInt( amount );
      
      if( !screen.connection.send( packet, "ACK_GOLD" ) ) {
         System.out.println( "[AcknowledgeHandler] Error connecting to server. (gold)" );
      }
   }
   public void sendBuyAck( byte category, String itemName, String monsterName ) {
      packet.setDataByte( category );
      packet.setDataString( itemName );
      packet.setDataString( monsterName );
      packet.setService((byte)21);  
      packet.setCommand( 50 ); 
      
      if( !screen.connection.send( packet, "ACK_BUY" ) ) {
         System.out.println( "[AcknowledgeHandler] Error connecting to server. (buy)" );
      }
   }
   
   public byte[] request( Peer aFrom, String anId, byte[] someData ) { 
      return null; 
   }
   
   public void deliver( Peer aFrom, String anId, byte[] someData ) {
      ByteArrayInputStream bais = new ByteArrayInputStream( someData );
      DataInputStream dis = new DataInputStream( bais );
   
      try {
         // Only the first byte is read. On an empty reply readByte throws, ackResult keeps its
         // earlier value (0 before any reply), and received is still set below, so isDone turns
         // true either way.
         ackResult = dis.readByte();
      } catch( IOException ex ) {
         System.out.println( "Error getting Ack Info from Server." );
         ex.printStackTrace();
      }
      
      received = true;
   }
      
   public boolean isDone() { return received; }
}
