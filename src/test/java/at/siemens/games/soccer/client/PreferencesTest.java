/*
 * Walks through the preferences form on a first start, checks what OK and Cancel leave in the
 * TeamData record store, and then restarts the MIDlet to show that the stored data log in without
 * the form.
 */
package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: OK stores the preferences in TeamData and goes back; Cancel goes back; the next start logs in. */
public class PreferencesTest {

    @Test
    public void okStoresCancelKeepsAndNextStartLogsIn() throws Exception {
        startServer();
        start();
        dismissAlert("Welcome");
        fillPrefs("Ann", "pw", "127.0.0.1", "" + port);
        command("OK");
        dismissAlert("Data have been stored");
        awaitStartScreen();
        assertTrue(hasCommand("Login"));
        // Record 1 holds 1 here, and records 2 to 5 hold team, password, server and port.
        assertEquals("[1, Ann, pw, 127.0.0.1, " + port + "]", records());

        command("Prefs");
        fillPrefs("Bob", "pb", "127.0.0.1", "" + port);
        command("Cancel");
        awaitStartScreen();
        // Cancel leaves the stored records as they were, even though the form held Bob's data.
        assertEquals("[1, Ann, pw, 127.0.0.1, " + port + "]", records());

        command("Exit");
        awaitEnded();
        // The emulator keeps its memory record store across restart, so the stored preferences
        // lead straight to the users list.
        restart();
        awaitTitle("Users Online");
        awaitServer("-: act=login&user=Ann&=pw");
    }

    static String records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TeamData", false);
        // Record 1 is read as its first byte, shown as a number; records 2 to 5 are read as text.
        StringBuffer sb = new StringBuffer("[" + store.getRecord(1)[0]);
        for (int i = 2; i <= 5; i++) {
            sb.append(", ").append(new String(store.getRecord(i)));
        }
        store.closeRecordStore();
        return sb.append("]").toString();
    }
}
