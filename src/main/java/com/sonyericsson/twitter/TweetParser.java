/*
 * Turns JSON text into Tweet objects: close() resets state and allocates the list, indexOfKey
 * parses the text and appends tweets, and takeTweets hands the list to the caller. getResponseCode
 * and isFinished expose the shared cursor and done flag, and finish discards everything.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

public final class TweetParser implements ResponseHandler
{
  private JsonScanner parser = null;
  private Vector tweets;
  /**
   * Last end offset found by the scanner; -1 after close or when no end was found.
   */
  private int cursor = 0;
  private boolean done = false;

  public TweetParser()
  {
    if (parser == null)
    {
      parser = new JsonScanner();
    }
  }

  public final void finish()
  {
    done = true;
    tweets = null;
    parser.setJson(null);
  }

  public final String getResponseBody()
  {
    return "{";
  }

  /**
   * Must run before indexOfKey, which appends to this vector.
   */
  public final void close()
  {
    done = false;
    tweets = null;
    tweets = new Vector(20);
    cursor = -1;
  }

  /**
   * The argument is the JSON text itself and is released after parsing.
   */
  public final int indexOfKey(String key)
  {
    parser.setJson(key);

    key = null;
    int index = 0;

    try
    {
		int end = 0;
	  
		cursor = -1;

	    do
	    {
	      // locate the end of the current object, or of the enclosing array
	      if (-1 != (end = parser.findObjectEnd(index)))
	      {
	        cursor = end;
	      }
	      else
	      {
	        if (-1 != (end = parser.findArrayEnd(index)))
	        {
	          cursor = end;
	        }
	        else break;
	      }
	      
	      System.gc();
	
	      // parse tweet node
	      Tweet tweet = new Tweet();
	      tweet.read = false;
	      tweet.id = parser.getRaw(index, "id");
	      tweet.source = "";
	      tweet.screenName = parser.getString(index, "from_user");
	      tweet.userName = tweet.screenName; 
	

	      tweet.text = parser.getString(index, "text");
	      tweet.avatarUrl = parser.getString(index, "profile_image_url");
	      tweet.createdAt = parser.getString(index, "created_at");
	      tweets.addElement(tweet);

	    } while (-1 != (index = parser.findObjectEnd(index)));
    }
    catch (NullPointerException npe)
    {
      // Also reached when tweets is null; tweets parsed before the exception stay in the vector.
      return -1;
    }

    // release the input
    parser.setJson(null);
    return tweets.size();
  }

  public final Vector takeTweets()
  {
    // Ownership passes to the caller, so a second call returns an empty vector.
    Vector returnValue = tweets;
    tweets = null;

    if (returnValue == null)
    {
      returnValue = new Vector();
    }
    return returnValue;
  }

  public final int getResponseCode()
  {
    return cursor;
  }

  public final boolean isFinished()
  {
    return done;
  }
}
