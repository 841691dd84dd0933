/*
 * Shows tweet search results 20 per page, with previous and next buttons around the tweets.
 * startSearch resets the paging and requests page 0. A response sets pageIndex to the requested
 * targetPage, takes the parsed statuses from tweetStore and rebuilds the list. Commands 31 and 32
 * request the next or previous page, and command 36 opens the focused tweet in the message view.
 */
package unnamed;

import com.sonyericsson.twitter.StatusListParser;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TwitterTweetsDialog extends TwitterScreen implements TwitterListener {
   
    private boolean userOnly;      
    private ScrollableMenu tweetList;
    private boolean loaded;
    private String query = null;
    private Vector tweets = null;
    /**
     * The search call fills this parser, and twitterEvent takes the parsed statuses from it.
     */
    StatusListParser tweetStore;
    int totalCount = 0;
    private int pageIndex;
    /**
     * The page asked for; pageIndex only takes this value when a response arrives, so a failed
     * request leaves the shown page unchanged.
     */
    private int targetPage = 0;
    
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
        // These keys always go to the list and are reported as handled, whatever the list returns.
        case -1:
        case -2:
        case -5:
            tweetList.handleKey(keyCode);
            return true;
        default:
            return super.handleKey(keyCode);
        }
    }
    
    public final boolean handleKeyRepeat(int keyCode) {
        return this.tweetList.handleKeyHold(keyCode);
    }

    public final boolean handleKeyRelease(int keyCode) {
        return this.tweetList.refocusSelected();
    }

    public final void update(long timestamp) {
        this.tweetList.tick(timestamp);
    }

    private void requestPage(int pageIndex, Screen caller) {
    	 System.out.println("ShowPage " +pageIndex);
           
        loaded = false;

        int count = 20;
        // The API page number is one-based, so page index 0 is sent as page 1.
        int requestID = Twitter2.getAPI().searchTweets(query, null, null, count, pageIndex + 1, this, tweetStore, userOnly);
        ((TwitterCanvas) canvas).showPopupMenu(caller, requestID);

    }
    

    public TwitterTweetsDialog(GameLoopCanvas timeline, Screen parentScreen) {
        // The parent passed up is null, so Back in TwitterScreen falls through to the superclass
        // handling.
        super(timeline, null);
        this.labelId = -1;
        this.tweetList = new ScrollableMenu(this, 0, 10, 10, 210);
        this.tweetList.setCentered(0);
        this.tweetList.setClipping(true);
        this.tweetList.setOffsetX(3);
        tweetStore = new StatusListParser();
  
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void startSearch(String query, boolean userOnly, Screen caller) {
        tweetList.cancelAvatarLoads();
        tweetList.clear();
        tweets = null;
        this.query = query;
        this.userOnly = userOnly;
        this.pageIndex = 0;
        this.targetPage = 0;
        requestPage(0, caller);
        loaded = false;
    }

    public final void twitterEvent(int requestID, String xml) {
        // the request had an error, clean up the back stack and show the error
        if (xml.startsWith("90")) {
            // Error codes ending in "2" are ignored, and the back stack keeps its entry.
            if (!xml.endsWith("2")) {
                TwitterCanvas.backStack.pop();
                ((TwitterCanvas)canvas).showError(parent, xml);
            }
        } else {
        	
            this.pageIndex = this.targetPage; // make sure that the page indexes are in sync

            tweets = tweetStore.takeStatuses();
            
            // An empty user-only result shows info box 248 and leaves the current list unchanged.
            if (userOnly && tweets.isEmpty()) {
            ((TwitterCanvas)canvas).showInfoBox(parent, query, "$USER",248);
            return;
        }
            
	        TwitterTweetsDialog self = this;

	        
	        int tweetCount = this.tweets.size();
	        self.tweetList.cancelAvatarLoads();
	        self.tweetList.clear();
	        int i;
	        // After the first page, a previous-page button sits at index 0 and shifts every tweet
	        // index by one.
	        if (self.pageIndex != 0){
	        	self.tweetList.addItem(new ButtonItem(null, 32, 242, -1, LanguageManager.mediumFont, null));
	        }
	        
	        for (i = 0; i < tweetCount; i++) {
	        	
	            Tweet tweet = (Tweet) self.tweets.elementAt(i);
	            self.tweetList.addItem(new MessageItem(null,36, tweet,
                        		LanguageManager.smallFont, LanguageManager.largeFont));
	            
	            }
	        int remainingTweetCount;
	        // With totalCount 45 on page 1 with 20 tweets: 20 + 20 = 40 < 45 and 45 - 40 = 5 > 0,
	        // so a next-page button is added.
	        if ((self.pageIndex * 20 + tweetCount < self.totalCount)
	                && (remainingTweetCount = self.totalCount - (self.pageIndex + 1) * 20) > 0) {
	            self.tweetList.addItem(new ButtonItem(null, 31, 244, -1, LanguageManager.mediumFont, null));
	        }
	        self.onOpen();
            self.tweetList.focusFirst();
	        ((TwitterCanvas)self.canvas).restoreCurrentPanel();
	        this.loaded = true;
            }
        }
    

    public final void paint(Graphics g) {
        // paintContent applies this same step again, so originY moves twice per frame.
        if (this.originY > 33) {
            this.originY -= (this.originY - 33) / 4;
        }

        ButtonItem item = (ButtonItem) tweetList.getFocusedItem();
        if (item == null) {
            tweetList.focusFirst();
        } 
        // Soft key 1 shows item 44 only while a tweet is focused and item 11 for the buttons.
        if (tweetList.getFocusedItem() != null && tweetList.getFocusedItem().getId() == 36){
        ((TwitterCanvas) canvas).setSoftKeyItem(1, 44);
        }
      else{
    	
        ((TwitterCanvas) canvas).setSoftKeyItem(1, 11);
        }
        
        super.paintContent(g, false);
    }

    public final void handleCommand(int command, int id) {
        switch (command) {
        case 36:
        	
            // On page 1, selected index 3 maps to tweet 2, because the previous button takes index
            // 0.
            int tweetIndex = this.tweetList.getSelectedIndex() - ((this.pageIndex != 0) ? 1 : 0);
            Tweet tweet = (Tweet)this.tweets.elementAt(tweetIndex);           
        	TwitterCanvas.getMessageView().setTweet(tweet);
            TwitterCanvas.backStack.push("t");
            GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());	
            
            break;
        case 31: {
            TwitterTweetsDialog self = this;
            // Only targetPage changes here; pageIndex follows when the response arrives.
            self.targetPage = self.pageIndex + 1;
                self.requestPage(self.pageIndex + 1, self);
            
            break;
        }
        case 32: {
            TwitterTweetsDialog self = this;
            // On page 0 the previous command does nothing.
            if (self.pageIndex > 0) {
                self.targetPage = self.pageIndex - 1;
                self.requestPage(self.pageIndex - 1, self);
            }
            break;
        }
        default:
            super.handleCommand(command, id);
            break;
        }
    }

    public final void popupFinished() {
        System.out.println("TwitterTweetsDialog.cancel");
    }

    public final void refreshTexts() {
        if (tweetList != null) {
        // Unloading the items lets them be rebuilt with the new language texts.
        tweetList.unloadItems();
    }
    }
}
