/*
 * Shows pages of 20 tweets for a search query or a user. Each network fetch returns a block that
 * is treated as up to five pages. The page at pageIndex reads tweets from offset (pageIndex%5)*20
 * in that block. Moving within a block lays the page out locally; crossing a multiple of five
 * fetches a new block with the stored cursor. The response comes back through twitterEvent, which
 * stores the tweets and cursors and lays the page out. Selecting a tweet pushes a "u" entry on the
 * back stack and loads the user view, which update shows once loaded. popupFinished pops that
 * entry if the user view was still pending.
 */
package unnamed;

import com.sonyericsson.twitter.ChunkedResponseHandler;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a list of tweets or user updates.<br>
 * It supports loading of a list of tweets or user tweets according the search mode.<br>
 */
public final class TweetListScreen extends TwitterScreen implements TwitterListener {
    private ScrollableMenu itemList;
    /** Current screen entries*/
    private Vector tweets = null;
    /** True if the page has been loaded. */
    private boolean loaded;
    /**
     * Capped at 3120 by setTotalCount; layoutPage uses it to decide whether a next-page button
     * appears.
     */
    private int totalCount = 0;
    /**
     * The page currently laid out; nextPage is the one being moved to until it is committed.
     */
    private int pageIndex;
    ChunkedResponseHandler tweetFetcher;
    /** The search query string */
    private String query;
    private int nextPage = 0;
    private int pendingCommand;
    private boolean awaitingUser = false; /* delayed showing of user page */
    /**
     * Mode 21 requests a user page; any other value requests a search page.
     */
    private int mode = 22;
    private String prevCursor;
    private String nextCursor;

    public TweetListScreen(GameLoopCanvas timeline, Screen parent) {
        super(timeline, null);
        labelId = -1;

        itemList = new ScrollableMenu(this, 0, 10, 10, 210);
        itemList.setCentered(0);
        itemList.setClipping(true);
        itemList.setOffsetX(3);

        tweetFetcher = new ChunkedResponseHandler();
        tweetFetcher.setEnabled(true);        
    }

    public final void activate() {
        active = true;
        ((TwitterCanvas) canvas).setSoftKeyItem( 0, -1);
        ((TwitterCanvas) canvas).setSoftKeyItem( 1, 44);
        ((TwitterCanvas) canvas).setSoftKeyItem(2, 13);        
    }

    /**
     * Returns true if the page has been loaded
     * @return true if loaded
     */
    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * Opens the given search term or user url.
     * @param query the search term or user url.
     * @param parent the previous screen.
     * @param search_mode the search mode.
     */
    public final void open(String query, Screen parent, int search_mode) {
        // Clears the old list and tweets, then requests page 0 with the cursor "-1". Being
        // non-null, that cursor takes the network branch of loadPage.
        itemList.cancelAvatarLoads();
        itemList.clear();
        tweets = null;
        mode = search_mode;
        this.query = query;
        pageIndex = 0;
        nextPage = 0;
        loadPage(nextPage, "-1", parent);
        loaded = false;
    }

    public final void setTotalCount(int count) {
        // Counts above 3120 are clamped to 3120.
        if (count > 3120) {
            totalCount = 3120;
        } else {
            totalCount = count;
        }
    }

    /**
     * Callback for receiving twitter notifications
     * @param event type of event
     * @param message an optional error message
     */
    public final void twitterEvent(int event, String message) {
        // Messages starting with "90" are handled as errors and never touch the list. Those not
        // ending in "2" pop the back stack and show the error over the parent screen.
        if(message.startsWith("90"))
        {
            if (!message.endsWith("2")) {
                TwitterCanvas.backStack.pop();
                ((TwitterCanvas) canvas).showError(parent, message);                  
            }
            return;
        }

        // Commits the requested page only now that its block has arrived.
        pageIndex = nextPage;
        tweets = tweetFetcher.getTweets();
        
		// read cursors
        prevCursor = tweetFetcher.getPrevCursor();
        nextCursor = tweetFetcher.getNextCursor();
        
        System.out.println(prevCursor + " " + nextCursor);
        // Avatars are cleared before layout so the new items request their own.
        Twitter2.getInstance().clearAvatars();
        layoutPage();        
        loaded = true;
    }

    /**
     * Paints the screen.
     * @param g - the Graphics.
     */
      @Override
	public final void paint(Graphics g) {
        // Slides the screen up toward row 33 by a quarter of the remaining distance on each paint.
        // For example, 113 becomes 93, then 78. The slide stops within 3 rows of 33 because of
        // integer division.
        if (originY > 33) {
			originY -= (originY - 33) / 4;
		}

      super.paintContent( g, false);
    }

    /**
     * Updates the screen.
     * @param ticks the time elapsed since the start of the last update
     */
	public final void update(long ticks) {
        // Shows the user view on a later tick once it has loaded and is not already current. It
        // then clears both flags so this happens only once.
        if ((pendingCommand == 33)
        && awaitingUser
        && (GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTextView())
        && TwitterCanvas.getTextView().isLoaded()) {
            ((TwitterCanvas) canvas).restoreCurrentPanel();
            GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
            pendingCommand = -1;
            awaitingUser = false;
        }
		itemList.tick(ticks);
    }

