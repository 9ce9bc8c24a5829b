/*
 * Asks the server for the list of bank offers and turns the reply into a Vector of Hashtables.
 * requestBankInfo sends the request under the id "GB", and deliver acts only on that same id.
 * deliver parses the records and sets loaded, which callers poll before calling getBankInfos.
 * failed is set only when the send itself reports an error.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.bb.gameserver.shared.GameMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class BankHandler implements MessageHandler {

   public BankHandler( MonsterScreen aFunctionScreen ) { screen = aFunctionScreen; }
   private boolean loaded = false;
   public boolean failed;
   private MonsterScreen screen;
   
   private Vector bankInfos;
   
   public void requestBankInfo() { 
      // With no connection nothing is sent, and neither failed nor loaded ever changes.
      if( screen.connection != null ) {      
         GameMessage request = new GameMessage( screen.connection.getInitialName() );
         request.setService( (byte) 22 );
         request.setCommand( 28 );
         
         if( !screen.connection.send( request, "GB" ) ) {
            System.out.println( "[BankHandler] Error connecting to server." );
            failed = true;      
         }
      }
   }
   
   public byte[] request( Peer aFrom, String anId, byte[] someData ) { 
      System.out.println("angekommen 1");
      return null; 
   }
   
   public void deliver( Peer aFrom, String anId, byte[] someData ) {
      if( anId.equals( "GB" ) ) {
         ByteArrayInputStream bais = new ByteArrayInputStream( someData );
         DataInputStream dis = new DataInputStream( bais );
      
         bankInfos = new Vector();
         
         try {
            // Records are read back to back until the stream is empty, each as three UTF strings
            // and then an int. If a record is cut short, the records read so far stay in
            // bankInfos, the partial one is dropped and loaded is still set.
            while( dis.available() > 0 ) {
               Hashtable entry = new Hashtable();
               entry.put( "url", dis.readUTF() );
               entry.put( "key", dis.readUTF() );
               entry.put( "price", dis.readUTF() );
               entry.put( "gold", new Integer( dis.readInt() ) );
               bankInfos.addElement( entry );
            }
         } catch( IOException ex ) {
            System.out.println( "Error getting BankInfos from Server." );
            ex.printStackTrace();
         }
         
         loaded = true;
      }
   }
      
   public boolean isLoaded() { return loaded; }
   
   /**
    * Null until the first "GB" delivery.
    */
   public Vector getBankInfos() { return bankInfos; }
}
