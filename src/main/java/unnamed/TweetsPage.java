/*
 * Dialog that lists one page of up to 20 tweets in a scroll list, with "previous" and "next"
 * entries around them. search and the page commands call showPage, which requests a page from
 * Twitter.apiClient and has the menu screen wait for that request id. The request passes this page
 * as callback and the shared StatusParser as parser. onItem handles the outcome: it reports
 * errors, or rebuilds the list from the parsed tweets and totalCount. Selecting a tweet opens it
 * in the tweet screen.
 */
package unnamed;

import com.sonyericsson.twitter.ItemCallback;
import com.sonyericsson.twitter.MenuScreen;
import com.sonyericsson.twitter.ResourceKeys;
import com.sonyericsson.twitter.StatusParser;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TweetsPage extends Dialog implements ItemCallback
{
    private ScrollList list;
    private boolean loaded;
 
    private String query = null;
    private Vector tweets;
    /**
     * Parser for responses; onItem takes its statuses after each successful request.
     */
    StatusParser service;
    /**
     * Total number of tweets available; it sizes pageCount and the count in the "next" label.
     */
    int totalCount = 0;
    private int pageCount = 0;
    /**
     * pageIndex is the zero-based page on screen. pendingPage is the page requested and is adopted
     * only in a successful onItem, so a failed request leaves pageIndex unchanged.
     */
    private int pageIndex;
    private int pendingPage = 0;
    /**
     * When set, an empty result shows a no-results message instead of an empty list.
     */
    private boolean flag = false;
    
    /**
     * The three listed key codes go to the list's handleKey and are always consumed; other keys
     * fall through to Dialog.
     */
    public final boolean onKey(int key) {
        switch(key) {
            case -5:
            case -2:
            case -1:
                this.list.handleKey(key);
                return true;
            default:
                return super.onKey(key);
        }
    }

    public final boolean onKeyRepeat(int key) {
        return this.list.onKey(key);
    }

    public final boolean onKeyRelease(int key) {
        return this.list.isScrollable();
    }

    public final void update(long delta) {
       this.list.tick(delta);
    }

    private void showPage(int page, Screen screen) {
    	System.out.println("ShowPage " + page);
        this.loaded = false;
        // page is zero-based here but sent as page+1, asking for 20 tweets per request.
        int requestId = Twitter.apiClient.fetchTweets(this.query, null, null, 20, page+1, this, this.service, this.flag);
        
        ((MenuScreen) this.thread).waitForRequest(screen, requestId);
    }

	public TweetsPage(BaseCanvas canvas, Screen screen) {
		super(canvas, null);
		this.titleKey = -1;
		this.list = new ScrollList(this, 0, 10, 10, 210);
		this.list.setSelectedIndex(0);
		this.list.setWrap(true);
		this.list.setScrollOffset(3);
		this.service = new StatusParser();
	}

	public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * List and paging state are reset before the request is issued; loaded stays false until
     * onItem finishes.
     */
    public final void search(String query, boolean searchFlag, Screen screen) {
        this.list.clearItems();
        this.list.unfreeze();
        this.tweets = null;
        this.query = query;
        this.flag = searchFlag;
        this.pageIndex = 0;
        this.pendingPage = 0;
        this.showPage(0, screen);
        // Rounded up, e.g. 45 gives 3; onItem recomputes it once the new response has arrived.
        this.pageCount = (totalCount + 19) / 20;
        
        this.loaded = false;
    }

    public final void onItem(int id, String result) {
        String template;
        // A result starting with "90" is an error. Unless it also ends in "2", the history is
        // popped and the error shown; either way the list is left untouched and loaded stays
        // false.
        if(result.startsWith("90")) {
            if(!result.endsWith("2")) {
                MenuScreen.history.pop();
                ((MenuScreen) this.thread).showError(this.screenId, result);
            }

        } else {
        	this.pageIndex = this.pendingPage;
            this.tweets = this.service.takeStatuses();
            this.pageCount = (this.totalCount + 19) / 20;
            
            
            // An empty search result returns before the list is rebuilt, so requestFinished is not
            // called and loaded stays false.
            if(flag && tweets.isEmpty())
            {
            	((MenuScreen) this.thread).showMessage(screenId, ResourceKeys.noResultsMessage);
            	return;
            	
            }
            
           
            int count = this.tweets.size();
            
            
            this.list.clearItems();
            this.list.unfreeze();
            int i;
            int shown;
            int markerIndex;
            String label;
            // After the first page, a "previous" entry with command 0x20 leads the list. The $NBR
            // marker in its label is replaced by 0x14, which is 20, so "Previous $NBR" becomes
            // "Previous 20".
            if(this.pageIndex != 0) {
                template = Globals.getString(ResourceKeys.pagePreviousLabel);
                int marker = template.indexOf("$NBR");
                if(marker == 0) {
                    label = Integer.toString(0x14);
                    label += template.substring(4);
                } else if(marker == template.length() - 4) {
                    label = template.substring(0, template.length() - 4);
                    label += Integer.toString(0x14);
                } else {
                    label = template.substring(0, marker);
                    label += 0x14;
                    label += template.substring(marker + 4, template.length());
                }

                this.list.append(new PendingRequest(null, 0x20, label, null, Globals.labelFont, null));
            }

            for(i = 0; i < count; ++i) {
                Tweet tweet = (Tweet)this.tweets.elementAt(i);
                this.list.append(new TweetItem(null, 0x24, tweet, Globals.defaultFont, Globals.tweetFont));
                System.gc();
            }

            // A "next" entry (command 0x1f) follows when tweets remain. The remaining count is
            // totalCount - (pageIndex+1)*20, capped at 20. With 45 tweets, page 0 shows 20 and
            // page 1 shows 5.
            if(this.pageIndex * 0x14 + count < this.totalCount) {
                i = this.totalCount - (this.pageIndex + 1) * 0x14;
                if(i > 0) {
                    shown = i > 0x14?0x14:i;
                    template = Globals.getString(ResourceKeys.pageNextLabel);
                    markerIndex = template.indexOf("$NBR");
                    if(markerIndex == 0) {
                        label = Integer.toString(shown);
                        label += template.substring(4);
                    } else if(markerIndex == template.length() - 4) {
                        label = template.substring(0, template.length() - 4);
                        label += Integer.toString(shown);
                    } else {
                        label = template.substring(0, markerIndex);
                        label += shown;
                        label += template.substring(markerIndex + 4, template.length());
                    }
                    this.list.append(new PendingRequest(null, 0x1f, label, null, Globals.labelFont, null));
                  
                }
            }

            
            // Layout and list are refreshed before the menu screen is told the request finished;
            // loaded is set last.
            this.refreshLayout();
            this.list.refresh();
            ((MenuScreen) this.thread).requestFinished();
            loaded=true;
        }
    }

    /**
     * slideOffset eases toward 33 by a quarter of the remaining distance per frame, so 97 becomes
     * 81, then 69.
     */
    public final void drawPage(Graphics g) {
    	
    	if(super.slideOffset > 33)
            this.slideOffset -= (this.slideOffset - 33) / 4;

        PendingRequest selected;
        
        
        // With nothing selected the list is refreshed.
        if((selected = (PendingRequest)this.list.getSelected()) == null) {
            this.list.refresh();
        }
        // Type 36 (0x24) is the tweet item type, so soft key 1 gets 0x2c on a tweet and 0xb
        // otherwise.
        if (this.list.getSelected() != null && this.list.getSelected().getType() == 36)
        {
        	((MenuScreen) this.thread).setSoftKey(1,0x2c);
        }
        else
        	((MenuScreen) this.thread).setSoftKey(1,0xb);
        
        
        
        super.drawPage(g, false);
    }

    public final void handleCommand(int command, int arg) {
       
        
        switch(command) {
            // pendingPage is set before the request so onItem can adopt it on success; "previous"
            // is ignored on the first page.
            case 0x1f:
                this.pendingPage = this.pageIndex + 1;
                this.showPage(this.pageIndex + 1, this);
                return;
            case 0x20:
                if(this.pageIndex > 0) {
                    this.pendingPage = this.pageIndex - 1;
                    this.showPage(this.pageIndex - 1, this);
                }
            	return;
            // The list index maps to the tweets vector after skipping the "previous" entry that
            // leads the list on later pages; "t" is pushed onto the history before switching
            // screens.
            case 0x24:
            	int index = this.list.getSelectedIndex();
            	if(this.pageIndex!=0)
            		index--;
            	Tweet tweet = (Tweet)this.tweets.elementAt(index);
            	MenuScreen.tweetScreen.setTweet(tweet);
                MenuScreen.history.push("t");
                BaseCanvas.setCurrent(MenuScreen.tweetScreen);
                
            	return;
                 
        }
        super.handleCommand(command, arg);
    }
    
   
	public final void onCancel() {
	        System.out.println("TwitterTweetsDialog.cancel");

	}



	/**
	 * Rewrites the labels of the existing navigation entries without reloading. The "previous"
	 * entry at index 0 shows 20. The "next" entry shows 20, or totalCount % 20 when the following
	 * page is the last, partial one. If an entry is missing or of another type, the exception is
	 * caught and its label kept.
	 */
	public final void updatePageLabels() {
	       int tmp;
	       
	       String str;
	       int markerIndex;
	       String newString;
	       
	       
	       if(this.pageIndex!=0 ) {
	           tmp = 0;
	           str = Globals.getString(ResourceKeys.pagePreviousLabel);
	           markerIndex = str.indexOf("$NBR");
	            if(markerIndex == 0) {
	                   newString = Integer.toString(20);
	                newString += str.substring(4);

	                }
	                else
	                {
	                if(markerIndex == str.length() - 4) {
	                        newString = str.substring(0, str.length() - 4);
	                      newString += Integer.toString(20);

	                    }
	                else
	                { newString = str.substring(0, markerIndex);
	                newString += 20;
	                newString += str.substring(markerIndex + 4, str.length());

	   
	                }
	                }

	                try {

	                        PendingRequest item = (PendingRequest)this.list.getItem(tmp);
	                        item.setLabel(newString, 210);
	                    } catch (Exception e) {
	                       
	                    }

	                }
	       
	       
	       
	       // With 45 tweets, pageCount is 3; on page index 1 the next page is the last, so its
	       // label shows 45 % 20 = 5.
	       if(this.pageIndex < this.pageCount - 1) {
	           
	           tmp = 20;
	           if(this.pageIndex == this.pageCount - 2 && this.totalCount % 20 != 0) {
	            tmp = this.totalCount % 20;
	           }
           
            str = Globals.getString(ResourceKeys.pageNextLabel);
            markerIndex = str.indexOf("$NBR");
            if(markerIndex == 0) {
                   newString = Integer.toString(tmp);
                newString += str.substring(4);

                }
                else
                {
                if(markerIndex == str.length() - 4) {
                        newString = str.substring(0, str.length() - 4);
                      newString += Integer.toString(tmp);

                    }
                else
                { newString = str.substring(0, markerIndex);
                newString += tmp;
                newString += str.substring(markerIndex + 4, str.length());

                }
                }


            

            try {
                    // The "next" entry follows the tweets, and the "previous" entry on later pages.
                    PendingRequest item = (PendingRequest)this.list.getItem(this.tweets.size() + (this.pageIndex != 0 ? 1 : 0));
                    item.setLabel(newString, 210);
                } catch (Exception e) {
                   
                }
       
	       }
	}
    
}