	public final boolean handleKey(int key) {
		// These three keys are passed to the list and always reported as handled, whatever the
		// list returns.
		switch (key) {        
            case -5:
            case -2:
            case -1:
				itemList.handleKey(key);
				return true;
            default:
                return super.handleKey(key);
        }
	}
	
	public final boolean handleKeyRepeat(int key) {
		return itemList.handleKeyHold(key);
	}

	public final boolean handleKeyRelease(int key) {
		return itemList.refocusSelected();
	}

	public final void handleCommand(int command, int param) {
        pendingCommand = command;

        switch (command) {
            case 31:
                // Example: from page 4 the next page is 5, and 5%5 is 0, so a new block is fetched
                // with nextCursor. From page 2 the next page is 3, which is laid out from the
                // current block.
                nextPage = pageIndex + 1;  
			    if (nextPage % 5 == 0) {			    
					loadPage(nextPage, nextCursor, this);
                } else {
					loadPage(nextPage, null, this);
                }
                break;

            case 32:
                // Example: from page 5 the previous page is 4, and pageIndex 5 starts a block, so
                // prevCursor is fetched. From page 3 the previous page is 2, which stays local.
                // Page 0 has no previous page.
                if (pageIndex > 0) {
                    nextPage = pageIndex - 1;
					if (pageIndex % 5 == 0) {
						loadPage(nextPage, prevCursor, this);
                    } else {
						loadPage(nextPage, null, this);
                    }
                }
                break;

            case 33:                
                // On pages other than 0, list slot 0 is the previous-page button, so one is
                // subtracted. Example: page 7, slot 3 gives 2 + (7%5)*20 = 42.
                int listIndex = itemList.getSelectedIndex();
                if(pageIndex != 0) listIndex--;
                Tweet tweet = (Tweet) tweets.elementAt(listIndex + ((pageIndex%5)*20));
                // This entry is popped again in popupFinished.
                TwitterCanvas.backStack.push("u");
                   TwitterCanvas.getTextView().loadUser(tweet.screenName, this);
                // Makes update and popupFinished treat the user view as pending.
                awaitingUser = true;
                break;

            default:
                super.handleCommand(command, param);
                break;
        }
    }

	public final void popupFinished() {
        System.out.println("TwitterUserDialog.cancel");
        ((TwitterCanvas) canvas).restoreCurrentPanel();
        // Pops only the "u" entry pushed by command 33, when the user view is still pending.
        if (awaitingUser) {
            TwitterCanvas.backStack.pop();
        }
        awaitingUser = false;
        activate();
    }

    /**
	 * Unloads menu items etc.
	 */
      @Override
	public final void refreshTexts() {
		if (itemList != null) {
			itemList.unloadItems();
		}
	}

	/**
	 * A null cursor means the page is already in the current block. The page is laid out at once
	 * and the popup gets -1 as its standby value.
	 */
	private void loadPage(int page, String cursor, Screen parent) {
		System.out.println("ShowPage " + page);

		loaded = false;
        int standby;

		if (cursor == null) {
            ((TwitterCanvas) canvas).showPopupMenu(parent, -1);
			// Uses nextPage, which every caller sets to the page being loaded.
			pageIndex = nextPage;
			layoutPage();
            return;
		}

		// Either request returns the standby value given to the popup; the result arrives later
		// through twitterEvent.
		if (mode == 21) {
			standby = Twitter2.getAPI().requestUserPage(query, cursor, this, tweetFetcher);
		} else {
			standby = Twitter2.getAPI().requestPage(query, cursor,  this, tweetFetcher);
		}

		((TwitterCanvas) canvas).showPopupMenu(parent, standby);
	}

    private void layoutPage() {
        // Example: 47 tweets on page 2 give topIndex 40 and maxCount 7; a full block caps maxCount
        // at 20.
        int topIndex = (pageIndex%5)*20;
        int maxCount = tweets.size() - topIndex;
        if(maxCount > 20) maxCount = 20;
        itemList.cancelAvatarLoads();
        itemList.clear();

        // Page 0 has no previous-page button, so its tweets start at list slot 0; handleCommand
        // relies on this offset.
        if(pageIndex != 0) {
            itemList.addItem(new ButtonItem( null, 32, 247, -1, LanguageManager.mediumFont, null));
        }

		int top = topIndex;
		int bottom = 0;

		bottom = Math.min(top + maxCount, tweets.size());
        
        Tweet nextEntry;
		for (int i = top; i < bottom; i++) {
			nextEntry = (Tweet)tweets.elementAt(i);
			// The tweet's name is shown as the main line and its text as the extra block.
			itemList.addItem( new TweetItem( null, 33, nextEntry.screenName, nextEntry.name, nextEntry.text, nextEntry.profileImageUrl));
		}

		// Example: totalCount 45 on page 1 with 20 items gives 40 < 45, and 45 - 40 = 5 remain, so
		// the button is added. On page 2 with 5 items, 45 is not below 45, so no button appears.
		if (pageIndex * 20 + maxCount < totalCount) {
            int remaining = totalCount - (1 + pageIndex) * 20;
            if(remaining > 0) {
                itemList.addItem( new ButtonItem( null, 31, 243, -1, LanguageManager.mediumFont, null));
            }
        }
        // Focus moves to the first item, so the previous-page button is focused on every page but
        // 0.
        onOpen();
        itemList.focusFirst();
        ((TwitterCanvas) canvas).restoreCurrentPanel();
    }
}
