package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import standin.Store.Media;
import unnamed.GameLoopCanvas;

class PostTest {

    /**
     * Signs in with the seeded account the way the sign-in screen does, and opens the canvas. The
     * newest version is installed, so no update prompt takes the keys.
     */
    private static EmulatedPhone signedIn(String... jadLines) throws Exception {
        String[] lines = java.util.Arrays.copyOf(jadLines, jadLines.length + 2);
        lines[jadLines.length] = "legalDisclaimer: N";
        lines[jadLines.length + 1] = "MIDlet-Version: 1.0.1";
        TwitterCanvas before = Twitter2.getCanvas();
        EmulatedPhone phone = EmulatedPhone.start(lines);
        EmulatedPhone.waitFor("a new canvas", () -> phone.canvas() != before);
        EmulatedPhone.waitFor("the sign-in screen", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);
        Twitter2.getAPI().login("demo", "demo123", false, phone.canvas().settingsPanel);
        EmulatedPhone.waitFor("the home tab", () -> Twitter2.getAPI().isLoggedIn()
                && GameLoopCanvas.getCurrentScreen() == phone.canvas().homePanel && !phone.canvas().homePanel.busy);
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        return phone;
    }

    /** Types into the native text box the program opened and presses its OK command. */
    private static void type(EmulatedPhone phone, String text) throws Exception {
        EmulatedPhone.waitFor("the text box", () -> phone.current() instanceof TextBox);
        TextBox box = (TextBox) phone.current();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box)) {
            if (((Command) c).getCommandType() == Command.OK) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, box);
            }
        }
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
    }

    /** The newest tweet in the service's store. */
    private static standin.Store.Tweet last(EmulatedPhone phone) {
        return phone.service.store().getTweets().get(0);
    }

    @Test
    void postsFromTheMenusComposeItem() throws Exception {
        EmulatedPhone phone = signedIn();
        phone.key(-6);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.key(-5);
        type(phone, "Hello from the test");
        phone.canvas().composer.handleCommand(15, 0);
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("Hello from the test"));
        assertEquals("demo", last(phone).author);
    }

    @Test
    void repliesAndRetweetsFromTweetDetail() throws Exception {
        EmulatedPhone phone = signedIn();
        phone.key(-5);
        EmulatedPhone.waitFor("the tweet detail", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.key(-5);
        EmulatedPhone.waitFor("the text box", () -> phone.current() instanceof TextBox);
        assertEquals("@erin ", ((TextBox) phone.current()).getString());
        type(phone, "@erin yes it did");
        phone.key(-2);
        phone.key(-2);
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the reply", () -> last(phone).text.equals("@erin yes it did"));
        assertEquals(117, last(phone).inReplyTo);
    }

    /** Presses the composer's OK button: down past the text, the location and photo boxes. */
    private static void send(EmulatedPhone phone) {
        phone.key(-2);
        phone.key(-2);
        phone.key(-2);
        phone.key(-5);
    }

    /** Hands a file to the program as the phone's content handler would, with text typed to it. */
    private static void share(EmulatedPhone phone, String name, byte[] data, String text) throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.write(new File(root, name).toPath(), data);
        Registry.getRegistry(null).invoke(new Invocation("file:///root1/" + name));
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.key(-5);
        type(phone, text);
        send(phone);
    }

    @Test
    void uploadsASharedPhotoToTwitpic() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        EmulatedPhone phone = signedIn();
        share(phone, "pic.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9}, "Look at this");
        EmulatedPhone.waitFor("the photo", () -> phone.service.store().getMedia().size() == 1);
        Media photo = phone.service.store().getMedia().get(0);
        assertEquals("twitpic", photo.service);
        assertEquals(7, photo.data.size());
        assertEquals("Look at this http://twitpic.com/" + photo.id, last(phone).text);
    }

    @Test
    void uploadsASharedVideoToTwitvid() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        EmulatedPhone phone = signedIn();
        share(phone, "clip.mp4", new byte[5000], "My clip");
        EmulatedPhone.waitFor("the video", () -> phone.service.store().getMedia().size() == 1
                && phone.service.store().getMedia().get(0).tweetId != 0);
        Media video = phone.service.store().getMedia().get(0);
        assertEquals("twitvid", video.service);
        assertEquals(5000, video.data.size());
        assertEquals("My clip http://twitvid.com/" + video.id, last(phone).text);
    }

    @Test
    void sendsTheLocationBeforeTheTweet() throws Exception {
        EmulatedPhone phone = signedIn();
        phone.key(-6);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.key(-5);
        type(phone, "Where am I?");
        phone.key(-2);
        phone.key(-5);
        phone.key(-2);
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("Where am I?"));
        assertTrue(phone.service.store().getUser("demo").location.endsWith(" Lund, Sweden"));
    }
}
