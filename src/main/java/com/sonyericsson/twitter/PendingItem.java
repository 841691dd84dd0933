/*
 * Plain mutable holder pairing a tweet item with a timestamp and retry count.
 */
package com.sonyericsson.twitter;

import unnamed.TweetItem2;

final class PendingItem {
    public TweetItem2 payload;
    public long timestamp;
    public int retries;
    
    public PendingItem( TweetItem2 content, long time, int retryCount ) {
        payload = content;
        timestamp = time;
        retries = retryCount;
    }
}
