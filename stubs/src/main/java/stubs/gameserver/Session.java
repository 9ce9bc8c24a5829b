// Plain stand-in for the game server, which is not part of this project.
package stubs.gameserver;

import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.SharedConstants;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.util.Bytes;
import de.bb.monster.handy.util.Xxtea;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * One connection: reads frames (int length + Xxtea of GameMessage bytes) and answers them.
 * Replies carry the client's own name as target, so its Lobby delivers them at once.
 */
final class Session implements Runnable {

    final GameServer server;
    final Socket socket;
    /** session number, sent with service 10; peers address this session by it */
    final int seq;
    private DataOutputStream out;
    /** lobby level, from 10/10 and 80/2 */
    int level;
    /** set by a good login (80/1) */
    GameServer.Player player;

    Session(GameServer server, Socket socket, int seq) {
        this.server = server;
        this.socket = socket;
        this.seq = seq;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                handle(new GameMessage(Xxtea.decrypt(frame, SharedConstants.PACKET_KEY)));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
        }
    }

    void close() {
        server.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    synchronized void send(GameMessage message) throws IOException {
        byte[] frame = Xxtea.encrypt(message.toBytes(), SharedConstants.PACKET_KEY);
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    /** Answers with the service and command of the request and the given header. */
    private void reply(GameMessage request, String header, byte[] data) throws IOException {
        GameMessage answer = new GameMessage(request.getTarget(), 0);
        answer.setService(request.getService());
        answer.setCommand(request.getCommand());
        answer.setHeader(header);
        answer.setData(data);
        send(answer);
    }

    private void handle(GameMessage m) throws IOException {
        int service = m.getService();
        int command = m.getCommand();
        byte[] data = m.getData();
        System.out.println("[" + seq + "] " + service + "/" + command + " " + m.getHeader() + " (" + data.length + " bytes)");
        if (service == 10) {
            if (command == 10) {
                // connect: lobby level and low-traffic flag; the answer gives the session number
                level = Bytes.bytesToInt(data);
                GameMessage answer = new GameMessage(m.getTarget(), seq);
                answer.setService((byte) 10);
                answer.setCommand(10);
                send(answer);
            } else if (command == 12) {
                close();
            }
            // 10/14 (low traffic): nothing is pushed unasked, so nothing changes
            return;
        }
        if (service == 1) {
            return; // answer to a keep-alive; none are sent
        }
        if (service == 80 && command == 1) {
            login(m, new String(data));
            return;
        }
        if (player == null) {
            System.out.println("[" + seq + "] not logged in, ignored");
            return;
        }
        switch (service) {
        case 50:
            relay(m);
            break;
        case 80:
            lobby(m, command, data);
            break;
        case 100:
            if (command == 100) {
                // SM: 0x00 + Monster2.serialize(0); answer the rank
                player.savedMonster = new Monster2(Arrays.copyOfRange(data, 1, data.length));
                reply(m, "SM", Bytes.intToBytes(server.rank(player)));
            } else if (command == 101) {
                player.email = new String(data);
                reply(m, "SE", data);
            }
            break;
        case 20:
            shop(m, command, data);
            break;
        case 21:
            if (m.getHeader().equals("ACK_BUY")) {
                buy(m, data);
            } else {
                // ACK_GOLD: the stand-in bills nothing, so no gold is charged (2 would mean paid)
                reply(m, m.getHeader(), new byte[] { 0 });
            }
            break;
        case 22:
            // GB: no bank offers, as nothing is billed
            reply(m, "GB", new byte[0]);
            break;
        default:
            System.out.println("[" + seq + "] unknown service, ignored");
        }
    }

    /** 80/1: data "name;password"; "BPU" for a wrong password. */
    private void login(GameMessage m, String text) throws IOException {
        int cut = text.indexOf(';');
        String name = cut < 0 ? text : text.substring(0, cut);
        String password = cut < 0 ? "" : text.substring(cut + 1);
        player = server.login(name, password);
        reply(m, "L", (player == null ? "BPU" : "OK").getBytes());
    }

    /** Service 50, command = session number of the recipient: passed on as it came, asks and answers alike. */
    private void relay(GameMessage m) throws IOException {
        Session to = server.session(m.getCommand());
        if (to == null) {
            System.out.println("[" + seq + "] no session " + m.getCommand() + ", dropped");
            return;
        }
        // the recipient looks the sender up by this target, which is the sender's peer id
        GameMessage relayed = new GameMessage(player.name, seq);
        relayed.setService((byte) 50);
        relayed.setCommand(m.getCommand());
        relayed.setHeader(m.getHeader());
        relayed.setData(m.getData());
        to.send(relayed);
    }

    private void lobby(GameMessage m, int command, byte[] data) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        switch (command) {
        case 2:
            // join: the players near this lobby level
            level = Bytes.bytesToInt(data);
            for (Session s : server.openSessions()) {
                if (s != this && s.player != null && Math.abs(s.level - level) <= GameServer.LEVEL_SPAN) {
                    addPeer(list, s);
                }
            }
            break;
        case 3:
            // search: the players whose name starts with the text
            String prefix = Bytes.bytesToString(data).toLowerCase();
            for (Session s : server.openSessions()) {
                if (s != this && s.player != null && s.player.name.toLowerCase().startsWith(prefix)) {
                    addPeer(list, s);
                }
            }
            break;
        case 4:
            // level and title, kept as the peer data
            player.peerData = data;
            player.level = Bytes.bytesToInt(data);
            return;
        case 5:
            player.state = data[0];
            return;
        case 6:
            // a sender unknown to the client: its session number in decimal
            Session s = server.session(Integer.parseInt(Bytes.bytesToString(data)));
            if (s != null && s.player != null) {
                addPeer(list, s);
            }
            break;
        default:
            return;
        }
        reply(m, "0", list.toByteArray());
    }

    /** One peer as TcpConnector reads it: int length, then UTF id, UTF nickname (session number), UTF name, int length + data. */
    private static void addPeer(ByteArrayOutputStream list, Session s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream peer = new DataOutputStream(bytes);
        peer.writeUTF(s.player.name);
        peer.writeUTF(String.valueOf(s.seq));
        peer.writeUTF(s.player.name);
        peer.writeInt(s.player.peerData.length);
        peer.write(s.player.peerData);
        list.write(Bytes.intToBytes(bytes.size()));
        list.write(bytes.toByteArray());
    }

    private void shop(GameMessage m, int command, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (command == 24) {
            // GD: byte quest finished, int length + the monster (serialize(3)); answer gold and dealers
            in.readByte();
            byte[] monster = new byte[in.readInt()];
            in.readFully(monster);
            player.level = new Monster2(monster).getLevel();
            reply(m, "GD", Bytes.concat(Bytes.intToBytes(player.gold), server.catalogue.dealerBytes()));
        } else if (command == 26) {
            // P_GETSPIC: byte category + UTF item name; answer the item's picture (a quest: the whole series)
            byte category = in.readByte();
            Catalogue.Item item = server.catalogue.find(category, in.readUTF());
            reply(m, m.getHeader(), item == null ? new byte[0] : item.purchaseBytes);
        } else {
            // item list of a counter: int dealer id + byte low traffic
            int dealer = in.readInt();
            boolean lowTraffic = in.readByte() == 1;
            reply(m, m.getHeader(), server.catalogue.itemLists(dealer, Catalogue.categoryOf(command), player.level, lowTraffic));
        }
    }

    /** ACK_BUY: byte category + UTF item name + UTF monster name; 1 and the price taken off when the gold covers it. */
    private void buy(GameMessage m, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte category = in.readByte();
        Catalogue.Item item = server.catalogue.find(category, in.readUTF());
        byte result = 0;
        synchronized (player) {
            if (item != null && player.gold >= item.price) {
                player.gold -= item.price;
                result = 1;
            }
        }
        reply(m, "ACK_BUY", new byte[] { result });
    }
}
