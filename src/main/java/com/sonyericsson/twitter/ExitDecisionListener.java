/*
 * Handles the answer to a MenuScreen confirm dialog: a yes calls onConfirmed, and either answer
 * then dismisses the screen.
 */
package com.sonyericsson.twitter;

import unnamed.EventListener;

final class ExitDecisionListener implements EventListener {

    private final MenuScreen target;

    ExitDecisionListener(MenuScreen target) {
        this.target = target;
    }

    public void onDecision(boolean yes) {
        if (yes) {
            target.onConfirmed();
        }
        target.dismiss();
    }
}
