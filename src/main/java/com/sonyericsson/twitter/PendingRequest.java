/*
 * Plain holder that pairs a TweetCell request with its timestamp and retry count; all fields are
 * public and can be changed.
 */
package com.sonyericsson.twitter;

import unnamed.TweetCell;

final class PendingRequest
{
    public TweetCell request;
    public long timestamp;
    public int retries;

    public PendingRequest(TweetCell request, long timestamp, int retries)
    {
        this.request = request;
        this.timestamp = timestamp;
        this.retries = retries;
    }
}
