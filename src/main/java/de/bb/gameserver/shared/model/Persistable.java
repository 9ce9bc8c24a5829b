/*
 * Declares a named, priced item that can reload itself from bytes.
 */
package de.bb.gameserver.shared.model;

public interface Persistable {

    public String getName();

    public int getPrice();
    
    public void loadFrom(byte[] serialized);
}
