/*
 * Receives lobby traffic: request returns reply bytes, deliver returns nothing.
 */
package de.dorrevik;

public interface MessageHandler {
	byte[] request(Peer p, String tag, byte[] data);
	
	void deliver(Peer p, String tag, byte[] data);
}
