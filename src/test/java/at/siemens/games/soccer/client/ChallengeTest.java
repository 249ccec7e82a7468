package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import at.siemens.games.client.BufferedCanvas;

/**
 * Job 5: choosing a team that cannot be challenged fails, and so does any challenge once the server
 * is gone; choosing "Computer" starts a match.
 */
public class ChallengeTest {

    @Test
    public void refusedChallengeFailsAndComputerStartsMatch() throws Exception {
        startServer();
        Rival bob = new Rival();
        bob.login("Bob", "pb");
        start("LoginUpdate: 300");
        login("Ann", "pw");
        awaitEntries("Computer", "Bob");
        // Bob is in a match of his own by the time Ann chooses him
        bob.send("act=challenge&=-1");
        choose("Bob");
        // the alert stays once the screen changes queued during the challenge have run
        flush();
        assertTrue(describe(current()), current() instanceof Alert
                && ((Alert) current()).getString().startsWith("Challenge failed!"));
        // the list goes on polling: Bob leaves his match and challenges Ann while the alert is up
        bob.send("act=cancelGame");
        bob.send("act=challenge&=1");
        dismissAlert("You have been challenged by Bob");
        awaitInput(7, 3);
        // Bob stays in that match until he plays on, so he is not listed
        command("Cancel");
        awaitEntries("Computer");

        choose("Computer");
        awaitServer("Ann: act=challenge&=-1");
        awaitInput(0, 3);
        command("Cancel");
        awaitEntries("Computer");

        lastServer.destroy();
        lastServer.waitFor();
        dismissAlert("Unable to connect to soccer server");
        awaitEntries("Computer");
        choose("Computer");
        flush();
        assertTrue(describe(current()), current() instanceof Alert
                && ((Alert) current()).getString().startsWith("Challenge failed!"));
    }
}
