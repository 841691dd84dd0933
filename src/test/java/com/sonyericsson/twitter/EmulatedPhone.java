package com.sonyericsson.twitter;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import standin.StandIn;
import unnamed.GameLoopCanvas;

/**
 * Test harness: the stand-in web service on a free port, and Twitter2 started in headless
 * MicroEmulator on the 240x320 device, with the JAD of stubs/ (lines given to start replace
 * the JAD's lines of the same key). Each test class runs in its own JVM (see the pom).
 */
final class EmulatedPhone {
    final StandIn service;
    final List<String> platformRequests = new Vector<String>();
    volatile boolean destroyed;

    private EmulatedPhone(StandIn service) {
        this.service = service;
    }

    static EmulatedPhone startOn(String device, String... jadLines) throws Exception {
        // an earlier test's MIDlet stops first, so that its threads leave this one's screens alone
        if (MIDletBridge.getCurrentMIDlet() instanceof Twitter2) {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        }
        StandIn service = new StandIn();
        int port = service.start(0);
        service.useAsProxy();
        String jad = new String(Files.readAllBytes(Paths.get("stubs/twitter2.jad")), "UTF-8");
        jad = jad.replaceAll("(?m)^Operator-Proxy-Port: .*$", "Operator-Proxy-Port: " + port);
        for (String line : jadLines) {
            String key = line.substring(0, line.indexOf(':'));
            jad = jad.replaceAll("(?m)^" + key + ": .*$\\n?", "") + line + "\n";
        }
        File jadFile = File.createTempFile("twitter2", ".jad");
        jadFile.deleteOnExit();
        try (FileWriter w = new FileWriter(jadFile)) {
            w.write(jad);
        }
        EmulatedPhone phone = new EmulatedPhone(service);
        TwitterCanvas earlierCanvas = Twitter2.getCanvas();
        TwitterSession earlierApi = Twitter2.getAPI();
        Headless.main(new String[] {"--device", device, "--appclassloader", "system",
                "com.sonyericsson.twitter.Twitter2", "--propertiesjad", jadFile.getPath()});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Twitter2);
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return emulator.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return emulator.getLauncher();
            }

            public String getAppProperty(String key) {
                return emulator.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return emulator.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                phone.destroyed = true;
            }

            public void destroyMIDletContext(MIDletContext context) {
                emulator.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return emulator.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                phone.platformRequests.add(url);
                return false;
            }
        });
        waitFor("the canvas and session", () -> Twitter2.getInstance() == phone.midlet()
                && Twitter2.getCanvas() != earlierCanvas && Twitter2.getAPI() != earlierApi);
        return phone;
    }

    static EmulatedPhone start(String... jadLines) throws Exception {
        return startOn("device/device.xml", jadLines);
    }

    Twitter2 midlet() {
        return (Twitter2) MIDletBridge.getCurrentMIDlet();
    }

    TwitterCanvas canvas() {
        return Twitter2.getCanvas();
    }

    /** The display of this phone's MIDlet (not of an earlier test's). */
    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Whether the canvas is the screen shown and its loop runs, so that it draws what the keys do. */
    boolean canvasRunning() throws Exception {
        Field paused = GameLoopCanvas.class.getDeclaredField("paused");
        paused.setAccessible(true);
        return current() == canvas() && !paused.getBoolean(canvas());
    }

    /** Types into the native text box the program opened, presses its OK and waits for it to close. */
    void type(String text) throws Exception {
        waitFor("the text box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box)) {
            if (((Command) c).getCommandType() == Command.OK) {
                command((Command) c, box);
            }
        }
        waitFor("the text box to close", () -> current() != box);
    }

    /** Waits until the display has handled what is queued (keys, commands, show notices). */
    void settle() throws InterruptedException {
        boolean[] done = new boolean[1];
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor("the display's queue", () -> done[0]);
    }

    /** Fires a command on the display's event thread, as its soft key would, and waits for it. */
    void command(Command command, Displayable shown) throws InterruptedException {
        DisplayAccess display = display();
        display.getDisplay().callSerially(() -> display.commandAction(command, shown));
        settle();
    }

    /** Presses and releases a key, as the keypad would. */
    void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /**
     * True once the sign-in's home list has arrived and been laid out. The refresh starts only after
     * the credentials reply, so "not busy" and "not updating" alone are true before it begins.
     */
    static boolean homeListArrived() {
        return Twitter2.getInstance().tweets.size() > 0 && !Twitter2.getInstance().updating;
    }

    /** Answers one plain HTTP request on this machine with this body; returns the URL to ask. */
    static String serve(byte[] body) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                InputStream in = c.getInputStream();
                for (int last = 0, b; (b = in.read()) != -1 && (last = last << 8 | b) != 0x0d0a0d0a; ) {
                    // the request, to its blank line
                }
                OutputStream out = c.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
