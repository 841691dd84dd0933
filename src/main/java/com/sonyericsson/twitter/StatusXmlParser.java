/*
 * Extracts status entries from XML text into Tweet objects through an XmlParser, in chunks. close
 * starts a fresh batch; each indexOfKey call appends every status element whose closing tag is
 * present and records the end of the last one in endIndex, which getCount returns. takeStatuses
 * hands the batch to the caller and leaves none behind. close2 ends the session, after which
 * isReady is true.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

public final class StatusXmlParser implements Request {
    private XmlParser parser;
    private Vector statuses;
    private int endIndex;
    private boolean done;

    public StatusXmlParser() {
        this.statuses = null;
        this.endIndex = 0;
        this.done = false;
        this.parser = new XmlParser();
    }

    public final void close2() {
        this.done = true;
        this.statuses = null;
        this.parser.setXml(null);
    }

    public final String getLabel() {
        return "<?xml";
    }

    public final void close() {
        this.done = false;
        this.statuses = null;
        this.statuses = new Vector(20);
        this.endIndex = -1;
    }

    /**
     * Needs a batch from close(): with statuses null, addElement throws NullPointerException and
     * the method returns -1.
     */
    public final int indexOfKey(final String s) {
        this.parser.setXml(s);
        int n = 0;
        try {
            this.endIndex = -1;
            while (-1 != (n = this.parser.findOpenTagEnd(n, "status"))) {
                final int closeTagEnd;
                // An open tag without its closing tag is left for a later call, and the count so
                // far is returned.
                if (-1 == (closeTagEnd = this.parser.findCloseTagEnd(n, "status"))) {
                    this.parser.setXml(null);
                    return this.statuses.size();
                }
                this.endIndex = closeTagEnd;
                final Tweet element = new Tweet();
                element.id = this.parser.getTagContent(n, "id");
                element.screenName = this.parser.getTagContent(n, "screen_name");
                element.location = this.parser.getTagContent(n, "location");
                element.name = this.parser.getTagContent(n, "name");
                element.text = this.parser.getTagContent(n, "text");
                element.profileImageUrl = this.parser.getTagContent(n, "profile_image_url");
                element.createdAt = this.parser.getTagContent(n, "created_at");
                // favorited is true only for the exact text "true".
                element.favorited = this.parser.getTagContent(n, "favorited").equals("true");
                this.statuses.addElement(element);
            }
        }
        catch (NullPointerException ex) {
            return -1;
        }
        this.parser.setXml(null);
        return this.statuses.size();
    }

    /**
     * Never returns null: an empty vector is returned when no batch exists, and later indexOfKey
     * calls return -1 until close runs again.
     */
    public final Vector takeStatuses() {
        final Vector statuses = this.statuses;
        this.statuses = null;
        if (statuses == null) {
            return new Vector();
        }
        return statuses;
    }

    public final int getCount() {
        return this.endIndex;
    }

    public final boolean isReady() {
        return this.done;
    }
}
