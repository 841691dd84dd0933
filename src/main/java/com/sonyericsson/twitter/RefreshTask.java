package com.sonyericsson.twitter;

import java.util.TimerTask;

/**
 * A timer task that refreshes tweet feeds.
 */
final class RefreshTask extends TimerTask
{
    /**
     * Create a refresh task.
     */
    RefreshTask()
    {
        // Ignored
    }

    /**
     * Triggers Twitter2's refresh routine.
     */
    @Override
    public final void run()
    {
        // Runs on the Timer's thread each time the task fires.
        PeriodicRefresher.getLogger().logDebug("Refreshing tweets");
        Twitter2.refresh();
    }

}
