package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import at.siemens.games.client.BufferedCanvas;

/** Job 5: choosing a team that cannot be challenged fails; choosing "Computer" starts a match. */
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
        command("OK");
        // the list goes on following the teams online
        new Rival().login("Cid", "pc");
        awaitEntries("Computer", "Cid");

        choose("Computer");
        awaitServer("Ann: act=challenge&=-1");
        awaitInput(0, 3);
    }
}
