package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import at.siemens.games.client.ConsoleLogger;

/** Job 1: the first start shows the splash status lines, the welcome alert, then the preferences. */
public class StartTest {

    public static class QuietLogger extends ConsoleLogger {
    }

    @Test
    public void firstStartWelcomesThenOpensPreferences() throws Exception {
        start("Logger: at.siemens.games.soccer.client.StartTest$QuietLogger");
        awaitConsole("status:reading prefs...");
        awaitConsole("status:loading gfx...");
        dismissAlert("Welcome to ACME SoccerLeague !");
        awaitTitle("Preferences");
        // the window pauses the MIDlet when minimized and starts it again when restored
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        midlet.startApp();
        flush();
        assertEquals("Preferences", current().getTitle());
        // the JAD's Logger property picks the app's logger
        assertTrue(SoccerApp.logger instanceof QuietLogger);
    }
}
