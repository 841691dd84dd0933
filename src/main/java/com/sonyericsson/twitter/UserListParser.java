package com.sonyericsson.twitter;

import java.util.Vector;

public final class UserListParser implements Request {
	private XmlParser scanner = null;
	private Vector users = null;
	private int position = 0, skipCount;
	private boolean finished = false, largePage = false;
	private String previousCursor, nextCursor;
	
	public UserListParser() {
		scanner = new XmlParser();
	}
	
	public final void setLargePage(boolean large) {
		this.largePage = true;
	}
	public final boolean isLargePage() {
		return largePage;
	}
	
	public final void parseCursors(String xml) {
		try {
			int i = xml.indexOf("<next_cursor>");
			// The offsets 13 and 17 are the lengths of the opening tags, so each cursor is the
			// text between its tags.
			nextCursor = xml.substring(i+13, xml.indexOf("</next_cursor>", i));
			i = xml.indexOf("<previous_cursor>");
			previousCursor = xml.substring(i+17, xml.indexOf("</previous_cursor>", i));
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public final String getNextCursor() { return nextCursor; }
	public final String getPreviousCursor() { return previousCursor; }

	public final void finish() {
		finished = true;
		users = null;
		scanner.setXml(null);
	}

	public final String getLabel() {
		return "<?xml";
	}

	public final void close() {
		finished = false;
		users = null;
		users = new Vector(largePage ? 100 : 20);
		position = -1;
		skipCount = 0;
	}

	public final int indexOfKey(String xml) {
		scanner.setXml(xml);
		int start = 0;
		try {
			position = -1;
			// No more users are taken once the page already holds 20, or 100 in any mode. -2 tells
			// the caller that more data is waiting.
			if (!largePage && users.size() == 20 || users.size() == 100) return -2;
			while ((start = scanner.findOpenTagEnd(start, "user"))!=-1) {
				int end = scanner.findCloseTagEnd(start, "user");
				if (end == -1) {
					//user element not complete yet
					scanner.setXml(null); return users.size();
				}
				position = end;
				
				// skipCount is reset to 0 by close, so this skip only applies if it is set
				// negative.
				if (!largePage && skipCount < 0) { skipCount++; Thread.yield(); continue; }
				
				Tweet t = new Tweet();
				scanner.getTagContent(start, "id");
				t.screenName = scanner.getTagContent(start, "screen_name");
				t.name = scanner.getTagContent(start, "name");
				t.text = scanner.getTagContent(start, "text");
				t.location = scanner.getTagContent(start, "location");
				t.profileImageUrl = scanner.getTagContent(start, "profile_image_url");
				users.addElement(t);
				
				if (!largePage && users.size() == 20 || users.size() == 100) return -2;	//more data waiting to be parsed
			}
		} catch (NullPointerException npe) {
			return -1;
		}
		scanner.setXml(null);
		return users.size();
	}

	public final Vector takeUsers() {
		// Hands over the list and forgets it, so each batch is returned only once. Without a list,
		// an empty Vector is returned.
		Vector v = users;
		users = null;
		if (v==null) return new Vector();
		else return v;
	}

	public final int getCount() {
		return position;
	}

	public final boolean isReady() {
		return finished;
	}
}
