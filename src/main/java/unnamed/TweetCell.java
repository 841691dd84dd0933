/*
 * Draws one tweet as a list cell. bind() takes a Tweet, wraps its text into an image, sizes the
 * cell, shortens the screen name to fit and requests the author's avatar. paint() draws the cell
 * as a bubble built from tiled image pieces; it is mirrored onto the other side for the signed-in
 * user's own tweets and uses another piece set while dirty. paintRow and paintSelected draw a
 * flatter layout at fixed offsets, where page picks the body link that is highlighted and returned
 * by getCurrentText. bind must run before any paint or page method, since they read body and
 * tweet, and activate/deactivate release and reissue the avatar request.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.GradientImages;
import com.sonyericsson.twitter.ImageRequest;
import com.sonyericsson.twitter.RelativeTime;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.WrappedTextImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetCell extends LabelItem {
	/**
	 * Chooses, in bind and deactivate, between requesting the avatar at once and queueing it with
	 * requestImageLater.
	 */
	public boolean compact = true;

	/**
	 * Static, so it is loaded once and shared by all cells. paint draws indexes 0-4 for a dirty
	 * cell and 5-9 otherwise, in the order top, repeated upper edge, middle, repeated lower edge,
	 * bottom.
	 */
	private static Image[] cloudImages = null;
	/**
	 * The paint methods draw index 0 as the mark on favorited tweets.
	 */
	private static Image[] favoriteIcons = null;
	private Tweet tweet;
	private WrappedTextImage body;
	/**
	 * Cell width used by bind; the body and the screen name are both limited to width2 - 10.
	 */
	private int width2 = 155;
	private String text;
	/**
	 * Stays null until a bind parses the time, and every paint method skips the time while it is
	 * null.
	 */
	private RelativeTime badge = null;
	private ImageRequest request;
	/**
	 * Index of the selected body link, reset to 0 by bind and kept within 0..linkCount-1 by
	 * movePage.
	 */
	private int page;

	public TweetCell(BaseWindow owner, int index) {
		// The size set here is provisional; bind recomputes width and height from the tweet.
		super(null, 29, -1, -1, null, null);
		this.page = 0;
		this.width = 150;
		this.height = 80;
		this.marginX = 9;
		this.marginY = -500;
		this.loadImages();
	}

	private synchronized void loadImages() {
		// One null check guards both static arrays, so favoriteIcons is filled in the same pass as
		// cloudImages.
		if(this.cloudImages == null) {
			try {
				this.cloudImages = new Image[11];
				this.cloudImages[0] = Image.createImage("/cloud/b0.png");
				this.cloudImages[1] = Image.createImage("/cloud/b1.png");
				this.cloudImages[2] = Image.createImage("/cloud/b2.png");
				this.cloudImages[3] = Image.createImage("/cloud/b3.png");
				this.cloudImages[4] = Image.createImage("/cloud/b4.png");
				this.cloudImages[5] = Image.createImage("/cloud/b5.png");
				this.cloudImages[6] = Image.createImage("/cloud/b6.png");
				this.cloudImages[7] = Image.createImage("/cloud/b7.png");
				this.cloudImages[8] = Image.createImage("/cloud/b8.png");
				this.cloudImages[9] = Image.createImage("/cloud/b9.png");
				this.favoriteIcons = new Image[2];
				this.favoriteIcons[0] = Image.createImage("/favorite.png");
				this.favoriteIcons[1] = Image.createImage("/unfavorite.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void bind(Tweet tweet) {
		this.tweet = tweet;
		this.page = 0;

		try {
			// A bad timestamp leaves badge at its previous value, which is null on first bind, and
			// the time is then not drawn.
			this.badge = new RelativeTime(this.tweet.createdAt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The body wraps 10 pixels narrower than the cell, and its image height feeds the cell
		// height below.
		this.body = new WrappedTextImage(tweet.text, 0, 16777215, 0, 16, this.width2 - 10, -1, false, false, false);
		// Stacks the name line, the time digits, 10 pixels of padding and the body; e.g. font 14,
		// digits 10 and body 48 give 82.
		this.height = LanguageResources.fontSmall.getHeight() + RelativeTime.getDigitHeight() + 10 + this.body.getImageHeight();
		this.text = tweet.screenName;
		this.width = this.width2;
		int length;
		// Shorten the screen name with an ellipsis until it fits
		if(LanguageResources.fontSmall.stringWidth(this.text) > this.width2 - 10) {
			// Grows length while the first length+1 characters plus "..." stay under the limit,
			// then keeps only length characters. For example, with a limit of 145, if "abcd..."
			// measures 140 and "abcde..." measures 150, the loop stops at 4 and the result is
			// "abcd...". The loop ends before the string runs out because the full name is already
			// known to exceed the limit.
			for(length = 0; LanguageResources.fontSmall.stringWidth(this.text.substring(0, length + 1) + "...") < this.width2 - 10; ++length) {
				;
			}

			this.text = this.text.substring(0, length) + "...";
		}

		// The returned request is kept so activate and deactivate can release and reissue it. A
		// compact request also passes whether imageMode is 0.
		if(this.compact) {
			this.request = Twitter2.requestImage(tweet.screenName, tweet.id, Twitter2.getInstance().imageMode == 0, true);
		} else {
			this.request = Twitter2.requestImageLater(tweet.screenName, tweet.id, false);
		}

	}

	public final boolean hasPages() {
		// Pages are the links in the body, so a tweet without links has nothing to step through.
		return this.body.getLinkCount() > 0;
	}

	public final void movePage(boolean back) {
		// Moves one step and does nothing at either end. With no links the forward bound is -1, so
		// page stays 0.
		if(back && this.page > 0) {
			--this.page;
		} else if(!back && this.page < this.body.getLinkCount() - 1) {
			++this.page;
		}

	}

	public final boolean handleKey(int keyCode) {
		return false;
	}

	/**
	 * Every y is measured up from bottom and shifted by offset. The name sits 123 above bottom and
	 * the body 107 above, 16 pixels lower, and the frame is drawn only when selected.
	 */
	public final void paintRow(int bottom, int offset, Graphics g, boolean selected) {
		g.setColor(2711923);
		g.setFont(LanguageResources.fontSmall);
		g.drawString(this.text, 50, bottom - 123 + offset, 0);
		this.body.paintClipped(g, 50, bottom - 107 + offset, 6);
		if(this.badge != null) {
			this.badge.draw(g, 195, bottom - 9 - RelativeTime.getDigitHeight() + offset, true, Twitter2.getInstance().timeOffset);
		}
		if(this.tweet.favorited) {
			g.drawImage(this.favoriteIcons[0], 26, bottom - 79 + offset, Graphics.TOP | Graphics.HCENTER);
		}

		g.drawImage(Twitter2.getSmallAvatar(this.tweet.screenName), 9, bottom - 121 + offset, 0);
		if(selected) {
			g.drawImage(Twitter2.getInstance().selectedFrame, 6, bottom - 122 + offset, 0);
		}

	}

	/**
	 * Same elements as paintRow but at fixed positions near the top. The body highlights the link
	 * at page and the frame is always drawn; only the time is placed from bottom.
	 */
	public final void paintSelected(int bottom, Graphics g) {
		g.setColor(2711923);
		g.setFont(LanguageResources.fontSmall);
		g.drawString(this.text, 50, 25, 0);
		this.body.paintWithSelection(g, 50, 41, this.page);
		if(this.badge != null) {
			this.badge.draw(g, 195, bottom - 9 - RelativeTime.getDigitHeight(), true, Twitter2.getInstance().timeOffset);
		}
		if(this.tweet.favorited) {
			g.drawImage(this.favoriteIcons[0], 26, 70, Graphics.TOP | Graphics.HCENTER);
		}

		g.drawImage(Twitter2.getSmallAvatar(this.tweet.screenName), 9, 27, 0);
		g.drawImage(Twitter2.getInstance().selectedFrame, 6, 26, 0);
	}

	public final String getCurrentText() {
		return this.body.getLinkText(this.page);
	}

	public final Tweet getTweet() {
		return this.tweet;
	}

	public final void markDirty() {
		// dirty makes paint use pieces 0-4, a different text colour and the avatar highlight
		// frame, and reset() returns the cell to the normal look.
		this.dirty = true;
	}

	public final void reset() {
		this.dirty = false;
	}

	public final void paint(Graphics g, int x, int y) {
		// drawX and drawY are recomputed from the given origin on each call, then drawX is
		// adjusted in place by the branch taken. Its final value positions the body, time and name
		// drawn at the end.
		this.drawX = x + this.marginX;
		this.drawY = y + this.marginY;
		this.width = 154;
		// The user's own messages are drawn mirrored on the other side
		boolean own = this.tweet.screenName.equals(Twitter2.getClient().getUserName());
		// A cell lying wholly outside the vertical range 0..320 draws nothing, though drawX and
		// drawY are still updated.
		if(this.drawY <= 320 && this.drawY + this.height >= 0) {
			g.setFont(LanguageResources.fontSmall);
			g.setColor(2072319);
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			// Centres the middle piece in the cell. avatarY centres a 48-pixel avatar the same
			// way, e.g. height 82 gives drawY + 17.
			int middleY = this.drawY + (this.height - this.cloudImages[7].getHeight()) / 2;
			int avatarY = this.drawY + (this.height - 48) / 2;
			int avatarX;
			if(own) {
				// Own tweets put the avatar on the right, 167 past the start, and shift the bubble
				// 13 to the left.
				avatarX = this.drawX + 172 - 5;
				this.drawX -= 13;
				if(this.dirty) {
					// The x and y parameters are reused as running positions for the lower and
					// upper edge tiles.
					y = this.drawY - 2;
					GradientImages.drawStretched(this.drawX + 10, this.drawY, this.width + 2, this.height, 5, g);
					// The pieces are mirrored, so own tweets point the other way.
					directGraphics.drawImage(this.cloudImages[0], this.drawX, y, 0, DirectGraphics.FLIP_HORIZONTAL);

					// Stacks whole upper-edge tiles while the next one still ends above middleY.
					// The remainder is then drawn as a clipped part of the same tile, so the
					// middle piece joins without a gap.
					for(y += this.cloudImages[0].getHeight(); y + this.cloudImages[1].getHeight() < middleY; y += this.cloudImages[1].getHeight()) {
						directGraphics.drawImage(this.cloudImages[1], this.drawX, y, 0, DirectGraphics.FLIP_HORIZONTAL);
					}

					if(y < middleY) {
						// Transform 2 is MIDP's mirror transform, which keeps this clipped piece
						// consistent with the FLIP_HORIZONTAL pieces around it.
						g.drawRegion(this.cloudImages[1], 0, 0, this.cloudImages[1].getWidth(), middleY - y, 2, this.drawX, y, 0);
					}

					directGraphics.drawImage(this.cloudImages[2], this.drawX, middleY, 0, DirectGraphics.FLIP_HORIZONTAL);

					// The lower edge runs down to the bottom piece, whose top sits at drawY +
					// height - its height + 7, so the piece hangs 7 pixels past the cell; the
					// normal set uses 4.
					for(x = middleY + this.cloudImages[2].getHeight(); x + this.cloudImages[3].getHeight() < this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3; x += this.cloudImages[3].getHeight()) {
						directGraphics.drawImage(this.cloudImages[3], this.drawX, x, 0, DirectGraphics.FLIP_HORIZONTAL);
					}

					if(x < this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3) {
						g.drawRegion(this.cloudImages[3], 0, 0, this.cloudImages[3].getWidth(), this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3 - x, 2, this.drawX, x, 0);
					}

					directGraphics.drawImage(this.cloudImages[4], this.drawX, this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3, 0, DirectGraphics.FLIP_HORIZONTAL);
					g.setColor(16777215);
				} else {
					y = this.drawY;
					GradientImages.drawStretched(this.drawX + 10, this.drawY, this.width + 2, this.height, 4, g);
					// The normal own bubble starts 5 pixels further right than the dirty one.
					this.drawX += 5;
					directGraphics.drawImage(this.cloudImages[5], this.drawX, y, 0, DirectGraphics.FLIP_HORIZONTAL);

					for(y += this.cloudImages[5].getHeight(); y + this.cloudImages[6].getHeight() < middleY; y += this.cloudImages[6].getHeight()) {
						directGraphics.drawImage(this.cloudImages[6], this.drawX, y, 0, DirectGraphics.FLIP_HORIZONTAL);
					}

					if(y < middleY) {
						g.drawRegion(this.cloudImages[6], 0, 0, this.cloudImages[6].getWidth(), middleY - y, 2, this.drawX, y, 0);
					}

					directGraphics.drawImage(this.cloudImages[7], this.drawX, middleY, 0, DirectGraphics.FLIP_HORIZONTAL);

					for(x = middleY + this.cloudImages[7].getHeight(); x + this.cloudImages[8].getHeight() < this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6; x += this.cloudImages[8].getHeight()) {
						directGraphics.drawImage(this.cloudImages[8], this.drawX, x, 0, DirectGraphics.FLIP_HORIZONTAL);
					}

					if(x < this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6) {
						g.drawRegion(this.cloudImages[8], 0, 0, this.cloudImages[8].getWidth(), this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6 - x, 2, this.drawX, x, 0);
					}

					directGraphics.drawImage(this.cloudImages[9], this.drawX, this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6, 0, DirectGraphics.FLIP_HORIZONTAL);
					this.drawX -= 2;
					g.setColor(3039605);
				}

				if(this.tweet.favorited) {
					directGraphics.drawImage(this.favoriteIcons[0], this.drawX + this.width - 10, this.drawY + 5, 0, DirectGraphics.FLIP_HORIZONTAL);
				}

				// Both branches end 15 pixels left of where this branch started (-13-5+3 when
				// dirty, -13+5-2-5 otherwise), so the body, time and name line up whatever the
				// state.
				this.drawX -= 5;
				if(this.dirty) {
					this.drawX += 3;
				}
			} else {
				// Other users' tweets shift the bubble 45 right and put the avatar 53 left of it.
				// The +2/-2 pair in the normal branch leaves drawX at +45 in both states.
				this.drawX += 45;
				avatarX = this.drawX - 53;
				if(this.dirty) {
					y = this.drawY - 2;
					GradientImages.drawStretched(this.drawX + 15, this.drawY, this.width + 2, this.height, 5, g);
					g.drawImage(this.cloudImages[0], this.drawX, y, 0);

					for(y += this.cloudImages[0].getHeight(); y + this.cloudImages[1].getHeight() < middleY; y += this.cloudImages[1].getHeight()) {
						g.drawImage(this.cloudImages[1], this.drawX, y, 0);
					}

					if(y < middleY) {
						g.drawRegion(this.cloudImages[1], 0, 0, this.cloudImages[1].getWidth(), middleY - y, 0, this.drawX, y, 0);
					}

					g.drawImage(this.cloudImages[2], this.drawX, middleY, 0);

					for(x = middleY + this.cloudImages[2].getHeight(); x + this.cloudImages[3].getHeight() < this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3; x += this.cloudImages[3].getHeight()) {
						g.drawImage(this.cloudImages[3], this.drawX, x, 0);
					}

					if(x < this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3) {
						g.drawRegion(this.cloudImages[3], 0, 0, this.cloudImages[3].getWidth(), this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3 - x, 0, this.drawX, x, 0);
					}

					g.drawImage(this.cloudImages[4], this.drawX, this.drawY + this.height - this.cloudImages[4].getHeight() + 10 - 3, 0);
					g.setColor(16777215);
				} else {
					y = this.drawY;
					this.drawX += 2;
					GradientImages.drawStretched(this.drawX + 13, this.drawY, this.width + 2, this.height, 4, g);
					g.drawImage(this.cloudImages[5], this.drawX, y, 0);

					for(y += this.cloudImages[5].getHeight(); y + this.cloudImages[6].getHeight() < middleY; y += this.cloudImages[6].getHeight()) {
						g.drawImage(this.cloudImages[6], this.drawX, y, 0);
					}

					if(y < middleY) {
						g.drawRegion(this.cloudImages[6], 0, 0, this.cloudImages[6].getWidth(), middleY - y, 0, this.drawX, y, 0);
					}

					g.drawImage(this.cloudImages[7], this.drawX, middleY, 0);

					for(x = middleY + this.cloudImages[7].getHeight(); x + this.cloudImages[8].getHeight() < this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6; x += this.cloudImages[8].getHeight()) {
						g.drawImage(this.cloudImages[8], this.drawX, x, 0);
					}

					if(x < this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6) {
						g.drawRegion(this.cloudImages[8], 0, 0, this.cloudImages[8].getWidth(), this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6 - x, 0, this.drawX, x, 0);
					}

					g.drawImage(this.cloudImages[9], this.drawX, this.drawY + this.height - this.cloudImages[9].getHeight() + 10 - 6, 0);
					this.drawX -= 2;
					g.setColor(3039605);
				}

				if(this.tweet.favorited) {
					directGraphics.drawImage(this.favoriteIcons[0], this.drawX + this.width - 5, this.drawY + 5, 0, DirectGraphics.FLIP_HORIZONTAL);
				}
			}

			// Draws the avatar 3 pixels right of and 1 pixel below the frame position.
			g.drawImage(Twitter2.getAvatar(this.tweet.screenName), avatarX + 3, avatarY + 1, 0);
			if(this.dirty) {
				g.drawImage(Twitter2.getInstance().highlightFrame, avatarX, avatarY, 0);
			}

			// The name uses the colour chosen in the branch above, and white is restored after it.
			this.body.paint(g, this.drawX + 19, this.drawY + 25);
			if(this.badge != null) {
				this.badge.draw(g, this.drawX + 164, this.drawY + this.height - 3 - RelativeTime.getDigitHeight(), true, Twitter2.getInstance().timeOffset);
			}
			g.drawString(this.text, this.drawX + 19, this.drawY + 5, 0);
			g.setColor(16777215);
		}
	}

	public final int getHeight2() {
		// Reports a height 20 pixels larger than the cell's own height.
		return this.height + 20;
	}

	public final void tick(long time) {
	}

	public final void activate() {
		// Releases the stored avatar request.
		Twitter2.releaseImage(this.request);
	}

	public final void deactivate() {
		// Requests the stored user name and id again, with the same compact choice bind made.
		if(this.request != null) {
			if(this.compact) {
				Twitter2.requestImage(this.request.userName, this.request.id, Twitter2.getInstance().imageMode == 0, true);
			} else {
				Twitter2.requestImageLater(this.request.userName, this.request.id, false);
			}
		}

	}
}
