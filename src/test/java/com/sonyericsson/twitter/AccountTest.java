/*
 * Tests signing in, the sign-up link and signing out by driving the emulated phone the way the
 * widget, its commands and the keypad would. Each test begins with atSignIn, which starts a fresh
 * MIDlet through EmulatedPhone and waits for the widget's sign-in panel. Widget steps go through
 * onDisplay, which queues them on the display's event thread and then settles, so each is handled
 * before the next one starts. Outcomes are read from the shared Twitter2 statics (screen mode,
 * session), the widget's prompt state and the platform requests that the harness records.
 */
package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;


import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.jupiter.api.Test;

import unnamed.GameLoopCanvas;
import unnamed.LoginScreen;

/** Jobs 1-3: sign in (and the mistakes it forgives), create an account, sign out. */
class AccountTest {

    /** The widget's commands pass this as the second argument of the sign-in screen's commands. */
    private static final int FROM_WIDGET = Integer.MIN_VALUE;

    /** A new start with no stored account, past the disclaimer and with no update on offer. */
    private static EmulatedPhone atSignIn() throws Exception {
        // Taken before the start so that the wait below can tell the new MIDlet's canvas from one
        // left by an earlier test.
        TwitterCanvas before = Twitter2.getCanvas();
        EmulatedPhone phone = EmulatedPhone.start("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        EmulatedPhone.waitFor("a new canvas", () -> phone.canvas() != before);
        EmulatedPhone.waitFor("the widget's sign-in panel", () -> Twitter2.getStaticData().screenMode == 1
                && GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);
        return phone;
    }

    /** Runs this on the display's event thread, as the widget's key or command would, and waits for it. */
    private static void onDisplay(EmulatedPhone phone, Runnable step) throws Exception {
        phone.display().getDisplay().callSerially(step);
        // callSerially only queues the step; settle queues a marker behind it and waits for that,
        // so the step has run before this returns.
        phone.settle();
    }

    /** The widget's edit command on the current field: the native text box, typed into, OK. */
    private static void type(EmulatedPhone phone, String text) throws Exception {
        // Command 39 opens the native text box; phone.type then waits for it, sets the text and
        // presses its OK.
        onDisplay(phone, () -> phone.canvas().settingsPanel.handleCommand(39, FROM_WIDGET));
        phone.type(text);
    }

    /** Fills the sign-in panel step by step as the widget does, and presses its sign-in button. */
    private static void signIn(EmulatedPhone phone, String name, String password, boolean remember) throws Exception {
        LoginScreen login = phone.canvas().settingsPanel;
        type(phone, name);
        // Each down key moves the focus one field, from name to password to the remember box and
        // on to the button.
        onDisplay(phone, () -> login.handleKey(-2));
        type(phone, password);
        onDisplay(phone, () -> login.handleKey(-2));
        if (remember) {
            // Issued while the remember box has focus, before the next down key moves on.
            onDisplay(phone, () -> login.handleCommand(11, FROM_WIDGET));
        }
        onDisplay(phone, () -> login.handleKey(-2));
        // Three down keys from the name field should land on index 3, the sign-in button; the
        // assert stops the test before pressing the wrong item.
        assertEquals(3, login.getSelected());
        onDisplay(phone, () -> login.handleCommand(11, FROM_WIDGET));
    }

    private static int widgetPrompt(EmulatedPhone phone) throws Exception {
        // promptState is private, so it is read by reflection from the widget held in the MIDlet's
        // idleitem.
        Field prompt = TweetWidget.class.getDeclaredField("promptState");
        prompt.setAccessible(true);
        return prompt.getInt(phone.midlet().idleitem);
    }

    @Test
    void signsInFromTheWidgetAndRemembersTheAccount() throws Exception {
        EmulatedPhone phone = atSignIn();
        signIn(phone, "demo", "demo123", true);
        EmulatedPhone.waitFor("the signed-in widget", () -> Twitter2.getStaticData().screenMode == 2);
        EmulatedPhone.waitFor("the home timeline", () -> phone.canvas().homePanel.getTotal() > 0);
        assertEquals("demo", Twitter2.getAPI().getUsername());
        // what StartupTask asks on the next start to skip the sign-in
        assertTrue(Twitter2.getAPI().hasCredentials());
    }

    @Test
    void signsInByEmailAsTheScreenNameTheReplyGives() throws Exception {
        EmulatedPhone phone = atSignIn();
        signIn(phone, "demo@example.com", "demo123", false);
        EmulatedPhone.waitFor("the home timeline", () -> phone.canvas().homePanel.getTotal() > 0);
        assertEquals("demo", Twitter2.getAPI().getUsername());
        assertFalse(Twitter2.getAPI().hasCredentials(), "not remembered");
    }

    @Test
    void emptyOrWrongPasswordKeepsTheSignIn() throws Exception {
        EmulatedPhone phone = atSignIn();
        signIn(phone, "demo", "", false);
        // screenMode is still 1, so the empty password never left the panel.
        assertEquals(1, Twitter2.getStaticData().screenMode, "no request without a password");

        LoginScreen login = phone.canvas().settingsPanel;
        // These calls run directly on the test thread. Two up keys take the focus from index 3
        // back to 1, the password field; after the new password, two down keys return it to the
        // button.
        login.handleKey(-1);
        login.handleKey(-1);
        type(phone, "wrong");
        login.handleKey(-2);
        login.handleKey(-2);
        login.handleCommand(11, FROM_WIDGET);
        // Checked at once, so the command has already switched the widget to waiting before the
        // reply arrives.
        assertEquals(0, Twitter2.getStaticData().screenMode, "the widget waits for the reply");
        EmulatedPhone.waitFor("the sign-in panel again", () -> Twitter2.getStaticData().screenMode == 1);
        assertEquals(60, widgetPrompt(phone), "the wrong-password message");
        assertFalse(Twitter2.getAPI().isLoggedIn());
        assertFalse(Twitter2.getAPI().hasCredentials());
    }

    @Test
    void signUpLabelOnTheCanvasOpensTheSignUpPage() throws Exception {
        EmulatedPhone phone = atSignIn();
        Registry.getRegistry(null).invoke(new Invocation("file:///root1/none.jpg")); // shows the canvas's sign-in
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        // Five down keys from the first field go one past the end; the focus stops on the last
        // item, index 4, the sign-up label.
        for (int i = 0; i < 5; i++) {
            phone.key(-2); // down to the label, past the last step
        }
        phone.settle();
        assertEquals(4, phone.canvas().settingsPanel.getSelected());
        phone.key(-5);
        // The harness records the URL of a platform request instead of opening it.
        EmulatedPhone.waitFor("the sign-up page", () -> phone.platformRequests.contains("https://twitter.com/signup"));
    }

    @Test
    void signsOutFromTheMenuAndForgetsTheAccount() throws Exception {
        EmulatedPhone phone = atSignIn();
        signIn(phone, "demo", "demo123", true);
        EmulatedPhone.waitFor("the signed-in widget", () -> Twitter2.getStaticData().screenMode == 2);
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        // Waiting for the home list keeps the menu keys below from racing the refresh that the
        // sign-in starts.
        EmulatedPhone.waitFor("the home tab", () -> !phone.canvas().homePanel.busy
                && EmulatedPhone.homeListArrived());
        // The left soft key opens the menu; three down keys reach the sign-out item.
        phone.key(-6);
        for (int i = 0; i < 3; i++) {
            phone.key(-2);
        }
        phone.key(-5);
        EmulatedPhone.waitFor("the question", () -> phone.canvas().hasPopup());
        // The harness sets destroyed only from notifyDestroyed, so it is still false while the
        // question is shown.
        assertFalse(phone.destroyed, "asks first");
        phone.key(-5);
        EmulatedPhone.waitFor("the MIDlet to end", () -> phone.destroyed);
        assertFalse(Twitter2.getAPI().isLoggedIn());
        assertFalse(Twitter2.getAPI().hasCredentials());
    }
}
