package com.sonyericsson.twitter;

import java.util.Timer;

import unnamed.Logger;

/**
 * Runs a RefreshTask on its own timer every period. A period of 100 minutes means automatic
 * refresh is off, so nothing is scheduled then.
 */
final class PeriodicRefresher
{
    private static final Logger log = Logger.getLogger(PeriodicRefresher.class);

    private Timer timer;

    PeriodicRefresher(long period)
    {
        setPeriod(period);
    }

    /**
     * Cancels the running schedule and starts a new one with this period in milliseconds; the
     * first refresh comes one period from now.
     */
    final synchronized void setPeriod(long period)
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (period > 0 && period != 100 * 60000L)
        {
            timer = new Timer();
            timer.schedule(new RefreshTask(), period, period);
        }
    }

    static Logger getLogger()
    {
        return log;
    }
}
