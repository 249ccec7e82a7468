/*
 * Keeps the state of a grid soccer game on a field of x 0..7 and y 0..6: six pieces in two
 * position sets (index 0 before the turn, index 1 after), a ball cursor per set, scores and a
 * selected piece. A move string holds one letter and digit pair per piece slot. movePiece steps a
 * piece one cell by the digit's DX/DY offset. startMove shoots the ball two cells, or three for an
 * 'S' letter, and handles goals, end-line outs and side-line bounces. tick then carries the ball
 * on, and reselectPiece selects a piece whose before-turn spot the ball reaches; subclasses decide
 * obstruction through isBlocked.
 */
package at.siemens.games.soccer.model;

public abstract class Board 
{

	public static final int TEAM_NONE = 0;
	public static final int TEAM_HOME = 1;
	
	public static final int DEFAULT_LIMIT = 20;
	
	/**
	 * Offsets indexed by a keypad-style digit: 1–3 step y by −1, 4–6 keep y, 7–9 step y by +1, and
	 * within each row x goes −1, 0, +1; digits 0 and 5 don't move, and 9 gives (+1,+1).
	 */
	public static final int[] DX = { 0, -1, 0, 1, -1, 0, 1, -1, 0, 1 };
	public static final int[] DY = { 0, -1, -1, -1, 0, 0, 0, 1, 1, 1 };	
			
	public static final int SIDE_A = 1;
	public static final int SIDE_NONE = 0;
	public static final int SIDE_B = 2;
	
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;
	
	protected static final int PHASE_START = 0;
	protected static final int PHASE_MOVE = 1;
	protected static final int PHASE_END = 2;
	protected static final int PHASE_SETUP = 3;
	
	protected int moveCount;
	
	/**
	 * Indexed [set][piece]: set 0 holds positions before the turn, set 1 after, each with its own
	 * Position objects.
	 */
	protected Position[][] pieces;		
	/**
	 * Ball position per set; selectPiece, startMove and tick change only cursor[1].
	 */
	protected Position[] cursor;
	
	/**
	 * -1 means no piece is selected, as after an in-field shot or a goal.
	 */
	protected int selected = -1;
	
	/**
	 * Index into DX/DY that tick follows.
	 */
	protected int direction = -1;
	
	protected int phase;
	/**
	 * Flipped by every tick; the ball moves only on ticks where it is true, so one cell per two
	 * ticks.
	 */
	protected boolean toggled;
	protected int previousSelected;
	
	protected int[] points;	 
	protected int[] lastPoints;
		
	protected boolean playStopped;
	protected boolean won;
	
	protected int[] corners;
	protected int[] lastCorners;
	
	// getCurrentX/Y and getBallX/Y read the positions before the turn for 0 and after it for 1.
	private int positionSet;
	
    public static final Position[] INITIAL_PIECES = new Position[] {
        new Position(0, 3),
        new Position(2, 4),
        new Position(3, 3),
        new Position(7, 3),
        new Position(5, 2),
        new Position(4, 3)
    };    
	       
	protected at.siemens.games.net.Logger logger;

	protected Board(at.siemens.games.net.Logger logger) {
		this.logger = logger;
		points = new int[2];
		lastPoints = new int[2];
		pieces = new Position[2][6];
		cursor = new Position[2];
		
		// Runs before corners and lastCorners exist; it does not touch them.
		initialize(2);
		
		corners = new int[2];
		lastCorners = new int[2];
	}
	
	protected void reset() {
		
		points[0] = 0;
		points[1] = 0;
		
		corners[TEAM_HOME] = 0;
		corners[TEAM_NONE] = 0;
		
		lastCorners[TEAM_HOME] = 0;
		lastCorners[TEAM_NONE] = 0;
		
		// lastPoints now equals the zeroed points, so hasChanged reports false until a goal.
		saveScores();
		
		moveCount = 0;
		// Readers then see the after-turn set; pieces and ball are not reset here.
		positionSet = TEAM_HOME;
		
		playStopped = false;
		won = false;
	}

