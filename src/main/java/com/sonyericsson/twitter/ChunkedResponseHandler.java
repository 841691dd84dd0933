/*
 * Parses user-list XML into Tweet objects in bounded batches. refresh must run first: it creates
 * the users vector, sized for 20 or 100 entries by the large-page flag, and resets position.
 * lookupIndex then reads complete user elements and returns -2 once a batch is full, and getTweets
 * hands over the vector and drops its own reference. handleChunk records the paging cursors
 * separately, and cancel clears the list so later lookups return -1.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

public final class ChunkedResponseHandler implements TweetSource {
	private XmlParser scanner = null;
	private Vector users = null;
	private int position = 0, skipCount;
	private boolean cancelled = false, largePage = false;
	private String previousCursor, nextCursor;
	
	public ChunkedResponseHandler() {
		scanner = new XmlParser();
	}
	
	public final void setEnabled(boolean large) {
		this.largePage = large;
	}
	public final boolean isChunked() {
		return largePage;
	}
	
	public final void handleChunk(String xml) {
		try {
			int i = xml.indexOf("<next_cursor>");
			// 13 and 17 are the lengths of the opening tags. A missing closing tag makes substring
			// throw, which is printed and leaves the old cursor in place.
			nextCursor = xml.substring(i+13, xml.indexOf("</next_cursor>", i));
			i = xml.indexOf("<previous_cursor>");
			previousCursor = xml.substring(i+17, xml.indexOf("</previous_cursor>", i));
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public final String getNextCursor() { return nextCursor; }
	public final String getPrevCursor() { return previousCursor; }

	public final void cancel() {
		cancelled = true;
		users = null;
		scanner.setDocument(null);
	}

	public final String getName() {
		return "<?xml";
	}

	public final void refresh() {
		cancelled = false;
		users = null;
		users = new Vector(largePage ? 100 : 20);
		position = -1;
		skipCount = 0;
	}

	public final int lookupIndex(String xml) {
		scanner.setDocument(xml);
		int start = 0;
		try {
			position = -1;
			// The batch is checked for fullness before parsing: 20 entries when not large, or 100
			// entries.
			if (!largePage && users.size() == 20 || users.size() == 100) return -2;
			while ((start = scanner.findStartTag(start, "user"))!=-1) {
				int end = scanner.findEndTag(start, "user");
				if (end == -1) {
					//user element not complete yet
					scanner.setDocument(null); return users.size();
				}
				position = end;
				
				// skipCount is reset to 0 by refresh, so this skip only applies if it is set
				// negative.
				if (!largePage && skipCount < 0) { skipCount++; Thread.yield(); continue; }
				
				Tweet t = new Tweet();
				scanner.getElementText(start, "id");
				t.screenName = scanner.getElementText(start, "screen_name");
				t.name = scanner.getElementText(start, "name");
				t.text = scanner.getElementText(start, "text");
				t.location = scanner.getElementText(start, "location");
				t.profileImageUrl = scanner.getElementText(start, "profile_image_url");
				users.addElement(t);
				
				if (!largePage && users.size() == 20 || users.size() == 100) return -2;	//more data waiting to be parsed
			}
		} catch (NullPointerException npe) {
			// users is null before refresh or after cancel, so size() throws and -1 reports no
			// data.
			return -1;
		}
		scanner.setDocument(null);
		return users.size();
	}

	public final Vector getTweets() {
		Vector v = users;
		users = null;
		if (v==null) return new Vector();
		else return v;
	}

	public final int getCount() {
		return position;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
