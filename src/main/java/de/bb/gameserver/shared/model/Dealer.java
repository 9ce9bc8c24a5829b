/*
 * Decodes a dealer record from bytes in the order id, name, amount, flags. If reading fails it
 * prints a message and keeps defaults for the fields not yet read, with flags staying 0.
 */
package de.bb.gameserver.shared.model;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Dealer {
    private int dealerId;
    private String name;
    public int amount;
    public int flags = 0;

    public Dealer() {
    }

    public Dealer(byte[] bytes) {
           try {
           ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
           DataInputStream in = new DataInputStream(bais);
           dealerId = in.readInt();
           name = in.readUTF();
           amount = in.readInt();
           flags = in.readInt();
           in.close();
           bais.close();
       } catch (IOException ex) {
           System.out.println("Could not deserialize Dealer!");
           ex.printStackTrace();
       }
    }

    public final int getId() {
        return this.dealerId;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * True when flag shares a bit with flags and the masked result is positive, so a shared sign
     * bit alone gives false.
     */
    public final boolean hasOption(int flag) {
        if ( (flags & flag) > 0) {
            return true;
        }
        return false;
    }
}