	protected void initialize(int index) {
		
		// Each set gets its own copies, so moving a piece in set 1 leaves set 0 and INITIAL_PIECES
		// unchanged.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 3; j++) {
				pieces[0][i * 3 + j] = new Position(INITIAL_PIECES[i * 3 + j]);
				pieces[1][i * 3 + j] = new Position(INITIAL_PIECES[i * 3 + j]);
			}
		}
		
		// cursor[1] must exist before selectPiece copies the chosen piece's spot into it;
		// cursor[0] is copied afterwards so both sets start with the ball on that piece.
		cursor[1] = new Position(0, 0);
		
		selectPiece(index);
		
		cursor[0] = new Position(cursor[1]);
	}

	public void saveScores() {
	    
	    lastPoints[0] = points[0];
	    lastPoints[1] = points[1];
	}
	
	public int getScore(int team) {
	    return points[team];
	}
	
	public int getLastScore(int team) {
	    return lastPoints[team];
	}
	
	public int getCorners(int team) {
	    return corners[team];
	}
	
	public int getLastCorners(int team) {
	    return lastCorners[team];
	}
	
	/**
	 * Reads and writes of moveCount are synchronized on this Board.
	 */
	public synchronized int getMatchTime() {
		return moveCount;
	}
	
	protected synchronized void incrementMoveCount() {
		moveCount++;
	}

	/**
	 * Expects 0 or 1; any other value makes the position getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setPositionSet(int positionSet) {
		this.positionSet = positionSet;
	}	

	public int getCurrentX(int i) {
		return pieces[positionSet][i].getX();
	}
	
	public int getCurrentY(int i) {
		return pieces[positionSet][i].getY();
	}
	
	/**
	 * Reads set 1 whatever positionSet is.
	 */
	public int getOtherX(int i) {
		return pieces[TEAM_HOME][i].getX();
	}
	
	public int getOtherY(int i) {
		return pieces[TEAM_HOME][i].getY();
	}	
	
	public int getBallX() {
		return cursor[positionSet].getX();
	}
	
	public int getBallY() {
		return cursor[positionSet].getY();
	}	
	
	public int getSelectedX() {
		return cursor[TEAM_HOME].getX();
	}
	
	public int getSelectedY() {
		return cursor[TEAM_HOME].getY();
	}
	
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * Puts the ball on the piece's after-turn spot and restarts the shot cycle: no motion on the
	 * next tick and direction 0, which does not move.
	 */
	public void selectPiece(int index) {
		selected = index;
		cursor[TEAM_HOME].copyFrom(pieces[TEAM_HOME][index]);
		
		phase = PHASE_START;
		toggled = false;
		direction = 0;
	}
	
	public boolean isAt(int x, int y)
        {
          // Compares the selected index with 3*x + y, so isAt(1,2) is true when piece 5 is
          // selected.
          if (getSelected() == 3 * x + y)
            return true;

          return false;
	}
	
	public int getBallDirection() {
		return direction;
	}
	
	public boolean isNoneSelected() {
		return selected == -1;
	}
	
	public int getSelected() {
		return selected;
	}
	
	public boolean isPlayStopped() {
		return playStopped;
	}
	
	public boolean isWon() {
		return won;
	}
	
	public boolean hasChanged()
	{
	    return ( (points[0] != lastPoints[0]) || (points[1] != lastPoints[1]));
	}
	
	public boolean differsBetweenTeams() {
		
		boolean differs = false;
		
		// No early exit; true if any of the six pieces differs between set 0 and set 1.
		for (int i = 0; i < 6; i++) {
			if (!pieces[TEAM_NONE][i].equals(pieces[TEAM_HOME][i])) {
				differs = true;
			}
		}
		
		return differs;
	}
		
	public boolean isOutOfBounds(int x, int y) {
		return (x < 0) || (x > 7) || (y < 0) | (y > 6);
	}	
	
	public void movePiece(int index, String move) {
		
		// Pieces share pair slots by index % 3, so pieces 1 and 4 both read the digit at position
		// 3; a short string throws StringIndexOutOfBoundsException.
		int s = move.charAt(2 * (index % 3) + 1) - '0';
		
		int x = pieces[TEAM_NONE][index].getX() + DX[s];
		int y = pieces[TEAM_NONE][index].getY() + DY[s];
	
		if (isOutOfBounds(x, y)) {
			x = pieces[TEAM_NONE][index].getX();
			y = pieces[TEAM_NONE][index].getY();
		}
		
		// Only set 1 is written; set 0 stays the start of the turn.
		pieces[TEAM_HOME][index].setXY(x, y);
	}
		
	public void startMove(String move, int index)	{
		
		int distance = 2;
		
		int i = 2 * (index % 3);
		int s = move.charAt(i + 1) - '0';
		
		phase = PHASE_END;
		// 'S' goes three cells and marks PHASE_SETUP; any other letter goes two cells with
		// PHASE_END.
		if (move.charAt(i) == 'S') {
			distance = 3;
			phase = PHASE_SETUP;
		}
		
		previousSelected = selected;
		
		int dx = DX[s];
		int dy = DY[s];
		
		int x = pieces[TEAM_NONE][index].getX() + dx * distance;
		int y = pieces[TEAM_NONE][index].getY() + dy * distance;
		
		// Phase and previousSelected are already updated when a blocked shot returns here.
		if (isBlocked(pieces[TEAM_NONE][index].getX(), 
						   pieces[TEAM_NONE][index].getY(), dx, dy, distance)) {
			// can't move there
			return;
		}
		
		if (isOutOfBounds(x, y)) {
			
			// Steps back until inside, counting outside cells: from (3,1) with digit 2 the target
			// (3,-1) steps back to (3,0), distanceOut 1.
			int distanceOut = 0;
			while (isOutOfBounds(x, y)) {
				x += -dx;
				y += -dy;
				++distanceOut;
			}
			
			// Landing on an end line at y 2..4 scores: x 0 adds to points[1], x 7 to points[0],
			// and the ball is not moved.
			if (((x == 0) || (x == 7)) && (y > 1) && (y < 5)) {
				
				selected = -1;
				
				if (x == 0) {
					points[TEAM_HOME]++;
				} else {
					points[TEAM_NONE]++;
				}
				
				return;
			} else {
				
				if ((x == 0) || (x == 7)) {
					// Outside the goal mouth the ball is placed one cell past the end line, off
					// the field.
					cursor[TEAM_HOME].setXY(x + dx, y + dy);
					return;
				}
			
				// bounce off the side line
				if (((y == 0) || (y == 6)) && !isBlocked(x, y, dx, -dy, distanceOut))	{			

					// Walks the outside cells back in with y reversed; in the (3,0) example the
					// ball ends at (3,1) with direction 8.
					for (i = 0; i < distanceOut; i++) {
						x += dx;
						y -= dy;
					}
					
					cursor[TEAM_HOME].setXY(x, y);										
					
					// The shot's step s is reflected, for example 1→7, 3→9, 4→2, 6→0.
					if ((s + 6) > 9) {						
						direction = (s + 6) % 4; 
					} else {					
						direction = s + 6;
					}
					
					toggled = false;
					selected = -1;
				}
				
				// When the bounce path is blocked, cursor, direction and selection stay as they
				// were.
				return;
				
			}													
		}
		
		cursor[TEAM_HOME].setXY(x, y);
		direction = s;
		toggled = false;
		selected = -1;
	}
	
	/**
	 * Called by startMove with the shot's start, step and distance, and again with y reversed for
	 * a bounce; true stops the move.
	 */
	protected abstract boolean isBlocked(int x, int y, int dx, int dy, int distance);
	
	public void tick()
	{		
		if (toggled) {
			int x = cursor[TEAM_HOME].getX() + DX[direction];
			int y = cursor[TEAM_HOME].getY() + DY[direction];
			
			// A side-line crossing reflects the direction by the same rule as startMove (7→1, 8→2,
			// 9→3) and retries the step.
			if ((y < 0) || (y > 6)) {
				if ((direction + 6) > 9) {
					direction = (direction + 6) % 4;
				} else {
					direction = direction + 6;					
				}
				x = cursor[TEAM_HOME].getX() + DX[direction];
				y = cursor[TEAM_HOME].getY() + DY[direction];
			}
			
			if ((x < 0) || (x > 7)) {
				// Goal test reads the moving cursor[1], which stands on the end line.
				if (((cursor[TEAM_HOME].getX() == 0) || (cursor[TEAM_HOME].getX() == 7))
						&& (cursor[TEAM_HOME].getY() > 1) && (cursor[TEAM_HOME].getY() < 5)) {
					if (cursor[TEAM_HOME].getX() == 0) {
						x = 0;
						points[TEAM_HOME]++;
					} else {
						x = 7;
						points[TEAM_NONE]++;
					}
					selected = -1;
				}
			}			
			
			// A step off an end line without a goal still places the ball outside the field.
			cursor[TEAM_HOME].setXY(x, y);
		}
		
		toggled = !toggled;
	}		

	protected void reselectPiece() {
		
		// Shadows the field; the search compares before-turn spots, while selectPiece then moves
		// the ball to that piece's after-turn spot.
		int selected = -1;
		
		for (int i = 0; i < 6; i++) {
			if (pieces[TEAM_NONE][i].equals(cursor[TEAM_HOME])) {
				selected = i;
				break;
			}
		}
		
		if (selected != -1) {
			if (selected != this.selected) {
				// Only after a shot, and only for a piece other than the current selection.
				if ((phase == PHASE_SETUP) || (phase == PHASE_END)) {
					selectPiece(selected);
				}
			}
		}
	}	
}
