package com.sonyericsson.twitter;

import unnamed.EventListener;

final class UpdateConfirmListener implements EventListener {

    private final Twitter twitter;

    UpdateConfirmListener(Twitter twitter) {
        this.twitter = twitter;
    }

    public void onDecision(boolean yes) {
        if (yes) {
            // Perform the update
            Twitter.getCanvas().showProgress();
            Twitter.getCanvas().repaint();
            
            Thread up = new Thread(Twitter.getUpdateInstaller(twitter));
            up.start();
        }
        else {
            // Revert back to previous screen if the user selected not to update
            Twitter.getCanvas().showPreviousScreen();
        }
    }
}
