package com.sonyericsson.twitter;

/**
 * Queries server for update properties
 */
final class UpdateCheckTask implements Runnable {
    
    private final Twitter2 midlet;

    UpdateCheckTask(final Twitter2 midlet) {
        this.midlet = midlet;
    }



    /**
     *  Queries server for OTA properties
     */
    public final void run() {
        midlet.statusBar = new UpdateChecker();

        final String versionURL = midlet.getStoredAppProperty("UpdatePath");

        // MainUpdater reads this flag before installing.
        midlet.canCheckUpdate = midlet.statusBar.checkForUpdate(
            midlet, versionURL);

        // The button is offered only when updates are enabled, the count is zero and no refresh is
        // running; else the refreshed list offers it (updateCheck), as its arrival clears any popup.
        if (midlet.canCheckUpdate
                && Twitter2.getStaticData().updateCheckEnabled
                && Twitter2.getCanvas().getTabIndex() == 0
                && !midlet.updating) {
            // set the 'choose now' mark to true
            Twitter2.markUpdateRequested(midlet, true);
            // updateListener receives the answer to this button.
            Twitter2.getCanvas().showChoice(95, midlet.updateListener);
        }

        // update check has finished
        Twitter2.markUpdateChecked(midlet, true);
    }
}
