package com.sonyericsson.twitter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sonyericsson.ams.ApplicationManager;

import standin.Store.Media;
import unnamed.GameLoopCanvas;

/** The update check and install, the data report and the content handler. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateTest {
    static final int FIRE = -5, RIGHT_SOFT = -7, DOWN = -2;

    static EmulatedPhone signedOut(String... jadLines) throws Exception {
        EmulatedPhone phone = EmulatedPhone.start(jadLines);
        // this MIDlet's start has run (an earlier test's canvas and session stay until it replaces them)
        EmulatedPhone.waitFor("the sign-in screen", () -> Twitter2.getInstance() == phone.midlet()
                && Twitter2.getStaticData().screenMode == Twitter2.IDLE_SIGNIN
                && GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);
        return phone;
    }

    /** Signs in as the sign-in screen does. */
    static void signIn(EmulatedPhone phone) {
        Twitter2.getAPI().login("demo", "demo123", false, phone.canvas().settingsPanel);
    }

    /** The widget's "Open app" once the update check and the home list are done. */
    static void openApp(EmulatedPhone phone) throws Exception {
        EmulatedPhone.waitFor("the check and the home list", () -> phone.midlet().canCheckUpdate
                && !phone.canvas().homePanel.busy && !Twitter2.getInstance().updating);
        SettingsTest.command(phone, 175);
    }

    /** Signs in and opens the full screen as the widget's command does: the home tab makes the offer. */
    static EmulatedPhone offered() throws Exception {
        EmulatedPhone phone = signedOut("legalDisclaimer: N");
        signIn(phone);
        SettingsTest.command(phone, 97); // "No" to the first sign-in's welcome prompt
        openApp(phone);
        EmulatedPhone.waitFor("the offer", () -> phone.canvas().hasPopup());
        return phone;
    }

    @Test
    void yesToTheOfferedUpdateInstallsIt() throws Exception {
        EmulatedPhone phone = offered();
        Vector installs = ApplicationManager.getApplicationManager().getInstallRequests();
        int before = installs.size();
        phone.key(FIRE);
        EmulatedPhone.waitFor("the install", () -> installs.size() == before + 1);
        assertArrayEquals(new String[] {"http://update.vendor.example/twitter2-1.0.1.jad",
                "http://update.vendor.example/twitter2-1.0.1.jar"}, (String[]) installs.lastElement());
        EmulatedPhone.waitFor("the offer to close", () -> !phone.canvas().hasPopup());
    }

    @Test
    void offersTheUpdateAfterAnAutomaticSignIn() throws Exception {
        EmulatedPhone phone = signedOut("legalDisclaimer: N");
        Twitter2.getStaticData().updateCheckEnabled = false; // the offer is left to the next start
        Twitter2.getAPI().login("demo", "demo123", true, phone.canvas().settingsPanel);
        EmulatedPhone.waitFor("the first start's list", EmulatedPhone::homeListArrived);
        SettingsTest.command(phone, 97);
        Twitter2.getStaticData().updateCheckEnabled = true;
        SettingsTest.restart(phone); // it signs in by itself with the remembered account
        EmulatedPhone.waitFor("the automatic sign-in", () -> Twitter2.getStaticData().screenMode == Twitter2.IDLE_RUNNING);
        SettingsTest.command(phone, 97); // asked again: no settings were saved
        openApp(phone);
        Vector installs = ApplicationManager.getApplicationManager().getInstallRequests();
        int before = installs.size();
        EmulatedPhone.waitFor("the offer", () -> phone.canvas().hasPopup());
        phone.key(FIRE);
        EmulatedPhone.waitFor("the install", () -> installs.size() == before + 1);
    }

    @Test
    void anUpdateFoundDuringARefreshIsOfferedWhenTheListArrives() throws Exception {
        EmulatedPhone phone = signedOut("legalDisclaimer: N");
        Twitter2.getStaticData().updateCheckEnabled = false;
        signIn(phone);
        EmulatedPhone.waitFor("the home list", EmulatedPhone::homeListArrived);
        Twitter2.getStaticData().updateCheckEnabled = true;
        phone.midlet().updating = true; // as a refresh of the home list starts
        phone.midlet().startUpdateSearch();
        Field found = Twitter2.class.getDeclaredField("updateChecked");
        found.setAccessible(true);
        EmulatedPhone.waitFor("the check", () -> {
            try {
                return found.getBoolean(phone.midlet());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        phone.midlet().parseDone(); // the list arrives
        assertTrue(phone.canvas().hasPopup());
    }

    @Test
    void noToTheOfferChangesNothing() throws Exception {
        EmulatedPhone phone = offered();
        int before = ApplicationManager.getApplicationManager().getInstallRequests().size();
        phone.key(RIGHT_SOFT);
        EmulatedPhone.waitFor("the offer to close", () -> !phone.canvas().hasPopup());
        phone.canvas().homePanel.activate(); // showing home asks again: the offer is made once a run
        Thread.sleep(500);
        assertFalse(phone.canvas().hasPopup());
        assertEquals(before, ApplicationManager.getApplicationManager().getInstallRequests().size());
    }

    @Test
    @Order(2) // before the tests that leave an earlier MIDlet's offer on its way to the shared canvas
    void theNewestVersionIsOfferedNoUpdate() throws Exception {
        EmulatedPhone phone = signedOut("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        signIn(phone);
        EmulatedPhone.waitFor("the home list", () -> phone.midlet().statusBar != null && !phone.canvas().homePanel.busy);
        Twitter2.showCanvas();
        Thread.sleep(1500);
        assertFalse(phone.midlet().canCheckUpdate);
        assertFalse(phone.canvas().hasPopup());
    }

    @Test
    @Order(1) // first: an earlier test's MIDlet still loading avatars would count into this session
    void reportsTheDataCountsAtStartAndOnEachTick() throws Exception {
        EmulatedPhone phone = signedOut("legalDisclaimer: N");
        EmulatedPhone.waitFor("the report", () -> phone.service.store().getReports().size() == 1);
        Map<String, String> report = phone.service.store().getReports().get(0);
        assertEquals("{IMEI=004999010640000, app=Twitter, appversion=1.0.0, model=StandInPhoneT240/R1A, mcc=001, mnc=01, "
                + "cmcc=001, cmnc=01, dataReceived=0, dataSent=0}", report.toString());
        // What was counted since goes in whole kilobytes; the rest is kept for the next report.
        TwitterSession api = Twitter2.getAPI();
        api.bytesSent = 3000;
        api.bytesReceived = 5000;
        api.poll();
        EmulatedPhone.waitFor("the next report", () -> phone.service.store().getReports().size() == 2);
        report = phone.service.store().getReports().get(1);
        assertEquals("2 4", report.get("dataSent") + " " + report.get("dataReceived"));
        EmulatedPhone.waitFor("the rest kept", () -> api.bytesSent == 952 && api.bytesReceived == 904);
    }

    @Test
    void aFileSharedBeforeSignInIsAttachedAfterIt() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        Files.write(new File(root, "shared.jpg").toPath(), new byte[1500]);
        EmulatedPhone phone = signedOut("legalDisclaimer: N", "MIDlet-Version: 1.0.1");
        Registry.getRegistry(null).invoke(new Invocation("file:///root1/shared.jpg"));
        EmulatedPhone.waitFor("the canvas", () -> phone.current() == phone.canvas());
        phone.settle();
        assertTrue(phone.canvasRunning(), "the canvas is shown and runs");
        assertEquals("file:///root1/shared.jpg", phone.midlet().contentUrl);
        assertTrue(GameLoopCanvas.getCurrentScreen() == phone.canvas().settingsPanel);

        // the name, the password, then down past the check box to the sign-in button
        phone.key(FIRE);
        phone.type("demo");
        phone.key(DOWN);
        phone.key(FIRE);
        phone.type("demo123");
        phone.key(DOWN);
        phone.key(DOWN);
        phone.key(FIRE);
        EmulatedPhone.waitFor("the composer", () -> GameLoopCanvas.getCurrentScreen() == phone.canvas().composer);
        phone.settle();
        assertTrue(phone.canvasRunning(), "the canvas is shown and runs");
        PostTest.send(phone);
        EmulatedPhone.waitFor("the photo", () -> phone.service.store().getMedia().size() == 1);
        Media photo = phone.service.store().getMedia().get(0);
        assertEquals("demo 1500", photo.owner + " " + photo.data.size());
    }
}
