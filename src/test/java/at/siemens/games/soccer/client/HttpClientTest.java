package at.siemens.games.soccer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import at.siemens.games.client.ConsoleLogger;
import at.siemens.games.client.MidpHttpRequest;
import at.siemens.games.net.LoggerFactory;

/** Job 11: MidpHttpRequest by GET and by POST keeps the login's cookie; LoggerFactory. */
public class HttpClientTest {
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = "http://127.0.0.1:" + Phone.startServer() + "/soccer/soccerservlet";
    }

    @Test
    public void getSendsCookieBack() throws Exception {
        loginThenPoll(new MidpHttpRequest("GET", url, true), "Get Team");
    }

    @Test
    public void postSendsCookieBack() throws Exception {
        loginThenPoll(new MidpHttpRequest(url, true), "Post Team");
    }

    /** The stand-in answers the poll only for the session that the cookie names. */
    static void loginThenPoll(MidpHttpRequest request, String team) throws Exception {
        DataInputStream in = request.sendRequest("login", new String[][] { { "user", team }, { "", "pw" }, { null, null } });
        assertEquals(0, in.read());
        assertEquals(7, in.readShort());
        assertTrue(in.readShort() >= 0);
        request.close2();
        in = request.request("");
        assertEquals(0, in.read());
        request.close2();
        // The login line is logged as "-:" because it carries no cookie yet, so only the poll can
        // log the team's name.
        Phone.awaitServer(team + ": act=");
    }

    @Test
    public void loggerFactoryMakesLoggersOnly() {
        assertTrue(LoggerFactory.createLogger("at.siemens.games.client.ConsoleLogger") instanceof ConsoleLogger);
        // String is not a logger class, so the factory gives null.
        assertNull(LoggerFactory.createLogger("java.lang.String"));
    }
}
