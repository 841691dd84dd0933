package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

import standin.Store.Media;
import unnamed.GameLoopCanvas;

/** Post, reply, retweet and favourite from the canvas, photo and video upload, location (the widget's own: WidgetTest). */
class PostTest {

    /**
     * Signs in with the seeded account on the standby screen's widget and opens the canvas with its
     * "Open app" command. The newest version is installed, so no update prompt takes the keys.
     */
    private static EmulatedPhone signedIn(String... jadLines) throws Exception {
        String[] lines = Arrays.copyOf(jadLines, jadLines.length + 2);
        lines[jadLines.length] = "legalDisclaimer: N";
        lines[jadLines.length + 1] = "MIDlet-Version: 1.0.1";
        TwitterCanvas before = Twitter2.getCanvas();
        EmulatedPhone phone = EmulatedPhone.start(lines);
        EmulatedPhone.waitFor("a new canvas", () -> phone.canvas() != before);
        WidgetTest.signedInOnStandby(phone);
        WidgetTest.fire(phone, 97); // no to the help desk
        WidgetTest.fire(phone, 175);
        EmulatedPhone.waitFor("the home tab", () -> phone.current() == phone.canvas()
                && GameLoopCanvas.getCurrentScreen() == phone.canvas().homePanel && !phone.canvas().homePanel.busy);
        phone.settle();
        return phone;
    }

    /** Types into the native text box the program opened, presses its OK, and the canvas is back. */
    private static void type(EmulatedPhone phone, String text) throws Exception {
        phone.type(text);
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        phone.settle();
    }

    /** The newest tweet in the service's store. */
    private static standin.Store.Tweet last(EmulatedPhone phone) {
        return phone.service.store().getTweets().get(0);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Opens the composer from the soft-key menu's first item. */
    private static void compose(EmulatedPhone phone) throws Exception {
        phone.key(-6);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
    }

    /** Moves down in the composer to its item at this index (the text may take some downs too). */
    private static void downTo(EmulatedPhone phone, int index) throws Exception {
        phone.settle();
        for (int i = 0; i < 20 && phone.canvas().composer.getSelected() != index; i++) {
            int from = phone.canvas().composer.getSelected();
            phone.key(-2);
            // the canvas's loop takes the key in its next frame; a down inside the text moves no focus
            for (int wait = 0; wait < 20 && phone.canvas().composer.getSelected() == from; wait++) {
                Thread.sleep(25);
            }
        }
        assertEquals(index, phone.canvas().composer.getSelected());
    }

    /** Presses the composer's OK button, the last item under the text, location and photo boxes. */
    static void send(EmulatedPhone phone) throws Exception {
        downTo(phone, Twitter2.getStaticData().useLocation ? 3 : 2);
        phone.key(-5);
    }

    /**
     * Hands a file to the program as the phone's content handler would, and types the text (unless
     * null).
     */
    private static void share(EmulatedPhone phone, String name, byte[] data, String text) throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.write(new File(root, name).toPath(), data);
        Registry.getRegistry(null).invoke(new Invocation("file:///root1/" + name));
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.settle();
        assertTrue(phone.canvasRunning(), "the canvas is shown and runs");
        if (text != null) {
            phone.key(-5);
            type(phone, text);
        }
    }

    /** Whether the canvas shows the sent (true) or failed (false) banner, null for none. */
    private static Boolean banner(EmulatedPhone phone) {
        try {
            return (Boolean) field(TwitterCanvas.class, phone.canvas(), "fading")
                    ? (Boolean) field(TwitterCanvas.class, phone.canvas(), "fadeIn") : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void postsFromTheMenusComposeItem() throws Exception {
        EmulatedPhone phone = signedIn();
        compose(phone);
        phone.key(-5);
        type(phone, "Hello from the test");
        send(phone);
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("Hello from the test"));
        assertEquals("demo", last(phone).author);
        EmulatedPhone.waitFor("the sent banner", () -> Boolean.TRUE.equals(banner(phone)));
        assertEquals(phone.canvas().homePanel, GameLoopCanvas.getCurrentScreen());

        compose(phone); // a character past the 16-bit range goes as one UTF-8 sequence
        phone.key(-5);
        type(phone, "Fika \uD83D\uDE00");
        send(phone);
        EmulatedPhone.waitFor("the tweet with its emoji", () -> last(phone).text.equals("Fika \uD83D\uDE00"));

        phone.service.stop(); // no network
        compose(phone);
        phone.key(-5);
        type(phone, "Hello again");
        send(phone);
        EmulatedPhone.waitFor("the failed banner", () -> Boolean.FALSE.equals(banner(phone)));
    }

    @Test
    void cutsTheTextToTheMediaLimit() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        EmulatedPhone phone = signedIn();
        compose(phone);
        phone.key(-5);
        char[] text = new char[111];
        Arrays.fill(text, 'x');
        type(phone, new String(text));
        share(phone, "pic.jpg", new byte[] {1, 2, 3}, null);
        send(phone);
        EmulatedPhone.waitFor("the photo", () -> phone.service.store().getMedia().size() == 1);
        assertEquals(110, phone.service.store().getMedia().get(0).message.length());
    }

