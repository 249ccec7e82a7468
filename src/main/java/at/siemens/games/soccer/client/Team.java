/*
 * Team record read from a data stream: a UTF name, then either a UTF phone number with the id
 * fixed at -1, or a short id.
 */
package at.siemens.games.soccer.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class Team extends at.siemens.games.soccer.model.TeamInfo {

    public Team(DataInputStream readIn)
    throws IOException , EOFException {
        this(readIn, false);
    }

    public Team(DataInputStream readIn, boolean withPhoneNumber)
    throws IOException , EOFException {
        setName(readIn.readUTF());
        if (withPhoneNumber) {
            setPhoneNumber(readIn.readUTF());
            setId(-1);
        }
        else{
            setId(readIn.readShort());
        }
    }
}
