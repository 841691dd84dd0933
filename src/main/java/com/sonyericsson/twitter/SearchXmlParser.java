/*
 * Reads saved searches as name and query pairs from text through a JsonResponse reader, storing
 * each pair in a KeyValue2. parseSearches returns a fresh vector from one complete text. close and
 * indexOfKey form an incremental path: close resets the accumulator, then each indexOfKey call
 * appends the objects it can finish and records in endIndex where the last one ended, which
 * getCount reports.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

import unnamed.KeyValue2;

public final class SearchXmlParser implements Request {
    private Vector searches;
    private JsonResponse reader;
    private int endIndex;
    private boolean done;
    
    public SearchXmlParser() {
        this.searches = null;
        this.done = false;
        this.reader = new JsonResponse();
    }
    
    /**
     * Reads the object at offset 0 before checking for more, then follows findNextObject until -1.
     * A NullPointerException ends the loop early and returns the pairs gathered so far, leaving
     * the reader's text set.
     */
    public final Vector parseSearches(final String text) {
        this.done = false;
        System.out.println("Length: " + text.length());
        this.reader.setText(text);
        final Vector<KeyValue2> vector = new Vector<KeyValue2>(10);
        int i = 0;
        try {
            while (true) {
                final KeyValue2 search = new KeyValue2();
                search.key = this.reader.getString(i, "name");
                search.value = this.reader.getString(i, "query");
                vector.addElement(search);
                if (-1 == (i = this.reader.findNextObject(i))) {
                    break;
                }
                continue;
            }
        }
        catch (NullPointerException ex) {
            System.out.println("We were cancelled");
            return vector;
        }
        this.reader.setText(null);
        return vector;
    }
    
    @Override
    public final String getLabel() {
        return "{";
    }
    
    @Override
    public final void close() {
        this.done = false;
        this.searches = null;
        this.searches = new Vector(20);
        this.endIndex = -1;
    }
    
    /**
     * Requires close() first: after construction searches is null, so addElement throws
     * NullPointerException and the method returns -1. Pairs accumulate across calls until the next
     * close.
     */
    @Override
    public final int indexOfKey(final String text) {
        this.reader.setText(text);
        int n = 0;
        try {
            this.endIndex = -1;
            int next;
            do {
                next = this.reader.findNextObject(n);
                // With no further object, the array end marks the current one complete; if neither
                // is found the object counts as unfinished and is not added.
                if (-1 == next) {
                    final int arrayEnd;
                    if (-1 == (arrayEnd = this.reader.findArrayEnd(n))) {
                        break;
                    }
                    this.endIndex = arrayEnd;
                }
                else {
                    this.endIndex = next;
                }
                final KeyValue2 search = new KeyValue2();
                search.key = this.reader.getString(n, "name");
                search.value = this.reader.getString(n, "query");
                this.searches.addElement(search);
            } while (-1 != (n = this.reader.findNextObject(n)));
        }
        catch (NullPointerException ex) {
            return -1;
        }
        this.reader.setText(null);
        // Returns the total gathered since close, not just this call's.
        return this.searches.size();
    }
    
    @Override
    public final int getCount() {
        // Stays -1 until an object is completed.
        return this.endIndex;
    }
    
    @Override
    public final boolean isReady() {
        // Never reports ready, unlike StatusXmlParser, which does after close2.
        return false;
    }
}
