/*
 * Collects direct messages from an XML document as Tweet objects held in a Vector. refresh must
 * run before lookupIndex, because messages starts as null. The NullPointerException that
 * addElement then throws is caught, and lookupIndex returns -1. lookupIndex appends one Tweet for
 * each complete direct_message element and records that element's end offset. getStatuses hands
 * the Vector over and sets it to null, so the next parse needs refresh again.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

public final class Timeline implements TweetSource
{
    private static final String NAME = "<?xml";
    private Vector messages = null;
    private int position = 0;
    private XmlParser parser;
    private boolean done = false;

    public String getName()
    {
        return NAME;
    }

    public Timeline()
    {
        parser = new XmlParser();
    }

    public void refresh()
    {
        done = false;
        messages = null;
        messages = new Vector(20);
        // -1 means no complete element has been read yet. getCount reports this value.
        position = -1;
    }

    public int lookupIndex(String xml)
    {
        parser.setDocument(xml);
        int start = 0;
        int end;
        try {
            this.position = -1;
            while (-1 != (start = parser.findStartTag(start, "direct_message"))) {
                // An element with no end tag stops the scan. The count returned covers only the
                // complete elements before it, and position keeps the previous element's end.
                if (-1 == (end = parser.findEndTag(start, "direct_message"))) {
                    parser.setDocument(null);
                    return messages.size();
                }
                this.position = end;
                final Tweet directMessage = new Tweet();
                directMessage.id = parser.getElementText(start, "id");
                directMessage.screenName = parser.getElementText(start, "screen_name");
                directMessage.location = parser.getElementText(start, "location");
                directMessage.name = parser.getElementText(start, "name");
                directMessage.text = parser.getElementText(start, "text");
                directMessage.profileImageUrl = parser.getElementText(start, "profile_image_url");
                directMessage.createdAt = parser.getElementText(start, "created_at");
                parser.getElementText(start, "sender_id");

                messages.addElement(directMessage);
            }
        } catch (final NullPointerException npe) {
            // Parsing failed on a missing or malformed document
            return -1;
        }
        parser.setDocument(null);
        return messages.size();
    }

    /**
     * Never returns null. When nothing is held, an empty Vector is returned instead.
     */
    public Vector getStatuses()
    {
        final Vector result = messages;
        messages = null;
        if (result == null) {
            return new Vector();
        }
        return result;
    }

    public int getCount()
    {
        return position;
    }

    public boolean isCancelled()
    {
        return false;
    }
}
