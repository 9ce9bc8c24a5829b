package de.bb.monster.handy;

import de.bb.gameserver.shared.GameMessage;
import de.bb.gameserver.shared.SharedConstants;
import de.bb.handy.graphics.Lcdui;
import de.bb.monster.handy.screens.MonsterScreen;
import de.bb.monster.handy.util.Xxtea;
import de.dorrevik.Connector2;
import de.dorrevik.Lobby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The game's shared attributes as the login builds them, and the server end of its connection. */
public final class Game {

    private Game() {
    }

    /**
     * A first start on an empty record store: default monster and settings, the player named and
     * saved, then the lobby with the given connectors and the message handler (LoginForm.connect).
     */
    public static MonsterScreen start(String name, Connector2[] connectors) throws Exception {
        Lcdui.emptyRecordStore();
        GameState.online = false;
        GameState.loggedIn = false;
        MonsterScreen screen = new MonsterScreen();
        screen.game = new ConfigStore();
        screen.game.setDefaults();
        screen.game.playerName = name;
        screen.game.password = "secret";
        screen.game.monster.setName(name);
        screen.game.saveExtra();
        screen.game.save();
        screen.connection = new Lobby(name);
        screen.connection.setPassword(screen.game.password);
        screen.connection.setState(screen.game.monster.getLevel());
        for (int i = 0; i < connectors.length; i++) {
            screen.connection.addConnector(connectors[i]);
        }
        screen.gameData = new MessageGameHandler(screen);
        screen.connection.setListener(screen.gameData);
        return screen;
    }

    /** Polls until the condition holds; fails after five seconds. */
    public static void await(String what, Condition condition) throws Exception {
        await(what, 5000, condition);
    }

    /** Polls until the condition holds; fails after the given milliseconds. */
    public static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The game server's end of one TcpConnector connection, on 127.0.0.1; every read times out. */
    public static final class Server {
        private final ServerSocket listener;
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        public Server() throws IOException {
            listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            listener.setSoTimeout(5000);
        }

        public String address() {
            return "127.0.0.1:" + listener.getLocalPort();
        }

        /** The next frame: int length, then the XXTEA-encrypted message. */
        public GameMessage read() throws IOException {
            if (socket == null) {
                socket = listener.accept();
                socket.setSoTimeout(5000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
            }
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            return new GameMessage(Xxtea.decrypt(frame, SharedConstants.PACKET_KEY));
        }

        public void write(GameMessage message) throws IOException {
            byte[] frame = Xxtea.encrypt(message.toBytes(), SharedConstants.PACKET_KEY);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }

        /**
         * Connects the lobby's TcpConnector, gives it session number 7 and sends the login as the
         * login timer does; returns the connect frame and the login frame as the server read them.
         */
        public GameMessage[] logIn(final Lobby lobby) throws Exception {
            lobby.startConnector("TCPConnector");
            GameMessage connect = read();
            write(message(lobby.getInitialName(), 7, 10, 10, "0", new byte[0]));
            final GameMessage login = new GameMessage(lobby.getInitialName());
            login.setService((byte) 80);
            login.setCommand(1);
            login.setData((lobby.getLocalName() + ";" + lobby.getPassword()).getBytes());
            await("the session number", () -> lobby.send(login, "L"));
            return new GameMessage[] { connect, read() };
        }

        /** A message as the server sends it to this player. */
        public static GameMessage message(String target, int from, int service, int command, String header, byte[] data) {
            GameMessage m = new GameMessage(target, from);
            m.setService((byte) service);
            m.setCommand(command);
            m.setHeader(header);
            m.setData(data);
            return m;
        }

        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
            listener.close();
        }
    }
}
