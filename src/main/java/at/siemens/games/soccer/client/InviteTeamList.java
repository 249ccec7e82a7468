/*
 * Implicit-choice list of teams that can be invited, filled from the server through the shared
 * GameClient, with the title showing progress or failure.
 */
package at.siemens.games.soccer.client;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public class InviteTeamList extends List {

    InviteTeamList(SoccerApp soccerapp){
        super("Invite Team", Choice.IMPLICIT);
        this.app = soccerapp;
    }

    /**
     * Returns false and sets a failure or empty title when the request throws, returns null or
     * yields no teams. Old entries are cleared only after a list arrives.
     */
    boolean loadTeams(){
        this.setTitle("getting teams...");
			try{
	            teams = GameClient.getInstance().getInviteTeams(app.teamName, app.password);
			}catch(Exception e){
				this.setTitle("failed !");
				return false;
			}
            if (teams == null) {
                this.setTitle("failed !");
                return false;
            }
            // delete
            for ( int i = this.size() - 1; i >= 0; i-- ) {
                this.delete(i);
            }
            int count = teams.size();
            if ( count <= 0 ){
                this.setTitle("No Teams !");
                return false;
            }
            else{
                for ( int i = 0; i < count; ++i ) {
                    append(((Team)teams.elementAt(i)).getName(), null);
                }
			}
			this.setTitle("Invite Team");
		return true;
	}

    TeamList teams;

    private SoccerApp app;

}
