/*
 * Turns a JSON fragment of search results into Tweet objects gathered in a Vector. refresh()
 * starts a new list, lookupIndex() parses one fragment into it, and takeResults() hands the list
 * over and drops it. Until refresh() is called again, lookupIndex() finds no list and returns -1.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

public final class TweetResultsParser implements TweetSource
{
    private JsonDocument reader;
    private Vector      results = null;
    /**
     * Last position the reader returned while scanning. It is -1 after refresh() and at the start
     * of each lookupIndex() call, and getCount() reads it back.
     */
    private int         cursor  = 0;
    private boolean     cancelled = false;

    public TweetResultsParser()
    {
    	reader    = new JsonDocument();
    }

    public final void cancel()
    {
    	cancelled = true;
    	results = null;
    	reader.setJson(null);
    }
    
    public final String getName()
    {
        return "{";
    }

    /**
     * This prepares a fresh parse: it clears the cancelled flag, starts a new result list and sets
     * no consumed position.
     */
    public final void refresh()
    {
        cancelled = false;
    	results = null;
    	results = new Vector(20);
    	cursor  = -1;
    }

    /**
     * Each pass reads the id, from_user, text, profile_image_url and created_at fields at idarray
     * into a new Tweet, then moves idarray to the next object. The result is the list size, so it
     * also counts tweets kept from earlier fragments.
     */
    public final int lookupIndex(String fragment)
    {   
		reader.setJson(fragment);
        try
        {
        	int idarray = 0;
        	int tempResult = 0;
			cursor = -1;
        	do
        	{
        		tempResult = reader.findNextObject (idarray);
        		if (-1 == tempResult)
        		{
        			// With no further object, the end of the array still counts as a position.
        			// Only when neither is found does the call stop with the current count.
        			tempResult = reader.findNextArrayEnd (idarray);
        			if (-1 == tempResult)
        			{
        				reader.setJson(null);
        				return (results.size ());
        			}
        		}
        		cursor = tempResult;

    	        Tweet tweet = new Tweet ();
    	        tweet.id          = reader.getRawValue (idarray, "id");
    	        // location is blank and name repeats screenName because only from_user is read.
    	        tweet.location    = "";
    	        tweet.screenName  = reader.getString (idarray, "from_user");
    	        tweet.name        = tweet.screenName;
		        tweet.text        = reader.getString (idarray, "text");
		        tweet.profileImageUrl = reader.getString (idarray, "profile_image_url");
		        tweet.createdAt   = reader.getString (idarray, "created_at");
		        results.addElement (tweet);
        	}
        	while (-1 != (idarray = reader.findNextObject (idarray)));
        }
        catch (final NullPointerException ex)
        {
        	// A NullPointerException here also covers results being null, which happens after
        	// cancel() or takeResults() when refresh() has not been called again.
        	return -1;
        }
		reader.setJson(null);
        return (results.size ());
    }

    public final Vector takeResults()
    {
        Vector ret = results;
        results = null;
        if (ret == null)
        {
            ret = new Vector();
        }
        return ret;
    }

    public final int getCount()
    {
        return cursor;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }
}
