package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

import standin.Store;
import unnamed.LanguageManager;

/** The standby-screen widget (TweetWidget): its states and the commands it offers in each. */
class WidgetTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4;

    /** The command with this string's label among those the displayable offers, or null. */
    static Command command(Displayable d, int stringId) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(LanguageManager.getString(stringId))) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Presses a key and waits until the display has handled it (keys are queued, commands not). */
    static void press(EmulatedPhone phone, int code) throws Exception {
        phone.key(code);
        phone.settle();
    }

    /** Presses the key until the cards have moved: while a card slides in, the widget takes no keys. */
    static void pressUntil(EmulatedPhone phone, int code, BooleanSupplier moved) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !moved.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "the cards did not move");
            press(phone, code);
        }
    }

    /** Picks the command from the soft keys of the screen shown. */
    static void fire(EmulatedPhone phone, int stringId) throws Exception {
        Displayable d = phone.current();
        Command c = command(d, stringId);
        assertNotNull(c, "command " + LanguageManager.getString(stringId));
        phone.command(c, d);
    }

    static int mode() {
        return Twitter2.getStaticData().screenMode;
    }

    /**
     * Types into the native text box the widget opened and confirms it. The MIDlet then leaves the
     * display (setCurrent(null)), and the phone shows its standby screen again.
     */
    static void type(EmulatedPhone phone, Displayable standby, String text) throws Exception {
        EmulatedPhone.waitFor("the text box", () -> phone.current() instanceof TextBox);
        TextBox box = (TextBox) phone.current();
        box.setString(text);
        phone.command(command(box, 104), box);
        EmulatedPhone.waitFor("the standby screen", () -> phone.current() == standby);
    }

    static Store.Tweet last(EmulatedPhone phone) {
        List<Store.Tweet> tweets = phone.service.store().getTweets();
        return tweets.get(0).id > tweets.get(tweets.size() - 1).id ? tweets.get(0) : tweets.get(tweets.size() - 1);
    }

    /**
     * Waits for this MIDlet's start to put the widget in the state (an earlier test's MIDlet may
     * linger), and for the widget to be told it is shown on the standby screen.
     */
    static void waitForState(EmulatedPhone phone, int state) throws Exception {
        EmulatedPhone.waitFor("state " + state, () -> Twitter2.getInstance() == phone.midlet() && mode() == state
                && Twitter2.getStaticData().idleMode);
    }

    /** Signs in from the widget's sign-in panel on a first run and waits for the first card. */
    static Displayable signedInOnStandby(EmulatedPhone phone) throws Exception {
        waitForState(phone, Twitter2.IDLE_SIGNIN);
        Displayable standby = phone.current();
        press(phone, DOWN); // into the panel: the name row
        fire(phone, 26);
        type(phone, standby, "demo");
        press(phone, DOWN);
        fire(phone, 26);
        type(phone, standby, "demo123");
        press(phone, DOWN);
        press(phone, DOWN);
        fire(phone, 139);
        EmulatedPhone.waitFor("the home cards", () -> mode() == Twitter2.IDLE_RUNNING
                && !phone.canvas().homePanel.busy && phone.canvas().homePanel.getIndex() >= 0);
        for (long end = System.currentTimeMillis() + 20000; command(standby, 97) == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "the first sign-in's help-desk prompt");
        }
        return standby;
    }

    @Test
    void cardCommandsWorkAgainstTheService() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N");
        Displayable standby = signedInOnStandby(phone);
        Store.User demo = phone.service.store().getUser("demo");

        // First run: the help-desk prompt; yes follows the help desk.
        assertNotNull(command(standby, 97));
        fire(phone, 205);
        EmulatedPhone.waitFor("the follow", () -> demo.following.contains("examplehelpdesk"));
        assertNull(command(standby, 205));

        // The location and photo boxes under the text row.
        press(phone, DOWN);
        fire(phone, 206);
        fire(phone, 207);
        press(phone, RIGHT);
        fire(phone, 206); // photo or video?
        assertNotNull(command(standby, 104));
        fire(phone, 7);
        assertNotNull(command(standby, 206));
        press(phone, UP);

        // Send a tweet with a link, refresh: it becomes the first card, and its link opens.
        fire(phone, 26); // the widget still has the focus: the text row
        type(phone, standby, "see http://example.com/h17");
        fire(phone, 141);
        EmulatedPhone.waitFor("the tweet", () -> last(phone).text.equals("see http://example.com/h17"));
        long id = last(phone).id;
        fire(phone, 121);
        EmulatedPhone.waitFor("the new card", () -> !phone.canvas().homePanel.busy
                && phone.canvas().homePanel.getCurrentView() != null
                && phone.canvas().homePanel.getCurrentView().getTweet().id.equals(Long.toString(id)));
        press(phone, DOWN); // the options row
        press(phone, DOWN); // the cards
        pressUntil(phone, DOWN, () -> phone.canvas().homePanel.getIndex() == 1); // the next card slides in
        pressUntil(phone, UP, () -> phone.canvas().homePanel.getIndex() == 0);
        fire(phone, 108);
        fire(phone, 234);
        assertEquals("http://example.com/h17", phone.platformRequests.get(0));

        fire(phone, 33);
        EmulatedPhone.waitFor("the favourite", () -> demo.favourites.contains(id));
        fire(phone, 127);
        EmulatedPhone.waitFor("the unfavourite", () -> !demo.favourites.contains(id));

        fire(phone, 7); // back to the cards
        assertNotNull(command(standby, 108));
        fire(phone, 129);
        fire(phone, 141);
        EmulatedPhone.waitFor("the reply", () -> last(phone).text.equals("@demo"));
        assertEquals(id, last(phone).inReplyTo);
        fire(phone, 132);
        fire(phone, 141);
        EmulatedPhone.waitFor("the retweet", () -> last(phone).text.equals("RT @demo: see http://example.com/h17"));

        fire(phone, 175);
        EmulatedPhone.waitFor("the full screen", () -> phone.current() == phone.canvas());
    }

    @Test
    void theCardStaysWhenTheUserEntersTheWidget() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N");
        signedInOnStandby(phone);
        fire(phone, 97); // no to the help desk
        fire(phone, 7); // back: the widget lets the focus go, and its cards move on by themselves
        Thread.sleep(1000);
        press(phone, DOWN);
        int card = phone.canvas().homePanel.getIndex();
        Thread.sleep(8000); // longer than a card stays on its own
        assertEquals(card, phone.canvas().homePanel.getIndex());
    }

    @Test
    void termsAcceptedOnTheWidgetLeadToSignIn() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start(); // the JAD asks for the terms on the first run
        waitForState(phone, Twitter2.IDLE_LEGAL);
        assertNotNull(command(phone.current(), 214));
        fire(phone, 213);
        waitForState(phone, Twitter2.IDLE_SIGNIN);
        assertNotNull(command(phone.current(), 26));
    }
}
