package at.siemens.games.soccer.client;

/**
 * Writes GameClient's messages through the app's logger.
 */
class Log {

    static void print(Object o) {
        SoccerApp.logger.debug(o);
    }
}
