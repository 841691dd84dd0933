/*
 * Holds the fields of one tweet; the constructor adds the only logic, turning a null text into a
 * single space when keepEmptyText is set.
 */
package com.sonyericsson.twitter;

final class Status
{
    public String text;

    public String screenName;

    public byte[] imageData;

    public int statusId;

    public int userId;

    public String createdAt;

    public String source;

    public TwitterListener author;

    public boolean keepEmptyText;

    public Status(final int statusIdArg, final int userIdArg, final String textArg, final String screenNameArg, final String createdAtArg, final String sourceArg, final byte[] imageDataArg, final boolean keepEmptyTextArg, final TwitterListener authorArg)
    {
        this.statusId = statusIdArg;
        this.userId = userIdArg;
        this.text = textArg;

        // A null text with keepEmptyText false stays null, and a non-null empty string is kept
        // unchanged, since only null is tested.
        if (keepEmptyTextArg && this.text == null)
        {
            this.text = " ";
        }

        this.screenName = screenNameArg;
        this.createdAt = createdAtArg;
        this.author = authorArg;
        this.imageData = imageDataArg;
        this.source = sourceArg;
        this.keepEmptyText = keepEmptyTextArg;
    }

}
