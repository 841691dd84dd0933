/*
 * Starts its own thread from the constructor, and that thread installs the given vector of request
 * ids as Twitter's static pending list, processes the list and then clears Twitter's static busy
 * flag.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

final class RmsLoader implements Runnable {

    public RmsLoader(Twitter twitter, int limitInKb, Vector ids) {
        this.twitter = twitter;
        
        System.out.println("Twitter reading from RMS");
        pendingRequests = ids;
        Thread rmsLoader = new Thread(this);
        rmsLoader.start();
    }

    /**
     * This is the Twitter instance
     */
    private final Twitter twitter;
    
    public void run() {
        Twitter.pendingRequests = pendingRequests;
        
        // Handle the loaded requests
        Twitter.processPendingRequests();
        
        Twitter.busy = false;
    }
    
    private Vector pendingRequests = null;
}
