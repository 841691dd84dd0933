package com.sonyericsson.twitter;

/**
 * One status, direct message or user row as the parsers read it. Ids are kept as text.
 */
public final class Tweet
{
    public String id;
    public String screenName;
    public String name;
    public String location;
    public String text;
    public String profileImageUrl;
    public String createdAt;
    public boolean favorited;
}
