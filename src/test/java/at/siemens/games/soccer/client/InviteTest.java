package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import org.junit.Test;

/** Job 8: Invite lists the server's teams; choosing one sends the invitation by SMS. */
public class InviteTest {

    @Test
    public void inviteSendsSmsToChosenTeam() throws Exception {
        startServer("Bob=+4912345", "Cid=+4955555");
        start();
        login("Ann", "pw");
        command("Invite");
        awaitEntries("Bob", "Cid");
        choose("Cid");
        awaitConsole("SMS to +4955555: Hi! It's me (Ann) !");
        command("Cancel");
        awaitTitle("Users Online");
    }
}
