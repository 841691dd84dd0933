/*
 * Shows a user's timeline as pages of 20 rows in a scrolling menu, with optional previous-page and
 * next-page entries around them. open clears the list and calls loadPage, which sets the loader
 * offset, asks Twitter.apiClient for the timeline with this screen as listener, and shows a
 * dialog. The onTweetsLoaded callback takes the tweets from the loader, makes the requested page
 * current and rebuilds the menu through resetList, which closes the dialog. Choosing a row opens
 * the status detail screen, which update shows once it reports loading; the paging entries call
 * loadPage again. Menu entry ids 31, 32 and 33 route choices back to onItemAction.
 */
package unnamed;

import com.sonyericsson.twitter.IntCodes;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.TimelinePage;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UserTweetListScreen
        extends CountBar
        implements StateListener {
    /**
     * Last action id received by onItemAction; update compares it with 33 and resets it to -1.
     */
    private int pendingAction;
    private ItemList2 pageMenu;
    private boolean loading;
    int totalCount = 0;
    TimelinePage loader;
    private int pageCount = 0;
    /**
     * True from choosing a row until the detail screen is shown or the dialog is cancelled; marks
     * a history entry that onCancel must pop.
     */
    private boolean awaitingConfirm = false;
    private String userName;
    private int currentPage;
    private Vector tweets;
    /**
     * Page being requested; it becomes currentPage only when the load succeeds, so a failed load
     * leaves the current page unchanged.
     */
    private int targetPage = 0;

    public final boolean handleKey(int keyCode) {
        // These three key codes are passed to the menu and always reported as handled.
        switch (keyCode) {
            case -1:
            case -2:
            case -5:
                pageMenu.handleKey(keyCode);
                return true;
            default:
                return super.handleKey(keyCode);
        }
    }

    public final boolean isKeyHeld(int keyCode) {
        return pageMenu.isKeyHeld(keyCode);
    }

    public final boolean isKeyRepeatable(int keyCode) {
        return pageMenu.isKeyRepeatable();
    }

    private void loadPage(int requestedPage, Screen backScreen) {
        System.out.println("ShowPage " + requestedPage);
        loading = false;
        // each request covers five pages of 20 tweets
        loader.setOffset(20 * (requestedPage % 5));
        // For requestedPage 7 the offset is 20 * (7 % 5) = 40 and the API page is 7 / 5 + 1 = 2.
        int requestHandle = Twitter.apiClient.requestUserTimeline(userName, (requestedPage / 5) + 1,
                this, loader);
        ((TwitterCanvas) display).showDialog(backScreen, requestHandle);
    }

    public UserTweetListScreen(Navigator aDisplay, final Screen aParent) {
        super(aDisplay, null);
        labelId = -1;
        pageMenu = new ItemList2(this, 0, 10, 10, 210);
        pageMenu.setSelectedIndex(0);
        pageMenu.setWrapAround(true);
        pageMenu.setItemSpacing(3);
        loader = new TimelinePage();
    }

    public final void activate() {
        active = true;
        ((TwitterCanvas) display).setSoftKeyItem(0, -1);
        ((TwitterCanvas) display).setSoftKeyItem(1, 0x2C);
        ((TwitterCanvas) display).setSoftKeyItem(2, 0xD);
    }

    public final boolean isLoading() {
        // Set false when a load starts or the screen is opened and true once tweets arrive.
        return loading;
    }

    public final void open(String theName, Screen backScreen) {
        pageMenu.removeAllItems();
        pageMenu.dispose();
        tweets = null;
        userName = theName;
        currentPage = 0;
        targetPage = 0;
        loadPage(targetPage, backScreen);
        // Rounds up to whole pages, so a totalCount of 45 gives 3 pages.
        pageCount = (totalCount + 19) / 20;
        loading = false;
    }

    public final void onTweetsLoaded(int requestID, String errorString) {
        // An error string starting with "90" means the load failed; one ending in "2" is dropped
        // without a message, any other is shown over the parent screen.
        if (errorString.startsWith("90")) {
            if (!errorString.endsWith("2")) {
                ((TwitterCanvas) display).showError(parent, errorString);
            }
        } else {
            currentPage = targetPage;
            tweets = loader.getTweets();
            // The menu is rebuilt for the size of the new tweet vector.
            resetList(tweets.size());
            loading = true;
        }
    }

    private void resetList(int nbrTweets) {
        pageMenu.removeAllItems();
        pageMenu.dispose();
        // Beyond the first page a previous-page entry (id 32) is placed at index 0, which
        // onItemAction and refresh allow for.
        if (currentPage != 0) {
            String theString = LocaleManager.getString(IntCodes.code52);
            // The four-character "$NBR" token in the localized text is replaced by the count at
            // the start, end or middle; "Back $NBR" gives "Back 20".
            int loc = theString.indexOf("$NBR");
            String labelString;
            if (loc == 0) {
                labelString = Integer.toString(20) + theString.substring(4);
            } else if (loc == theString.length() - 4) {
                labelString = theString.substring(0, theString.length() - 4) + Integer.toString(20);
            } else {
                labelString = theString.substring(0, loc) + 20
                        + theString.substring(loc + 4, theString.length());
            }
            pageMenu.addItem(new MenuEntry(null, 32, labelString, null, LocaleManager.mediumFont, null));
        }
        for (int i = 0; i < nbrTweets; i++) {
            Tweet statusItem = (Tweet) tweets.elementAt(i);
            // Every tweet becomes a row with id 33, in the vector's order.
            UserRowItem statusRow = new UserRowItem(null, 33, statusItem.screenName, statusItem.realName,
                    statusItem.location, statusItem.profileImageUrl);
            pageMenu.addItem(statusRow);
            System.gc();
        }
        // A next-page entry is added only when the rows shown so far do not reach totalCount; with
        // 45 in total, page 1 and 20 rows, 40 < 45 and the label shows 45 - 40 = 5, capped at 20.
        if ((currentPage * 20) + nbrTweets < totalCount) {
            int pageRows = totalCount - ((currentPage + 1) * 20);
            if (pageRows > 0) {
                if (pageRows > 20) {
                    pageRows = 20;
                }
                String theString = LocaleManager.getString(IntCodes.nextPageLabel);
                int loc = theString.indexOf("$NBR");
                String labelString;
                if (loc == 0) {
                    labelString = Integer.toString(pageRows) + theString.substring(4);
                } else if (loc == theString.length() - 4) {
                    labelString = theString.substring(0, theString.length() - 4) + Integer.toString(pageRows);
                } else {
                    labelString = theString.substring(0, loc) + pageRows
                            + theString.substring(loc + 4, theString.length());
                }

                pageMenu.addItem(new MenuEntry(null, 31, labelString, null, LocaleManager.mediumFont,
                        null));
            }
        }
        // Items are reset and laid out before the loading dialog closes.
        resetItems();
        pageMenu.refreshLayout();
        ((TwitterCanvas) display).closeDialog();
    }

    public final void paint(Graphics g) {
        if (this.originY > 33) {
            // originY moves a quarter of the way toward 33 each frame, so 73 becomes 63 and then
            // 56; integer division stops it once within 3 pixels.
            this.originY -= (this.originY - 33) / 4;
        }
        super.paintLayered(g, false);
    }

    public final void update(long timeElapsed) {
        // The detail screen is shown only after it reports loading and is not already current, and
        // then both flags are cleared so it is shown once.
        if ((this.pendingAction == 33) && (awaitingConfirm)
                && (Navigator.getCurrentScreen() != TwitterCanvas.statusDetailScreen)
                && (TwitterCanvas.statusDetailScreen.isLoading())) {
            ((TwitterCanvas) display).closeDialog();
            Navigator.showScreen(TwitterCanvas.statusDetailScreen);
            pendingAction = -1;
            awaitingConfirm = false;
        }
        pageMenu.tick(timeElapsed);
    }

    public final void onItemAction(int actionItem, int id) {
        this.pendingAction = actionItem;
        switch (actionItem) {
            case 33: {
                int selectedId = pageMenu.getSelectedIndex();
                if (currentPage != 0) {
                    // The previous-page entry takes index 0, so the row index is shifted down by
                    // one to match the tweet vector.
                    selectedId--;
                }
                Tweet item = (Tweet) tweets.elementAt(selectedId);
                // The pushed history entry is removed by onCancel if the dialog is cancelled
                // before the detail screen shows.
                TwitterCanvas.screenHistory.push("u");
                TwitterCanvas.statusDetailScreen.open(item.screenName, this);
                awaitingConfirm = true;
                break;
            }
            case 31: { //next page
                targetPage = currentPage + 1;
                // No upper bound is checked here; resetList adds this entry only when more tweets
                // remain.
                loadPage(currentPage + 1, this);
                break;
            }
            case 32: { //prev page
                if (currentPage > 0) {
                    targetPage = currentPage - 1;
                    loadPage(currentPage - 1, this);
                }
                break;
            }
            default:
                super.onItemAction(actionItem, id);
        }
    }

    public final void onCancel() {
        System.out.println("TwitterUserDialog.cancel");
        ((TwitterCanvas) display).closeDialog();
        // Only a row choice pushed history, so only then is the entry popped.
        if (awaitingConfirm) {
            TwitterCanvas.screenHistory.pop();
        }
        awaitingConfirm = false;
        // Reactivation restores this screen's soft keys after the dialog.
        activate();
    }

    public final void refresh() {
        // Relabels the existing paging entries in place instead of rebuilding the list.
        if (currentPage != 0) { //"previous page"
            int RCount = 20;
            String theString = LocaleManager.getString(IntCodes.code52);
            int loc = theString.indexOf("$NBR");
            String labelString;
            if (loc == 0) {
                labelString = Integer.toString(RCount) + theString.substring(4);
            } else if (loc == theString.length() - 4) {
                labelString = theString.substring(0, theString.length() - 4) + Integer.toString(RCount);
            } else {
                labelString = theString.substring(0, loc) + RCount
                        + theString.substring(loc + 4, theString.length());
            }
            // A missing row or one that is not a MenuEntry throws and is ignored, leaving the
            // label unchanged.
            try {
                ((MenuEntry) pageMenu.getItem(0)).setLabel(labelString, 210);
            } catch (Exception ex) {
            }
        }
        // Uses pageCount from open; with totalCount 45, pageCount is 3 and page 1 is
        // second-to-last, so the label shows 45 % 20 = 5.
        if (currentPage < (pageCount - 1)) {
            int rCount = 20;
            // The second-to-last page may be partial; its remainder is taken from totalCount.
            if ((currentPage == pageCount - 2) && (totalCount % 20 != 0)) {
                rCount = totalCount % 20;
            }
            String theString = LocaleManager.getString(IntCodes.nextPageLabel);
            int loc = theString.indexOf("$NBR");
            String labelString;
            if (loc == 0) {
                labelString = Integer.toString(rCount) + theString.substring(4);
            } else if (loc == theString.length() - 4) {
                labelString = theString.substring(0, theString.length() - 4) + Integer.toString(rCount);
            } else {
                labelString = theString.substring(0, loc) + rCount
                        + theString.substring(loc + 4, theString.length());
            }
            // The next-page entry follows a full page of 20, after the previous-page entry if present.
            try {
                ((MenuEntry) pageMenu.getItem(currentPage != 0 ? 21 : 20)).setLabel(labelString, 210);
            } catch (Exception ex) {
            }
        }
    }
}
