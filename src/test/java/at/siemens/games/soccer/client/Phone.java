package at.siemens.games.soccer.client;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import at.siemens.games.client.AppHost;

/**
 * Test helper: the MIDlet under MicroEmulator's Headless host in this JVM, acted on as a user
 * does; the soccer server stand-in as a child process; a second team scripted over HTTP.
 */
class Phone {
    static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());
    static final StringBuffer console = new StringBuffer();
    static int port;
    static Process lastServer;

    /** Starts the stand-in on a free loopback port and returns that port. */
    static int startServer(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        Collections.addAll(cmd, System.getProperty("java.home") + "/bin/java", "stubs/soccer-server/SoccerServer.java", "0");
        Collections.addAll(cmd, args);
        final Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        lastServer = server;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("SoccerServer listening on http://127.0.0.1:")) {
                port = Integer.parseInt(line.replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1"));
                new Thread() {
                    public void run() {
                        try {
                            for (String l = out.readLine(); l != null; l = out.readLine()) {
                                serverLog.add(l);
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();
                return port;
            }
        }
        throw new IllegalStateException("stand-in did not start");
    }

    /** Starts SplashScreen as the emulator does, with the JAD plus the given lines. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("SoccerLeague", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write(new String(Files.readAllBytes(Paths.get("SoccerLeague.jad")), "UTF-8"));
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.append((char) b);
                original.write(b);
            }
        }, true));
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "at.siemens.games.client.SplashScreen", "--propertiesjad", jad.getPath() });
    }

    /** Starts the MIDlet again in the same emulator, so the record store stays. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
        return display == null ? null : display.getCurrent();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + describe(current()) + "; stand-in got: "
                        + serverLog.subList(Math.max(0, serverLog.size() - 4), serverLog.size()));
            }
            Thread.sleep(50);
        }
    }

    static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "alert \"" + ((Alert) d).getString() + "\"";
        }
        return d == null ? "none" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }

    /** Waits until the screen has the given title. */
    static void awaitTitle(final String title) throws Exception {
        await("screen \"" + title + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return current() != null && title.equals(current().getTitle()) && !(current() instanceof Alert);
            }
        });
    }

    /** Waits for the start screen, the splash canvas. */
    static void awaitStartScreen() throws Exception {
        await("start screen", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() instanceof AppHost
                        && current() == ((AppHost) MIDletBridge.getCurrentMIDlet()).getCanvas();
            }
        });
    }

    /** Waits until the MIDlet has ended and the emulator's launcher took over. */
    static void awaitEnded() throws Exception {
        await("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof AppHost);
            }
        });
    }

    /** Waits until the current list holds exactly these entries. */
    static void awaitEntries(final String... expected) throws Exception {
        await("entries " + java.util.Arrays.asList(expected), new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof javax.microedition.lcdui.List
                        && entries().equals(java.util.Arrays.asList(expected));
            }
        });
    }

    /** Waits for the alert that starts with the given text, and dismisses it. */
    static void dismissAlert(final String text) throws Exception {
        await("alert \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Alert && ((Alert) current()).getString().startsWith(text);
            }
        });
        command("OK");
    }

    static void awaitConsole(final String text) throws Exception {
        await("console \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                return console.indexOf(text) >= 0;
            }
        });
    }

    static void awaitServer(final String text) throws Exception {
        await("stand-in sent \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (serverLog) {
                    for (String line : serverLog) {
                        if (line.contains(text)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /** Presses the command with this label on the current screen. */
    static void command(final String label) throws Exception {
        final Command[] found = new Command[1];
        await("command " + label, new Callable<Boolean>() {
            public Boolean call() {
                if (current() != null) {
                    for (Object ui : display().getCurrentUI().getCommandsUI()) {
                        if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                            found[0] = ((CommandUI) ui).getCommand();
                        }
                    }
                }
                return found[0] != null;
            }
        });
        display().commandAction(found[0], current());
    }

    static boolean hasCommand(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    static List<String> entries() {
        List<String> entries = new ArrayList<String>();
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            entries.add(list.getString(i));
        }
        return entries;
    }

    /**
     * Chooses an entry of the current list with the select key (-5), which reaches the list through
     * the emulator's event queue as in the window; returns once the key has been handled.
     */
    static void choose(String entry) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(entries().indexOf(entry), true);
        display().keyPressed(-5);
        display().keyReleased(-5);
        flush();
    }

    /** Waits until the emulator's event queue has run what was put on it so far. */
    static void flush() throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await();
    }

    static void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            display().keyPressed(c);
            display().keyReleased(c);
        }
    }

    /** The screen point in the middle of a pitch cell, laid out as PenaltyGame.init does. */
    static int[] cell(int x, int y) {
        Canvas pitch = (Canvas) current();
        return new int[] { Math.max(0, (pitch.getWidth() - 8 * 10) / 2 - 15) + x * 10 + 5,
                (pitch.getHeight() - 7 * 9) / 2 + y * 9 + 4 };
    }

    /**
     * Waits until the match takes input: Submit is offered and the selected player, standing on
     * cell x, y, blinks into view (it is hidden until the turn opens).
     */
    static void awaitInput(final int x, final int y) throws Exception {
        await("the match to take input", new Callable<Boolean>() {
            public Boolean call() {
                if (!(current() instanceof at.siemens.games.client.BufferedCanvas) || !hasCommand("Submit")) {
                    return false;
                }
                Image screen = Image.createImage(((Canvas) current()).getWidth(), ((Canvas) current()).getHeight());
                display().paint(screen.getGraphics());
                int[] rgb = new int[1];
                screen.getRGB(rgb, 0, 1, cell(x, y)[0], cell(x, y)[1], 1, 1);
                return (rgb[0] & 0xffffff) != 0xffffff;
            }
        });
    }

    /** Presses on cell x, y of the pitch, drags to toX, toY and lets go there; on one cell, a tap. */
    static void drag(int x, int y, int toX, int toY) throws Exception {
        int[] from = cell(x, y);
        int[] to = cell(toX, toY);
        display().pointerPressed(from[0], from[1]);
        if (x != toX || y != toY) {
            display().pointerDragged(from[0] + 1, from[1]);
            display().pointerDragged(to[0], to[1]);
        }
        display().pointerReleased(to[0], to[1]);
        // pointer events are queued for the event thread, commands are not: let them go first
        flush();
    }

    static void fillPrefs(String team, String password, String server, String port) throws Exception {
        awaitTitle("Preferences");
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(team);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(server);
        ((TextField) form.get(3)).setString(port);
    }

    /** A first start: through the welcome alert into the preferences, stored, then Login. */
    static void login(String team, String password) throws Exception {
        dismissAlert("Welcome");
        fillPrefs(team, password, "127.0.0.1", "" + port);
        command("OK");
        dismissAlert("Data have been stored");
        awaitStartScreen();
        command("Login");
        awaitTitle("Users Online");
    }

    /** Another team, scripted over HTTP as the client speaks to the server. */
    static class Rival {
        String cookie;

        DataInputStream send(String query) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/soccer/soccerservlet?" + query).openConnection();
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            InputStream in = c.getInputStream();
            if (c.getHeaderField("Set-Cookie") != null) {
                cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                body.write(b);
            }
            in.close();
            return new DataInputStream(new java.io.ByteArrayInputStream(body.toByteArray()));
        }

        /** Logs in and returns the team's id. */
        int login(String name, String password) throws Exception {
            DataInputStream in = send("act=login&user=" + name + "&=" + password);
            in.readByte();
            in.readShort();
            return in.readShort();
        }
    }
}
