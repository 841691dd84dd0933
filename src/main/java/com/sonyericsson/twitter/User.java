package com.sonyericsson.twitter;

/**
 * One user's profile as UserParser reads it, with the relation flags the profile screen sets.
 */
public final class User
{
    public String name;
    public String screenName;
    public String location;
    public String url;
    public String followersCount;
    public String friendsCount;
    public String statusesCount;
    public String avatarUrl;
    public boolean ownProfile;
    public boolean isProtected;
    public boolean followed;
    public boolean followsYou;
    public boolean blocked;
}
