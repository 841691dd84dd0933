/*
 * Mutable record pairing an Option with its priority, sort key, selection flag, listener and
 * parent; the constructor only stores its six arguments.
 */
package com.sonyericsson.twitter;

 final class ListEntry
{

public int priority;
public int sortKey;
public TwitterListener user;
/**
 * The constructor always overwrites this null default with its parent argument.
 */
public TweetSource parent = null;
public Option source;

public boolean selected;

public ListEntry(int priority, int sortKey, Option source, boolean selected, TwitterListener user, TweetSource parent)
{
	this.priority = priority;
	this.sortKey = sortKey;
	this.user = user;
	this.source = source;
	this.parent = parent;
	this.selected = selected;
}


}
