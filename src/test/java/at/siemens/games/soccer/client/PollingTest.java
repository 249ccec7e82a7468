package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import org.junit.Test;

/** Job 4: the users list follows the teams online; a challenge starts the match on side 1. */
public class PollingTest {

    @Test
    public void listFollowsTeamsAndChallengeStartsMatchOnSide1() throws Exception {
        startServer();
        start("LoginUpdate: 300");
        login("Ann", "pw");
        Rival bob = new Rival();
        bob.login("Bob", "pb");
        awaitEntries("Computer", "Bob");
        bob.send("act=logout");
        awaitEntries("Computer");

        bob.login("Bob", "pb");
        bob.send("act=challenge&=0");
        dismissAlert("You have been challenged by Bob");
        // side 1 plays the right-hand players: the first stands on cell 7,3 and drags left
        awaitInput(7, 3);
        drag(7, 3, 6, 3);
        command("Submit");
        awaitServer("Ann: act=submit&cmd=M4M0M0&turn=0");
    }
}
