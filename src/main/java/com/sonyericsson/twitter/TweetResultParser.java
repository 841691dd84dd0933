package com.sonyericsson.twitter;

import java.util.Vector;

/**
 * Turns JSON text fragments into Tweet objects, kept across calls until takeResults() is called.
 */
public final class TweetResultParser implements Request
{
    private JsonResponse reader;
    private Vector      results = null;
    private int         cursor  = 0;
    private boolean     done    = false;

    public TweetResultParser()
    {
    	reader    = new JsonResponse();
    }

    public final void finish()
    {
    	done    = true;
    	results = null;
    	reader.setText(null);
    }
    
    public final String getLabel()
    {
        return "{";
    }

    /**
     * This prepares a fresh parse: it clears the finished flag, starts a new result list and sets
     * no consumed position.
     */
    public final void close()
    {
        done    = false;
    	results = null;
    	results = new Vector(20);
    	cursor  = -1;
    }

    /**
     * Returns the number of tweets collected so far, or -1 if the fragment could not be read.
     * getCount() after this is the position of the last object or array end found, or -1 if there
     * was none, in which case the caller keeps the whole fragment.
     */
    public final int indexOfKey(String fragment)
    {   
		reader.setText(fragment);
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
        			tempResult = reader.findArrayEnd (idarray);
        			if (-1 == tempResult)
        			{
        				reader.setText(null);
        				return (results.size ());
        			}
        		}
        		cursor = tempResult;

    	        Tweet tweet = new Tweet ();
    	        tweet.id          = reader.getValue (idarray, "id");
    	        tweet.suffix      = "";
    	        tweet.screenName  = reader.getString (idarray, "from_user");
    	        tweet.userName    = tweet.screenName;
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
        	// finish() or takeResults() when close() has not been called again.
        	return -1;
        }
		reader.setText(null);
        return (results.size ());
    }

    /**
     * Hands over the list and drops it from the parser. It never returns null.
     */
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

    public final boolean isReady()
    {
        return done;
    }
}
