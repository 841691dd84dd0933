/*
 * Builds and paints one tweet as a list row. The constructor sizes the row from the user name, the
 * wrapped tweet text and an optional element built from createdAt, with a 60-pixel minimum, and
 * starts a pending request keyed by the user name and image URL, which layout removes again. paint
 * draws a gradient box, the title and text, that element near the bottom right and the cached
 * image for the user name at the left, in colours chosen by the done flag.
 */
package unnamed;

import com.sonyericsson.twitter.CachedRequest;
import com.sonyericsson.twitter.ImageRequest;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.WrappedText;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TweetListItem extends MenuEntry{  
	
	private Tweet tweet;
	
	private ImageRequest imageHandle;
	
	private int lineCount = 0;
	
	private int iconStyle;
	private int iconStyleAlt;
	
	private WrappedText textView;
	
	/**
	 * The text column is 132 pixels wide with the default 240-pixel screen, and the value is fixed
	 * once, when the class loads.
	 */
	private static final int textMaxWidth = LocaleManager.screenWidth - 108;
	
	private String title;
	
	private CachedRequest avatar;
	
	public TweetListItem (Screen _parent, int labelIndex, Tweet _tweet, Font valueFont, Font labelFont) {
		super (null, labelIndex, -1, -1, valueFont, labelFont);
		tweet = _tweet;
		iconStyle = 3;
		iconStyleAlt = 7;
		if (valueFont != null) {
			height = valueFont.getHeight() + 10;
			title = tweet.userName;
			// Names that are too wide are cut to the longest prefix that still fits with "..."
			// appended; the full name plus "..." is wider than the full name, so the loop stops
			// before it runs off the end.
			if (LocaleManager.smallFont.stringWidth(title) > textMaxWidth) {
				int i = 0;
				while (LocaleManager.smallFont.stringWidth(title.substring(0, i + 1) + "...") < textMaxWidth) {
					i++;
				}
				title = title.substring(0, i) + "...";
			}
			labelWidth = valueFont.stringWidth(title);
			if (tweet.text != null) valueWidth = valueFont.stringWidth(tweet.text);
		}
		if (tweet.text != null) {
			textView = new WrappedText (tweet.text, 0x000000, 0xffffff, 0, 16, textMaxWidth, -1, false, false, true);
			height += textView.getHeight();
			// lineCount holds the link count, which isLastLineVisible uses to find the last index.
			lineCount = textView.getLinkCount();
		}
		if (tweet.text != null && parent != null) {
			valueWidth = labelFont.stringWidth(tweet.text);
		}
		if (labelWidth < valueWidth) {
			shadowWidth = 48 + valueWidth + 10;
		} else {
			shadowWidth = 48 + labelWidth + 10;
		}
		width = 230;
		shadowWidth = 230;
		// Centres the label and value in the fixed 230-pixel width; for example, a 100-pixel label
		// starts at 65.
		labelX = (shadowWidth - labelWidth) / 2;
		valueX = (shadowWidth - valueWidth) / 2;
		if (tweet.createdAt != null) {
			avatar = new CachedRequest (tweet.createdAt);
			height += CachedRequest.getHeight() + 4;
		}
		if (height < 60) height = 60;
		imageHandle = Twitter.startPendingRequest(tweet.userName, tweet.imageUrl, false);
	}
	public final void setIconStyles(int style, int altStyle) {
		iconStyle = style;
		iconStyleAlt = altStyle;
	}
	public final void setColors(int _fillColor, int _backColor) {
		fillColor = _fillColor;
		backColor = _backColor;
	}
	/**
	 * These delegate to link selection in textView, which exists only when the tweet has text, so
	 * they need such a tweet.
	 */
	public final boolean hasText() {
		return textView.selectLink(0);
	}
	public final boolean hasMoreLines() {
		return textView.selectNextLink();
	}
	public final boolean isExpanded() {
		return textView.selectPreviousLink();
	}
	public final String getText() {
		return textView.getSelectedLink();
	}
	public final boolean isLastLineVisible() {
		if (lineCount > 0) return textView.selectLink(lineCount-1);
		return false;
	}
	protected final void paintBox (Graphics g, int xx, int yy) {
		// A done row uses the alternate gradient style and is drawn three pixels narrower.
		if (done) {
			g.drawImage(Twitter.createGradient(width-3, height, iconStyleAlt), xx, yy, 0);
		} else {
			g.drawImage(Twitter.createGradient(width, height, iconStyle), xx, yy, 0);
		}
		Twitter.drawBorder(g, xx, yy, width, height, done);
	}
	
	public final void paint(Graphics g, int xx, int yy) {
        // Rows wholly above or below the screen are skipped; drawing uses the stored drawX/drawY,
        // not the xx/yy arguments.
        if ((drawY > LocaleManager.screenHeight) || (drawY + height < 0)) return;
		paintBox (g, drawX, drawY);
        if (done) {
        	g.setFont(labelFont);
        	// In the done state, a non-negative label index replaces the title with that localized
        	// string, and the title stays replaced afterwards.
        	if (labelIndex >= 0) title = LocaleManager.getString(labelIndex);
			g.setColor(fillColor);
			g.drawString(title, drawX+64, drawY + 4, 0);
			if (textView != null) textView.draw(g, drawX+64, drawY+textY+4);
			if (avatar != null) avatar.draw(g, drawX+width-8, drawY+height-CachedRequest.getHeight()-4, true, TwitterCanvas.lastPaintTime);
        } else {
    		g.setFont(labelFont);
            g.setColor(backColor);
        	g.drawString(title, drawX+64, drawY + 4, 0);
			if (textView != null) textView.draw(g, drawX+64, drawY+textY+4);
			if (avatar != null) avatar.draw(g, drawX+width-8, drawY+height-CachedRequest.getHeight()-4, true, TwitterCanvas.lastPaintTime);
       	}
		g.drawImage(Twitter.getCachedImage(tweet.userName), drawX+6, drawY+5, 0);
	}
	
	public final Tweet getTweet() {
		return tweet;
	}
	
	public final void layout() {
		// Withdraws the image request started in the constructor.
		Twitter.removePendingRequest(imageHandle);
	}
}
