/*
 * Vector of Team objects read from a data stream, with lookup by name.
 */
package at.siemens.games.soccer.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class TeamList extends Vector {

    /** Creates a new instance of TeamList */
    public TeamList() {
    }

	public TeamList(DataInputStream is, int count) throws IOException {
            this(is, count, false);
    }

    /**
     * Reads up to count teams. An EOFException ends reading early and keeps the teams already
     * read, while other IOExceptions propagate.
     */
    public TeamList(DataInputStream is, int count, boolean withPhoneNumber) throws IOException {
        super(10);
        try {
            for(int i = 0; i < count; i++){
                addElement(new Team(is, withPhoneNumber));
            }
        } catch( EOFException e ) {
            System.out.println("Expected Exc:"+e);
        }
    }

	public String toString() {
		StringBuffer sb = new StringBuffer("list of teams (name, id)\n");
		Enumeration en = this.elements();
		while( en.hasMoreElements() ) {
			sb.append(en.nextElement().toString()).append("\n");
		}
                return sb.toString();
	}

	/**
	 * Returns the id of the first team whose name equals name, or -1 when none matches.
	 */
	public int getTeamId(String name) {
		Team team = findTeamByName(name);
		if ( team == null) {
			return -1;
		}
		else {
			return team.getId();
		}
	}

	public Team findTeamByName(String name){
		Enumeration en = this.elements();
		while( en.hasMoreElements() ) {
			Team team = (Team)en.nextElement();
			if(team.getName().equals(name))
				return team;
		}
		return null;
	}

	/**
	 * Replaces all contents with count teams in the id form. Unlike the constructor, an early end
	 * of stream propagates and leaves the list partly filled.
	 */
	public void readTeams(DataInputStream readIn, int count) throws IOException {
		this.removeAllElements();
		for (int i=0; i<count; i++){
			this.addElement(new Team(readIn));
		}
	}

	private void removeTeamById(int id) {
		for (int i=0; i<this.size(); i++){
			if(id==((Team)this.elementAt(i)).getId()){
				this.removeElementAt(i);
				break;
			}
		}

	}
}
