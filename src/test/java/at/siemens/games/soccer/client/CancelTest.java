package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: Cancel ends a match on both sides; the opponent of a cancel has won. */
public class CancelTest {

    @Test
    public void cancelReturnsBothSidesToUsersList() throws Exception {
        startServer();
        Rival bob = new Rival();
        bob.login("Bob", "pb");
        start("LoginUpdate: 300");
        login("Ann", "pw");
        awaitEntries("Computer", "Bob");
        choose("Bob");
        awaitInput(0, 3);
        command("Cancel");
        awaitServer("Ann: act=cancelGame");
        awaitEntries("Computer", "Bob");

        // Bob challenges Ann (id 1, registered after him) and cancels while her turn waits for his
        bob.send("act=challenge&=1");
        dismissAlert("You have been challenged by Bob");
        awaitInput(7, 3);
        command("Submit");
        awaitServer("Ann: act=submit");
        bob.send("act=cancelGame");
        awaitTitle("Users Online");
        assertEquals(2, GameClient.getInstance().cancelFlag);
    }
}
