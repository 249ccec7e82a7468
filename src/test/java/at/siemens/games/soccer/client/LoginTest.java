package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import org.junit.Test;

/** Job 3: Login shows "Users Online" with "Computer" and the teams online. */
public class LoginTest {

    @Test
    public void loginListsComputerAndTeamsOnline() throws Exception {
        startServer();
        new Rival().login("Bob", "pb");
        start();
        login("Ann", "pw");
        awaitEntries("Computer", "Bob");
    }
}
