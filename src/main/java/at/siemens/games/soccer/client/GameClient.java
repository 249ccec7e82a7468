/*
 * Client-side board that plays a game against a server through an AbstractHttpRequest connection,
 * or plays locally when offline. Each request method fills the shared params array, sends it,
 * reads a one-byte status with readStatus and then parses the reply body. closeStream always runs
 * in a finally block to release the stream and the connection. Game replies end with readState,
 * which loads scores, flags, stats and piece and ball positions into the inherited board fields.
 * Positions are kept in two slots: index 0 holds the committed positions and index 1 the latest
 * ones, so the interpolate methods animate between them until commitMove copies 1 into 0.
 */
package at.siemens.games.soccer.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import at.siemens.games.net.AbstractHttpRequest;
import at.siemens.games.net.Logger;
import at.siemens.games.soccer.model.Board;
import at.siemens.games.soccer.model.Position;

/**
 * The GameClient is responsable for synchronising the state of the game via the web.
 */
public class GameClient extends Board
{

    /**
     * Buffers are sized for the reply layout: 9 header bytes, 6 stat bytes and 21 cell bytes (six
     * pieces of three bytes plus three for the ball cursor), and params holds up to five key/value
     * pairs.
     */
    protected GameClient (AbstractHttpRequest connection, Logger logger) throws Exception {
        super (logger);
        connection.setLogger (logger);
        status = 0;
        result = -1;
        turnId = -1;
        teams = null;
        this.connection = connection;
        params = new String[5][2];
        cellData = new byte[21];
        stats = new byte[6];
        header = new byte[9];
    }

    public void reset ()
    {
        super.reset ();
        // cancelFlag belongs to this class, so it is cleared here in addition to the board state.
        cancelFlag = 0;
    }

    static GameClient create (AbstractHttpRequest connection, Logger logger) throws Exception
    {
        // Replaces any earlier instance; getInstance returns this one until dispose clears it.
        instance = new GameClient (connection, logger);
        return instance;
    }

    static GameClient getInstance ()
    {
        return instance;
    }

    void setOnline (boolean b)
    {
        online = b;
        if ( !online )
        {
            // With -1 here, the first offline submitTurn, which increments moveCount, numbers its
            // turn 0.
            moveCount = -1;
        }
    }

    boolean isOnline ()
    {
        return online;
    }

    void dispose ()
    {
        if ( connection != null )
        {
            try
            {
                // close2 releases the current reply and disconnect ends the connection; an
                // exception from either is only logged, so the fields below are still cleared.
                connection.close2 ();
                if(connection != null){
                    connection.disconnect();
                }
            }
            catch (Exception e)
            {
                Log.print ("" + e);
            }
        }
        teams = null;
        connection = null;
        params = null;
        cellData = null;
        // After this, getInstance returns null until create is called again, and isReady reports
        // false.
        instance = null;
    }

    public boolean isReady ()
    {
        if ( connection == null )
        {
            return false;
        }
        return connection.isCompleted ();
    }

    /**
     * Called from each request's finally block; it logs instead of throwing, so it cannot replace
     * the request's own result or exception.
     */
    private void closeStream (InputStream in)
    {
        try
        {
            if ( in != null )
                in.close ();
            if ( connection != null )
                connection.close2 ();
        }
        catch (Exception e)
        {
            Log.print (e);
            e.printStackTrace ();
        }
    }

    /**
     * Offline, it succeeds at once with an empty team list and result 1. Online, the reply after
     * the status byte holds a short equal to PROTOCOL_MAGIC, a short result, one skipped byte, a
     * short team count, the teams and a UTF server version. It returns -3 on a magic mismatch, a
     * negative result as sent, -100 when no status byte arrives, and otherwise the result; stream
     * errors propagate after the stream is closed.
     */
    public int login (String name, String password) throws Exception
    {
        DataInputStream in = null;
        if ( !online )
        {
            teams = new TeamList ();
            this.result = 1;
            return result;
        }
        try
        {
            int len;
            // Each request rewrites the shared params array from the start and sets the key after
            // its last pair to null.
            params[0][0] = "user";
            params[0][1] = name;
            params[1][0] = "";
            params[1][1] = password;
            params[2][0] = null;
            in = connection.sendRequest ("login", params);
            if ( readStatus (in) )
            {
                int v = in.readShort ();
                if ( v != PROTOCOL_MAGIC )
                {
                    return -3;
                }
                result = in.readShort ();
                if ( result < 0 )
                {
                    return result;
                }
                in.readByte ();
                len = in.readShort ();
                teams = new TeamList (in, len);
                serverVersion = in.readUTF ();
            }
            else
            {
                result = -100;
            }
        }
        finally
        {
            closeStream (in);
        }
        return result;
    }

