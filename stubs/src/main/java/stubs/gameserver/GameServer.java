// Plain stand-in for the game server, which is not part of this project.
package stubs.gameserver;

import de.bb.monster.handy.engine.Monster2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for the game's TcpConnector, gives each connection a session number and one thread,
 * and keeps the players in memory.
 * Arguments: [port (8161)] [catalogue file (stubs/catalogue.txt)] [bind address (127.0.0.1)].
 */
public final class GameServer {

    /** Gold of a newly registered player. */
    static final int STARTING_GOLD = 500;
    /** The join list (80/2) holds the players whose lobby level is at most this far off. */
    static final int LEVEL_SPAN = 3;

    final Catalogue catalogue;
    /** login name -> player, registered by the first login of the name */
    private final Map<String, Player> players = new HashMap<String, Player>();
    /** session number -> open connection */
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private int lastSession = 0;
    private final ServerSocket serverSocket;

    GameServer(ServerSocket serverSocket, Catalogue catalogue) {
        this.serverSocket = serverSocket;
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8161;
        String cataloguePath = args.length > 1 ? args[1] : "stubs/catalogue.txt";
        String bind = args.length > 2 ? args[2] : "127.0.0.1";
        Catalogue catalogue = Catalogue.read(cataloguePath);
        final GameServer server = new GameServer(new ServerSocket(port, 50, InetAddress.getByName(bind)), catalogue);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("[GameServer] listening on " + bind + ":" + port + ", catalogue " + cataloguePath);
        server.serve();
    }

    /** Accepts connections until the server socket is closed. */
    void serve() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Session session;
                synchronized (this) {
                    session = new Session(this, socket, ++lastSession);
                    sessions.put(session.seq, session);
                }
                new Thread(session, "session-" + session.seq).start();
            }
        } catch (IOException e) {
            System.out.println("[GameServer] stopped");
        }
    }

    /** Closes the server socket and every open connection. */
    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        for (Session s : openSessions()) {
            s.close();
        }
    }

    synchronized void remove(Session session) {
        sessions.remove(session.seq);
    }

    synchronized Session session(int seq) {
        return sessions.get(seq);
    }

    synchronized List<Session> openSessions() {
        return new ArrayList<Session>(sessions.values());
    }

    /**
     * The first login of a name registers its password; returns null for a wrong password.
     */
    synchronized Player login(String name, String password) {
        Player p = players.get(name);
        if (p == null) {
            p = new Player(name, password);
            players.put(name, p);
        }
        return p.password.equals(password) ? p : null;
    }

    /** Rank of the saved monster: 1 plus the saved monsters of a higher level, or of the same level and more experience. */
    synchronized int rank(Player player) {
        Monster2 m = player.savedMonster;
        int rank = 1;
        for (Player other : players.values()) {
            Monster2 o = other.savedMonster;
            if (other != player && o != null
                    && (o.getLevel() > m.getLevel() || o.getLevel() == m.getLevel() && o.experience > m.experience)) {
                rank++;
            }
        }
        return rank;
    }

    /** A registered player; kept for the life of the server. */
    static final class Player {
        final String name;
        final String password;
        int gold = STARTING_GOLD;
        /** the 80/4 payload (int level, UTF title), sent as the peer data */
        byte[] peerData = new byte[0];
        /** monster level, from 80/4 and from the monster sent with GD; picks the buyable items */
        int level = 1;
        /** lobby state of 80/5 (1 ready, 12, 21, 22, 25 busy, 31/32 fighting) */
        byte state;
        String email;
        Monster2 savedMonster;

        Player(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }
}
