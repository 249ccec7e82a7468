// Stand-in for the soccer game's server, which can't be had here. It answers
// /soccer/soccerservlet as the client reads it (GameClient, AbstractHttpRequest, TeamList, Team),
// by GET and by POST, keeping teams, sessions and matches in memory. The JDK runs it as it is:
//   java stubs/soccer-server/SoccerServer.java PORT [--version=V] [NAME=PHONE ...]
// PORT 0 takes a free port; the line it prints names the port. NAME=PHONE pairs fill the invite
// list. The version it reports is SoccerLeague.jad's MIDlet-Version (from the working folder)
// unless --version names another. Every request is printed as "TEAM: QUERY".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class SoccerServer implements HttpHandler {

    static final short PROTOCOL_MAGIC = 7;
    static final String IDLE = "M0M0M0";
    static final int LAST_TURN = 20;
    static final long TURN_WAIT_MILLIS = 40000L;
    // Board.INITIAL_PIECES: pieces 0-2 are side 0 (left), 3-5 side 1 (right); piece 2 holds the ball
    static final int[][] START = { { 0, 3 }, { 2, 4 }, { 3, 3 }, { 7, 3 }, { 5, 2 }, { 4, 3 } };
    // Board.DX / Board.DY, indexed by a keypad digit
    static final int[] DX = { 0, -1, 0, 1, -1, 0, 1, -1, 0, 1 };
    static final int[] DY = { 0, -1, -1, -1, 0, 0, 0, 1, 1, 1 };

    static class Team {
        String name;
        String password;
        int id;
        Match match;

        Team(String name, String password, int id) {
            this.name = name;
            this.password = password;
            this.id = id;
        }
    }

    static class Match {
        int id;
        // side 0 is the challenger; a null side 1 is the server's computer
        Team[] teams = new Team[2];
        // the challenged team that has not yet polled for the challenge
        Team pending;
        int time;
        int cancelledBy = -1;
        int penalty;
        int stopped;
        int[] goals = new int[2];
        int[] corners = new int[2];
        int[] x = new int[6];
        int[] y = new int[6];
        // the piece that holds the ball, or -1 when it lies free at ballX/ballY
        int ball;
        int ballX;
        int ballY;
        int ballDir;
        // this turn's moves as sent (null: not yet), and last turn's, shown to the other side
        String[] moves = new String[2];
        String[] last = { IDLE, IDLE };

        Match(int id, Team challenger, Team opponent) {
            this.id = id;
            teams[0] = challenger;
            teams[1] = opponent;
            kickOff(2);
        }

        void kickOff(int piece) {
            for (int i = 0; i < 6; i++) {
                x[i] = START[i][0];
                y[i] = START[i][1];
            }
            ball = piece;
        }

        int sideOf(Team team) {
            return teams[0] == team ? 0 : 1;
        }
    }

    private final Vector teams = new Vector();
    private final Hashtable sessions = new Hashtable();
    private final ArrayList phoneBook = new ArrayList();
    private final String version;
    private int nextSession;
    private int nextMatch;

    SoccerServer(String version) {
        this.version = version;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java SoccerServer.java PORT [--version=V] [NAME=PHONE ...]");
            System.exit(2);
        }
        String version = null;
        ArrayList book = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--version=")) {
                version = args[i].substring(10);
            } else if (args[i].indexOf('=') > 0) {
                book.add(new String[] { args[i].substring(0, args[i].indexOf('=')),
                        args[i].substring(args[i].indexOf('=') + 1) });
            }
        }
        if (version == null) {
            version = jadVersion("SoccerLeague.jad");
        }
        SoccerServer handler = new SoccerServer(version);
        handler.phoneBook.addAll(book);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/soccer/soccerservlet", handler);
        // a submit waits for the other side, so every request gets a thread of its own
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SoccerServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + "/soccer/soccerservlet (version " + version + ")");
    }

    static String jadVersion(String jad) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(jad));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("MIDlet-Version:")) {
                    return line.substring(15).trim();
                }
            }
        } finally {
            in.close();
        }
        throw new IOException("no MIDlet-Version in " + jad);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        }
        HashMap params = parse(query);
        String act = (String) params.get("act");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        Team team;
        synchronized (this) {
            team = (Team) sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        }
        System.out.println((team == null ? "-" : team.name) + ": " + query);
        if ("login".equals(act)) {
            login(exchange, params, out);
        } else if ("inviteteamlist".equals(act)) {
            inviteList(params, out);
        } else if (team == null) {
            // no session: an empty body, which the client takes as a failure
        } else if ("".equals(act)) {
            poll(team, out);
        } else if ("challenge".equals(act)) {
            challenge(team, params, out);
        } else if ("submit".equals(act)) {
            submit(team, params, out);
        } else if ("cancelGame".equals(act)) {
            cancel(team, out);
        } else if ("logout".equals(act)) {
            synchronized (this) {
                sessions.remove(exchange.getRequestHeaders().getFirst("Cookie"));
            }
            out.writeByte(0);
        }
        byte[] bytes = body.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * Splits "act=login&user=A&=secret&time=1" at '&' and the first '='; the client sends values
     * percent-encoded, such as a space as %20.
     */
    static HashMap parse(String query) throws IOException {
        HashMap params = new HashMap();
        if (query == null) {
            return params;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq >= 0) {
                params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    synchronized void login(HttpExchange exchange, HashMap params, DataOutputStream out) throws IOException {
        String name = (String) params.get("user");
        String password = (String) params.get("");
        Team team = findTeam(name);
        out.writeByte(0);
        out.writeShort(PROTOCOL_MAGIC);
        if (name == null || name.length() == 0 || password == null
                || (team != null && !team.password.equals(password))) {
            out.writeShort(-1);
            return;
        }
        if (team == null) {
            team = new Team(name, password, teams.size());
            teams.addElement(team);
        }
        // a login on a client that still holds a session ends that one, and any match is left
        sessions.remove(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        leave(team);
        String cookie = "SID=" + (++nextSession);
        sessions.put(cookie, team);
        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        out.writeShort(team.id);
        out.writeByte(0);
        writeOnline(out, team);
        out.writeUTF(version);
    }

    synchronized void inviteList(HashMap params, DataOutputStream out) throws IOException {
        String name = (String) params.get("user");
        Team team = findTeam(name);
        if (team == null || !team.password.equals(params.get(""))) {
            return;
        }
        Vector invitees = new Vector();
        for (int i = 0; i < phoneBook.size(); i++) {
            if (!((String[]) phoneBook.get(i))[0].equals(name)) {
                invitees.addElement(phoneBook.get(i));
            }
        }
        out.writeByte(0);
        out.writeShort(invitees.size());
        for (int i = 0; i < invitees.size(); i++) {
            out.writeUTF(((String[]) invitees.elementAt(i))[0]);
            out.writeUTF(((String[]) invitees.elementAt(i))[1]);
        }
    }

    synchronized void poll(Team team, DataOutputStream out) throws IOException {
        Match match = team.match;
        if (match != null && match.pending == team) {
            match.pending = null;
            out.writeByte(1);
            out.writeShort(match.id);
            out.writeUTF(match.teams[0].name);
            out.writeByte(0);
            writeState(out, match, 1);
        } else {
            out.writeByte(0);
            writeOnline(out, team);
        }
    }

    synchronized void challenge(Team team, HashMap params, DataOutputStream out) throws IOException {
        int target;
        try {
            target = Integer.parseInt((String) params.get(""));
        } catch (RuntimeException e) {
            target = -2;
        }
        Match match = null;
        if (team.match == null) {
            Team opponent = target >= 0 && target < teams.size() ? (Team) teams.elementAt(target) : null;
            if (target == -1) {
                match = new Match(nextMatch++, team, null);
            } else if (opponent != null && opponent != team && isOnline(opponent) && opponent.match == null) {
                match = new Match(nextMatch++, team, opponent);
                match.pending = opponent;
                opponent.match = match;
            }
        }
        out.writeByte(0);
        if (match == null) {
            out.writeShort(-1);
            return;
        }
        team.match = match;
        out.writeShort(match.id);
        out.writeInt(0);
        out.writeByte(0);
        writeState(out, match, 0);
    }

    synchronized void submit(Team team, HashMap params, DataOutputStream out) throws IOException {
        Match match = team.match;
        if (match == null) {
            return;
        }
        int side = match.sideOf(team);
        String moves = (String) params.get("cmd");
        if (moves == null || !moves.matches("([MPS][0-9]){3}")) {
            moves = IDLE;
        }
        int turn = match.time;
        // a submit for a turn already played is answered with the current state at once
        if (match.cancelledBy == -1 && String.valueOf(turn).equals(params.get("turn"))) {
            match.moves[side] = moves;
            if (match.teams[1] == null) {
                match.moves[1] = IDLE;
            }
            long deadline = System.currentTimeMillis() + TURN_WAIT_MILLIS;
            while (match.moves[1 - side] == null && match.time == turn && match.cancelledBy == -1
                    && System.currentTimeMillis() < deadline) {
                try {
                    wait(deadline - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (match.time == turn && match.cancelledBy == -1) {
                playTurn(match);
                notifyAll();
            }
        }
        if (match.cancelledBy != -1) {
            team.match = null;
        }
        out.writeByte(0);
        writeState(out, match, side);
    }

    synchronized void cancel(Team team, DataOutputStream out) throws IOException {
        leave(team);
        out.writeByte(0);
        writeOnline(out, team);
    }

    void leave(Team team) {
        Match match = team.match;
        if (match != null) {
            match.cancelledBy = match.sideOf(team);
            team.match = null;
            Team opponent = match.teams[1 - match.cancelledBy];
            if (opponent != null && match.pending == opponent) {
                opponent.match = null;
            }
            notifyAll();
        }
    }

    /**
     * One turn: every M player steps one cell, the ball holder's P or S kicks the ball 2 or 3
     * cells; a ball over an end line is a goal inside the mouth (y 2..4), else a corner.
     */
    void playTurn(Match match) {
        String[] moves = new String[] { match.moves[0] == null ? IDLE : match.moves[0],
                match.moves[1] == null ? IDLE : match.moves[1] };
        match.penalty = 0;
        match.stopped = 0;
        for (int piece = 0; piece < 6; piece++) {
            String own = moves[piece / 3];
            int dir = own.charAt(2 * (piece % 3) + 1) - '0';
            int nx = match.x[piece] + DX[dir];
            int ny = match.y[piece] + DY[dir];
            if (own.charAt(2 * (piece % 3)) == 'M' && !isOutside(nx, ny)) {
                match.x[piece] = nx;
                match.y[piece] = ny;
            }
        }
        int holder = match.ball;
        if (holder >= 0) {
            char letter = moves[holder / 3].charAt(2 * (holder % 3));
            if (letter == 'P' || letter == 'S') {
                kick(match, holder, moves[holder / 3].charAt(2 * (holder % 3) + 1) - '0', letter == 'P' ? 2 : 3);
            }
        }
        if (match.ball == -1) {
            for (int piece = 0; piece < 6; piece++) {
                if (match.x[piece] == match.ballX && match.y[piece] == match.ballY) {
                    match.ball = piece;
                    break;
                }
            }
        }
        match.last = moves;
        match.moves = new String[2];
        match.time++;
        if (match.time >= LAST_TURN) {
            match.teams[0].match = null;
            if (match.teams[1] != null) {
                match.teams[1].match = null;
            }
        }
    }

    static boolean isOutside(int x, int y) {
        return x < 0 || x > 7 || y < 0 || y > 6;
    }

    void kick(Match match, int holder, int dir, int distance) {
        int x = match.x[holder];
        int y = match.y[holder];
        match.ball = -1;
        match.ballDir = dir;
        for (int step = 0; step < distance; step++) {
            int nx = x + DX[dir];
            int ny = y + DY[dir];
            if (nx < 0 || nx > 7) {
                // over x = 7 side 0 attacks, over x = 0 side 1
                int attacker = nx > 7 ? 0 : 1;
                if (y >= 2 && y <= 4) {
                    match.goals[attacker]++;
                    match.stopped = 1;
                    // the side that conceded kicks off
                    match.kickOff(attacker == 0 ? 5 : 2);
                } else if (++match.corners[attacker] == 3) {
                    match.corners[attacker] = 0;
                    match.penalty = 1;
                    takeBall(match, attacker, attacker == 0 ? 5 : 2, 3);
                } else {
                    match.stopped = 1;
                    takeBall(match, attacker, nx > 7 ? 7 : 0, y < 3 ? 0 : 6);
                }
                return;
            }
            if (ny < 0 || ny > 6) {
                // the ball stops at a side line
                break;
            }
            x = nx;
            y = ny;
        }
        match.ballX = x;
        match.ballY = y;
    }

    /**
     * The attacking side's front player (piece 2 or 5) gets the ball at x, y.
     */
    static void takeBall(Match match, int side, int x, int y) {
        int front = side * 3 + 2;
        match.x[front] = x;
        match.y[front] = y;
        match.ball = front;
    }

    /**
     * STATE as GameClient.readState reads it, seen by the given side.
     */
    static void writeState(DataOutputStream out, Match match, int side) throws IOException {
        out.writeByte(match.time);
        out.writeByte(match.cancelledBy == -1 ? 0 : match.cancelledBy == side ? 1 : 2);
        out.writeByte(match.penalty);
        out.writeByte(match.goals[0]);
        out.writeByte(match.goals[1]);
        out.writeByte(match.stopped);
        out.writeByte(0);
        out.writeByte(match.corners[0]);
        out.writeByte(match.corners[1]);
        String other = match.last[1 - side];
        for (int i = 0; i < 3; i++) {
            out.writeByte(other.charAt(2 * i + 1) - '0');
        }
        for (int i = 0; i < 3; i++) {
            out.writeByte(other.charAt(2 * i));
        }
        out.writeByte(21);
        for (int piece = 0; piece < 6; piece++) {
            out.writeByte(match.ball == piece ? 1 : 0);
            out.writeByte(match.x[piece]);
            out.writeByte(match.y[piece]);
        }
        out.writeByte(match.ball == -1 ? match.ballX : match.x[match.ball]);
        out.writeByte(match.ball == -1 ? match.ballY : match.y[match.ball]);
        out.writeByte(match.ball == -1 ? match.ballDir : 0);
    }

    /**
     * The teams with a session and no match, less the caller.
     */
    void writeOnline(DataOutputStream out, Team caller) throws IOException {
        Vector online = new Vector();
        for (int i = 0; i < teams.size(); i++) {
            Team team = (Team) teams.elementAt(i);
            if (team != caller && team.match == null && isOnline(team)) {
                online.addElement(team);
            }
        }
        out.writeShort(online.size());
        for (int i = 0; i < online.size(); i++) {
            out.writeUTF(((Team) online.elementAt(i)).name);
            out.writeShort(((Team) online.elementAt(i)).id);
        }
    }

    boolean isOnline(Team team) {
        return sessions.contains(team);
    }

    Team findTeam(String name) {
        for (int i = 0; i < teams.size(); i++) {
            if (((Team) teams.elementAt(i)).name.equals(name)) {
                return (Team) teams.elementAt(i);
            }
        }
        return null;
    }
}
