package com.sonyericsson.twitter;

import javax.microedition.lcdui.Image;

/**
 * One link found in a TextBlock: its text, where it lies in the wrapped lines and its two images.
 */
final class LinkSpan
{
    public String text;

    public String url;

    public int startLine;

    public int startCol;

    public int endLine;

    public int endCol;

    public int x;

    public int y;

    public int endX;

    public int width;

    public int height;

    public Image image;

    public Image selectedImage;

    /**
     * The link keeps its full text as its address, also when the shown text is later cut.
     */
    public LinkSpan(final String textArg)
    {
        this.text = textArg;
        this.url = textArg;
    }

}
