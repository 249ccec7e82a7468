/*
 * Label holding a phase counter and a direction; advanceState steps the phase through 0, 1 and 2
 * and then wraps back to 0, and reset returns to phase 0 with direction 0.
 */
package at.siemens.games.soccer.client;

import at.siemens.games.soccer.model.Label;

public class GameState extends Label
{

    public GameState() {
        super("");
        reset();
    }

    public void advanceState() {
        state++;
        if(state > PHASE_END) {
            state = PHASE_START;
        }
    }

    public void reset() {
        state = PHASE_START;
        direction = 0;
    }

    public int state;

    public int direction;

    public static final int PHASE_START = 0;

    public static final int PHASE_MIDDLE = 1;

    public static final int PHASE_END = 2;
}