    @Test
    void repliesRetweetsAndFavouritesFromTweetDetail() throws Exception {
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
        send(phone);
        EmulatedPhone.waitFor("the reply", () -> last(phone).text.equals("@erin yes it did"));
        assertEquals(117, last(phone).inReplyTo);

        EmulatedPhone.waitFor("the tweet detail", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.key(-5);
        type(phone, "yes, @erin"); // no longer starts with the name: not a reply
        send(phone);
        EmulatedPhone.waitFor("the edited reply", () -> last(phone).text.equals("yes, @erin"));
        assertEquals(0, last(phone).inReplyTo);

        EmulatedPhone.waitFor("the tweet detail", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        phone.key(-2);
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        send(phone);
        EmulatedPhone.waitFor("the retweet", () -> last(phone).text.equals("RT @erin: @demo it found my tweets from Lund"));
        assertEquals(0, last(phone).inReplyTo);

        EmulatedPhone.waitFor("the tweet detail", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getMessageView());
        phone.key(-2);
        phone.key(-2);
        phone.key(-2);
        phone.key(-5);
        EmulatedPhone.waitFor("the favourite", () -> phone.service.store().getUser("demo").favourites.contains(117L));
    }

    @Test
    void uploadsASharedPhotoToTwitpic() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        EmulatedPhone phone = signedIn();
        share(phone, "pic.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9}, "Look at this");
        send(phone);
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
        send(phone);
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
        compose(phone);
        phone.key(-5);
        type(phone, "Where am I?");
        downTo(phone, 1);
        phone.key(-5); // the location box
        send(phone);
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("Where am I?"));
        assertEquals("T240 Lund, Sweden", phone.service.store().getUser("demo").location);
    }

    @Test
    void followsTheJadsLocationAndVideoSwitches() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        EmulatedPhone phone = signedIn("UseLocation: N", "enableTwitvid: N");
        share(phone, "clip.mp4", new byte[100], "No video here");
        send(phone); // no location box: the button is the third item
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("No video here"));
        assertTrue(phone.service.store().getMedia().isEmpty());
        assertEquals("Lund, Sweden", phone.service.store().getUser("demo").location);
    }

    /**
     * Types the text, then from the composer's photo box takes a photo (select once in the
     * viewfinder) or records a video (select starts, select again ends), and sends the tweet.
     */
    private static Media shoot(boolean video, String text) throws Exception {
        EmulatedPhone phone = signedIn();
        compose(phone);
        phone.key(-5);
        type(phone, text);
        downTo(phone, 2);
        phone.key(-5);
        EmulatedPhone.waitFor("the photo or video popup", () -> phone.canvas().composer.popupVisible);
        phone.key(video ? -2 : -1);
        phone.key(-5);
        EmulatedPhone.waitFor("the viewfinder", () -> {
            try {
                return (Boolean) field(TwitterCanvas.class, phone.canvas(), "cameraReady");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        phone.key(-5);
        if (video) {
            Thread.sleep(700); // the camera's frames go to the program's stream
            phone.key(-5);
        }
        EmulatedPhone.waitFor("the composer", () -> !phone.canvas().cameraActive);
        send(phone);
        EmulatedPhone.waitFor("the upload", () -> phone.service.store().getMedia().size() == 1
                && phone.service.store().getMedia().get(0).tweetId != 0);
        Media media = phone.service.store().getMedia().get(0);
        assertEquals(text + " http://" + media.service + ".com/" + media.id, last(phone).text);
        byte[] data = media.data.toByteArray();
        assertTrue(data.length > 1000 && data[0] == (byte) 0xff && data[1] == (byte) 0xd8, "JPEG data");
        return media;
    }

    @Test
    void takesAPhotoWithTheCamera() throws Exception {
        assertEquals("twitpic", shoot(false, "From the camera").service);
    }

    @Test
    void recordsAVideoWithTheCamera() throws Exception {
        assertEquals("twitvid", shoot(true, "Filmed just now").service);
    }
}
