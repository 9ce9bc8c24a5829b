/*
 * Declares a shared sixteen-byte array constant that implementing classes inherit.
 */
package de.bb.gameserver.shared;

public interface SharedConstants {
	
    public static final byte[] PACKET_KEY = {
        0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
    };
}
