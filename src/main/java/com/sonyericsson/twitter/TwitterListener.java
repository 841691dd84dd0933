package com.sonyericsson.twitter;

/**
 * Any object that relies on callbacks for asynchronous operations should
 * implement this interface.
 */
public interface TwitterListener {

    /**
     * Call-back method that allows applications to continue processing given
     * events that are triggered within the Twitter API Library.
     * 
     * @param eventId
     *            ID of the request the event belongs to
     * @param response
     *            associated response data
     */
    public void twitterEvent( int eventId, String response );
}
