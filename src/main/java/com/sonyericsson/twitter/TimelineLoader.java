/*
 * Runs the HS update check on a fresh SyncTask and stores its result on the Twitter instance. It
 * mirrors TimelineRefresher, which runs the main check. The prompt appears here only if the main
 * check has already finished.
 */
package com.sonyericsson.twitter;

final class TimelineLoader implements Runnable {

    private final Twitter twitter;

    TimelineLoader(Twitter twitter) {
        this.twitter = twitter;
    }

    public void run() {
        Twitter.setHsUpdater(twitter, new SyncTask());
        
        // The false argument is the only difference from the main check, which passes true.
        Twitter.setHsCheckResult(twitter, Twitter.getHsUpdater(twitter).checkForUpdate(twitter, false));
        
        // Ask the user whether to update, when either check found one
        if (Twitter.isMainCheckDone(twitter)) {
            if (Twitter.isHsUpdateAvailable(twitter) || Twitter.isMainUpdateAvailable(twitter)) {
                if (Twitter.autoRefresh) {
                    // The prompt is shown only when the canvas is in state 0 and not busy.
                    if (Twitter.getCanvas().getState() == 0 && !Twitter.getCanvas().isBusy()) {
                        Twitter.setUpdatePromptShown(twitter, true);
                        Twitter.getCanvas().showConfirm(ResourceKeys.UPDATE_PROMPT, Twitter.getUpdateListener(twitter));
                    }
                }
            }
        }
        
        // The HS done flag is set only after the prompt decision.
        Twitter.setHsCheckDone(twitter, true);
    }
}
