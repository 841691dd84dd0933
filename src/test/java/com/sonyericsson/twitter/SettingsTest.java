/*
 * Checks settings, the first-run disclaimer, the licence screen, roaming, offline start and exits
 * by driving an emulated phone with keys and soft-key commands. Each test starts through firstRun,
 * which waits for a new canvas and a chosen screen mode, and signed-in tests add a login and the
 * widget's commands on top. The static phone field is what lets the after-each step reach the
 * running program and delete the settings record store. restart reruns startApp on that same
 * store, so a test can see what an earlier start saved.
 */
package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.device.ui.CommandUI;

import unnamed.GameLoopCanvas;
import unnamed.LanguageManager;
import unnamed.MainMenuScreen;
import unnamed.OptionsScreen;
import unnamed.SettingsScreen;
import unnamed.UpdateRateDialog;

/** Settings, the first-run disclaimer, the licence screen, roaming and offline, and the exits. */
class SettingsTest {

    /**
     * Set by every firstRun call; tests keep their own local copy of the same object, but the
     * after-each step can only reach it through this field.
     */
    private static EmulatedPhone phone;

    /** Starts the phone and waits until this start, not an earlier one in the JVM, has chosen its state. */
    private static EmulatedPhone firstRun(String device, String... jadLines) throws Exception {
        // Captured before starting so the wait can tell this start's canvas apart from one left by
        // an earlier test in the same JVM.
        TwitterCanvas old = Twitter2.getCanvas();
        phone = EmulatedPhone.startOn(device, jadLines);
        // A screen mode of zero means the start has not yet chosen its state, so both conditions
        // must hold.
        EmulatedPhone.waitFor("the start", () -> phone.canvas() != old && Twitter2.getStaticData().screenMode != 0);
        return phone;
    }

    /** Record stores outlive a start within one JVM: the settings are left for the next test to find none. */
    @AfterEach
    void removeTheSettings() throws Exception {
        // Only the settings tab needs the key, and pressing it on another screen would move
        // somewhere else instead.
        if (GameLoopCanvas.getCurrentScreen() instanceof SettingsScreen) {
            press(phone, -4); // leaving the tab saves now, not when the next start hides the canvas
        }
        // MIDP's deleteRecordStore throws when the store does not exist, so a test that never
        // saved anything would fail here without this check.
        if (hasStore("TwitterSettings")) {
            RecordStore.deleteRecordStore("TwitterSettings");
        }
    }

