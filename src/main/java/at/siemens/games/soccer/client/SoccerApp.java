/*
 * Runs a phone client for a networked penalty-shootout game. init restores saved preferences from
 * the record store, builds the melodies, logger, network client and tile images, and then either
 * logs in or sends the user to the preferences form. commandAction turns user commands into
 * blocking work, which mostly runs in ActionThread instances chosen by a numeric action code,
 * while UpdateThread polls the server for the team list or an incoming challenge. The UI, the
 * action threads and the poller share the updaterStopped flag: challenge, invite and logout paths
 * set it and wait for the poller to end before they use the game client. A finished match calls
 * notifyGameEnd, which shows the users list again and restarts polling.
 */
package at.siemens.games.soccer.client;

import at.siemens.games.client.AppHost;
import at.siemens.games.client.Application;
import at.siemens.games.client.BufferedCanvas;
import at.siemens.games.client.ConsoleLogger;
import at.siemens.games.client.InputListener;
import at.siemens.games.client.MidpHttpRequest;
import at.siemens.games.net.Logger;
import at.siemens.games.soccer.model.TeamInfo;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.gsm.SMS;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class SoccerApp implements Application, CommandListener, InputListener {
    /**
     * Static, so one logger serves every instance and the worker threads; init creates it and the
     * threads reach it as SoccerApp.logger.
     */
    static Logger logger;
    /**
     * Default tile width in pixels; init replaces it from the TileSizeX property, and both sizes
     * choose the sprite sheet file and the cut width.
     */
    static int tileSizeX = 10;
    static int tileSizeY = 9;
    /**
     * Replaced in init from the AnimTimeOut property when that parses as an int.
     */
    static int animTimeout = 5;
    String teamName;
    String password;
    /**
     * Index chosen in the preferences ChoiceGroup and stored as the single byte of record 1; 0
     * makes init play the start melody.
     */
    int melodyChoice;
    String serverHost;
    String serverPort;
    /**
     * -1 means logged out and a non-negative value is the server-assigned ID; login maps the other
     * negative values to error messages.
     */
    private int teamId = -1;
    private AppHost host;
    private Display display;
    /**
     * Screen that was current when the preferences form opened; action 5 goes back to it after
     * saving.
     */
    private Displayable previousScreen;
    private Canvas canvas;
    private PreferencesForm prefsForm;
    private BufferedCanvas gameCanvas;
    private PenaltyGame gameController;
    private List usersList;
    private InviteTeamList inviteList;
    private SMS smsSender;
    /**
     * Held by commandAction around challengeOpponent.
     */
    private Object stateLock = new Object();
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command loginCommand = new Command("Login", Command.OK, 2);
    private Command logoutCommand = new Command("Logout", Command.CANCEL, 2);
    private Command prefsCommand = new Command("Prefs", Command.SCREEN, 3);
    private Command inviteCommand = new Command("Invite", Command.SCREEN, 3);
    private Command okCommand = new Command("OK", Command.OK, 3);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
    private Command updateCommand = new Command("Update", Command.SCREEN, 3);
    /**
     * Three sprite sheets of six tiles each. The array is static so later init calls reuse it, and
     * null marks that it must be loaded again.
     */
    private static Image[][] tileImages;
    private static Image[] sceneImages;
    private static Image teamImage;
    private static MelodyComposer startMelody;
    /**
     * Played by refreshUsers whenever the number of listed teams changes.
     */
    static MelodyComposer goalMelody;
    private GameClient gameClient;
    private UpdateThread updateThread;
    /**
     * Written by the UI and action threads and read by UpdateThread; setting it true ends polling
     * within one sleep step.
     */
    private boolean updaterStopped=false;
    /**
     * True for the duration of a challengeOpponent call.
     */
    private boolean challenging=false;

    public SoccerApp() {
    }

    /**
     * Steps run in this order: preferences, melodies, logger, network, graphics, auto-login, game
     * controller, commands, and then either the welcome prompt or the users list. A failed sheet
     * load returns early and skips every later step.
     */
    public void init(AppHost appHost, String args) {
        this.host = appHost;
        this.display = appHost.getDisplay();
        this.canvas = appHost.getCanvas();
        appHost.displayStartUpMsg("reading prefs...");
        this.teamName = null;
        this.password = null;
        this.melodyChoice = 1;

        try {
            // Record layout: 1 holds the melody byte, 2 the team name, 3 the password, 4 the
            // server host and 5 the port. Opening with create=false throws when no store exists,
            // so the outer catch leaves the name null and uses the default server.
            RecordStore store = RecordStore.openRecordStore("TeamData", false);
            // Only the first byte of record 1 is used as the melody choice.
            this.melodyChoice = store.getRecord(1)[0];
            this.teamName = new String(store.getRecord(2));
            this.password = new String(store.getRecord(3));

            try {
                this.serverHost = new String(store.getRecord(4));
                byte[] portRecord = store.getRecord(5);
                this.serverPort = "";
                // A null port record leaves the port empty, and setUpNetwork then builds the URL
                // without a port.
                if(portRecord != null) {
                    this.serverPort = new String(portRecord);
                }
            } catch (Exception e) {
                // older stores lack the server records, so append the defaults
                this.serverHost = "203.0.113.10";
                this.serverPort = "80";
                byte[] hostBytes = this.serverHost.getBytes();
                store.addRecord(hostBytes, 0, hostBytes.length);
                byte[] portBytes = this.serverPort.getBytes();
                store.addRecord(portBytes, 0, portBytes.length);
            }

            store.closeRecordStore();
        } catch (Throwable e) {
            // Reached when the store is missing or cannot be read; teamName keeps whatever value
            // was read before the failure, so a first run sees null and gets the welcome path.
            this.serverHost = "203.0.113.10";
            this.serverPort = "80";
        }

        Light.setLightOn();
        // Choice 0 plays the start melody. It is composed once into the static startMelody and
        // reused on later init calls.
        if(this.melodyChoice == 0) {
            if(startMelody == null) {
                appHost.displayStartUpMsg("starting music...");
                startMelody = new MelodyComposer();
                startMelody.setBPM(160);

                // An exception while appending ends the note list early, and the melody still
                // plays with the notes that were added.
                try {
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                    startMelody.appendNote(0, 0);
                } catch (Exception e) {
                    ;
                }
            }

            startMelody.getMelody().play();
        }

        try {
            // Rebuilt on every init, unlike the start melody.
            goalMelody = new MelodyComposer();
            goalMelody.setBPM(120);
            goalMelody.appendNote(0, 0);
        } catch (Exception e) {
            ;
        }

        // The Logger property names a class that is created by reflection, only while no logger
        // exists yet. Any failure falls back to a console logger and logs the reason.
        String loggerClass = appHost.getAppProperty("Logger");
        if(loggerClass != null && logger == null) {
            try {
                logger = (Logger)Class.forName(loggerClass).newInstance();
            } catch (Throwable e) {
                logger = new ConsoleLogger();
                logger.unmute();
                logger.debug("failed to create Logger " + loggerClass);
                logger.debug("Exc:" + e);
            }

            logger.unmute();
        } else {
            logger = new ConsoleLogger();
            logger.unmute();
        }

        // Creates the network client only when none exists, either process-wide or on this
        // instance.
        if(GameClient.getInstance() == null || this.gameClient == null) {
            this.setUpNetwork();
        }

        appHost.displayStartUpMsg("loading gfx...");
        String tileSizeXValue = appHost.getAppProperty("TileSizeX");
        // A value that fails to parse keeps the previous tile width and is only logged.
        if(tileSizeXValue != null) {
            try {
                tileSizeX = Integer.parseInt(tileSizeXValue);
            } catch (Exception e) {
                logger.debug("Unable to convert X tile sizes !" + e);
            }
        }

        String tileSizeYValue = appHost.getAppProperty("TileSizeY");
        if(tileSizeYValue != null) {
            try {
                tileSizeY = Integer.parseInt(tileSizeYValue);
            } catch (Exception e) {
                logger.debug("Unable to convert Y tile sizes !" + e);
            }
        }

        logger.debug("Tiles:" + tileSizeX + "/" + tileSizeY);
        // Scene images are loaded once. index is declared outside the loop so the alert can name
        // the file that failed; later slots stay null.
        if(sceneImages == null) {
            String[] sceneFiles = new String[]{"/images/spielende.png", "/images/goalkick.png", "/images/penalty.png", "/images/goal.png"};
            int index = 0;

            try {
                sceneImages = new Image[sceneFiles.length];

                for(index = 0; index < sceneImages.length; ++index) {
                    sceneImages[index] = Image.createImage(sceneFiles[index]);
                }
            } catch (Exception e) {
                appHost.showAlert("Unable to load " + sceneFiles[index], true);
            }
        }

        int anchor = Graphics.TOP | Graphics.LEFT;
        if(tileImages == null) {
            tileImages = new Image[3][6];
            Image tile = null;
            Image sheet = null;

            // Sheet file names follow the tile size and a 1-based index; with 10x9 tiles and
            // sheetIndex 0 the name is /images/data/GameData-10x9-01.png.
            for(int sheetIndex = 0; sheetIndex < 3; ++sheetIndex) {
                if(tileImages[sheetIndex][5] == null) {
                    String sheetFile = "/images/data/GameData-" + tileSizeX + "x" + tileSizeY + "-0" + (sheetIndex + 1) + ".png";

                    try {
                        sheet = Image.createImage(sheetFile);
                    } catch (Exception e) {
                        // Clearing the array lets the next init retry the load. The return skips
                        // auto-login, the game controller and the commands.
                        tileImages = null;
                        appHost.showAlert("Unable to load " + sheetFile, true);
                        return;
                    }

                    // cut the sheet into six tiles laid out side by side
                    for(int tileIndex = 0; tileIndex < 6; ++tileIndex) {
                        tile = Image.createImage(tileSizeX, tileSizeY);
                        // The sheet is drawn at a negative x offset so that one tile-wide window
                        // lands in the new image; with tileSizeX 10 and tileIndex 2 the sheet is
                        // drawn at x=-20, so sheet columns 20 to 29 fill the tile.
                        tile.getGraphics().drawImage(sheet, -(tileIndex * tileSizeX), 0, anchor);
                        tileImages[sheetIndex][tileIndex] = tile;
                    }
                }
            }

            // Copies the last tile cut, sheet 3 tile 6, and refreshUsers uses it as the icon for
            // every team entry.
            teamImage = Image.createImage(tile);
        }

        // A saved team name logs in here during startup, before the game controller exists; the
        // result in teamId picks the branch at the end of init.
        if(this.teamName != null) {
            Light.setLightOn();
            this.login();
        }

        appHost.displayStartUpMsg("starting engine");
        String animTimeoutValue = appHost.getAppProperty("AnimTimeOut");
        if(animTimeoutValue != null) {
            try {
                animTimeout = Integer.parseInt(animTimeoutValue);
            } catch (Exception e) {
                logger.debug("Unable to convert animation timeout !" + e);
            }
        }

        this.gameController = new PenaltyGame();
        this.gameCanvas = new BufferedCanvas(this.gameController);
        this.gameCanvas.setCommandListener(this.gameController);
        // Round length in milliseconds, 60000 by default; a value that does not parse makes
        // Long.parseLong throw out of init.
        String roundTime = appHost.getAppProperty("RoundTime");
        if(roundTime == null) {
            roundTime = "60000";
        }

        this.gameController.setTimeout(Long.parseLong(roundTime));
        this.gameController.start();
        this.canvas.addCommand(this.exitCommand);
        this.canvas.addCommand(this.prefsCommand);
        this.canvas.addCommand(this.inviteCommand);
        this.canvas.setCommandListener(this);
        Light.setLightOn();
        // Still logged out. With no saved name, the welcome alert is shown, the credentials are
        // set to empty strings and action 3 opens the preferences form once the alert is gone. In
        // every logged-out case the Login command is offered again.
        if(this.teamId < 0) {
            if(this.teamName == null) {
                String welcome = "Welcome to ACME SoccerLeague !" + " Please set your desired team name and password in the preferences." + " For details check http://www.soccerleague.example/soccer";
                appHost.showAlert(welcome, false);
                appHost.waitForAlert();
                this.teamName = "";
                this.password = "";
                new ActionThread(this, 3).start();
            }

            this.canvas.addCommand(this.loginCommand);
        } else {
            // Action 4 waits for any pending alert, then shows the users list and starts polling.
            new ActionThread(this, 4).start();
        }

        appHost.displayStartUpMsg("");
        // Stops the start melody once startup is finished.
        if(startMelody != null) {
            startMelody.getMelody();
            Melody.stop();
        }

    }

    /**
     * Builds the servlet URL from the host and port and creates the client. An empty port leaves
     * out both the colon and the port. Any HttpVersion property other than 1.1 passes false for
     * the HTTP/1.1 flag, and a failure only logs and alerts, so gameClient keeps its previous
     * value.
     */
    private void setUpNetwork() {
        this.host.displayStartUpMsg("set up network");
        String url = "http://" + this.serverHost;
        if(!"".equals(this.serverPort)) {
            url = url + ":" + this.serverPort;
        }

        String servletUrl = url + "/soccer/soccerservlet";
        boolean http11 = true;
        String httpVersion = this.host.getAppProperty("HttpVersion");
        if(httpVersion != null && !httpVersion.equals("1.1")) {
            http11 = false;
        }

        try {
            this.gameClient = GameClient.create(new MidpHttpRequest("GET", servletUrl, http11), logger);
        } catch (Throwable e) {
            logger.debug("EXC:" + e);
            this.host.showAlert("Unable to establish Network (" + e + ")", true);
        }

    }

    /**
     * The checks are separate ifs, so one event can match more than one. Cancel on the preferences
     * form runs cancelToMain and then savePrefs(false), which does nothing. Login and logout run
     * on an ActionThread so the callback returns before the network round trip.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command == this.logoutCommand) {
            new ActionThread(this, 20).start();
        }

        if(command == this.exitCommand) {
            this.exitApp();
        }

        if(command == this.loginCommand) {
            new ActionThread(this, 1).start();
        }

        if(command == this.inviteCommand) {
            this.showInvites();
        }

        if(displayable == this.inviteList && command == List.SELECT_COMMAND) {
            this.sendInvite();
        }

        if(command == this.cancelCommand) {
            this.cancelToMain();
        }

        if(command == this.prefsCommand) {
            this.showPrefs();
        }

        // Any command from the preferences form reaches savePrefs, and only OK saves.
        if(displayable == this.prefsForm) {
            this.savePrefs(command == this.okCommand);
        }

        if(displayable == this.usersList && command == List.SELECT_COMMAND) {
            // The challenge runs on the calling thread, blocking until the server answers.
            synchronized(this.stateLock) {
                this.challengeOpponent();
            }
        }

    }

    /**
     * Removes Login first so it cannot be chosen twice while the request runs. An exception is
     * stored as -4, which maps to the connection-failure message.
     */
    private void login() {
        this.canvas.removeCommand(this.loginCommand);
        this.host.displayStartUpMsg("loging in...");

        try {
            this.teamId = this.gameClient.login(this.teamName, this.password);
        } catch (Throwable e) {
            logger.debug("EXC doLogin:" + e);
            this.teamId = -4;
        }

        // On success the login command stays removed; the caller decides whether to show the users
        // list.
        if(this.teamId >= 0) {
            this.host.displayStartUpMsg("logged in...");
            // The server version is compared with MIDlet-Version. When they differ, an update notice
            // is shown, and the caller opens the users list once the alert closes.
            if(this.gameClient.getServerVersion() != null && !this.gameClient.getServerVersion().equals(this.host.getAppProperty("MIDlet-Version"))) {
                this.host.showAlert("New version available at http://www.soccerleague.example/soccer", false);
                this.waitForShownAlert();
            }
        } else {
            String message;
            if(this.teamId == -1) {
                message = "Invalid Login";
            } else if(this.teamId == -2) {
                message = "Name already used!\n Choose another name in Prefs";
            } else if(this.teamId == -3) {
                message = "Incompatible Server protocol(7)\n Download a new version from http://www.soccerleague.example/soccer";
            } else if(this.teamId == -4) {
                message = "Unable to connect to soccer server";
            } else if(this.teamId == -6) {
                message = "Relogin not allowed with different team! Please retry in 2 minutes";
            } else if(this.teamId == -7) {
                message = "Account already used ! Please retry in 2 minutes";
            } else {
                message = "Internal Error (" + this.teamId + ")";
            }

            // On failure the message stays until dismissed, and then Login is offered again on the
            // main canvas.
            this.host.showAlert(message, false);
            this.host.waitForAlert();
            this.host.displayStartUpMsg("");
            this.canvas.addCommand(this.loginCommand);
        }

    }

    /**
     * The form is created once, with this instance as its command listener, and is reused
     * afterwards.
     */
    private void showPrefs() {
        this.previousScreen = this.display.getCurrent();
        if(this.prefsForm == null) {
            this.prefsForm = new PreferencesForm(this);
            this.prefsForm.addCommand(this.okCommand);
            this.prefsForm.addCommand(this.cancelCommand);
            this.prefsForm.setCommandListener(this);
        }

        this.display.setCurrent(this.prefsForm);
    }

    /**
     * Reads the form items by position: 0 name, 1 password, 2 host, 3 port, 4 melody. Only a
     * confirmed save writes anything and schedules action 5.
     */
    private void savePrefs(boolean confirmed) {
        if(confirmed) {
            RecordStore store = null;
            boolean serverChanged = false;

            try {
                store = RecordStore.openRecordStore("TeamData", true);
            } catch (Exception e) {
                this.host.showAlert("Failed to open storage", false);
                this.host.waitForAlert();
            }

            try {
                byte[] musicRecord = new byte[1];
                this.teamName = ((TextField)this.prefsForm.get(0)).getString();
                this.password = ((TextField)this.prefsForm.get(1)).getString();
                // Compares the new host and port with the current ones, so the network client is
                // rebuilt only when one of them differs.
                if(!((TextField)this.prefsForm.get(2)).getString().equals(this.serverHost)
                        || !((TextField)this.prefsForm.get(3)).getString().equals(this.serverPort)) {
                    serverChanged = true;
                }

                this.serverHost = ((TextField)this.prefsForm.get(2)).getString();
                this.serverPort = ((TextField)this.prefsForm.get(3)).getString();
                this.melodyChoice = ((ChoiceGroup)this.prefsForm.get(4)).getSelectedIndex();
                musicRecord[0] = (byte)this.melodyChoice;
                // setRecord throws on a store that lacks the record, which sends a fresh store to
                // the outer catch.
                store.setRecord(1, musicRecord, 0, 1);
                byte[] nameBytes = this.teamName.getBytes();
                store.setRecord(2, nameBytes, 0, nameBytes.length);
                byte[] passwordBytes = this.password.getBytes();
                store.setRecord(3, passwordBytes, 0, passwordBytes.length);

                try {
                    byte[] hostBytes = this.serverHost.getBytes();
                    store.setRecord(4, hostBytes, 0, hostBytes.length);
                    byte[] portBytes = this.serverPort.getBytes();
                    store.setRecord(5, portBytes, 0, portBytes.length);
                } catch (Exception e) {
                    // A store holding only records 1 to 3 gets the host and port appended as
                    // records 4 and 5.
                    byte[] hostBytes = this.serverHost.getBytes();
                    store.addRecord(hostBytes, 0, hostBytes.length);
                    byte[] portBytes = this.serverPort.getBytes();
                    store.addRecord(portBytes, 0, portBytes.length);
                }
            } catch (Exception e) {
                // the store is new, so create all records
                try {
                    // Records are appended in layout order, so on an empty store they receive IDs
                    // 1 to 5 as init expects.
                    byte[] musicRecord = new byte[1];
                    musicRecord[0] = (byte)this.melodyChoice;
                    store.addRecord(musicRecord, 0, 1);
                    byte[] nameBytes = this.teamName.getBytes();
                    store.addRecord(nameBytes, 0, nameBytes.length);
                    byte[] passwordBytes = this.password.getBytes();
                    store.addRecord(passwordBytes, 0, passwordBytes.length);
                    byte[] hostBytes = this.serverHost.getBytes();
                    store.addRecord(hostBytes, 0, hostBytes.length);
                    byte[] portBytes = this.serverPort.getBytes();
                    store.addRecord(portBytes, 0, portBytes.length);
                } catch (Exception e2) {
                    this.host.showAlert("Failed to save data (" + e2 + ")", false);
                    this.host.waitForAlert();
                }
            }

            if(store != null) {
                try {
                    store.closeRecordStore();
                    this.host.showAlert("Data have been stored", false);
                } catch (Exception e) {
                    this.host.showAlert("Failed to close storage (" + e + ")", false);
                }
            }

            // Disposing the client makes the next login or team fetch call setUpNetwork with the
            // new server, and clearing the invite teams forces a reload from it.
            if(serverChanged) {
                if(this.gameClient != null) {
                    this.gameClient.dispose();
                    this.gameClient = null;
                }

                if(this.inviteList != null) {
                    this.inviteList.teams = null;
                }
            }

            // Action 5 waits for the "Data have been stored" alert and then returns to the screen
            // that opened the form.
            new ActionThread(this, 5).start();
        }

    }

    /**
     * The invite list is created once. Teams are fetched in the background when the list is empty,
     * and the list is shown at once while the fetch runs.
     */
    private void showInvites() {
        if(this.inviteList == null) {
            this.inviteList = new InviteTeamList(this);
            this.inviteList.setCommandListener(this);
        }

        if(this.inviteList.teams == null || this.inviteList.teams.size() == 0) {
            new ActionThread(this, 2).start();
        }

        this.display.setCurrent(this.inviteList);
    }

    /**
     * Does nothing when no entry is selected. The selected name is looked up in the loaded team
     * data to find the phone number.
     */
    private void sendInvite() {
        int selectedIndex = this.inviteList.getSelectedIndex();
        if(selectedIndex != -1) {
            String selectedName = this.inviteList.getString(selectedIndex);
            TeamInfo team = this.inviteList.teams.findTeamByName(selectedName);

            try {
                this.inviteList.setTitle("sending SMS...");
                // The invite goes as an SMS to the team's phone number.
                String text = "Hi! It\'s me (" + this.teamName + ") !" + " Do you want to play a game of SoccerLeague now ?" + " If yes then join me I am waiting :o)";
                (new SMS()).send(team.getPhoneNumber(), text);
            } catch (NotAllowedException e) {
                // This exception is only printed to the console and shows no alert; the title is
                // restored in every case by finally.
                System.out.println("exc:" + e);
            } catch (Exception e) {
                this.host.showAlert("Failed to send SMS (" + e + ")", false);
            } finally {
                this.inviteList.setTitle("Invite Team");
            }

        }
    }

    /**
     * Goes back to the main canvas while logged out, otherwise to the users list.
     */
    private void cancelToMain() {
        this.host.displayStartUpMsg("");
        if(this.teamId < 0) {
            this.display.setCurrent(this.canvas);
        } else {
            this.display.setCurrent(this.usersList);
        }

    }

    /**
     * Rebuilds the list before showing it, then resumes polling.
     */
    private void showUsers() {
        this.refreshUsers();
        this.display.setCurrent(this.usersList);
        this.startUpdater();
    }

    /**
     * Clears the stop flag first. A new thread is started only when none is alive, so a poller
     * that has not yet ended keeps running and sees the flag cleared.
     */
    private void startUpdater() {
        this.updaterStopped=false;
        if(this.updateThread == null || !this.updateThread.isAlive()) {
            this.updateThread = new UpdateThread(this);
            this.updateThread.start();
        }

    }

    /**
     * Returns at once while a match is running or when nothing is selected.
     */
    private void challengeOpponent() {
        if(this.gameController.isRunning()) {
            return;
        }

        int selectedIndex = this.usersList.getSelectedIndex();
        if(selectedIndex == -1) {
            return;
        }

        this.challenging=true;
        // Removes Logout and Invite so neither can start while the challenge is in progress.
        this.setUserCommands(false);
        this.updaterStopped=true;
        this.usersList.setTitle("challenging...");

        // wait until the update thread has noticed the stop flag
        while(this.updateThread != null && this.updateThread.isAlive()) {
            ;
        }

        // Maps the selected display name to a team ID through the client's team list.
        int opponentId = this.gameClient.getTeams().getTeamId(this.usersList.getString(selectedIndex));
        // A negative result, -1 or ERROR_FAILED, means the challenge failed. The title is reset
        // after either branch.
        if(this.gameClient.sendChallenge(opponentId) >= 0) {
            // On success the match starts on the side the client reports; polling resumes later,
            // when notifyGameEnd calls showUsers.
            this.startGame(this.gameClient.getSide());
        } else {
            this.host.showAlert("Challenge failed!\nPossible Reason:\n o Time out \n o Player joined other game \n o Player quit",
                                false);
            this.usersList.setTitle("Users Online");
            // After a failed challenge polling resumes right away.
            this.startUpdater();
        }

        this.usersList.setTitle("Users Online");
        this.setUserCommands(true);
        this.challenging=false;
    }

    /**
     * Passes this instance so the game controller can call notifyGameEnd when the match is over.
     */
    private void startGame(int side) {
        this.gameController.init(side, this.gameCanvas, tileImages, sceneImages,
                                 this);
        this.display.setCurrent(this.gameCanvas);
    }

    /**
     * Contacts the server only when logged in and the client reports it is ready. It always
     * returns to the main canvas with Login available.
     */
    private void logout() {
        if(this.teamId >= 0) {
            this.host.displayStartUpMsg("logging out...");
            if(this.gameClient != null && this.gameClient.isReady()) {
                this.gameClient.logout();
            }

            this.teamId = -1;
        }

        this.canvas.addCommand(this.loginCommand);
        this.host.displayStartUpMsg("");
        this.display.setCurrent(this.canvas);
    }

    /**
     * Releases the network client before telling the host the application has ended; any exception
     * is printed and not rethrown.
     */
    private void exitApp() {
        this.host.displayStartUpMsg("exiting...");

        try {
            if(this.gameClient != null) {
                this.gameClient.dispose();
                this.gameClient = null;
            }

            this.host.notifyAppEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds or removes Logout and Invite on the users list; challengeOpponent turns them off while
     * a challenge is open.
     */
    void setUserCommands(boolean enabled) {
        if(enabled) {
            this.usersList.addCommand(this.logoutCommand);
            this.usersList.addCommand(this.inviteCommand);
        } else {
            this.usersList.removeCommand(this.logoutCommand);
            this.usersList.removeCommand(this.inviteCommand);
        }

    }

    /**
     * Waits until the alert shown just before is dismissed. The pause gives it time to become
     * current, so waitForAlert then waits for it.
     */
    private void waitForShownAlert() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            ;
        }

        this.host.waitForAlert();
    }

    /**
     * Called by the game controller after a match; showUsers rebuilds the list and restarts
     * polling.
     */
    public void notifyGameEnd() {
        this.showUsers();
    }

    public void processUserInput(int keyCode) {
    }

    public void processPointerInput(int x, int y, int event) {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Synchronized so the poller and the UI thread cannot rebuild the list at the same time. The
     * first call creates the list and later calls reuse it, keeping the selection by name.
     */
    private synchronized void refreshUsers() {
        Vector teams = null;
        String selectedName = null;
        int oldSize = -1;
        if(this.gameClient != null) {
            teams = this.gameClient.getTeams();
        }

        if(this.usersList != null) {
            // oldSize stays -1 when the list is first created, so the first build plays no sound.
            oldSize = this.usersList.size();
            int selectedIndex = this.usersList.getSelectedIndex();
            if(selectedIndex != -1) {
                selectedName = this.usersList.getString(selectedIndex);
            }

            // keep only the first entry, "Computer"
            for(int i = this.usersList.size() - 1; i >= 1; --i) {
                this.usersList.delete(i);
            }

            this.usersList.setTitle("Users Online");
        } else {
            // In an IMPLICIT list, choosing an entry fires SELECT_COMMAND, which commandAction
            // handles.
            this.usersList = new List("Users Online", List.IMPLICIT);
            this.usersList.append("Computer", null);
            this.usersList.addCommand(this.logoutCommand);
            this.usersList.addCommand(this.inviteCommand);
            this.usersList.setCommandListener(this);
        }

        // Without a client or team data the list holds only the "Computer" entry.
        if(teams == null) {
            return;
        }

        int count = teams.size();

        for(int i = 0; i < count; ++i) {
            // Teams are appended after "Computer", so team i is at list index i+1. For example, if
            // B was selected in Computer, A, B and the new teams are B, C, the list becomes
            // Computer, B, C with index 1 selected.
            TeamInfo team = (Team)teams.elementAt(i);
            this.usersList.append(team.getName(), teamImage);
            if(selectedName != null && selectedName.equals(team.getName())) {
                this.usersList.setSelectedIndex(i + 1, true);
            }
        }

        // Sound and light fire when the entry count changes; a team being replaced by another
        // keeps the count and stays silent.
        if(oldSize != this.usersList.size() && oldSize != -1) {
            goalMelody.getMelody().play();
            Light.setLightOn();
        }

    }

    /**
     * Polls the server while a logged-in user views the users list. It ends when updaterStopped is
     * set, when the connection fails, or when a challenge arrives.
     */
    static class UpdateThread extends Thread {
        private final SoccerApp outer;

        UpdateThread(SoccerApp app) {
            this.outer = app;
        }

        public void run() {
            // The interval defaults to 5000 ms and comes from the LoginUpdate property. It is
            // slept in 20 steps, so 5000 gives 250 ms steps and a stop request is noticed within
            // about 250 ms. A value that does not parse throws and ends the thread.
            long interval = 5000L;
            String intervalValue = this.outer.host.getAppProperty("LoginUpdate");
            if(intervalValue != null) {
                interval = Long.parseLong(intervalValue);
            }

            while(!this.outer.updaterStopped) {
                // sleep in small steps so a stop request is noticed quickly
                try {
                    int step = 0;

                    while(step < 20) {
                        Thread.sleep(interval / 20L);
                        ++step;
                        if(this.outer.updaterStopped) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    ;
                }

                if(this.outer.updaterStopped) {
                    return;
                }

                this.outer.usersList.setTitle("Checking...");
                int result = GameClient.getInstance().refreshTeams();
                // The flag is checked again after the blocking refresh, so a result that arrives
                // after a stop request is dropped.
                if(this.outer.updaterStopped) {
                    return;
                }

                // A false result marks the poller stopped so that startUpdater and the waiting
                // loops see it as finished.
                if(!this.checkUpdate(result)) {
                    this.outer.updaterStopped=true;
                    return;
                }

                this.outer.usersList.setTitle("Users Online");
            }

        }

        /**
         * Result codes: -1 is a connection failure and stops polling. 0 refreshes the list. 1 is
         * an incoming challenge, which starts a game on side 1 and stops polling. Any other value
         * keeps polling unchanged.
         */
        synchronized boolean checkUpdate(int result) {
            // Synchronized on the thread object.
            switch(result) {
            case -1:
                this.outer.host.showAlert("Unable to connect to soccer server",
                                          false);
                return false;
            case 0:
                this.outer.refreshUsers();
                break;
            case 1:
                this.outer.host.showAlert("You have been challenged by " + GameClient.getInstance().getChallengerName(), false);
                // The match starts once the alert is dismissed instead of replacing it.
                this.outer.waitForShownAlert();
                this.outer.startGame(1);
                return false;
            }

            return true;
        }
    }

    /**
     * Runs one blocking action away from the command callback. Codes: 1 login, 2 load invite
     * teams, 3 preferences after an alert, 4 users list after an alert, 5 previous screen after an
     * alert, 20 logout; any other code does nothing.
     */
    static class ActionThread extends Thread {
        private int action;
        private final SoccerApp outer;

        ActionThread(SoccerApp app, int action) {
            this.outer = app;
            this.action = action;
        }

        public void run() {
            switch(this.action) {
            case 1:
                // The client may have been disposed after a server change, so it is rebuilt before
                // logging in.
                if(this.outer.gameClient == null) {
                    this.outer.setUpNetwork();
                }

                this.outer.login();
                SoccerApp.logger.debug("teamid:" + this.outer.teamId);
                if(this.outer.teamId >= 0) {
                    this.outer.showUsers();
                }
                break;
            case 2:
                if(this.outer.gameClient == null) {
                    this.outer.setUpNetwork();
                }

                // Polling stops during the team fetch, and waitForUpdater waits until the poller
                // has ended before loadTeams runs.
                this.outer.updaterStopped=true;
                if(this.outer.display.getCurrent() == this.outer.usersList) {
                    this.outer.usersList.setTitle("getting teams...");
                }

                this.outer.host.displayStartUpMsg("getting teams...");
                this.outer.inviteList.setTitle("getting teams...");
                this.waitForUpdater();
                this.outer.inviteList.loadTeams();
                this.outer.inviteList.addCommand(this.outer.cancelCommand);
                // Polling resumes only when logged in, because the poller reads the users list.
                if(this.outer.teamId >= 0) {
                    this.outer.startUpdater();
                }
                break;
            case 3:
                this.outer.waitForShownAlert();
                this.outer.showPrefs();
                break;
            case 4:
                this.outer.waitForShownAlert();
                this.outer.showUsers();
                break;
            case 5:
                this.outer.waitForShownAlert();
                this.outer.display.setCurrent(this.outer.previousScreen);
                break;
            case 20:
                // Logout waits for the poller to end so no refresh overlaps the logout request.
                this.outer.usersList.setTitle("logging out...");
                this.waitForUpdater();
                this.outer.logout();
                break;
            default:
                break;
            }

        }

        /**
         * Sets the stop flag and checks every 200 ms until the poller has ended; it returns at
         * once when no poller exists.
         */
        private void waitForUpdater() {
            this.outer.updaterStopped=true;

            while(this.outer.updateThread != null && this.outer.updateThread.isAlive()) {
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                    ;
                }
            }

        }
    }
}
