/*
 * Shows one page of the timeline as a scrollable list and maps key input, commands and navigation
 * onto it. updateTweets rebuilds the list from Twitter2's tweets. When they apply, it puts a
 * previous-page button before the tweets and a next-page button after them, recorded in
 * hasPrevItem and hasNextItem. Every index and view method relies on those two flags matching the
 * list to turn list positions into tweet-only positions. Commands 31 and 32 move pageIndex and
 * request a refresh, and the next updateTweets call rebuilds the page. paint shows a loading
 * animation until loading is cleared.
 */
package unnamed;

import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TimelineWindow extends Screen {
    /**
     * Zero-based; refresh requests send pageIndex + 1, so page 0 asks for page 1.
     */
    public int pageIndex = 0;
    private ScrollableMenu itemList;
    /**
     * Sum of each tweet's height plus 20; only updateTweets writes it.
     */
    private int contentHeight = 0;
    /**
     * null means no load has been requested yet; requestInitialLoad tests this and clearAndReload
     * resets it.
     */
    private Vector tweetItems = null;
    private StatusBar statusBar = null;
    /**
     * Starts true, so paint shows the animation until the first updateTweets finishes.
     */
    private boolean loading = true;
    private int animFrame = 0;
    public boolean searchable = true;
    public boolean busy = true;
    // The previous/next page buttons occupy the first/last slots of the list when present
    private boolean hasPrevItem = false;
    private boolean hasNextItem = false;

    public TimelineWindow(GameLoopCanvas canvas, Screen screen) {
        super(canvas, null);
        statusBar = new StatusBar(null, 89, LanguageManager.mediumFont, 0, 40);
        statusBar.setCentered(0);
        itemList = new ScrollableMenu(this, 0, 8, 70, 230);
        itemList.setOffsetX(-3);
    }

    /**
     * Rebuilds the list from Twitter2's current tweets. Synchronized so two refreshes cannot
     * interleave the clear and the re-add. busy stays true for the whole call.
     */
    public final synchronized void updateTweets() {
        busy = true;

        try {
            if(tweetItems == null) {
               tweetItems = new Vector();
            }
            
            // With no tweets, the old list is kept and only the empty-result handling further down
            // applies.
            if (Twitter2.getInstance().tweets != null && Twitter2.getInstance().tweets.size() > 0) {

                tweetItems.removeAllElements();
                // Avatar loads still pending for the old items are cancelled before those items
                // are cleared.
                itemList.cancelAvatarLoads();
                
                itemList.clear();
                contentHeight = 0;
                if (pageIndex != 0) {
                    hasPrevItem = true;
                    itemList.addItem(new ButtonItem(null, 32, 242, -1, LanguageManager.mediumFont, null));
                } else {
                    hasPrevItem = false;
                }
                for (int i = 0; i < Twitter2.getInstance().tweets.size(); i++) {
                    TweetItem2 item = new TweetItem2(null, 29);
                    item.bind((Tweet) Twitter2.getInstance().tweets.elementAt(i));
                    itemList.addItem(item);
                    tweetItems.addElement(item);
                    contentHeight += item.getHeight2() + 20;
                }
                // The next button is offered only up to pageIndex 24 and never for timelineType 4,
                // so pages 0..24 are reachable.
                if (pageIndex < 24 && Twitter2.getStaticData().timelineType != 4) {
                    hasNextItem = true;
                    itemList.addItem(new ButtonItem(null, 31, 244, -1, LanguageManager.mediumFont, null));
                } else {
                    hasNextItem = false;
                }
                onOpen();
                // Focuses the first tweet, skipping the previous-page button.
                getFirstIndex();
                canvas.repaint();
                // The idle item gets the first tweet: list index 1 when the previous button
                // occupies index 0.
                Twitter2.getInstance().idleitem.setItem((TweetItem2) itemList.getItem(hasPrevItem ? 1 : 0));
                if (((TwitterCanvas) canvas).isPopupShowing()) {
                } else {
                    ((TwitterCanvas) canvas).restoreCurrentPanel();
                }
                
            }
        } catch (RuntimeException ex) {

            ex.printStackTrace();

        } catch (Exception exx) {
            exx.printStackTrace();

        }
        // An empty page steps the counter back and removes the next button, leaving focus on the
        // new last entry. For example, pageIndex 3 becomes 4 on command 31, the page returns
        // nothing, and it is back at 3.
        if (Twitter2.getInstance().tweets.size() == 0) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            if (hasNextItem) {
                itemList.removeItemAt(itemList.countEntries() - 1);
                itemList.focusLast();
                hasNextItem = false;

            }
        }
        // Reached on both paths, so the loading animation stops even when the refresh returned
        // nothing.
        loading = false;
         searchable = false;
         // Soft keys are set only when tab 0 is showing.
         if(((TwitterCanvas)canvas).getTabIndex() == 0){
            ((TwitterCanvas)canvas).setSoftKeyItem(0,12);
        ((TwitterCanvas)canvas).setSoftKeyItem(1,44);
        ((TwitterCanvas)canvas).setSoftKeyItem(2,27);
         }
         canvas.repaint();
         busy = false;
        Twitter2.getInstance().idleitem.setState(2);
        System.out.println("updateTweets done");
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        // While loading, all three soft keys are cleared; otherwise they get the same set as
        // activate uses.
        if (loading) {
            ((TwitterCanvas)canvas).setSoftKeyItem(0,-1);
            ((TwitterCanvas)canvas).setSoftKeyItem(1,-1);
            ((TwitterCanvas)canvas).setSoftKeyItem(2,-1);
        } else {
            ((TwitterCanvas)canvas).setSoftKeyItem(0,12);
            ((TwitterCanvas)canvas).setSoftKeyItem(1,44);
            ((TwitterCanvas)canvas).setSoftKeyItem(2,27);
        }
        canvas.repaint();
    }

    public final boolean handleKey(int keyCode) {
       
        return itemList.handleKey(keyCode);
    }

    public final boolean handleKeyRelease(int type) {
        // The released key is ignored; the list just restores focus on its selected entry.
        return itemList.refocusSelected();
    }

    public final boolean handleKeyRepeat(int keyCode) {
       
        return itemList.handleKeyHold(keyCode);
    }

    public final void paint(Graphics g) {
        try {

            switch (Twitter2.getStaticData().timelineType) {
                case 0:
                    statusBar.setIcon(45);

                    break;
                case 1:
                    statusBar.setIcon(92);

                    break;
                case 2:
                    statusBar.setIcon(166);
                    break;
                case 3:
                    statusBar.setIcon(134);
                    break;
                case 4:
                    statusBar.setIcon(49);
                    break;
                default:
                    // An unknown type is written back to the shared static data as 0, so later
                    // readers see the default too.
                    Twitter2.getStaticData().timelineType = 0;
                    statusBar.setIcon(45);
            }
            // animFrame cycles 0..19, and loadingFrames[animFrame / 2] picks frames 0..9, each shown for
            // two paints. h centres the first frame in the 320-pixel screen: a 40-pixel image
            // gives 140.
            if (loading) {
                
                int h = (320 - (Twitter2.getStaticData().loadingFrames[0].getHeight())) / 2;

                animFrame++;
                if (animFrame >= 20) {
                    animFrame = 0;
                }
                // Centres the current frame within 240 pixels, shifted 20 left: a 60-pixel-wide
                // frame lands at originX + 70.
                g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], originX - 20 + (240 - Twitter2.getStaticData().loadingFrames[animFrame / 2].getWidth()) / 2, h, 0);

                g.setColor(0);
                g.setFont(LanguageManager.mediumFont);

                // The text sits below the image, using the height of loadingFrames[animFrame / 4], an
                // index of 0..4.
                g.drawString(LanguageManager.getString(113), originX + (240 - LanguageManager.mediumFont.stringWidth(LanguageManager.getString(113))) / 2,
                    h + Twitter2.getStaticData().loadingFrames[animFrame / 4].getHeight(), 0);
                  
            } else {
               
                // The list is drawn only once loading has been cleared.
                super.paint(g);

            }
            statusBar.place(originX, originY);
            statusBar.draw(g, originX, 0);
        } catch (RuntimeException ex) {

            ex.printStackTrace();

        } catch (Exception exx) {
            exx.printStackTrace();

        }
    }

    /**
     * Returns the loading flag, not a count.
     */
    public final boolean getCount() {
        return loading;
    }

    public final void update(long millis) {
        itemList.tick(millis);
    }

    public final void handleCommand(int command, int id) {
    
        switch (command) {
                case 29: { 
                    
                if (tweetItems != null) {
                    // May be null when a button has focus; the message view is shown either way.
                    Tweet tweetItem = getSelectedTweet();
                    
                    TwitterCanvas.getMessageView().setTweet(tweetItem);
                    GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
                }
                 break;
            }
            case 31: {
                // The counter moves before the request, so a page that comes back empty is stepped
                // back by updateTweets.
                pageIndex++;
                Twitter2.refreshTweets(0, pageIndex + 1);
                System.out.println("nextPage "+pageIndex);
                break;
            }
            case 32: {
                // Clamped at 0, but the request is still sent, which reloads page 1.
                if (pageIndex != 0) {
                    pageIndex--;
                }
                Twitter2.refreshTweets(0, pageIndex + 1);
                break;
            }
            default: {

                super.handleCommand(command, id);
            }

        }
    }

    private Tweet getSelectedTweet() {
        if (tweetItems == null) {
            return null;
        }
        try {
            // Any exception from the lookup or from a focused entry that is not a TweetItem2
            // yields null.
            return ((TweetItem2) itemList.getFocusedItem()).getTweet();
        } catch (Exception exx) {
            return null;
        }
    }

    public final TweetItem2 getCurrentView() {
        if (itemList == null || itemList.getItemCount() == 0) {
            return null;
        }
        // When a navigation button has focus, the tweet next to it is returned instead.
        if (hasPrevItem && itemList.getSelectedIndex() == 0) {
            return (TweetItem2) itemList.getItem(1);
        } else if (hasNextItem && itemList.getSelectedIndex() == itemList.countEntries() - 1) {
            return (TweetItem2) itemList.getItem(itemList.countEntries() - 2);
        } else {
            return (TweetItem2) itemList.getFocusedItem();
        }
    }

    public final TweetItem2 getPreviousView() {
        // Returns null at the top edge, including when the only entry above is the previous-page
        // button.
        if (itemList == null || itemList.getItemCount() == 0 || itemList.getSelectedIndex() == 0 || (hasPrevItem && itemList.getSelectedIndex() == 1)) {
            return null;
        }
        return (TweetItem2) itemList.getItem(itemList.getSelectedIndex() - 1);
    }

    public final TweetItem2 getNextView() {
        // Mirrors getPreviousView: null when the entry below is missing or is the next-page
        // button.
        if (itemList == null || itemList.getItemCount() == 0 || itemList.getSelectedIndex() == itemList.getItemCount() - 1 || (hasNextItem && itemList.getSelectedIndex() == itemList.getItemCount() - 2)) {
            return null;
        }
        return (TweetItem2) itemList.getItem(itemList.getSelectedIndex() + 1);
    }

    /**
     * The list is assumed non-empty; there is no empty check here.
     */
    public final TweetItem2 getFirstView() {
        if (hasPrevItem) {
            return (TweetItem2) itemList.getItem(1);
        } else {
            return (TweetItem2) itemList.getItem(0);
        }
    }

    public final TweetItem2 getLastView() {
        if (hasNextItem) {
            return (TweetItem2) itemList.getItem(itemList.countEntries() - 2);
        } else {
            return (TweetItem2) itemList.getItem(itemList.countEntries() - 1);
        }

    }

    public final int getTotal() {
        // With both buttons and 22 entries, this gives 20 tweets.
        return itemList.countEntries() - (hasPrevItem ? 1 : 0) - (hasNextItem ? 1 : 0);
    }

    /**
     * Focus never moves above index 1 when the previous-page button exists, or above 0 otherwise.
     * Returns the tweet-only index, as getIndex does.
     */
    public final int getPreviousIndex() {
        if ((itemList.getSelectedIndex() > 0 && !hasPrevItem) || itemList.getSelectedIndex() > 1) {
            itemList.focusItem(itemList.getSelectedIndex() - 1);
        }
        canvas.repaint();
        return itemList.getSelectedIndex() - (hasPrevItem ? 1 : 0);
    }

    public final int getNextIndex() {
        // With the next button present and 22 entries, focus stops at index 20, the last tweet.
        if ((itemList.getSelectedIndex() < itemList.getItemCount() - 1 && !hasNextItem) ||
            itemList.getSelectedIndex() < itemList.getItemCount() - 2) {
            itemList.focusItem(itemList.getSelectedIndex() + 1);
        }
        canvas.repaint();
        return itemList.getSelectedIndex() - (hasPrevItem ? 1 : 0);
    }

    public final int getFirstIndex() {
        if (hasPrevItem) {
            // Index 1 is the first tweet when the previous button occupies index 0; the returned
            // value is then 0.
            itemList.focusItem(1);
        } else {
            itemList.focusFirst();
        }
        canvas.repaint();
        return itemList.getSelectedIndex() - (hasPrevItem ? 1 : 0);
    }

    public final int getLastIndex() {
        if (hasNextItem) {
            // countEntries() - 2 skips the trailing next button.
            itemList.focusItem(itemList.countEntries() - 2);
        } else {
            itemList.focusLast();
        }
        canvas.repaint();
        return itemList.getSelectedIndex() - (hasPrevItem ? 1 : 0);
    }

    public final int getIndex() {
        if (itemList == null || itemList.getItemCount() == 0) {
            return -1;
        }
        // Index among tweets only, skipping the page navigation buttons
        int index = itemList.getSelectedIndex();
        // The previous button maps to the first tweet.
        if (hasPrevItem && index == 0) {
            return 0;
        }
        if (index == itemList.countEntries() - 1 && hasNextItem) {
            // With both buttons and 22 entries, focus on the next button at 21 maps to 19, the
            // last tweet.
            index--;
        }
        if (hasPrevItem) {
            index--;
        }
        return index;
    }

    public final void activate() {
        active = true;
        // Soft keys follow the loading flag, as in setLoading, and then an update check is
        // started.
        itemList.gainFocus();
        if (loading) {
            ((TwitterCanvas)canvas).setSoftKeyItem(0,-1);
            ((TwitterCanvas)canvas).setSoftKeyItem(1,-1);
            ((TwitterCanvas)canvas).setSoftKeyItem(2,-1);
        } else {
            ((TwitterCanvas)canvas).setSoftKeyItem(0,12);
            ((TwitterCanvas)canvas).setSoftKeyItem(1,44);
            ((TwitterCanvas)canvas).setSoftKeyItem(2,27);
        }
        TwitterCanvas.checkForUpdates();
    }

    public final void requestInitialLoad() {
        if (tweetItems == null) {
            // Only a window that has never requested a load triggers the refresh of tab 0.
            TwitterCanvas.refreshTab(0);
        }
    }

    public final void clearAndReload() {
        // Dropping the vector lets requestInitialLoad issue the refresh; the old list stays
        // visible until updateTweets rebuilds it.
        tweetItems = null;
        requestInitialLoad();
        
    }

    public final void popupFinished() {
        System.out.println("TimeLineWindow.cancel");
        // Closing a popup over this window cancels Twitter2's outstanding work.
        Twitter2.getInstance().cancel();
    }

    public final void refreshAvatars() {
        if (itemList != null) {
            for (int i = 0; i < itemList.getItemCount(); i++) {
                // Every entry is refreshed, the navigation buttons included.
                itemList.getItem(i).refresh();
            }
        }
    }

    public final void refreshTexts() {
        // The status bar is released and the list items are unloaded.
        statusBar.release();
        if (itemList != null) {
            itemList.unloadItems();
        }
    }
}