    /** Signs in the way the sign-in screen does, then opens the canvas with the widget's "home" command. */
    private static EmulatedPhone signedIn() throws Exception {
        EmulatedPhone phone = firstRun("device/device.xml", "legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        // Logs in directly against the emulated service, skipping the typing on the sign-in
        // screen.
        Twitter2.getAPI().login("demo", "demo123", false, phone.canvas().settingsPanel);
        // IDLE_RUNNING alone is not enough, since the later commands expect the home list to be
        // loaded.
        EmulatedPhone.waitFor("the home timeline", () -> Twitter2.getStaticData().screenMode == Twitter2.IDLE_RUNNING
                && EmulatedPhone.homeListArrived());
        command(phone, 97); // "No" to the first sign-in's welcome prompt
        // Must follow the "No" above, because the welcome prompt's commands are the ones shown
        // until it is answered.
        command(phone, 175);
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        return phone;
    }

    /** Runs the command of the shown screen whose label is the string id, as its soft key would. */
    static void command(EmulatedPhone phone, int stringId) throws Exception {
        // The label is looked up by string id, so the match follows whatever language is loaded
        // rather than a fixed English text.
        String label = LanguageManager.getString(stringId);
        // A screen can appear before its commands are attached, so the command is waited for, then
        // looked up again to run it.
        EmulatedPhone.waitFor("command " + label, () -> find(phone, label) != null);
        phone.command(find(phone, label), phone.current());
    }

    private static Command find(EmulatedPhone phone, String label) {
        // Returns the first command whose label matches, or null, which the caller's wait treats
        // as not yet there.
        Vector commands = phone.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Presses the keys, then waits until the events they queued have run. */
    private static void press(EmulatedPhone phone, int... keys) throws Exception {
        for (int key : keys) {
            // Settling after each key keeps screen changes in key order; without it a later key
            // could land on a screen that has not appeared yet.
            phone.key(key);
            phone.settle();
        }
    }

    /** Opens the settings tab (left of home) and presses the keys on it. */
    private static SettingsScreen settings(EmulatedPhone phone, int... keys) throws Exception {
        // Left of home; the screen is taken before the keys are pressed, so the caller gets the
        // settings screen even when the keys open a dialog on top of it.
        press(phone, -3);
        EmulatedPhone.waitFor("the settings tab", () -> GameLoopCanvas.getCurrentScreen() instanceof SettingsScreen);
        SettingsScreen screen = (SettingsScreen) GameLoopCanvas.getCurrentScreen();
        press(phone, keys);
        return screen;
    }

    /** A next start of the program: its start runs again on the record stores the last run left. */
    static void restart(EmulatedPhone phone) throws Exception {
        TwitterCanvas old = phone.canvas();
        // Calls startApp again on the same MIDlet, so record stores written by the previous start
        // are still there.
        phone.midlet().startApp();
        EmulatedPhone.waitFor("the new start", () -> phone.canvas() != old && Twitter2.getStaticData().screenMode != 0);
        // A start that set its mode but not its art yet would leave later drawing incomplete.
        assertTrue(Twitter2.getStaticData().logo != null && Twitter2.getStaticData().avatarFrame != null, "the new start's art");
    }

    private static boolean hasStore(String name) {
        // MIDP returns null rather than an empty array when the suite has no stores.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    void refreshIntervalIsSavedAndReadAtTheNextStart() throws Exception {
        EmulatedPhone phone = signedIn();
        // Minus one means no refresh is planned, as the "Never" test shows, so this waits for the
        // widget to schedule one.
        EmulatedPhone.waitFor("the widget's next refresh", () -> phone.midlet().idleitem.nextRefreshTime != -1L);
        long next = phone.midlet().idleitem.nextRefreshTime;
        SettingsScreen settings = settings(phone, -2, -5); // "Update interval"
        assertTrue(GameLoopCanvas.getCurrentScreen() instanceof UpdateRateDialog);
        press(phone, -2, -2, -5); // from the JAD's 15 minutes down to "Every 24 hours"
        assertEquals(settings, GameLoopCanvas.getCurrentScreen());
        assertEquals(1440, Twitter2.getStaticData().refreshMinutes);
        // The planned time moves by the change in interval: (1440 − 15) × 60000 = 85,500,000 ms
        // after the earlier time.
        assertEquals(next + (1440 - 15) * 60000L, phone.midlet().idleitem.nextRefreshTime);
        // Overwriting the in-memory value and then loading shows that 1440 comes from the saved
        // store, not from memory.
        Twitter2.getStaticData().refreshMinutes = 5;
        Twitter2.loadSettings();
        assertEquals(1440, Twitter2.getStaticData().refreshMinutes);
    }

    @Test
    void refreshOffDropsTheNextRefreshAndOnAgainSetsAFullInterval() throws Exception {
        EmulatedPhone phone = signedIn();
        // Down and select open the dialog, three more downs reach "Never", which is stored as 100
        // minutes.
        settings(phone, -2, -5, -2, -2, -2, -5); // "Never"
        assertEquals(100, Twitter2.getStaticData().refreshMinutes);
        assertEquals(-1L, phone.midlet().idleitem.nextRefreshTime);
        long before = System.currentTimeMillis();
        // Select reopens the dialog from the still-focused item, and four ups reach its top
        // choice.
        press(phone, -5, -1, -1, -1, -1, -5); // "Every 5 minutes"
        assertEquals(5, Twitter2.getStaticData().refreshMinutes);
        // A full 300,000 ms from now, not the remains of an earlier schedule.
        assertTrue(phone.midlet().idleitem.nextRefreshTime >= before + 5 * 60000L);
    }

    @Test
    void checkBoxesSwitchNotifyAndAvatarsAndTheAvatarChoiceIsStored() throws Exception {
        EmulatedPhone phone = signedIn();
        // Three downs from "My profile" reach the notify box.
        settings(phone, -2, -2, -2, -5); // the notify box
        assertFalse(Twitter2.getStaticData().notifyEnabled);
        press(phone, -2, -5); // the avatar box
        assertFalse(Twitter2.getStaticData().avatarsEnabled);
        // Turning avatars off also empties the queue of pending avatar loads.
        assertTrue(phone.midlet().avatarQueue.isEmpty());
        Twitter2.getStaticData().avatarsEnabled = true;
        // Reading the store back gives false again, which shows the off state was saved.
        Twitter2.loadSettings();
        assertFalse(Twitter2.getStaticData().avatarsEnabled);
    }

    @Test
    void myProfileOpensTheSignedInUsersProfile() throws Exception {
        EmulatedPhone phone = signedIn();
        settings(phone, -5); // "My profile"
        EmulatedPhone.waitFor("the profile", () -> GameLoopCanvas.getCurrentScreen() == TwitterCanvas.getTextView()
                && TwitterCanvas.getTextView().isLoaded());
    }

    @Test
    void helpOpensTheJadHelpUrl() throws Exception {
        EmulatedPhone phone = signedIn();
        settings(phone, -2, -2, -5); // "Help"
        // platformRequests holds the URLs the program passed to platformRequest, and here exactly
        // one is expected.
        EmulatedPhone.waitFor("the help link", () -> phone.platformRequests.size() == 1);
        assertEquals("http://help.vendor.example/twitter2", phone.platformRequests.get(0));
    }

    @Test
    void firstRunShowsTheDisclaimerAndAcceptSavesAndGoesOn() throws Exception {
        // With no "legalDisclaimer: N" line the start lands on the disclaimer.
        EmulatedPhone phone = firstRun("device/device.xml");
        assertEquals(Twitter2.IDLE_LEGAL, Twitter2.getStaticData().screenMode);
        assertTrue(GameLoopCanvas.getCurrentScreen() instanceof OptionsScreen);
        command(phone, 213); // the widget's "Accept"
        assertEquals(Twitter2.IDLE_SIGNIN, Twitter2.getStaticData().screenMode);
        assertEquals(phone.canvas().settingsPanel, GameLoopCanvas.getCurrentScreen());
        // Accepting writes the store, which is why the restart below skips the disclaimer.
        assertTrue(hasStore("TwitterSettings"));
        restart(phone);
        assertEquals(Twitter2.IDLE_SIGNIN, Twitter2.getStaticData().screenMode);
    }

    @Test
    void declineClearsTheSettingsAndTheNextStartAsksAgain() throws Exception {
        EmulatedPhone phone = firstRun("device/device.xml");
        assertEquals(Twitter2.IDLE_LEGAL, Twitter2.getStaticData().screenMode);
        // The decline key is pressed on the canvas, so the canvas has to be shown first.
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        press(phone, -7); // "Decline"
        assertFalse(hasStore("TwitterSettings"));
        // Declining removes the saved settings but does not destroy the MIDlet.
        assertFalse(phone.destroyed);
        restart(phone);
        assertEquals(Twitter2.IDLE_LEGAL, Twitter2.getStaticData().screenMode);
        assertTrue(GameLoopCanvas.getCurrentScreen() instanceof OptionsScreen);
    }

    @Test
    void licenceOpensFromTheMenuAndAnyCommandReturns() throws Exception {
        EmulatedPhone phone = signedIn();
        // Four downs and select reach the fifth menu item.
        press(phone, -6, -2, -2, -2, -2, -5); // menu: new tweet, DM, refresh, sign out, licence
        EmulatedPhone.waitFor("the licence", () -> phone.current() instanceof Form);
        Form form = (Form) phone.current();
        assertEquals("License", form.getTitle());
        byte[] text = Files.readAllBytes(Paths.get("src/main/resources/LICENSE.txt"));
        // Both sides are decoded with the platform's default charset, so the shown text must match
        // the resource file byte for byte.
        assertEquals(new String(text), ((StringItem) form.get(0)).getText());
        command(phone, 104);
        assertEquals(phone.canvas(), phone.current());
    }

    @Test
    void roamingNoticeOffersContinue() throws Exception {
        // This device description makes the phone report roaming, so the start stops at the
        // roaming question.
        EmulatedPhone phone = firstRun("device/roaming.xml", "legalDisclaimer: N");
        assertEquals(Twitter2.IDLE_ROAMING, Twitter2.getStaticData().screenMode);
        assertTrue(GameLoopCanvas.getCurrentScreen() instanceof MainMenuScreen);
        command(phone, 205); // the widget's "Yes"
        assertEquals(Twitter2.IDLE_SIGNIN, Twitter2.getStaticData().screenMode);
        assertEquals(phone.canvas().settingsPanel, GameLoopCanvas.getCurrentScreen());
    }

    @Test
    void roamingExitStopsTheWidgetAndLeavesTheProgramInTheBackground() throws Exception {
        EmulatedPhone phone = firstRun("device/roaming.xml", "legalDisclaimer: N");
        Twitter2.showCanvas();
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        assertTrue(GameLoopCanvas.getCurrentScreen() instanceof MainMenuScreen);
        // Widgets from earlier starts can still be waiting in their loops, so the test checks for
        // one fewer thread, not for none.
        int widgets = widgetThreads();
        press(phone, -7); // "No": exit
        EmulatedPhone.waitFor("the widget to stop", () -> widgetThreads() == widgets - 1);
        assertFalse(phone.destroyed);
    }

    /** Threads running a widget's loop (a widget of an earlier start may still wait in its loop). */
    private static int widgetThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // Counts matching frames, so a thread whose stack held two run frames of this
                // class would count twice.
                if (e.getClassName().equals(TweetWidget.class.getName()) && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void roamingRulesFollowTheJad() throws Exception {
        // Three starts in one test; each firstRun waits for its own new canvas, so each assertion
        // sees the state of the start just made.
        firstRun("device/roaming.xml", "legalDisclaimer: N", "RoamingWarnings: N");
        assertEquals(Twitter2.IDLE_SIGNIN, Twitter2.getStaticData().screenMode);
        firstRun("device/national-roaming.xml", "legalDisclaimer: N", "NationalRoaming: N");
        assertEquals(Twitter2.IDLE_SIGNIN, Twitter2.getStaticData().screenMode);
        firstRun("device/national-roaming.xml", "legalDisclaimer: N", "NationalRoaming: Y");
        assertEquals(Twitter2.IDLE_ROAMING, Twitter2.getStaticData().screenMode);
    }

    @Test
    void withNoNetworkTheOfflineStateShows() throws Exception {
        EmulatedPhone phone = firstRun("device/offline.xml");
        // The offline device gives flight mode, which shows the home panel with a popup instead of
        // the sign-in screen.
        assertEquals(Twitter2.IDLE_FLIGHTMODE, Twitter2.getStaticData().screenMode);
        assertEquals(phone.canvas().homePanel, GameLoopCanvas.getCurrentScreen());
        assertTrue(phone.canvas().hasPopup());
    }
}
