package com.sonyericsson.twitter;

import java.util.Vector;

/**
 *
 * Parser of XML status lists
 */
public final class StatusListParser implements TweetSource {
    
    /** End position of the last parsed status*/
    private int position;

    /** Parsed statuses, handed out by takeStatuses */
    private Vector statuses = null;

    /** set when cancel is requested to handle in-flight parse*/
    private boolean cancelled = false;

    /** lightweight tree-structured parser for XML*/
    private XmlParser document;


    /**
     * Creates the parser with its XML document helper
     */
    public StatusListParser() {
        document = new XmlParser();
    }

    /**
     * called from another thread to break us of theloop
     */
    public final void cancel() {
        cancelled = true;
        // Clearing the list makes an in-flight lookupIndex fail with a NullPointerException when
        // it next adds a status, and lookupIndex then returns -1.
        statuses = null;
        document.setDocument(null);
    }

    /**
     * Returns the prefix identifying the handled format
     * @return start of an XML document
     */
    public final String getName() {
        return "<?xml";
    }

    /**
     * Resets the parser state before a new parse
     */
    public final void refresh() {
        cancelled = false;
        statuses = null;
        // lookupIndex adds to this list, so refresh must run before each parse.
        statuses = new Vector(20);
        position = -1;
    }


    /**
     *
     * @param input XML data
     * @return number of parsed statuses, -1 if parsing was cancelled
     */
    public final int lookupIndex(final String input) {
        document.setDocument(input);

        int pos = 0;

        try {
            // Stays -1 when the input holds no complete status element.
            position = -1;

            do {
                pos = document.findStartTag(pos, "status");
                if (-1 == pos) {
                    break;
                }

                final int endPos = document.findEndTag(pos, "status");
                if (-1 == endPos) {
                    //Should not happend
                    break;
                } else {
                    position = endPos;
                }

                final Tweet tweet = new Tweet();
                tweet.id = document.getElementText(pos, "id");
                tweet.screenName = document.getElementText(pos, "screen_name");
                tweet.location = document.getElementText(pos, "location");
                tweet.name = document.getElementText(pos, "name");
                tweet.text = document.getElementText(pos, "text");
                tweet.profileImageUrl = document.getElementText(pos, "profile_image_url");
                tweet.createdAt = document.getElementText(pos, "created_at");
                tweet.favorited = document.getElementText(pos, "favorited").equals("true");

                statuses.addElement(tweet);
            } while (true);
        } catch (NullPointerException e) {
            //A cancell in another thread may have closed the data while we was working on it
            return -1;
        }

        // Releases the input text once all statuses are read.
        document.setDocument(null);

        // Counts every status added since the last refresh, not only those from this call.
        return statuses.size();
    }

    /**
     * Hands out the parsed statuses and releases them
     * @return the parsed statuses, empty if there are none
     */
    public final Vector takeStatuses() {
        final Vector result = statuses;
        // Handing the list out clears it, so a second call returns a new empty Vector.
        statuses = null;

        if (result == null) {
            return new Vector();
        }

        return result;
    }

    /**
     *
     * @return end position of the last parsed status
     */
    public final int getCount() {
        // Despite the name, this is an end position, not a count.
        return position;
    }

    /**
     * @return true if parsing was cancelled
     */
    public final boolean isCancelled() {
        // True only between cancel and the next refresh.
        return cancelled;
    }
}