    /**
     * Reads a short count and that many teams in the phone-number form. It returns null when no
     * status byte arrives or any exception occurs, and an exception also sets status to
     * ERROR_FAILED. It does not check the online flag.
     */
    public TeamList getInviteTeams (String name, String password)
    {
        TeamList tls = null;
        DataInputStream in = null;
        try
        {
            params[0][0] = "user";
            params[0][1] = name;
            params[1][0] = "";
            params[1][1] = password;
            params[2][0] = null;
            in = connection.sendRequest ("inviteteamlist", params);
            if ( readStatus (in) )
            {
                short len = in.readShort ();
                tls = new TeamList (in, len, true);
            }
            else
            {
                tls = null;
            }
        }
        catch (Exception e)
        {
            Log.print (e);
            e.printStackTrace ();
            status = ERROR_FAILED;
        }
        finally
        {
            closeStream (in);
        }
        return tls;
    }

    /**
     * Polls the server with an empty request. Status 1 means a game is waiting: the reply carries
     * the turn id, the challenger's name, one skipped byte and a full state, and the method
     * returns 1. Any other status carries a team list and returns 0; -1 means no status byte or a
     * failure. Offline, it returns 0 without sending anything.
     */
    public int refreshTeams ()
    {
        if ( !online )
        {
            return 0;
        }
        DataInputStream in = null;
        int ret;
        try
        {
            in = connection.request ("");
            if ( readStatus (in) )
            {
                if ( status == 1 )
                {
                    turnId = in.readShort ();
                    challengerName = in.readUTF ();
                    in.readByte ();
                    readState (in);
                    ret = 1;
                }
                else
                {
                    ret = 0;
                    if ( teams == null )
                    {
                        // With no list yet, the list is created with a count of 0, so no team
                        // count or teams are read from this reply.
                        teams = new TeamList (in, 0);
                    }
                    else
                    {
                        short len = in.readShort ();
                        teams.readTeams (in, len);
                    }
                }
            }
            else
            {
                ret = -1;
            }
        }
        catch (Exception e)
        {
            Log.print (e);
            e.printStackTrace ();
            status = ERROR_FAILED;
            ret = -1;
        }
        finally
        {
            closeStream (in);
        }
        return ret;
    }

    /**
     * Online, the team id is sent under an empty key. A reply turn id of -1 returns -1 at once;
     * otherwise the side int, one skipped byte and the state follow. The return value is the
     * status byte, or ERROR_FAILED after an exception.
     */
    public int sendChallenge (int teamId)
    {
        if ( !online )
        {
            // a turn in which no player moves
            submitTurn ("M0M0M0");
            return 1;
        }
        DataInputStream in = null;
        try
        {
            params[0][0] = "";
            params[0][1] = Integer.toString (teamId);
            params[1][0] = null;
            in = connection.sendRequest ("challenge", params);
            if ( readStatus (in) )
            {
                turnId = in.readShort ();
                if ( turnId == -1 )
                    return -1;
                side = in.readInt ();
                in.readByte ();

                readState (in);
            }
        }
        catch (Exception e)
        {
            Log.print (e);
            e.printStackTrace ();
            status = ERROR_FAILED;
        }
        finally
        {
            closeStream (in);
        }
        return status;
    }

