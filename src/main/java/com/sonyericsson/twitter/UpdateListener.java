package com.sonyericsson.twitter;

import unnamed.ActionListener;

/**
 * Reacts to the answer on the update offer
 */
final class UpdateListener implements ActionListener {

    private final Twitter2 midlet;

    UpdateListener(final Twitter2 midlet) {
        this.midlet = midlet;
    }

    /**
     * @param succeded true if the update was accepted
     */
    public final void actionPerformed(final boolean succeded) {

        // The updating state is shown and repainted first, then the install runs on its own
        // thread.
        if (succeded) {
            Twitter2.getCanvas().lockInput();

            Twitter2.getCanvas().repaint();

            new Thread(midlet.backgroundTask).start();
        } else {
            // A declined offer only removes the button.
            Twitter2.getCanvas().restoreCurrentPanel();
        }
    }
}
