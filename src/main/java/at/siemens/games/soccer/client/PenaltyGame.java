/*
 * Runs one soccer match on a small-device canvas as a background thread, one timed turn at a time.
 * Each turn opens input so the user can set a direction and a shot state for three own players by
 * keypad or pointer, then builds a six-character move string and hands it to a SubmitTask thread
 * that calls the shared GameClient. Afterwards it reads results back from GameClient (opponent
 * directions, scores, corners, ball position), plays banners and frame animations, commits the
 * move and loops. init must run first; run idles while running is false and returns once it sees
 * exitRequested. The flags finished, responded, running and exitRequested are written from input,
 * command and SubmitTask threads and polled by the turn loop.
 */
package at.siemens.games.soccer.client;

import java.util.Date;

import at.siemens.games.client.BufferedCanvas;
import at.siemens.games.client.InputListener;
import at.siemens.games.soccer.model.Board;

public class PenaltyGame extends Thread implements InputListener,
		javax.microedition.lcdui.CommandListener {

	private javax.microedition.lcdui.Command cancelCommand = new javax.microedition.lcdui.Command("Cancel", javax.microedition.lcdui.Command.CANCEL, 3);

	private javax.microedition.lcdui.Command submitCommand = new javax.microedition.lcdui.Command("Submit", javax.microedition.lcdui.Command.OK, 1);

	/**
	 * Indexed by a slot's GameState.state; used both in the move string and for the status letter
	 * in the panel.
	 */
	public static final String[] shotCodes = { "M", "P", "S" };

	BufferedCanvas screen;

	private GameClient state;

	/**
	 * Layout in screen pixels, computed by init from canvas and tile size: the pitch is 8 by 7
	 * cells starting at pitchLeft/fieldTop, and the stats panel runs from pitchRight to
	 * panelRight.
	 */
	private int panelLeft;

	private int panelRight;

	private int scoreTop;

	private int fieldBottom;

	private int pitchLeft;

	private int fieldTop;

	private int pitchRight;

	/**
	 * Y positions of the goal marks, two and five cells below fieldTop.
	 */
	private int lineUpperY;

	private int lineLowerY;

	private int cellWidth;

	private int cellHeight;

	private int cellCenterX;

	private int cellCenterY;

	private int frameDelay;

	private boolean finished;

	/**
	 * Toggled on each poll of the input window; while false the selected player, the direction
	 * arrows and the low-time bar are hidden, which makes them blink.
	 */
	private boolean blinkOn = false;

	/**
	 * Ends the timed input window early; set by the Submit command, endGame and abort.
	 */
	private boolean responded;

	/**
	 * Length of each input window; -1 means not yet set, in which case init applies 60000.
	 */
	private long timeoutMillis;

	/**
	 * Remaining window in tenths, 10 down to 0, drawn as the width of the wait bar.
	 */
	private int timeLeft;

	/**
	 * Set only by abort; makes run return instead of idling.
	 */
	private boolean exitRequested;

	private boolean running;

	/**
	 * Set by the Cancel command; stops redraws during the input window so the cancelling status
	 * stays visible.
	 */
	private boolean cancelled;

	/**
	 * processUserInput ignores keys while this is false.
	 */
	private boolean inputOpen;

	/**
	 * Pointer gesture state carried from press to drag to release.
	 */
	private boolean dragging;

	private boolean pendingInput;

	/**
	 * Target cell of the shot animation, computed after the submit by stepping from GameClient's
	 * ball cell.
	 */
	private int ballX;

	private int ballY;

	private boolean moved;

	private int side;

	/**
	 * First own slot: 0 for side 0, 3 for side 1. Own players are playerBase to playerBase+2, the
	 * opponents the other three.
	 */
	private int playerBase;

	private SoccerApp app;

	private javax.microedition.lcdui.Font font;

	/**
	 * Score strings shown in the panel, own score in homeScore.
	 */
	private String homeScore = "0";

	private String awayScore = "0";

	private static final int POLL_MILLIS = 150;

	private static final int ANCHOR = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;

	/**
	 * Six per-player states holding direction and shot state, indexed like GameClient's piece ids
	 * 0 to 5.
	 */
	private GameState[] slots;

	/**
	 * Last move string; read by SubmitTask on its own thread.
	 */
	private String code;

	/**
	 * Slot that blinks and receives keys; processUserInput keeps it within the own three slots.
	 */
	private int selected = 0;

	/**
	 * Indexed as [animation row][piece]; row 0 is used for the static board.
	 */
	private javax.microedition.lcdui.Image[][] sprites;

	/**
	 * Indices used: 0 for phase and result banners, 1 kick off and corners, 2 penalty, 3 score.
	 */
	private javax.microedition.lcdui.Image[] banners;

	private at.siemens.games.net.Logger log;

	PenaltyGame() {
		slots = new GameState[6];
		// -1 lets init tell whether setTimeout was called before it.
		timeoutMillis = -1L;
	}

	/**
	 * Resets GameClient, the flags, the scores and the layout for a new match; must run before run
	 * starts turns.
	 */
	public void init(int side, BufferedCanvas screen,
			javax.microedition.lcdui.Image[][] sprites,
			javax.microedition.lcdui.Image[] banners, SoccerApp app) {
		cellWidth = SoccerApp.tileSizeX;
		cellHeight = SoccerApp.tileSizeY;
		cellCenterX = SoccerApp.tileSizeX / 2;
		cellCenterY = SoccerApp.tileSizeY / 2;
		frameDelay = SoccerApp.animTimeout;
		this.side = side;
		this.app = app;
		playerBase = 0;
		if (side == 1) {
			playerBase = 3;
		}
		// Only applies the default when unset, so a timeout given earlier survives.
		if (timeoutMillis == -1L) {
			this.setTimeout(60000L);
		}
		inputOpen = false;
		exitRequested = false;
		finished = false;
		homeScore = "0";
		awayScore = "0";
		this.screen = screen;
		this.sprites = sprites;
		this.banners = banners;
		state = GameClient.getInstance();
		log = SoccerApp.logger;
		state.reset();
		this.screen.clearBuffer();
		// Centres the 8-cell pitch and shifts it 15 px left for the panel. Example: width 101,
		// cellWidth 10 gives (101-80)/2-15 = -5, clamped to 0, so panelRight is 0+80+20 = 100.
		panelLeft = (screen.getWidth() - 8 * cellWidth) / 2 - 15;
		if (panelLeft < 0)
			panelLeft = 0;
		pitchLeft = panelLeft;
		panelRight = panelLeft + 8 * cellWidth + 20;
		// Example: height 80, cellHeight 10 gives scoreTop 5 and fieldBottom 75.
		scoreTop = (screen.getHeight() - 7 * cellHeight) / 2;
		fieldTop = scoreTop;
		fieldBottom = fieldTop + 7 * cellHeight;
		pitchRight = pitchLeft + 8 * cellWidth;
		lineUpperY = fieldTop + 2 * cellHeight;
		lineLowerY = fieldTop + 5 * cellHeight;
		log.debug("Xmin/off/max:" + panelLeft + "/" + pitchLeft + "/"
				+ panelRight);
		log.debug("Ymin/off/max:" + scoreTop + "/" + fieldTop + "/"
				+ fieldBottom);
		for (int slot=0; slot < slots.length; slot++) {
			slots[slot] = new GameState();
		}
		// Set last so the idle loop in run starts a match only with everything above in place.
		running = true;
		cancelled = false;
	}

	public boolean isRunning() {
		return running;
	}

	String getSubmitted() {
		return code;
	}

	public void setTimeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Outer loop idles every 200 ms while not running; when running, it plays turns until
	 * finished, then shows the cancel result if GameClient reports a cancel. Any exception is
	 * printed and the outer loop carries on, starting turns again if running is still true.
	 */
	public void run() {
		while (true) {
			if (!running) {
				if (exitRequested) {
					return;
				}
				try {
					Thread.sleep(200L);
				} catch (Exception e) {}
			} else {
				setCommandsEnabled(true);
				synchronized (this) {
					try {
						javax.microedition.lcdui.Graphics graphics = screen.graphics;
						StringBuffer buffer = new StringBuffer(6);
						do {
							if (exitRequested) {
								endGame();
								return;
							}

							// Each turn starts with the first own player selected.
							selected = playerBase;
							blinkOn = false;
							drawBoard(true);

							// kurz warten
							try {
								Thread.sleep(100L);
							} catch (Exception e) {}

							// zuruecksetzen
							buffer.setLength(0);
							// Clears only the own three slots; opponent directions are cleared
							// after the result is shown.
							for (int slot=playerBase; slot < playerBase + 3; slot++) {
								slots[slot].reset();
							}

							// naechsten Zug vorbereiten
							inputOpen = true;
							responded = false;
							blinkOn = false;
							setCommandsEnabled(true);

							// solange die Zugzeit noch laeuft
							long deadline = new Date().getTime() + timeoutMillis;
							long now;
							do {
								try {
                                    Thread.sleep(POLL_MILLIS);
								} catch (Exception e) {
								}
								now = new Date().getTime();

								// Uhr berechnen und anzeigen
								timeLeft = (int) (10 * (deadline - now) / timeoutMillis);
								// Skipped after Cancel so the cancelling status is not drawn over.
								if (!cancelled) {
									drawBoard(true);
								}

								// blinken
								blinkOn = !blinkOn;

								// Bedingung für das Verlassen der Schleife
							} while (!(state.isCancelled() || responded || now >= deadline));

							// ab jetzt werden keine Eingaben mehr angenommen
							inputOpen = false;

							// bei Spielende die Schleife verlassen
							if (finished) {
								break;
							}

							// ab jetzt kann der Submit-Button nicht mehr
							// gedrückt werden
							setCommandsEnabled(false);

							// Auswahl sichtbar anzeigen
							if (blinkOn == false) {
								// Makes sure the final choices are drawn visible before the status
								// replaces the input.
								blinkOn = true;
								drawBoard(true);
							}

							// Status anzeigen
							String status;
							if (now >= deadline) {
								status = "timeout occ. ...";
							} else {
								status = "sending...";	
							}
							showStatus(status);

							// Steuerungsstring zusammenbasteln
							buffer.setLength(0);
							// Two characters per own slot: the shot code, then the direction as a
							// digit ('0' plus direction). Example: states 0,1,0 with directions
							// 3,0,6 give "M3P0M6".
							for (int slot=playerBase; slot < playerBase+3; slot++) {
								// M, P oder S
								buffer.append(shotCodes[slots[slot].state]);
								// Richtung
								buffer.append((char)(48+slots[slot].direction));
							}
							// Read before the submit starts; used as the ball's direction only
							// when no shooter is found.
							int ballDirection = state.getBallDirection();

							// Zug merken
							code = buffer.toString();

							// Submit asynchron absenden
							Thread thread = new SubmitTask(this, 1);
							long startTime = new Date().getTime();
							long lastCheck = startTime;
							thread.start();

							// solange warten, bis der Task fertig ist oder die
							// Netzwerkverbindungstimeouts endgültig gegessen sind
							while (lastCheck < startTime+45L*1000L && thread.isAlive()) {
								lastCheck = new Date().getTime();
								try {
									Thread.sleep(500L);
								} catch (Exception e) {}
							}

							// bei Spielende oder Abbruch die Schleife verlassen
							if (finished || state.isCancelled()) {
								break;
							}

							// Melodie abspielen und Licht einschalten
							SoccerApp.goalMelody.getMelody().play();
							com.siemens.mp.game.Light.setLightOn();

							// bei Penalty das Banner anzeigen
							boolean noPenalty = true;
							if (state.isPenalty()) {
								// Waits 500 ms, shows the text for 2000 ms, vibrates 1500 ms.
								showBanner(graphics, banners[2], "Penalty", 500, 2000, 1500);
								noPenalty = false;
							}

							// bei Spielende die Schleife verlassen
							if (finished) {
								break;
							}

							// gegnerische Richtung anzeigen und einblenden
							if (noPenalty) {
								// The first three stats bytes become the opponent directions. For
								// side 0, stats[0..2] go to slots 3 to 5; for side 1, to slots 0
								// to 2.
								byte[] stats = state.getStats();
								state.setPositionSet(0);
								for (int slot=3-playerBase; slot < 3-playerBase+3; slot++) {
									slots[slot].direction = stats[slot-(3-playerBase)];
								}
								blinkOn = true;
								drawBoard(false);
								try {
									Thread.sleep(200L);
									blinkOn = false;
									drawBoard(false);
									Thread.sleep(100L);
									blinkOn = true;
									drawBoard(false);
									Thread.sleep(100L);
								} catch (Exception e) {}
							}

							// bei Tor oder Spielunterbrechung den Schuss animieren
							if (state.getScore(0) != state.getLastScore(0)
									|| state.getScore(1) != state.getLastScore(1)
									|| state.isPlayStopped()) {
								// The shot animation runs only when a score changed or play was
								// stopped.
								ballY = state.getBallY();
								ballX = state.getBallX();
								String shots = buffer.toString();
								// The first own 'S' wins; 'P' is used only if there is no 'S'.
								int shooter = shots.indexOf("S");
								if (shooter == -1) {
									shooter = shots.indexOf("P");
								}
								if (shooter != -1) {
									// Each slot takes two characters in the move string, so
									// halving the match position gives the own player, counted
									// from playerBase. "P" at position 2 means slot 1 on side 0.
									shooter = shooter / 2 + playerBase;
								}
								// Falls back to the opponent's shot codes in stats[3..5]; the last
								// match wins. Example: side 0 with stats[4] == 'P' gives slot
								// 1+3-0 = 4.
								if (shooter == -1) {
									// wenn kein Schuß, dann trotzdem den
									// Schützen bestimmen
									byte[] stats = state.getStats();
									log.debug("pidoffset:"+playerBase);
									for (int slot=0; slot < 3; slot++) {
										if (stats[slot+3] == 'S' || stats[slot+3] == 'P') { 
											shooter = slot + 3 - playerBase;
										}
									}
								}
								state.setPositionSet(0);

								log.debug("Shooter:"+shooter);
								int dir;
								int steps;
								// No shooter moves the ball two cells along ballDirection; a
								// shooter moves it three cells along that player's direction.
								if (shooter == -1) {
									log.debug("ball dir:"+ballDirection);
									dir = ballDirection;
									steps = 2;
								} else {
									log.debug("player dir:"+slots[shooter].direction);
									dir = slots[shooter].direction;
									steps = 3;
								}
								int shiftX = 0;
								int shiftY = 0;
								// Columns run 0 to 7, so once ballX is -1 or 8 it is off the pitch
								// and stops moving. Example: ballX 6 with DX[dir] 1 gives 7, then
								// 8, then stays at 8.
								for (int step = 0; step < steps; step++) {
									if (ballX != -1 && ballX != 8) {
										ballX = ballX + Board.DX[dir];
										ballY = ballY + Board.DY[dir];
									}
								}
								log.debug("ballx1,bally1:"+ballX+","+ballY);
								// Passanimation unterdrücken bei Penaltyspiel
								if (!state.isPenalty()) {
									int spriteRow = 0;
									// Runs for pos 0, 32, 64 and 96, so the ball is last drawn
									// short of its end cell. spriteRow cycles through the three
									// sprite rows.
									for (int pos = 0; pos < 128-31; pos=pos+32) {
										drawAnimation(pos, spriteRow, true);
										try {
											Thread.sleep(frameDelay);
										} catch (Exception e) {}
										spriteRow = (spriteRow + 1) % 3;
									}
								}
							}

							// Nun Anzeigen Ergebnis wenn vorhanden
							if (state.getScore(0) != state.getLastScore(0)
									|| state.getScore(1) != state.getLastScore(1)) {
								// Own score first: side 0 shows score 0 then score 1, side 1 the
								// reverse.
								String sScore = "Score "+state.getScore(1)+":"+state.getScore(0);
								if (side == 0) {
									sScore = "Score "+state.getScore(0)+":"+state.getScore(1);
								}
								homeScore = ""+state.getScore(0);
								awayScore = ""+state.getScore(1);
								if (side == 1) {
									homeScore = awayScore;
									awayScore = ""+state.getScore(0);
								}
								showBanner(graphics,
										banners[3],
										sScore,
										500, 3000, 1500);
								state.saveScores();
							}

							// Anstoss- bzw. Eckenbanner
							if (state.isPlayStopped()) {
								// Shows the corner counts instead of kick off only when a corner
								// count changed.
								String lScore = "kick off";
								if (state.getCorners(0) != state.getLastCorners(0)
										|| state.getCorners(1) != state.getLastCorners(1)) {
									lScore = "corners "+state.getCorners(0)+" : "+state.getCorners(1);
									if (side == 1) {
										lScore = "corners "+state.getCorners(1)+" : "+state.getCorners(0);
									}
								}
								showBanner(graphics,
										banners[1],
										lScore,
										1000, 1000, 0);
							}

							// und wieder bei null starten
							for (int slot=3-playerBase; slot < 3-playerBase+3; slot++) {
								slots[slot].direction = 0;
							}

							// Spielerbewegungen animieren
							if (state.differsBetweenTeams()) {
								int spriteRow = 0;
								// Nine frames at pos 0, 16, ..., 128, so the last frame uses the
								// full 128.
								for (int pos = 0; pos < 128+1; pos = pos+16) {
									drawAnimation(pos, spriteRow, false);
									try {
										Thread.sleep(frameDelay);
									} catch (Exception e) {}
									spriteRow = (spriteRow + 1) % 3;
								}
							}

							state.setPositionSet(1);
							state.commitMove();

							// Match time 10 shows half-time; reaching Board.DEFAULT_LIMIT shows
							// the result and ends the game.
							if (state.getMatchTime() == 10) {
								showBanner(graphics,
										banners[0],
										"half-time",
										1000, 1000, 0);
							} else if (state.getMatchTime() == Board.DEFAULT_LIMIT) {
								showBanner(graphics,
										banners[0],
										"Game ended",
										500, 1000, 0);
								// pid is the score index of this player's side.
								int pid = 0;
								if (side != 0) pid=1;
								String sScore;
								if (state.getScore(pid) > state.getScore(1-pid)) {
									sScore = "You won "+state.getScore(pid)+":"+state.getScore(1-pid);
								} else if (state.getScore(pid) < state.getScore(1-pid)) {
									sScore = "You lost "+state.getScore(pid)+":"+state.getScore(1-pid);
								} else {
									sScore = "Game dice "+state.getScore(pid)+":"+state.getScore(1-pid);
								}
								showBanner(graphics,
										banners[0],
										sScore,
										100, 2000, 0);
								// endGame brings back the users list
								endGame();
								try {Thread.sleep(2000L);} catch (Exception e) {}
							}

						} while (!finished);

						// break out by abort
						if (state.isCancelled()) {
							showBanner(graphics,
									banners[0],
									"game cancelled",
									1000, 1000, 0);
							// Leading on score always wins; trailing or a tie shows a win only
							// when cancelFlag is 2, trailing shows a loss when it is 1, and
							// anything else shows the draw text.
							int pid = 0;
							if (side != 0) pid=1;
							String sScore;
							if (state.getScore(pid) > state.getScore(1-pid)) {
								sScore = "You won "+state.getScore(pid)+":"+state.getScore(1-pid);
							} else if (state.getScore(pid) < state.getScore(1-pid)
									&& state.cancelFlag == 2) {
								sScore = "You won !!!!";
							} else if (state.getScore(pid) < state.getScore(1-pid)
									&& state.cancelFlag == 1) {
								sScore = "You lost "+state.getScore(pid)+":"+state.getScore(1-pid);
							} else if (state.getScore(pid) == state.getScore(1-pid)
									&& state.cancelFlag == 2) {
								sScore = "You won !!!!";
							} else {
								sScore = "Game dice "+state.getScore(pid)+":"+state.getScore(1-pid);
							}
							showBanner(graphics,
									banners[0],
									sScore,
									100, 2000, 0);
							endGame();
						}

						// break out by abort
						if (exitRequested) {
							endGame();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Paints an 11 px status box across the panel bottom; serviceRepaints forces the paint now, so
	 * it shows before the sleep or network wait that follows.
	 */
	private void showStatus(String status) {
		javax.microedition.lcdui.Graphics graphics = screen.graphics;
		int ybottom = fieldBottom - 11;
		graphics.setColor(0xffffff);
		graphics.fillRect(panelLeft, ybottom, panelRight-panelLeft-1, 11);
		graphics.setColor(0);
		graphics.drawRect(panelLeft, ybottom, panelRight-panelLeft-1, 11);
		graphics.drawString(status, panelLeft + 2, fieldBottom - 10, ANCHOR);
		screen.repaint();
		screen.serviceRepaints();
	}

	/**
	 * Blocks the caller for initialSleep plus finalSleep ms; a vibrator value of 0 skips
	 * vibrating. The banner is centred across the panel width at scoreTop.
	 */
	private void showBanner(javax.microedition.lcdui.Graphics graphics,
			javax.microedition.lcdui.Image banner,
			String status,
			int initialSleep,
			int finalSleep,
			int vibrator) {
		if (vibrator != 0) {
			com.siemens.mp.game.Vibrator.triggerVibrator(vibrator);
		}
		screen.clearBuffer();
		graphics.drawImage(banner,
				panelLeft + (panelRight - panelLeft - banner.getWidth()) / 2,
				scoreTop, ANCHOR);
		screen.repaint();
		try {
			Thread.sleep(initialSleep);
		} catch (Exception e) {}
		showStatus(status);
		try {
			Thread.sleep(finalSleep);
		} catch (Exception e) {}
	}

	/**
	 * Unlike endGame, sets exitRequested so run returns, and does not notify the app.
	 */
	void abort() {
		finished = true;
		running = false;
		responded = true;
		exitRequested = true;
	}

	/**
	 * Ends the match loop and hands control back to the app; the thread stays alive, idling while
	 * running is false.
	 */
	void endGame() {
		finished = true;
		running = false;
		responded = true;
		app.notifyGameEnd();
	}

	void markResponded() {
		responded = true;
	}

	/**
	 * Digit keys other than 5 set the selected player's direction and fall through to '*', which
	 * moves to the next own player. Example: playerBase 3, selected 5 gives 6 % 3 + 3 = 3. '5'
	 * steps the shot state only when the local selection equals GameClient's selected piece.
	 */
	public void processUserInput(int key) {
		if (!inputOpen) return;

		switch (key) {
		// 1  2  3
		// 4  5  6
		// 7  8  9
		// numerischer Tastsatz
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '6':
		case '7':
		case '8':
		case '9':
			slots[selected].direction = key - 48;
			// next player
		case '*':
			selected++;
			selected = selected % 3;
			selected += playerBase;
			blinkOn = true;
			break;
		case '5':
			if (selected == state.getSelected()) {
				slots[selected].advanceState();
			}
			break;
		}
		drawBoard(true);
	}

	/**
	 * Maps the pointer to a cell and compares it with the selected player's cell. Pressing another
	 * own player selects it; a release on the same cell without drag or reselect acts as '5'; a
	 * release after a drag sends the keypad digit for the direction from the old cell. Example:
	 * drag from (3,2) to (4,1) sends '3'.
	 */
	public void processPointerInput(int x, int y, int eventType) {
		int newX = (x - pitchLeft) / cellWidth;
		int newY = (y - fieldTop) / cellHeight;
		int oldX = state.getCurrentX(selected);
		int oldY = state.getCurrentY(selected);
		// eventType: 0 gedrueckt, 1 gezogen, 2 losgelassen
		if (eventType == 1) {
			// A drag only counts if it begins on the selected player's cell; once started, later
			// drag events are all accepted.
			if (!dragging && (oldX != newX || oldY != newY)) {
				return;
			}
			dragging = true;
		} else if (eventType == 2) {
			if (!dragging && !moved) {
				if (oldX == newX && oldY == newY) {
					processUserInput('5');
				}
			} else if (dragging) {
				if (oldX > newX) {
					if (oldY > newY) {
						processUserInput('1');
					} else if (oldY == newY){
						processUserInput('4');
					} else {
						processUserInput('7');
					}
				} else if (oldX == newX) {
					if (oldY > newY) {
						processUserInput('2');
					} else if (oldY == newY){
						processUserInput('0');
					} else {
						processUserInput('8');
					}
				} else {
					if (oldY > newY) {
						processUserInput('3');
					} else if (oldY == newY){
						processUserInput('6');
					} else {
						processUserInput('9');
					}
				}
			}
		} else if (eventType == 0) {
			dragging = false;
			moved = false;
			// Pressing the selected player's own cell changes nothing here; the release decides.
			if (oldX == newX && oldY == newY) {
				return;
			}
			for (int slot=playerBase; slot <playerBase+3; slot++) {
				if (state.getCurrentX(slot) == newX
						&& state.getCurrentY(slot) == newY) {
					if (selected != slot) {
						selected = slot;
						moved = true;
						drawBoard(true);
					}
					return;
				}
			}
		}
	}

	/**
	 * Redraws everything into the buffer. The marker follows GameClient's selected piece, not the
	 * local selection, and sits at the right edge of the cell for slots 0 to 2.
	 */
	void drawBoard(boolean markSelected) {
		javax.microedition.lcdui.Graphics graphics = screen.graphics;
		screen.clearBuffer();
		graphics.setColor(0);

		for (int slot=0; slot < 6; slot++) {
			int x = pitchLeft + state.getCurrentX(slot)*cellWidth;
			int y = fieldTop + state.getCurrentY(slot)*cellHeight;
			// draw the player, but do not draw the blinking player
			if (blinkOn || selected != slot) {
				graphics.drawImage(this.sprites[0][slot], x, y, ANCHOR);
			}
			// Markierung neben dem ausgewählten Spieler
			if (markSelected && state.getSelected() == slot) {
				if (slot < 3) {
					x = x + cellWidth - 2;
				}
				if (blinkOn) {
					graphics.fillRect(x, y + cellHeight - 2, 3, 3);
				} else {
					graphics.drawRect(x, y + cellHeight - 2, 2, 2);
				}
			}
		}
		// Ball anzeigen
		if (state.isNoneSelected()) {
			graphics.drawRect(pitchLeft + state.getBallX()*cellWidth+cellCenterX-1,
					fieldTop + state.getBallY()*cellHeight+cellCenterY-1, 3, 3);
		}
		// Richtungspfeile
		if (blinkOn) {
			for (int slot=0; slot < 6; slot++) {
				GameState gstate = slots[slot];
				if (gstate.direction > 0) {
					int x = pitchLeft + state.getCurrentX(slot)*cellWidth;
					int y = fieldTop + state.getCurrentY(slot)*cellHeight;
					int dirX = Board.DX[gstate.direction];
					int dirY = Board.DY[gstate.direction];
					// The arrow starts at the cell edge in its direction. Example: cellWidth 10,
					// dirX 1 gives x1 = x+5*2 = x+10; straight arrows run half a cell on, diagonal
					// ones a third.
					int x1 = x+cellCenterX*(dirX+1);
					int y1 = y+cellHeight*(dirY+1)/2;
					int x2;
					int y2;
					if (dirX == 0 || dirY == 0) {
						x2 = x1+dirX*cellCenterX;
						y2 = y1+dirY*cellHeight/2;
					} else {
						x2 = x1+dirX*cellWidth/3;
						y2 = y1+dirY*cellHeight/3;
					}
					graphics.drawLine(x1, y1, x2, y2);
					// The three short lines form the arrowhead, set back one pixel against the
					// direction.
					graphics.drawLine(x2-dirY-dirX,y2+dirX-dirY, x2+dirY-dirX, y2-dirX-dirY);
					graphics.drawLine(x2-dirY-dirX,y2+dirX-dirY, x2, y2);
					graphics.drawLine(x2, y2, x2+dirY-dirX, y2-dirX-dirY);
				}
			}
		}

		// Rechts die Statistik
		// Ergebnis für Home-Team
		if (font == null) {
			font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_MONOSPACE,
					javax.microedition.lcdui.Font.STYLE_PLAIN,
					javax.microedition.lcdui.Font.SIZE_SMALL);
		}
		graphics.setFont(font);

		graphics.drawString(homeScore, panelRight - 16, fieldTop+2, ANCHOR);

		// Ergebnis für Away-Team
		graphics.drawString(awayScore, panelRight - 9, fieldTop+2, ANCHOR);

		// Spielzeit und Wartezeit
		graphics.drawRect(panelRight - 15, scoreTop + 15, 10, 3);
		// Bar width is matchTime % 10, so it refills each ten ticks.
		graphics.drawRect(panelRight - 15, scoreTop +16, state.getMatchTime() % 10, 1);
		graphics.drawRect(panelRight - 15, scoreTop + 20, 10 ,3);
		// At 4 or less the wait bar is hidden on every other poll, so it flashes when time is
		// short.
		if (timeLeft > 4 || blinkOn) {
			graphics.drawRect(panelRight - 15, scoreTop + 21, timeLeft, 1);		
		}

		// Corners
		int left = panelRight - 16;
		int cornerTop = scoreTop + 36;
		graphics.drawLine(pitchLeft+8*cellWidth, cornerTop - 5, panelRight-1, cornerTop - 5);
		for (int pid=0; pid < 2; pid++) {
			int offsetX = 2 * pid;
			int offsetY = 5 * pid;
			for (int pos=0; pos < state.getCorners(pid); pos++) {
				int x = left + pos * 4 + 1;
				graphics.drawLine(x-offsetX, cornerTop + offsetY, x-offsetX, cornerTop - 4 + offsetY);
				graphics.drawLine(x-2+offsetX, cornerTop - 2 + offsetY, x-offsetX, cornerTop - 2 + offsetY);
				graphics.drawLine(x-1, cornerTop - 3 + offsetY, x-offsetX, cornerTop - 3 + offsetY);
				graphics.drawLine(x-1, cornerTop - 1 + offsetY, x-offsetX, cornerTop - 1 + offsetY);
			}
			for (int pos=state.getCorners(pid); pos < 3; pos++) {
				int x = left + pos * 4 + 1;
				graphics.drawLine(x-2, cornerTop + offsetY, x, cornerTop + offsetY);
			}
		}
		graphics.drawLine(pitchLeft+8*cellWidth, cornerTop + 8, panelRight-1, cornerTop + 8);

		// Spieler-Status-Buchstabe
		GameState gstate = slots[selected];
		graphics.drawString(shotCodes[gstate.state], panelRight - 15, fieldBottom - 12, ANCHOR);
		if (blinkOn) { 
			graphics.drawRect(panelRight - 17,
					fieldBottom - 14,
					font.stringWidth(shotCodes[gstate.state]) + 4,
					font.getHeight() + 2);
		}

		drawPitch();
		screen.repaint();
	}

	/**
	 * Drawn after the pieces, so the lines overlay them.
	 */
	private void drawPitch() {
		javax.microedition.lcdui.Graphics graphics = screen.graphics;
		// Das eigentliche Feld
		graphics.drawRect(pitchLeft, fieldTop, 8 * cellWidth, 7 * cellHeight);

		// Die Außenmaske f. Statistik
		graphics.drawRect(pitchRight, fieldTop, panelRight-pitchRight-1, 7 * cellHeight);

		// Markierungen an den Toren
		graphics.drawLine(pitchLeft+1, lineUpperY, pitchLeft+3, lineUpperY);
		graphics.drawLine(pitchLeft+1, lineLowerY, pitchLeft+3, lineLowerY);
		graphics.drawLine(pitchRight-3, lineUpperY, pitchRight-1, lineUpperY);
		graphics.drawLine(pitchRight-3, lineLowerY, pitchRight-1, lineLowerY);

		// Tore gepunktet
		for (int y= fieldTop + 2*cellHeight; y < fieldTop + 5*cellHeight; y++) {
			// Alternating the x offset by y % 2 gives the goal lines a dotted look.
			graphics.drawLine(pitchLeft+1+y%2, y, pitchLeft+1+y%2, y);
			graphics.drawLine(pitchRight-1-y%2, y, pitchRight-1-y%2, y);
		}

		// Mittellinie
		graphics.drawLine(pitchLeft + 4 * cellWidth,
				fieldTop, pitchLeft + 4 * cellWidth,
				fieldTop + 7 * cellHeight);
	}

	/**
	 * progress runs on a 0 to 128 scale, where >>7 divides by 128. For a shot the players stay at
	 * progress 0 and only the ball moves toward ballX/ballY. Example: cellWidth 10, progress 64,
	 * two cells to go gives 10*64*2>>7 = 10 px.
	 */
	void drawAnimation(int progress, int spriteRow, boolean shot) {
		javax.microedition.lcdui.Graphics graphics = screen.graphics;
		screen.clearBuffer();
		graphics.setColor(0);
		int xpos = cellWidth * state.getBallX();
		int ypos = cellHeight * state.getBallY();
		int ballProgress = progress;
		if (shot) {
			progress = 0;
		}
		for (int pid=0; pid < 6; pid++) {
			int offsetX = state.interpolatePieceX(pid, progress, cellWidth);
			int offsetY = state.interpolatePieceY(pid, progress, cellHeight);
			graphics.drawImage(sprites[spriteRow][pid], pitchLeft+offsetX, fieldTop+offsetY, ANCHOR);
		}
		if (shot) {
			xpos = xpos + (cellWidth*ballProgress*(ballX-state.getBallX())>>7);
			ypos = ypos + (cellHeight*ballProgress*(ballY-state.getBallY())>>7);
			graphics.drawRect(pitchLeft+xpos+cellCenterX-1, fieldTop+ypos+cellCenterY-1, 3, 3);
		} else {
			graphics.drawRect(pitchLeft+state.interpolateBallX(progress, cellWidth)+cellCenterX-1,
					fieldTop+state.interpolateBallY(progress, cellHeight)+cellCenterY-1, 3, 3);
		}
		drawPitch();
		screen.repaint();
	}

	/**
	 * Adds or removes both commands together.
	 */
	void setCommandsEnabled(boolean enabled) {
		log.debug("canvas:"+screen);
		if (enabled) {
			screen.addCommand(cancelCommand);
			screen.addCommand(submitCommand);
		} else {
			screen.removeCommand(cancelCommand);
			screen.removeCommand(submitCommand);
		}
		screen.repaint();
	}

	/**
	 * Cancel runs in a SubmitTask so the network cancel does not block this callback; Submit hides
	 * the commands and ends the input window early.
	 */
	public void commandAction(javax.microedition.lcdui.Command c,
			javax.microedition.lcdui.Displayable s) {
		log.debug("cmdAction"+c.getLabel());
		if (c == cancelCommand) {
			cancelled = true;
			new SubmitTask(this, 2).start(); 
		} else if (c == submitCommand) {
			setCommandsEnabled(false);
			this.markResponded();
		}
	}

	/**
	 * Mode 1 submits the stored move; mode 2 cancels the game and ends it. Any other mode does
	 * nothing.
	 */
	static class SubmitTask extends Thread {
		private int mode;
		private final PenaltyGame game;
		SubmitTask(PenaltyGame game, int mode) {
			this.game = game;
			this.mode = mode;
		}

		public void run() {
			switch (mode) {
			case 1:
				game.state.submitTurn(game.code);
				game.log.debug("submit finished");
				break;
			case 2:
				game.setCommandsEnabled(false);
				game.showStatus("cancelling...");
				game.state.cancelGame();
				game.endGame();
				break;
			}
		}
	}
}
