package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import org.junit.Test;

/** Job 9: Logout goes back to the start screen, where Login is offered again. */
public class LogoutTest {

    @Test
    public void logoutReturnsToStartScreen() throws Exception {
        startServer();
        start();
        login("Ann", "pw");
        command("Logout");
        awaitServer("Ann: act=logout");
        awaitStartScreen();
        command("Login");
        awaitTitle("Users Online");
    }
}
