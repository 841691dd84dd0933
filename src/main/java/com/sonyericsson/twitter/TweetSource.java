package com.sonyericsson.twitter;

/**
 * Represents a specific feed of tweets.
 */
public interface TweetSource
{
    /**
     * Update this feed with new data.
     */
    void refresh();

    /**
     * Looks up an index in the feed for the given value.
     *
     * @param viewableTime
     *            The value to look up.
     *
     * @return The index found for the value.
     */
    int lookupIndex(final String viewableTime);

    /**
     * Returns the number of tweets in this feed.
     *
     * @return The number of tweets in this feed.
     */
    int getCount();

    /**
     * Returns whether loading this feed was cancelled.
     *
     * @return Whether the load was cancelled.
     */
    boolean isCancelled();

    /**
     * Gets the name of the feed.
     *
     * @return The name of the feed.
     */
    String getName();
}
