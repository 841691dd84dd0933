/*
 * After a 100 ms pause, if the update check succeeded, installs the main application from the
 * update checker's redirect URL. It then restores the current canvas panel and unlocks input,
 * whether the install ran, failed or was skipped.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.ApplicationManager;

/**
 * Installs the updated main application
 */
final class MainUpdater implements Runnable {

    private final Twitter2 midlet;

    MainUpdater(Twitter2 midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (midlet.canCheckUpdate) {
            try {
                String main;

                if ((main = midlet.statusBar.getRedirectUrl()) != null) {

                    System.out.println("UPDATING MAIN");

                    // The second URL is the first with its last character replaced by "r", e.g.
                    // "Twitter.jad" gives "Twitter.jar".
                    ApplicationManager.getApplicationManager().installApplication(
                            main,
                            main.substring(0, main.length() - 1) + "r",
                            true);

                } else {
                    throw new Exception("No URL for Main update");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Twitter2.getCanvas().restoreCurrentPanel();
        Twitter2.getCanvas().unlockInput();
    }
}
