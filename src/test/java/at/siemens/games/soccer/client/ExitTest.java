package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import org.junit.Test;

/** Job 10: the end key on the start screen, or the Exit command, ends the MIDlet. */
public class ExitTest {

    @Test
    public void endKeyAndExitEndTheMidlet() throws Exception {
        start();
        dismissAlert("Welcome");
        awaitTitle("Preferences");
        command("Cancel");
        awaitStartScreen();
        display().keyPressed(-12);
        awaitEnded();

        restart();
        dismissAlert("Welcome");
        awaitTitle("Preferences");
        command("Cancel");
        awaitStartScreen();
        command("Exit");
        awaitEnded();
    }
}
