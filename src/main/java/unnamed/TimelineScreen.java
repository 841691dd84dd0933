package unnamed;

import com.sonyericsson.twitter.StatusListParser;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * TimelineScreen - Tab page for TwitterCanvas
 */
public final class TimelineScreen extends Screen implements TwitterListener {
	/**
	 * Number of tweets to fetch per page
	 */
	private static int pageSize = 20;
	/**
	 * Current page
	 */
	private int page = 0;
	/**
	 * Timeline Tweets
	 */
	private Vector tweets = new Vector();
	/**
	 * List of tweets
	 */
	private ScrollableMenu tweetList;
	/**
	 * Total height of tweetList
	 */
	private int listHeight = 0;
	/**
	 * Parser used to process the HTTP response into Tweet objects
	 */
	private StatusListParser parser;
	/**
	 * Panel's title bar
	 */
	private StatusBar headerBar = null;
	/**
	 * Animation frame for throbber
	 */
	private int animFrame = 0;
	/**
	 * Set if reading the timeline failed or was cancelled
	 */
	private boolean failed = false;
	/**
	 * Set if loading the timeline
	 */
	private boolean loading = false;
	/**
	 * Set if the timeline should be loaded when the screen opens
	 */
	private boolean hasMore = true;
	/**
	 * Set if there is a 'More' button (so we know if we need to adjust height)
	 */
	private boolean moreAvailable = false;
	
	/**
	 * Initialize a new TimelineScreen
	 * 
	 * @param gameCanvas - Application canvas
	 * @param parent - Ignored, this screen has no parent
	 */
	public TimelineScreen(GameLoopCanvas gameCanvas, Screen parent) {
		// The parent argument is ignored; this tab page has no parent.
		super(gameCanvas, null);
		
		headerBar = new StatusBar(null, 238, LanguageManager.mediumFont, 0, 40);
		headerBar.setCentered(0);
		
		tweetList = new ScrollableMenu(this, 0, 8, 70, 230);
		tweetList.setOffsetX(-3);
		
		parser = new StatusListParser();
	}

