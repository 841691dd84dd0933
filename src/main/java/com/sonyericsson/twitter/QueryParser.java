/*
 * Turns JSON text of saved searches into SavedSearch objects holding each one's name and query,
 * walking the text object by object with JsonScanner. parseAll returns a fresh list per call;
 * indexOfKey appends to the shared results and stores in position the end offset last reached,
 * which getResponseCode reports. close must run before indexOfKey, since only close creates
 * results. A NullPointerException mid-scan counts as cancellation.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

import unnamed.SavedSearch;

public final class QueryParser implements ResponseHandler
{
	private JsonScanner scan = null;
	private Vector results;
	private int position;
  private boolean cancelled = false;

	public QueryParser()
	{
    if(scan == null)
			scan = new JsonScanner();
	}

	public final Vector parseAll(String doc)
	{
    cancelled = false;
		System.out.println("Length: " + doc.length());
		scan.setJson(doc);
		Vector users = new Vector(10);
		int p = 0;
	
    try {
      // The do-while adds one SavedSearch from offset 0 before checking for any object end.
      do {
        System.gc();
        SavedSearch search = new SavedSearch();
        search.name = scan.getString(p, "name");
        
        search.query = scan.getString(p, "query");
        
        users.addElement(search);
        
      } while(-1 != (p = scan.findObjectEnd(p)));
    } catch(NullPointerException npe) {
      // Null pointer exception is OK, parsing is aborting
      System.out.println("We were cancelled");
      return users;
    }
		scan.setJson(null);
		return users;
	}

	public final String getResponseBody()
	{
		return "{";
	}	

	public final void close() 
	{
		cancelled = false;
		results = null;
		results = new Vector(20);
		position = -1;
	}

	public final int indexOfKey(String json) 
	{
		scan.setJson(json);
		int start = 0, end;

    try {
      position = -1;
      do {
        // With no object end after start, the array end is tried; if neither exists, scanning
        // stops and returns the count so far.
        if(-1 == (end = scan.findObjectEnd(start))) {
          // No more items found
          if(-1 == (end = scan.findArrayEnd(start))) {
            scan.setJson(null);
            return results.size();			
          } else {
            position = end;
          }
        } else {
          position = end;
        }
        
        System.gc();
        
        SavedSearch search = new SavedSearch();
        search.name = scan.getString(start, "name");
        search.query = scan.getString(start, "query");
        
        results.addElement(search);
      } while(-1 != (start = scan.findObjectEnd(start)));      
    } catch(NullPointerException npe) {
      return -1; // Someone cancelled us
    }
		scan.setJson(null);
		return results.size();
	}

	public final int getResponseCode()
	{
		return position;
	}

	public final boolean isFinished() 
	{
		return false;
	}
}
