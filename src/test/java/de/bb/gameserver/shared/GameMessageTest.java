/*
 * Checks that a GameMessage comes through serialisation and XXTEA encryption with the shared
 * packet key unchanged. It also checks that Xxtea gives back exactly the bytes it was given for
 * short lengths.
 */
package de.bb.gameserver.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.bb.monster.handy.util.Xxtea;
import java.util.Arrays;
import org.junit.Test;

public class GameMessageTest {

    @Test
    public void messageSurvivesEncryptedFrame() throws Exception {
        GameMessage sent = new GameMessage("peer7", 42);
        sent.setService((byte) 50);
        sent.setCommand(3);
        sent.setHeader("ASK");
        sent.setData(new byte[] {1, 2, 3, 4, 5});

        byte[] plain = sent.toBytes();
        byte[] frame = Xxtea.encrypt(plain, SharedConstants.PACKET_KEY);
        // The first plain.length bytes of the frame must differ from the plain bytes. The frame is
        // at least that long, because Xxtea adds a length word and pads to whole words.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(frame, plain.length)));
        GameMessage received = new GameMessage(Xxtea.decrypt(frame, SharedConstants.PACKET_KEY));

        assertEquals("peer7", received.getTarget());
        assertEquals(42, received.getFrom());
        assertEquals(50, received.getService());
        assertEquals(3, received.getCommand());
        assertEquals("ASK", received.getHeader());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, received.getData());
    }

    @Test
    public void xxteaGivesBackExactLengthsAndRejectsForeignFrames() {
        // Lengths 0 to 12 cover empty data and each remainder modulo 4. Empty data still gives the
        // two-word minimum frame.
        for (int length = 0; length < 13; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (i * 37 + 1);
            }
            assertArrayEquals(data, Xxtea.decrypt(Xxtea.encrypt(data, SharedConstants.PACKET_KEY), SharedConstants.PACKET_KEY));
        }
        // Six bytes are not whole words and make fewer than two words, so decrypt returns null.
        assertNull(Xxtea.decrypt(new byte[6], SharedConstants.PACKET_KEY));
    }
}
