/*
 * Reports data usage on its own thread, then resets the owner's byte counters. When a dataURL is
 * configured, it opens a GET whose query carries the IMEI, app version, platform, network codes
 * and the received and sent totals in kilobytes. Only the status code is read, and the connection
 * is closed in a finally block.
 */
package com.sonyericsson.twitter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class UsageReporter implements Runnable {

    private final ApiClient owner;

    UsageReporter(ApiClient owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            String dataUrl = Twitter.instance.getConfigValue("dataURL");
            if (dataUrl != null) {
                // Only the text after the first space is sent. With no space, indexOf returns -1,
                // so the whole string is used. A null property throws, and the catch below skips
                // the reset.
                final String imei = System.getProperty("com.sonyericsson.imei");
                
                // Integer division rounds down, so 5000 bytes are reported as 4.
                HttpConnection connection = (HttpConnection) Connector.open(dataUrl
                        + "?IMEI=" + imei.substring(imei.indexOf(" ") + 1)
                        + "&app=Twitter&appversion="
                        + Twitter.instance.getAppProperty("MIDlet-Version")
                        + "&model=" + System.getProperty("microedition.platform")
                        + "&mcc=" + System.getProperty("com.sonyericsson.net.mcc")
                        + "&mnc=" + System.getProperty("com.sonyericsson.net.mnc")
                        + "&cmcc=" + System.getProperty("com.sonyericsson.net.cmcc")
                        + "&cmnc=" + System.getProperty("com.sonyericsson.net.cmnc")
                        + "&dataReceived=" + Long.toString(ApiClient.getDataReceived(owner) / 1024L)
                        + "&dataSent=" + Long.toString(ApiClient.getDataSent(owner) / 1024L));
                
                try {
                    int statusCode = connection.getResponseCode();
                    System.out.println(statusCode + " - " + ApiClient.getDataReceived(owner)
                            + " - " + ApiClient.getDataSent(owner));
                } finally {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // The counters reset even when no dataURL is set. Any exception above skips the reset
            // and onDataReported.
            ApiClient.setDataReceived(owner, 0L);
            ApiClient.setDataSent(owner, 0L);
            ApiClient.onDataReported(owner);
        }
        catch (Exception e) {
            System.out.println("Data transmission failed");
        }
    }
}
