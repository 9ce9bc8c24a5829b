/*
 * Holds one game-server message (target name, sender number, service byte, command, header text
 * and a raw payload) and converts it to and from bytes with Java data streams. The byte-array
 * constructor reads the fields in exactly the order toBytes writes them, so the two must change
 * together. Payload setters either replace the payload or append to it, and appendData is the
 * common path for the appending ones.
 */
package de.bb.gameserver.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameMessage implements SharedConstants {

    private byte service;
    private String target;
    private int command;
    private int from;
    private String header;
    private byte[] data;

    /**
     * Deserializes a new GameMessage from the given byte array
     * @param serialized
     * @throws java.io.IOException
     */
    public GameMessage(byte[] serialized) throws IOException {
        ByteArrayInputStream  bais = new  ByteArrayInputStream(serialized);
        DataInputStream in = new DataInputStream(bais);

        // Reads in the same order toBytes writes: target, from, service, command, header, then the
        // payload.
        this.target = in.readUTF();
        this.from = in.readInt();
        this.service = in.readByte();
        this.command = in.readInt();
        this.header = in.readUTF();
        // For a ByteArrayInputStream, available() is the count of unread bytes, so the payload is
        // everything after the header; a 20-byte message whose fields take 13 bytes yields a
        // 7-byte payload.
        this.data = new byte[in.available()];
        in.readFully(this.data);
    }

    public GameMessage(String target) {
        this.target = target;
        // Without a sender argument, from is -1.
        this.from = -1;
    }

    public GameMessage(String target, int from) {
        this.target = target;
        this.from = from;

    }
    
    public final int getCommand() {
        return command;
    }
    
    public final byte[] getData() {
        // Never returns null; a set payload is returned as the stored array itself, so changes to
        // that array alter the message.
        if (this.data == null) {
            return new byte [] {};
        }
        return data;
    }

    public final String getHeader() {
        return this.header;
    }

    public final int getFrom() {
        return from;
    }

    public final byte getService() {
        return service;
    }

    public final void setCommand(int command) {
        this.command = command;
    }

    /**
     * Replaces the payload with the four big-endian bytes of the int, while setDataIntValue
     * appends them instead; 258 becomes 00 00 01 02.
     */
    public final void setDataInt(int data) {
        this.data = intToByteArray(data);
    }

    public final void setDataIntValue(int data) {
        appendData(intToByteArray(data));
    }

    public final void setDataByte(byte data) {
        this.data = new byte[1];
        this.data[0] = data;
    }

    public final void setData(byte[] data) {
        if (data == null) {
            data = new byte[] {};
        }
        this.data = data;
    }

    public final void appendData(byte[] data) {
        if (this.data == null) {
            this.data = new byte[] {};
        }
        // Concatenates the old and new payload into a fresh array, for example 4 stored bytes plus
        // 2 gives 6; the argument must not be null.
        byte[] newData = new byte[this.data.length + data.length];
        System.arraycopy(this.data, 0, newData, 0, this.data.length);
        System.arraycopy(data, 0, newData, this.data.length, data.length);
        this.data = newData;
    }

    public final void setHeader(String header) {
        this.header = header;
    }

    public final void setFrom(int from) {
        this.from = from;
    }

    public final void setService(byte service) {
        this.service = service;
    }

    /**
     * Appends the string in modified UTF-8 behind a two-byte length, so "ab" adds 4 bytes.
     */
    public final void setDataString(String str) {
      appendData(stringToBytes(str));
    }
    
    public final byte[] toBytes() throws IOException {    	 
        // pack the data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeUTF(target);
        out.writeInt(getFrom());
        out.writeByte(getService());
        out.writeInt(getCommand());
        // A null header is sent as "0", so a round trip turns a null header into "0".
        out.writeUTF(this.header == null ? "0" : this.header);
        out.write(getData());
        byte[] serialized = baos.toByteArray();
        baos.close();
        out.close();
        return serialized;
    }

    /**
     * Returns the four big-endian bytes of value, or null if the stream throws.
     */
    public static byte[] intToByteArray (int value) {
        ByteArrayOutputStream baos =
           new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] ret = null;
        try {
           dos.writeInt(value);
           ret = baos.toByteArray();
           baos.close();
           dos.close();
        } catch (IOException e) {
            System.out.println("[intToByteArray] ERROR " + e);
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public final String toString() {
        String data = "[plenty bytes]";
        // Payloads of 2048 bytes or more are shown as a placeholder instead of decoded text.
        if (getData().length < 2048) {
            data = new String(getData());
        }
        return "GameMessage (From: "+ getFrom() + " Service: " + getService() + " Command: " + getCommand() + ")\nHeader: " + header + ")\nData: " + data;
    }

    /**
     * @return the target
     */
    public final String getTarget() {
        return target;
    }
    
   /**
    * Throws IllegalArgumentException if encoding fails, for example for a string over 65535 encoded bytes.
    */
   private static byte[] stringToBytes(String str) {
        ByteArrayOutputStream baos =
           new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] ret = null;
        try {
           dos.writeUTF(str);
           ret = baos.toByteArray();
           baos.close();
           dos.close();
        } catch (IOException e) {
           e.printStackTrace();
           throw new IllegalArgumentException(e.toString());
        }
        return ret;
     }    
}