	/**
	 * Fetch the timeline
	 * 
	 * @param goBack - If true page will be reset to 0
	 */
	public final void reload(boolean goBack) {
		if (goBack) {
			page = 0;
		}
		
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(1, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(2, -1);
		
		failed = false;
		// hasMore is cleared so activate does not start a second load while this request is pending;
		// an error during loading sets it again.
		hasMore = false;
		loading = true;
		
		// The API page number is 1-based while the page field is 0-based, so page 0 requests page
		// 1.
		Twitter2.getAPI().getMentions(null, null, pageSize, page + 1, this, parser);
	}

	public final void twitterEvent(int requestId, String result) {
		// The soft keys are restored only while tab 3, the tab activate refreshes, is selected.
		if (((TwitterCanvas)canvas).getTabIndex() == 3) {
			((TwitterCanvas)canvas).setSoftKeyItem(0, 0x0c);
			((TwitterCanvas)canvas).setSoftKeyItem(1, 0x2c);
			((TwitterCanvas)canvas).setSoftKeyItem(2, 0x1b);
		}
		
		// Any result starting with "90" is treated as an error.
		if (result.startsWith("90")) {
			// Error response
			GameLoopCanvas.showScreen(this);
			
			failed = true;
			
			// A failed load sets hasMore again. The error dialog appears in either case.
			if (loading) {
				hasMore = true;
			}
			((TwitterCanvas)canvas).showError(parent, result);
			
			loading = false;
		} else {
			tweets = parser.takeStatuses();
			
			if (tweets.size() == 0) {
				// No tweets on this page
				if (tweets.size() == 0) {
					// An empty page steps back one page.
					if (page > 0) {
						page--;
					}
					
					// Remove the 'next' link
					if (moreAvailable) {
						// While moreAvailable is set, the 'More' button is always the last entry.
						tweetList.removeItemAt(tweetList.countEntries() - 1);
						tweetList.focusLast();
						
						moreAvailable = false;
					}
				}
				
				loading = false;
				canvas.repaint();
				return;
			}
			
			Twitter2.getInstance().clearAvatars();
			
			if (tweetList == null) {
				tweetList = new ScrollableMenu(this, 0, 5, 72, 230);
			} else {
				tweetList.cancelAvatarLoads();
				tweetList.clear();
			}
			
			listHeight = 0;
			
			// Pages after the first get a 'previous' button (command 32) at the top of the list.
			if (page != 0) {
				tweetList.addItem(new ButtonItem(null, 32, 242, -1, LanguageManager.mediumFont, null));
			}
			
			// Generate tweet list
			for (int i = 0; i < tweets.size(); i++) {
				TweetItem2 item = new TweetItem2(null, 0x1d);
				item.loadFullSizeAvatar = false;
				item.bind((Tweet)tweets.elementAt(i));
				
				tweetList.addItem(item);
				// Each tweet adds its height plus a 20 px gap.
				listHeight += item.getHeight2() + 20;
			}
			
			// 'More' is offered on pages 0 to 23, so page index 24 (API page 25) is the last page
			// reachable.
			if (page < 24) {
				moreAvailable = true;
				tweetList.addItem(new ButtonItem(null, 31, 244, -1, LanguageManager.mediumFont, null));
			} else {
				moreAvailable = false;
			}
			
			onOpen();
			
			tweetList.focusFirst();
			
			loading = false;
			canvas.repaint();
		}
	}
	
	public final void paint(Graphics g) {
		try {
			if (loading) {
				// Centres the throbber vertically on the 320 px screen.
				int top = (320 - Twitter2.getStaticData().loadingFrames[0].getHeight()) / 2;

				animFrame++;

				// animFrame runs 0 to 19 and is halved, so frames 0 to 9 each show for two paints;
				// loadingFrames needs at least 10 entries.
				if (animFrame >= 20) {
					animFrame = 0;
				}

				int sleft = (240 - Twitter2.getStaticData().loadingFrames[animFrame / 2].getWidth()) / 2;

				g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], originX - 20 + sleft, top, 0);

				// Draw loading message
				g.setColor(0x00);
				g.setFont(LanguageManager.mediumFont);
				// The text's y offset uses frame animFrame / 4 (0 to 4) for its height.
				g.drawString(LanguageManager.getString(113), originX + (240 - LanguageManager.mediumFont.stringWidth(LanguageManager.getString(113))) / 2, top + Twitter2.getStaticData().loadingFrames[animFrame / 4].getHeight(), 0);
			} else {
				super.paint(g);
			}
			
			headerBar.place(originX, originY);
			headerBar.draw(g, originX, 0);
		} catch (Exception e) {
			// A failure is printed and the rest of this frame is skipped.
			e.printStackTrace();
		}
	}

	public final void update(long deltaTime) {
		if (tweetList != null) {
			tweetList.tick(deltaTime);
		}
	}

	public final void handleCommand(int id, int code) {
		switch (id) {
			/* *
			 * Command to show a tweet in an expanded view.
			 */
			case 0x1d: {
				if (tweets == null) {
					return;
				}

				Tweet tweet = selectedTweet();

				TwitterCanvas.getMessageView().setTweet(tweet);
				GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
				
				return;
			}
			
			case 31:
				page++;
				reload(false);
				break;
				
			case 32:
				// Stops page from going below 0 before reloading.
				if (page != 0) {
					page--;
				}
				
				reload(false);
				break;
			default:
				super.handleCommand(id, code);
		}
	}

	/**
	 * Get the currently selected tweet (if any)
	 * 
	 * @return Tweet or null if no tweet is focused
	 */
	private Tweet selectedTweet() {
		if (tweets == null) {
			return null;
		}

		try {
			// When the focused item is a button rather than a TweetItem2, the cast fails and null
			// is returned.
			return ((TweetItem2)tweetList.getFocusedItem()).getTweet();
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean handleKey(int key) {
		if (tweetList == null) {
			return false;
		} else if (tweetList.handleKey(key)) {
			return true;
		}
		
		return super.handleKey(key);
	}

	public final boolean handleKeyRelease(int key) {
		if (tweetList != null && tweetList.getItemCount() > 0) {
			tweetList.refocusSelected();
		}
		
		return super.handleKeyRelease(key);
	}

	public final boolean handleKeyRepeat(int key) {
		if (tweetList != null) {
			// A key repeat is forwarded to the list as a key hold.
			return tweetList.handleKeyHold(key);
		}
		
		return false;
	}

	public final void activate() {
		active = true;
		
		if (tweets != null) {
			// Loads automatically only when the list is empty, no failure or cancel is recorded,
			// and hasMore is set.
			if (tweets.size() == 0 && !failed && hasMore) {
				loading = true;
				TwitterCanvas.refreshTab(3);
			}
		}
		
		// Update the SoftKey bar
		if (loading) {
			((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
			((TwitterCanvas)canvas).setSoftKeyItem(1, -1);
			((TwitterCanvas)canvas).setSoftKeyItem(2, -1);
		} else {
			((TwitterCanvas)canvas).setSoftKeyItem(0, 0x0c);
			((TwitterCanvas)canvas).setSoftKeyItem(1, 0x2c);
			((TwitterCanvas)canvas).setSoftKeyItem(2, 0x1b);
		}
	}
	
	/**
	 * Mark the timeline as failed so it is not loaded automatically on activate
	 */
	public final void popupFinished() {
		// Blocks the automatic load in activate until a reload clears failed.
		failed = true;
	}

	/**
	 * 
	 * @return - The timeline data for the current user
	 */
	public final Vector getTweets() {
		return tweets;
	}
	
	/**
	 * Reload the avatar for all tweets
	 */
	public final void refreshAvatars() {
		if (tweetList != null) {
			for (int i = 0; i < tweetList.getItemCount(); i++) {
				tweetList.getItem(i).refresh();
			}
		}
	}
	
	/**
	 * Release resources when the screen is hidden
	 */
	public final void refreshTexts() {
		headerBar.release();
		
		if (tweetList != null) {
			tweetList.unloadItems();
		}
	}
}
