package de.dorrevik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a remote Peer.
 * A Peer has a nickname to show in the lobby and a peerName.
 */
public abstract class Peer {
    protected Connector2 owner;
    protected String nickname;
    protected String peerName;
	protected String peerId;
    private byte[] data;

    /**
     * The peer name starts as a placeholder until setPeerName is called.
     */
    public Peer(String id, String nickname, Connector2 origin) {
        initFields(id, nickname, "unset peername", origin);
    }
    
    /**
     * Reads the layout written by serialize: three UTF strings (id, nickname, peer name), an int
     * length, then that many bytes. A negative length, or one beyond the remaining input, is
     * rejected.
     */
    public Peer(byte[] data, Connector2 owner) throws IOException {
    	ByteArrayInputStream bis = new ByteArrayInputStream(data);
    	DataInputStream dis = new DataInputStream(bis);
		String peerId = dis.readUTF();
		String nick = dis.readUTF();
		String pn = dis.readUTF();
    	initFields(peerId, nick, pn, owner);
    	int len = dis.readInt();
    	if(len < 0 || len > dis.available()) {
    		throw new IOException("invalid data length " + len);
    	}
		this.data = new byte[len];
    	dis.readFully(this.data);
    }

    private void initFields(String id, String nickname, String peerName, Connector2 origin) {
	   	this.owner = origin;
        this.nickname = nickname;
		this.peerId = id;
		this.peerName = peerName;
        this.data = new byte[0];
    }

    public final Connector2 getOwner() {
        return owner;
    }

    public final String getNickname() {
        return nickname;
    }

    public final String getPeerName() {
        return peerName;
    }
    /**
     * @return extra bytes carried with the peer
     */
    public final byte[] getData() {
        return data;
    }

	public final String getPeerId() {
		return peerId;
	}

    /**
     * Peers report not ready unless a subclass overrides this.
     */
    public boolean isReady() {
    	return false;
    }

    /**
     * Send the block of bytes to the other side.
     *
     * @param data the data to be sent
     */
    public abstract void sendTo(String action, byte[] data) throws IOException;

    /**
     * Ask the other side with the block of bytes.
     * 
     * @param data the data to be sent
     */
    public abstract void receiveFrom(String action, byte[] data) throws IOException;

    /**
     * @param nickname a name to show to humans
     */
    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setPeerName(String peerName) {
        this.peerName = peerName;
    }
    public final void setPeerId(String peerId) {
        this.peerId = peerId;
    }

	/**
	 * Each UTF string has a 2-byte length prefix. Id "7", nickname "ab", name "cd" and no data
	 * give 3 + 4 + 4 + 4 = 15 bytes.
	 */
	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(peerId);
		dos.writeUTF(nickname);
		dos.writeUTF(peerName);
		dos.writeInt(data.length);
		dos.write(data);
		byte[] ret = bos.toByteArray();
		bos.close();
		dos.close();
		return ret;
	}
}
