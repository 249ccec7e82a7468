package at.siemens.games.soccer.client;

import static at.siemens.games.soccer.client.Phone.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 6: a match against the computer on side 0, by keypad and by pointer, to a goal; the round
 * time plays the rest, and after turn 20 the users list is back.
 */
public class MatchTest {

    @Test
    public void playToGoalAndEnd() throws Exception {
        startServer();
        start("RoundTime: 1000");
        login("Ann", "pw");
        choose("Computer");

        // 5 does nothing for a player without the ball; * * selects the holder, 6 sends it right
        awaitInput(0, 3);
        keys("5**6");
        command("Submit");
        awaitServer("Ann: act=submit&cmd=M0M0M6&turn=0");

        // a tap on the holder's cell selects it, a drag to the right gives its direction
        awaitInput(0, 3);
        drag(4, 3, 4, 3);
        drag(4, 3, 5, 3);
        command("Submit");
        awaitServer("Ann: act=submit&cmd=M0M0M6&turn=1");

        // 5 twice makes the holder shoot: S, right, over the goal line at x 7
        awaitInput(0, 3);
        keys("**556");
        command("Submit");
        awaitServer("Ann: act=submit&cmd=M0M0S6&turn=2");
        await("the goal", new Callable<Boolean>() {
            public Boolean call() {
                return GameClient.getInstance().getScore(0) == 1;
            }
        });

        awaitServer("Ann: act=submit&cmd=M0M0M0&turn=19");
        awaitTitle("Users Online");
    }
}