    /**
     * Scores and corner counts are saved before any new state is loaded, so lastCorners holds the
     * values from before this turn. Online, the move string and the current moveCount are sent and
     * the reply state is read; offline, the moves are applied locally.
     */
    public int submitTurn (String moves)
    {
        saveScores ();
        lastCorners[0] = corners[0];
        lastCorners[1] = corners[1];
        if ( online )
        {
            DataInputStream in = null;
            try
            {
                params[0][0] = "cmd";
                params[0][1] = moves;
                params[1][0] = "turn";
                params[1][1] = Integer.toString (moveCount);
                params[2][0] = null;
                long waitTime = System.currentTimeMillis ();
                // A failed send is retried exactly once; a second exception falls to the outer
                // catch and sets ERROR_FAILED.
                try
                {
                    in = connection.sendRequest ("submit", params);
                }
                catch (Exception e)
                {
                    Log.print ("Exception catched (" + e + ") ! Retrying");
                    in = connection.sendRequest ("submit", params);
                }
                waitTime = System.currentTimeMillis () - waitTime;
                if ( readStatus (in) )
                {
                    readState (in);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                Log.print ("EXception happened " + e);
                status = ERROR_FAILED;
            }
            finally
            {
                closeStream (in);
            }
        }
        else
        {
            boolean gotMove = false;
            // The string is read as three two-character entries for pieces 0 to 2, with the
            // command letters at positions 0, 2 and 4, so it needs at least five characters. For
            // "M0M0M0" each letter is M, so movePiece runs for all three pieces. Only the first P
            // or S entry starts a move, and only when it belongs to the selected piece.
            for (int i = 0; i < 3; i++)
            {
                char c = moves.charAt (i * 2);
                if ( c == 'M' )
                {
                    movePiece (i, moves);
                }
                else if ( !gotMove && i == getSelected () && (c == 'P' || c == 'S') )
                {
                    gotMove = true;
                    startMove (moves, i);
                }
            }
            if ( isNoneSelected () )
            {
                tick ();
            }
            reselectPiece ();
            // Offline, the turn number advances here; online, it comes from header byte 0 in
            // readState.
            ++moveCount;
        }
        return status;
    }

    // reads the 9 byte header, the 6 byte stats and the length-prefixed piece data
    private void readState (DataInputStream in) throws IOException
    {
        int len = 0;

        // InputStream.read may return fewer bytes than asked, so each block is read in a loop
        // until full; -1 before that means the reply ended early.
        while ( len < 9 )
        {
            int v = in.read (header, len, 9 - len);
            if ( v < 0 )
            {
                throw new IOException ("Ran out of bytes to read!");
            }
            len += v;
        }
        // Header bytes in order are move count, cancel flag, penalty flag, both scores,
        // play-stopped flag, won flag and both corner counts; each flag is true only when its byte
        // is exactly 1.
        moveCount = header[0];
        cancelFlag = header[1];
        penalty = header[2] == 1;
        points[0] = header[3];
        points[1] = header[4];
        playStopped = header[5] == 1;
        won = header[6] == 1;
        corners[0] = header[7];
        corners[1] = header[8];

        len = 0;

        while ( len < 6 )
        {
            int v = in.read (stats, len, 6 - len);
            if ( v < 0 )
            {
                throw new IOException ("Ran out of bytes to read!");
            }
            len += v;
        }

        len = 0;

        // The piece block starts with a single unsigned length byte; a length above 21 is rejected
        // before any bytes are read into cellData.
        int count = in.read ();
        if ( count > cellData.length )
        {
            throw new IOException ("Invalid piece data length: " + count);
        }
        while ( len < count )
        {
            int v = in.read (cellData, len, count - len);
            if ( v < 0 )
            {
                throw new IOException ("Ran out of bytes to read!");
            }
            len += v;
        }
        // Each piece uses three bytes: a selection flag, then x and y. After six pieces p is 18,
        // so the ball cursor is at bytes 18 and 19 and its direction is at byte 20. These are used
        // only when selected is still -1 after the loop.
        selected = -1;
        int p = 0;
        for (int i = 0; i < 6; i++)
        {
            pieces[1][i].setXY (cellData[p + 1], cellData[p + 2]);
            if ( cellData[p] != 0 )
            {
                selectPiece (i);
            }
            p += 3;
        }
        if ( selected == -1 )
        {
            cursor[1].setXY (cellData[p], cellData[p + 1]);
            direction = cellData[p + 2];
        }
    }

    /**
     * The reply carries a short count and an updated team list, which replaces the current
     * contents; offline, nothing is sent.
     */
    public void cancelGame ()
    {
        if ( !online )
            return;
        DataInputStream in = null;
        try
        {
            in = connection.request ("cancelGame");
            if ( readStatus (in) )
            {
                short len = in.readShort ();
                teams.readTeams (in, len);
            }
        }
        catch (Exception e)
        {
            Log.print (e);
            status = ERROR_FAILED;
            e.printStackTrace ();
        }
        finally
        {
            closeStream (in);
        }
    }

    /**
     * The reply body is ignored; the method returns only the status byte or ERROR_FAILED, and
     * offline it returns 0.
     */
    public int logout ()
    {
        if ( !online )
            return 0;
        DataInputStream in = null;
        try
        {
            in = connection.request ("logout");
            if ( readStatus (in) )
            {
            }
        }
        catch (Exception e)
        {
            Log.print (e);
            status = ERROR_FAILED;
            e.printStackTrace ();
        }
        finally
        {
            closeStream (in);
        }
        return status;
    }

    public String getServerVersion ()
    {
        return serverVersion;
    }

    public int getStatus ()
    {
        return status;
    }

    public TeamList getTeams ()
    {
        return teams;
    }

    /**
     * Returns the live buffer, which the next readState overwrites.
     */
    public byte[] getCellData ()
    {
        return cellData;
    }

    /**
     * Returns the live buffer, which the next readState overwrites.
     */
    public byte[] getStats ()
    {
        return stats;
    }

    public String getChallengerName ()
    {
        return challengerName;
    }

    public int getSide ()
    {
        return side;
    }

    private void clearCellData ()
    {
        for ( int i = 0; i < cellData.length; i++ )
        {
            cellData[i] = 0;
        }
    }

    /**
     * Stores the first reply byte (0 to 255) in status and returns true. At the end of the stream,
     * status becomes -1 and false is returned; an exception sets ERROR_FAILED.
     */
    private boolean readStatus (DataInputStream readIn)
    {
        boolean ret = true;
        try
        {
            status = readIn.read ();
            if ( status < 0 )
                ret = false;
        }
        catch (Exception e)
        {
            Log.print (e);
            e.printStackTrace ();
            status = ERROR_FAILED;
            ret = false;
        }
        return ret;
    }

    /**
     * Steps length cells from (x, y) by (dx, dy), skips cells outside the board, and checks each
     * cell against the committed piece positions. Pieces 0 to 2 and 3 to 5 form two groups by
     * index / 3. A blocker in the same group as the selected piece always blocks. One in the other
     * group blocks only when nextInt() / 256 is positive, that is, when the random int is at least
     * 256, about half the time. A blocking piece becomes selected.
     */
    protected boolean isBlocked (int x, int y, int dx, int dy, int length)
    {
        for ( int i = 1; i <= length; i++ )
        {
            x += dx;
            y += dy;
            if ( isOutOfBounds (x, y) )
                continue;
            Position position = new Position (x, y);
            int blocker = -1;
            for ( int p = 0; p < 6; p++ )
            {
                if ( pieces[0][p].equals (position) )
                {
                    blocker = p;
                    break;
                }
            }
            if ( blocker != -1 )
            {

                if ( getSelected () / 3 == blocker / 3 )
                {
                    selectPiece (blocker);
                    return true;
                }
                else if ( random.nextInt () / 256 > 0 )
                {
                    selectPiece (blocker);
                    return true;

                }
            }
        }
        return false;

    }

    protected void onCellTaken (Hashtable hashtable, int x, int y)
    {
        selectPiece (y);
    }

    /**
     * Copies the latest positions into the committed slot, so the next interpolation starts from
     * them and isBlocked sees them.
     */
    public void commitMove ()
    {
        for ( int i = 0; i < 6; i++ )
        {
            pieces[0][i].copyFrom (pieces[1][i]);
        }
        cursor[0].copyFrom (cursor[1]);
    }

    /**
     * Linear interpolation in pixels from the committed to the latest position, with progress in
     * 128ths (>> 7 divides by 128). With cellSize 10, x going from 2 to 4 and progress 64: 20 +
     * (10*64*2 >> 7) = 30, halfway; progress 128 gives 40.
     */
    public int interpolatePieceX (int piece, int progress, int cellSize)
    {
        return cellSize * pieces[0][piece].getX () + (cellSize * progress * (pieces[1][piece].getX () - pieces[0][piece].getX ()) >> 7);
    }

    public int interpolatePieceY (int piece, int progress, int cellSize)
    {
        return cellSize * pieces[0][piece].getY () + (cellSize * progress * (pieces[1][piece].getY () - pieces[0][piece].getY ()) >> 7);
    }

    /**
     * Uses the same 128ths scheme for the ball cursor.
     */
    public int interpolateBallX (int progress, int cellSize)
    {
        return cellSize * cursor[0].getX () + (cellSize * progress * (cursor[1].getX () - cursor[0].getX ()) >> 7);
    }

    public int interpolateBallY (int progress, int cellSize)
    {
        return cellSize * cursor[0].getY () + (cellSize * progress * (cursor[1].getY () - cursor[0].getY ()) >> 7);
    }

    public boolean isCancelled ()
    {
        return cancelFlag != 0;
    }

    public boolean isPenalty ()
    {
        return penalty;
    }

    /**
     * Set from header byte 1 by readState and cleared by reset.
     */
    public int cancelFlag;
    public static final int ERROR_FAILED = -99;
    public static final int NO_VALUE = -1;
    /**
     * Must match the first short after the status byte of a login reply; otherwise login returns
     * -3.
     */
    public static final short PROTOCOL_MAGIC = 7;
    private static GameClient instance = null;
    private String serverVersion;
    private int status;
    private int result;
    private String challengerName;
    private int turnId;
    private TeamList teams;
    private AbstractHttpRequest connection;
    private int pending;
    private byte cellData[];

    private byte stats[];

    private byte header[];

    private int side;

    /**
     * When false, requests are skipped and turns are played locally.
     */
    private boolean online = true;

    private String params[][];

    private boolean penalty;

    /**
     * Seeded from the clock; decides the cross-group blocking chance in isBlocked.
     */
    private Random random = new Random (System.currentTimeMillis ());

}
