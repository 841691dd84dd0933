package com.sonyericsson.twitter;

import java.util.TimerTask;

/**
 * This class runs the scheduled action of the {@link ApiClient}.
 */

final class ScheduledTask extends TimerTask {

    /**
     * The Twitter client
     */
    private final ApiClient owner;

    /**
     * Creates a new task
     */
    ScheduledTask(ApiClient owner) {
        this.owner = owner;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        ApiClient.onTimer(owner);
    }
}
