/*
 * Builds one list row for a user: a line of text cut to fit 134 pixels, an optional "@name" label
 * and an optional extra label, all beside the user's avatar. The constructor fixes the row height
 * and, when a name is given, starts an avatar request that layout later removes. paint reads the
 * avatar back from the image cache by screen name and stacks the text lines to its right.
 */
package unnamed;

import com.sonyericsson.twitter.AvatarRequest;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.WrappedText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu row for displaying a user in lists, based on MenuEntry

public final class UserRowItem extends MenuEntry {

	private String screenName = null;
	private String displayText = null;
	private WrappedText nameLabel;
	private WrappedText textLabel = null;
	/**
	 * Set only when a name is passed to the constructor; otherwise it stays null.
	 */
	private AvatarRequest imageRequest;

	public UserRowItem(Screen parent, int id, String name, String text, String ref, String url) {
		super(null, 33, -1, -1, LocaleManager.smallFont, null);
		screenName = name;
		displayText = text;
		// shorten the text with "..." until it fits
		if (LocaleManager.smallFont.stringWidth(displayText) > 134) {
			// Drops one trailing character per pass until the rest plus "..." measures 134 pixels
			// or less.
			int i = displayText.length() - 1;
			while (LocaleManager.smallFont.stringWidth(displayText.substring(0, i) + "...") > 134) {
				i--;
			}
			displayText = displayText.substring(0, i) + "...";
		}
		// Height is one small-font line plus each label present, raised to at least 60; e.g. a
		// 14-pixel font with only a 14-pixel name label gives 28, so the row becomes 60.
		height = LocaleManager.smallFont.getHeight();
		if (name != null) {
			nameLabel = new WrappedText("@" + name, 0, 0x00FFFFFF, 0, 16, 134,
					1, false, false, false);
			height += nameLabel.getHeight();
			imageRequest = Twitter.startPendingRequest(name, url, false);
		}
		if (ref != null) {
			textLabel = new WrappedText(ref, 0, 0x00FFFFFF, 0, 16, 134, 1,
					false, false, false);
			height += textLabel.getHeight();
		}
		if (height < 60) {
			height = 60;
		}
	}

	public final void paintBox(Graphics g, int absX, int absY) {
		if (done) {
			g.drawImage(Twitter.createGradient(width - 1, height, 4), absX, absY, 0);
		}
		else {
			g.drawImage(Twitter.createGradient(width - 1, height, 0), absX, absY, 0);
		}
	}

	public final void paint(Graphics g, int absX, int absY) {
		Image img;
		int nextY;

		img = Twitter.getCachedImage(screenName);
		// A row lying wholly above or below the screen draws nothing.
		if (drawY > LocaleManager.screenHeight ||
			drawY + height < 0) {
			// no need to paint if not visible
			return;
		}
		paintBox(g, drawX, drawY);
		nextY = drawY + 6;
		g.drawImage(Twitter.getCachedImage(screenName), drawX + 8, nextY, 0);
		g.setFont(LocaleManager.smallFont);
		if (done) {
			g.setColor(fillColor);
		}
		else {
			g.setColor(backColor);
		}
		// Text starts 19 pixels past the avatar's width, and the avatar sits 8 pixels in; each
		// drawn line moves nextY down by its own height.
		g.drawString(displayText, drawX + img.getWidth() + 19, nextY, 0);
		nextY += LocaleManager.smallFont.getHeight();
		if (nameLabel != null) {
			nameLabel.draw(g, drawX + img.getWidth() + 19, nextY);
			nextY += nameLabel.getHeight();
		}
		if (textLabel != null) {
			textLabel.draw(g, drawX + img.getWidth() + 19, nextY);
			nextY += textLabel.getHeight();
		}
		// The border goes last so it lies over the gradient and the text.
		Twitter.drawBorder(g, drawX, drawY, width, height, done);
	}

	public final void layout() {
		Twitter.removePendingRequest(imageRequest);
	}

}
