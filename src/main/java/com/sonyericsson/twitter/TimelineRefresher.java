/*
 * Runs the main update check on a fresh SyncTask and stores its result on the Twitter instance. It
 * mirrors TimelineLoader, which runs the HS check. The prompt appears here only if the HS check
 * has already finished.
 */
package com.sonyericsson.twitter;

final class TimelineRefresher implements Runnable {

    private final Twitter twitter;

    TimelineRefresher(Twitter twitter) {
        this.twitter = twitter;
    }

    public void run() {
        Twitter.setMainUpdater(twitter, new SyncTask());
        
        // This check passes true, while the HS check passes false.
        Twitter.setMainCheckResult(twitter, Twitter.getMainUpdater(twitter).checkForUpdate(twitter, true));
        
        // Ask the user whether to update, when either check found one
        if (Twitter.isHsCheckDone(twitter)) {
            if (Twitter.isMainUpdateAvailable(twitter) || Twitter.isHsUpdateAvailable(twitter)) {
                if (Twitter.autoRefresh) {
                    // Auto refresh must be on, and the canvas must be in state 0 and not busy,
                    // before the prompt is shown.
                    if (Twitter.getCanvas().getState() == 0 && !Twitter.getCanvas().isBusy()) {
                        Twitter.setUpdatePromptShown(twitter, true);
                        Twitter.getCanvas().showConfirm(ResourceKeys.UPDATE_PROMPT, Twitter.getUpdateListener(twitter));
                    }
                }
            }
        }
        
        // The main done flag is set only after the prompt decision.
        Twitter.setMainCheckDone(twitter, true);
    }
}
