/*
 * Drives the preferences form through each login failure the app tells apart, then through a login
 * to a server that reports another version, which alerts and still reaches the users list.
 */
package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import java.net.ServerSocket;

import org.junit.Test;

/** The login errors the app tells apart: no server, wrong password, empty team, another version. */
public class LoginErrorsTest {

    @Test
    public void loginErrorsAreShown() throws Exception {
        // Binding port 0 takes a free port; closing it at once leaves nothing listening there.
        ServerSocket closed = new ServerSocket(0);
        int noServer = closed.getLocalPort();
        closed.close();
        int otherVersion = startServer("--version=0.1");
        startServer();
        new Rival().login("Ann", "pw");
        start();
        dismissAlert("Welcome");
        awaitTitle("Preferences");

        tryLogin("Ann", "pw", noServer);
        dismissAlert("Unable to connect to soccer server");
        tryLogin("Ann", "wrong", port);
        dismissAlert("Invalid Login");
        // the whole password reaches the server, '&' and all
        tryLogin("Ann", "pw&x", port);
        dismissAlert("Invalid Login");
        tryLogin("", "pw", port);
        dismissAlert("Invalid Login");
        awaitStartScreen();

        tryLogin("Ann", "pw", otherVersion);
        dismissAlert("New version available");
        awaitTitle("Users Online");
    }

    static void tryLogin(String team, String password, int serverPort) throws Exception {
        // The first try starts on the Preferences form reached from the welcome alert; later tries
        // come back to the start screen and open Prefs from there.
        if (!(current() instanceof PreferencesForm)) {
            awaitStartScreen();
            command("Prefs");
        }
        fillPrefs(team, password, "127.0.0.1", "" + serverPort);
        command("OK");
        dismissAlert("Data have been stored");
        awaitStartScreen();
        command("Login");
    }
}
