/*
 * Sends one HTTP GET that describes the device and captures the server's redirect Location for the
 * caller. resolveRedirect starts run on a new thread, then polls the volatile finished flag every
 * 250 ms. run builds the query from platform system properties and the MIDlet version, stores a
 * 302 Location and sets finished when it is done. If polling gives up first, abort closes the
 * shared connection so that a worker blocked on it can end.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class RedirectResolver implements Runnable
{
    private MIDlet midlet = null;
    private String baseUrl;
    private volatile boolean finished = true;
    private String redirectLocation = null;
    private HttpConnection connection = null;
    private boolean timedOut = false;

    /**
     * Blocks the caller for roughly 20 seconds at most, and returns true only when a Location was
     * captured and no timeout occurred.
     */
    public final boolean resolveRedirect(MIDlet midlet, String baseUrl)
    {
        this.timedOut = false;
        this.midlet = midlet;
        this.baseUrl = baseUrl;
        this.redirectLocation = null;
        this.connection = null;
        new Thread(this).start();
        this.finished = false;
        int i = 0;
        while (!this.finished)
        {
            try
            {
                Thread.sleep(250L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            i++;
            // 80 polls of 250 ms give a 20-second limit; timedOut is set before abort, so a
            // Location that arrives late is still rejected.
            if (i == 80 && !this.finished)
            {
                this.finished = true;
                this.timedOut = true;
                abort();
            }
        }
        if ((this.redirectLocation == null) || (this.timedOut))
            return false;
        return true;
    }

    public final String getLocation()
    {
        return this.redirectLocation;
    }

    public final void run()
    {
        try
        {
            String platform = System.getProperty("microedition.platform");
            int index;
            // Replaces the spaces one at a time, so "A B C" becomes "A%20B%20C" and the value fits
            // in the query string.
            while ((index = platform.indexOf(" ")) != -1)
                platform = platform.substring(0, index) + "%20" + platform.substring(index + 1);
            String cmcc = System.getProperty("com.sonyericsson.net.cmcc");
            // Each missing network property is sent as "0" rather than as the text null.
            if (cmcc == null)
                cmcc = "0";
            String cmnc = System.getProperty("com.sonyericsson.net.cmnc");
            if (cmnc == null)
                cmnc = "0";
            String mcc = System.getProperty("com.sonyericsson.net.mcc");
            if (mcc == null)
                mcc = "0";
            String mnc = System.getProperty("com.sonyericsson.net.mnc");
            if (mnc == null)
                mnc = "0";
            String screenSize;
            // Models containing Aino, or containing U10 but not U100, report WQVGA; every other
            // model reports QVGA.
            if ((platform.indexOf("Aino") != -1) || ((platform.indexOf("U10") != -1) && (platform.indexOf("U100") == -1)))
                screenSize = "WQVGA";
            else
                screenSize = "QVGA";
            String url = this.baseUrl + "?model=" + platform + "&revision=" + this.midlet.getAppProperty("MIDlet-Version") + "&screensize=" + screenSize + "&type=" + "TwitterWidget" + "&mcc=" + mcc + "&mnc=" + mnc + "&cmcc=" + cmcc + "&cmnc=" + cmnc;
            try
            {
                HttpConnection opened = (HttpConnection)Connector.open(url);
                opened.setRequestMethod("GET");
                this.connection = opened;
                // Skips the request if the polling loop has already timed out.
                if ((this.connection != null) && (!this.finished))
                {
                    int responseCode = this.connection.getResponseCode();
                    System.out.println(responseCode);
                    // Only HTTP 302 yields a location; 200 and every other code leave
                    // redirectLocation null.
                    if ((responseCode != HttpConnection.HTTP_OK) && (responseCode == HttpConnection.HTTP_MOVED_TEMP))
                    {
                        this.redirectLocation = this.connection.getHeaderField("location");
                        System.out.println(this.redirectLocation);
                    }
                }
            }
            catch (Exception e)
            {
                // Failures whose message is "Connection closed" are not printed.
                if (!e.getMessage().equalsIgnoreCase("Connection closed"))
                    e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (this.connection != null)
                    {
                        ((Connection)this.connection).close();
                        this.connection = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set last, after cleanup, so the polling loop sees completion only once the connection
        // has been released.
        this.finished = true;
    }

    /**
     * Runs on the caller's thread; closing the shared connection lets a worker blocked on it stop,
     * and run's finally block clears the field.
     */
    public final void abort()
    {
        System.out.println("Update timed out");
        try
        {
            if (this.connection != null)
            {
                ((Connection)this.connection).close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final boolean isBusy()
    {
        if (this.finished)
            return false;
        return true;
    }
}
