/*
 * Collects each status element of an XML reply into a vector of Tweet objects using XmlParser.
 * close() must run before indexOfKey, because it creates the vector that parsing fills.
 * takeStatuses then hands that vector over, and close2 releases everything and marks the handler
 * finished.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

/**
 * Parses the status elements of the XML returned from twitter into a
 * vector of tweets.
 */
public final class StatusParser implements ResponseHandler {

    private Vector statuses;
    private XmlParser parser = null;
    private int position = 0;
    private boolean finished = false;

    /**
     * Create an instance of StatusParser.
     * Call close() to prepare it before parsing.
     */
    public StatusParser() {
        if (parser == null) {
            parser = new XmlParser();
        }
    }

    public void close() {
        finished = false;
        statuses = null;
        statuses = new Vector(20);
        // -1 here, as after a failed parse, means no status has been parsed yet.
        position = -1;
    }

    /**
     * Returns the number of statuses collected. Any NullPointerException inside the loop, such as
     * from a null vector, returns -1 and leaves the XML set in the parser.
     */
    public int indexOfKey(final String inp) {
        String status = "status";
        parser.setXml(inp);
        int startTag = 0;
        int endTag = 0;
        Tweet tw = null;
        try {
            position = -1;
            while (-1 != (startTag = parser.indexOfStartTag(startTag, status))) {
                endTag = parser.indexOfEndTag(startTag, status);
                if (-1 == endTag) { // Missing tag; we are at the end
                    break;
                }
                // Records the end of the latest complete status; getResponseCode reports it.
                position = endTag;
                System.gc();

                tw = new Tweet();
                tw.valid = true;
                // Each lookup searches forward from the element's start tag.
                tw.id = parser.getElementText(startTag, "id");
                tw.screenName = parser.getElementText(startTag, "screen_name");
                tw.location = parser.getElementText(startTag, "location");
                tw.name = parser.getElementText(startTag, "name");
                tw.text = parser.getElementText(startTag, "text");
                tw.profileImageUrl = parser.getElementText(startTag, "profile_image_url");
                tw.createdAt = parser.getElementText(startTag, "created_at");
                tw.favorited = parser.getElementText(startTag, "favorited").equals("true");
                statuses.addElement(tw);
            }
        } catch (NullPointerException e) {
            return -1;
        }
        parser.setXml(null);
        return statuses.size();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * After this call, takeStatuses returns a new empty Vector.
     */
    public void close2() {
        finished = true;
        statuses = null;
        parser.setXml(null);
    }

    public int getResponseCode() {
        return position;
    }

    public String getResponseBody() {
        return "<?xml";
    }

    /**
     * Hands over ownership, so a second call returns an empty Vector.
     */
    public Vector takeStatuses() {
        Vector tmp = statuses;
        statuses = null;
        if (tmp == null) {
            return new Vector();
        }
        return tmp;
    }
}
