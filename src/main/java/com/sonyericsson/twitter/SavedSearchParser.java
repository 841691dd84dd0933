package com.sonyericsson.twitter;

import java.util.Vector;
import unnamed.Trend;

/**
 * Parser for JSON object lists
 */
public class SavedSearchParser implements TweetSource {

    /** end position of the last parsed object*/
    private int position;

    /** parsed queries*/
    private Vector queries = null;
    
    /** If set to true listing will be canceled*/
    private boolean cancelled = false;

    /** Light tree structured parser for JSON files */
    private JsonDocument document;

    public SavedSearchParser() {
        document = new JsonDocument();
    }

    /**
     * Parses the saved searches in the given JSON data
     * @param input JSON string
     * @return the parsed searches
     */
    public final Vector parseQueries(final String input) {

        cancelled = false;
        // input must not be null: this line is outside the try below, so the exception is not
        // caught.
        System.out.println("Length: " + input.length());

        document.setJson(input);

        int pos = 0;
        Vector result = new Vector(10);

        try {
            // The body runs before any check, so the result always holds at least one entry.
            do {
                final Trend trend = new Trend();

                trend.name = document.getString(pos, "name");
                trend.query = document.getString(pos, "query");

                result.addElement(trend);

                pos = document.findNextObject(pos);
            } while (-1 != pos);
        } catch (NullPointerException e) {
            System.out.println("We were cancelled");
            // Unlike lookupIndex, a NullPointerException returns what was parsed so far, and the
            // document is not cleared.
            return result;
        }

        document.setJson(null);

        return result;
    }

    /**
     * Returns the prefix identifying the handled format
     * @return start of a JSON object
     */
    public final String getName() {
        // Marks input handled by this parser as starting with a JSON object.
        return "{";
    }

    /**
     * Resets the parser state before a new parse
     */
    public final void refresh() {
        cancelled = false;
        queries = null;
        // lookupIndex appends here, so refresh must run before each parse.
        queries = new Vector(20);
        position = -1;
    }

    /**
     *
     * @param input JSON string
     * @return object count, -1 if parsing was cancelled
     */
    public final int lookupIndex(final String input) {
        document.setJson(input);

        int pos = 0;

        try {
            position = -1;

            do {
                // position becomes the start of the next object or, for the last one, its end; it
                // stays -1 if no end is found.
                final int next = document.findNextObject(pos);
                if (-1 == next) {
                    final int end = document.findNextArrayEnd(pos);
                    if (-1 == end) {
                        break;
                    } else {
                        position = end;
                    }
                } else {
                    position = next;
                }

                final Trend trend = new Trend();
                trend.name = document.getString(pos, "name");
                trend.query = document.getString(pos, "query");

                queries.addElement(trend);

                pos = document.findNextObject(pos);
            } while (-1 != pos);
        } catch (NullPointerException e) {
            //A cancell in another thread may have closed the data while we was working on it
            return -1;
        }

        document.setJson(null);

        // Counts every entry added since the last refresh, not only those from this call.
        return queries.size();
    }

    /**
     *
     * @return end position of the last parsed object
     */
    public final int getCount() {
        // Despite the name, this is a position, not a count.
        return position;
    }

    /**
     *
     * @return always false
     */
    public final boolean isCancelled() {
        // Cancellation is never reported here, unlike StatusListParser.
        return false;
    }
}
