/*
 * Fetches the dealer list from the game server. The constructor sends the request only when the
 * screen has a connection, and it sets connectFailed if the send fails. The reply arrives later
 * through deliver under the command "GD". deliver reads the account gold and a sequence of
 * length-prefixed dealer records. Callers poll isLoaded before reading getDealers and getGold.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.model.Dealer;
import de.bb.monster.handy.engine.QuestSeries;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

//------------------------------------------------------
public final class DealerHandler
  implements MessageHandler
{
  private Vector dealers;
  private boolean loaded = false;
  /**
   * Set only when send returns false; it stays false when there is no connection at all.
   */
  public boolean connectFailed;
  private int gold;

  //------------------------------------------------------
  public DealerHandler(MonsterScreen p_screen)
  {
    if (p_screen.connection != null) {
      GameMessage gm = new GameMessage(p_screen.connection.getInitialName());
      gm.setService((byte)20); //byte
      gm.setCommand(24); //Gets the dealers.

      QuestSeries qs = p_screen.game.getTutorial();
      // The payload starts with one flag byte: 1 if the tutorial series is finished, 0 otherwise.
      byte b = (qs.isFinished()) ? (byte)1 : (byte)0;
      gm.appendData(new byte[] { b });

      // The flag byte is followed by a length prefix and then the monster serialized with argument
      // 3.
      gm.appendData(GameMessage.intToByteArray(p_screen.game.monster.serialize(3).length));
      gm.appendData(p_screen.game.monster.serialize(3));

      boolean ok = p_screen.connection.send(gm, "GD");
      if (!ok) {
        System.out.println("[DealerHandler] Error connecting to server.");
        this.connectFailed = true;
      }
    }
  }

  //------------------------------------------------------
  public final byte[] request(Peer p_connection, String p_command, byte[] p_data)
  {
    // Ignores its input and always answers null.
    System.out.println("angekommen 1");
    return null;
  }

  //------------------------------------------------------
  /**
   * Data from the Server
   * @param p_connection (Server peerid et al.)
   * @param p_command The command, let's handle it.
   * @param p_data The first 4 bytes are the account gold, followed by the dealers, each as 4 bytes of size and then the dealer data.
   */
  public final void deliver(Peer p_connection, String p_command, byte[] p_data)
  {
    if (p_command.equals("GD"))
    {
      ByteArrayInputStream    bin = new ByteArrayInputStream(p_data);
      DataInputStream          in = new DataInputStream(bin);
      int dealerSize;
      byte[] dealerBytes;

      // A fresh Vector replaces any earlier list, even if the parse below fails.
      dealers = new Vector();
      try
      {
        // The gold is stored as sent. The loop reads entries until the stream is exhausted.
        this.gold = in.readInt();

        while (in.available() > 0)
        {
          dealerSize = in.readInt();
          // The size must fit in the bytes still unread. E.g. with size 10 and only 6 bytes left,
          // an IOException ends the loop, and the dealers already added are kept.
          if (dealerSize < 0 || dealerSize > in.available()) {
            throw new IOException("Invalid dealer size: " + dealerSize);
          }

          dealerBytes = new byte[dealerSize];
          in.readFully(dealerBytes);
          dealers.addElement(new Dealer(dealerBytes));
        }
      }
      catch (IOException ioe)
      {
        System.out.println("Error getting Dealer from Server.");
        ioe.printStackTrace();
      }
      // loaded is only ever set here and never cleared, so it stays true after the first non-empty
      // list.
      if (dealers.size() > 0) {
        loaded = true;
      }
    }
  }

  //------------------------------------------------------
  public final boolean isLoaded() {
    return this.loaded;
  }

  //------------------------------------------------------
  public final Vector getDealers() {
    // Null until the first "GD" delivery.
    return this.dealers;
  }

  //------------------------------------------------------
  public final int getGold() {
    return this.gold;
  }
}
