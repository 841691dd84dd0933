/*
 * Holds one tweet's display data: text, author, avatar URL and bytes, source, a media flag and the
 * listener that owns it.
 */
package com.sonyericsson.twitter;

final class TweetItem
{
  public int id;
  public int kind;
  public String text;
  public String screenName;
  public String avatarUrl;
  public byte[] avatarData;
  public boolean media;
  public String source;
  public ResultListener owner;

  public TweetItem(int id, int kind, String text, String screenName, String avatarUrl, String source, byte[] avatarData, boolean media, ResultListener owner)
  {
    this.id = id;
    this.kind = kind;
    this.text = text;
    // A media tweet with no text gets a single space, so its text is never null.
    if ((media) && (this.text == null)) {
      this.text = " ";
    }
    this.screenName = screenName;
    this.avatarUrl = avatarUrl;
    this.owner = owner;
    this.avatarData = avatarData;
    this.source = source;
    this.media = media;
  }
}
