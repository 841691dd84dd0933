/*
 * Installs the updates that the checks found, after a 100 ms pause. The HS update goes first, then
 * the main one, each through the platform ApplicationManager using the download URL of its
 * SyncTask. Each install sits in its own try block, so a missing URL or a failed install for HS
 * does not stop the main install. Whatever happens, the canvas then returns to the previous screen
 * and finishes the update.
 */
package com.sonyericsson.twitter;

import com.sonyericsson.ams.ApplicationManager;

/**
 * Runnable instance for installing downloaded updates.
 */
final class UpdateInstaller implements Runnable {

    /** This Twitter instance */
    private final Twitter owner;

    /**
     * Creates a new installer
     */
    UpdateInstaller(Twitter owner) {
        this.owner = owner;
    }

    /**
     * Waits 100 ms before installing updates.
     */
    public void run() {
        // Wait before installing
        try {
            // An interrupted sleep is only logged, and installation goes on.
            Thread.sleep(100);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // Install the HS update
        if (Twitter.isHsUpdateAvailable(owner)) {
            try {
                final String url = Twitter.getHsUpdater(owner).getDownloadUrl();
                
                if (url != null) {
                    System.out.println("UPDATING HS");
                    // Twitter is prepared for the HS update just before its install starts.
                    Twitter.prepareHsUpdate();
                    ApplicationManager.getApplicationManager().installApplication(
                            url, url.substring(0, url.length() - 1) + "r", true);
                }
                else {
                    throw new Exception("No URL for HS update");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Install the main update
        if (Twitter.isMainUpdateAvailable(owner)) {
            try {
                final String url = Twitter.getMainUpdater(owner).getDownloadUrl();
                
                if (url != null) {
                    System.out.println("UPDATING MAIN");
                    ApplicationManager.getApplicationManager().installApplication(
                            url, url.substring(0, url.length() - 1) + "r", true);
                }
                else {
                    throw new Exception("No URL for Main update");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This step runs even when both installs failed or neither update was available.
        Twitter.getCanvas().showPreviousScreen();
        Twitter.getCanvas().finishUpdate();
    }
}
