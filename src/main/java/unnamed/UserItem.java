/*
 * Builds one row of a user list: a heading line cut down with an ellipsis to fit 134 pixels, an
 * optional "@name" label and an optional body label, both wrapped to 134 pixels. The constructor
 * adds up the heights of these parts, with a floor of 60 pixels. Painting draws a gradient
 * background that depends on the dirty flag, then the avatar, then the text in a column to its
 * right, and then an overlay. Calling activate passes the avatar request made in the constructor
 * to the loader.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserItem extends MenuItem {
	private String userName = null;
	private String tweetText = null;
	private com.sonyericsson.twitter.WrappedTextImage nameLabel;
	private com.sonyericsson.twitter.WrappedTextImage bodyLabel = null;
	private com.sonyericsson.twitter.AvatarRequest avatar;

	public UserItem(BaseWindow window, int id, String userName, String tweetText, String bodyText,
			String imageUrl) {
		super(null, 33, -1, -1, Resources.fontSmall, null);

		this.userName = userName;
		this.tweetText = tweetText;

		// Shorten the text with an ellipsis until it fits in 134 pixels
		if (Resources.fontSmall.stringWidth(this.tweetText) > 134) {
			int start = this.tweetText.length() - 1;
			while (Resources.fontSmall.stringWidth(this.tweetText.substring(0, start) + "...") > 134) {
				start--;
			}
			this.tweetText = this.tweetText.substring(0, start) + "...";
		}

		// The height adds up the parts. With a small font 14 high, a 20-pixel name label and a
		// 30-pixel body, it comes to 64. Without a body it comes to 34, which is then raised to
		// 60.
		height = Resources.fontSmall.getHeight(); // Height of the first text line

		if (userName != null) {
			nameLabel = new com.sonyericsson.twitter.WrappedTextImage("@" + userName,
					0, 0x00FFFFFF,
					0, 16,
					134, // Text wrapping width
					1, // Alignment
					false,
					false,
					false);
			height += nameLabel.getImageHeight();

			// The avatar request is only made when a user name is given, so activate receives a
			// null request for rows without a name.
			avatar = Twitter2.getAvatarRequest(userName, imageUrl, false);
		}

		if (bodyText != null) {
			bodyLabel = new com.sonyericsson.twitter.WrappedTextImage(bodyText,
					0, 0x00FFFFFF,
					0, 16,
					134, // Text wrapping width
					1, // Alignment
					false,
					false,
					false);
			height += bodyLabel.getImageHeight();
		}

		// Keep a minimum item height
		if (height < 60) {
			height = 60;
		}

	}

	/**
	 * Gradient style 1 marks the highlighted (dirty) row and style 0 marks normal rows. The width
	 * is one pixel less than the item.
	 */
	public final void drawBackground(Graphics g, int absX, int absY) {
		if (dirty) {
			com.sonyericsson.twitter.GradientImages.drawStretched(absX, absY, width - 1, height,
					1,
					g);
		}
		else {
			com.sonyericsson.twitter.GradientImages.drawStretched(absX, absY, width - 1, height,
					0,
					g);
		}
	}

	/**
	 * Position comes from the drawX and drawY fields, not from the x and y arguments. The 320 and
	 * 0 bounds skip rows that lie wholly below or above that range.
	 */
	public final void paint(Graphics g, int x, int y) {
		Image bm = Twitter2.getAvatar(userName);

		// Only draw stuff visible on the screen
		if (drawY > 320 || drawY + height < 0) {
			return;
		}

		drawBackground(g, drawX, drawY);

		int startX = drawX + 8;
		int startY = drawY + 6;

		// The text column starts 19 pixels right of the avatar's own width. For example, a
		// 48-pixel avatar puts the text 67 pixels from the row's left edge.
		int textStartX = drawX + bm.getWidth() + 8 + 11;

		// Draw the user image
		g.drawImage(Twitter2.getAvatar(userName), startX, startY, 0);

		// Draw the user name
		g.setFont(Resources.fontSmall);
		if (dirty) {
			g.setColor(highlightTextColor);
		}
		else {
			g.setColor(normalTextColor);
		}
		g.drawString(tweetText, drawX + bm.getWidth() + 8 + 11, startY, 0);
		startY += Resources.fontSmall.getHeight();

		// Draw the wrapped text
		if (nameLabel != null) {
			nameLabel.paint(g, textStartX, startY);
			startY += nameLabel.getImageHeight();
		}

		if (bodyLabel != null) {
			bodyLabel.paint(g, textStartX, startY);
		}

		com.sonyericsson.twitter.Twitter2.drawItemOverlay(g, drawX, drawY, width, height, dirty);
	}

	public final void activate() {
		com.sonyericsson.twitter.Twitter2.loadAvatar(avatar);
	}

	public final void deactivate() {
		if (avatar != null) {
			com.sonyericsson.twitter.Twitter2.getAvatarRequest(avatar.userName, avatar.imageUrl, false);
		}
	}
}
