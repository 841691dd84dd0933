/*
 * Startup sequence run once: reads the stored roaming properties, loads settings, then builds the
 * refresher and both parsers from those settings. It then sets up the canvas and API, registers as
 * a content handler and keeps any invoking URL. It picks the first screen and the matching idle
 * state, and finally starts image loading.
 */
package com.sonyericsson.twitter;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

/**
 * Bootup task
 */
final class StartupTask implements Runnable {
        
        private final Twitter2 midlet;
        
        StartupTask(Twitter2 midlet) {
            this.midlet = midlet;
        }

        public final void run() {
            final String nationalRoam = midlet.getStoredAppProperty("NationalRoaming");

            // Only a case-insensitive "Y" sets mode 1; a missing or other value gives mode 0.
            if (nationalRoam != null && nationalRoam.equalsIgnoreCase("Y")) {
                Twitter2.setRoamingMode(midlet,
                        1);
            } else {
                Twitter2.setRoamingMode(midlet,
                        0);
            }

            final String disclaimer = midlet.getStoredAppProperty(
                    "RoamingWarnings");
            // Only an explicit "N" turns the roaming check off; a missing property leaves it as
            // is.
            if (disclaimer != null && disclaimer.equalsIgnoreCase("N")) {
                Twitter2.disableRoamingCheck(midlet, false);
            }

            // Must come before the refresher is built, because refreshMinutes is read from the
            // loaded settings.
            Twitter2.loadSettings();

            // Minutes become milliseconds, e.g. 5 minutes gives 300000.
            Twitter2.setRefreshScheduler(midlet,
                    new PeriodicRefresher(Twitter2.getStaticData().refreshMinutes * 60000));

            Twitter2.setXmlParser(midlet,
                    new StatusListParser());

            midlet.jsonParser = new TweetResultsParser();

            Twitter2.initCanvasAndApi();

            // register as content handler server and read the invocation that started us
            try {
                midlet.contentHandler = Registry.getServer(midlet.
                        getClass().getName());

                midlet.contentHandler.setListener(midlet);

                // With false this does not wait, and it returns null when no invocation is
                // pending.
                Invocation invoc = midlet.contentHandler.getRequest(false);
                if (invoc != null) {
                    System.out.println("has direct invocation");
                    midlet.contentUrl = invoc.getURL();
                } else {
                    System.out.println("no direct invocation");
                }
            } catch (ContentHandlerException che) {
                System.out.println("Error: content handler server");
            }

            final boolean hasPhoneNumber;

            final String disclaim = midlet.getStoredAppProperty("legalDisclaimer");
            // True unless the property is explicitly "N", so a missing property also leads to the
            // disclaimer.
            hasPhoneNumber = disclaim == null || !disclaim.equalsIgnoreCase("N");

            String curRat;

            // various paths to idle
            if ((curRat = System.getProperty("com.sonyericsson.net.rat")) == null) {
                Twitter2.getCanvas().showOffline();
                Twitter2.getInstance().idleitem.setState(3);
            } else if (Twitter2.getStaticData().defaultsLoaded
                    && hasPhoneNumber) {
                Twitter2.getCanvas().showDisclaimer();
                Twitter2.getInstance().idleitem.setState(5);
            } else if (midlet.checkRoaming()) {
                Twitter2.getCanvas().showRoamingNotice();
                Twitter2.getInstance().idleitem.setState(4);
            } else if (!Twitter2.getAPI().hasCredentials()) {
                Twitter2.getCanvas().showLogin();
                Twitter2.getInstance().idleitem.setState(1);
            } else {
                Twitter2.getCanvas().afterSignIn();
                Twitter2.getInstance().idleitem.setState(2);
            }

            // Started last, once the first screen is chosen.
            new Thread(midlet.imageLoadTask).start();
        }
    }
