/*
 * Loads a status timeline and lists each Tweet as a TweetItem, showing a spinner while loading.
 * startFetch passes this window and its StatusXmlParser to the Twitter2 loader. onResult then
 * either reports an error result or replaces tweets with the parsed statuses and rebuilds the
 * ItemListPanel. tweets and the list are kept in the same order, which addTweet, removeTweet and
 * the viewer command rely on. loading, firstLoad and pendingClose together decide whether show
 * enters the loading state and which soft keys it sets.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.StatusXmlParser;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TimelineScreen3 extends BaseWindow implements ResultListener{
	private HeadlineBox header = null;
	private ItemListPanel itemList;
	/**
	 * Same order as the list items; handleCommand uses the selected list index directly as an
	 * index here.
	 */
	private Vector tweets = new Vector();
	
	private StatusXmlParser fetcher;
	
	/**
	 * Set by cancel or an error result; it blocks the automatic load in show until startFetch
	 * clears it.
	 */
	private boolean pendingClose = false;
	private boolean loading = false;
	/**
	 * True until a fetch starts; an error result during a load sets it back to true.
	 */
	private boolean firstLoad = true;
	
	/**
	 * Counts from 0 to 19 and paint shows image spinnerFrame / 2, so each of the ten images lasts
	 * two repaints.
	 */
	private int spinnerFrame = 0;
	
	public TimelineScreen3(Display d, BaseWindow owner) {
		super(d, null);
		this.header = new HeadlineBox(null, 35, LanguageResources.fontMedium, 0, 40);
		this.header.centerAlign(0);
		this.itemList = new ItemListPanel(this, 0, 5, 72, 230);
		this.fetcher = new StatusXmlParser();
	}
	
	public final void refreshSelection() {
		if (itemList != null && itemList.getItemCount() > 0) {
        	int selection = itemList.getSelectedIndex();

        	// onLeave is called only when the selection is past the first item.
        	if (selection != 0) {
	        	itemList.onLeave();
        	}
	    }
	}
	
	public final void addTweet(Tweet t) {
		// Nothing is added until a load has filled tweets; the tweet and its item are appended to
		// the ends of both, so indices stay aligned.
		if (tweets.size() > 0) {
			tweets.addElement(t);
			TweetItem item = new TweetItem(null, 11, t,
				LanguageResources.fontSmall, LanguageResources.fontLarge);
			item.setPosition(4, 5);
			itemList.addItem(item);
		}
	}
	
	public final void removeTweet(String s) {
		int count = itemList.countItems();

		// Removes the first item whose tweet id equals s from both the list and tweets at the same
		// index. If the selection then falls past the end, onEnter is called; otherwise the item
		// that moved into slot i is selected. With no match, both stay unchanged.
		for (int i = 0; i < count; i++) {
			TweetItem item = (TweetItem) itemList.getItem(i);
			
			if (item.getTweet().id.equals(s)) {
				itemList.removeItemAt(i);
				tweets.removeElementAt(i);

				if (itemList.getSelectedIndex() > itemList.countItems() - 1) {
					itemList.onEnter();
				} else
					itemList.selectItem(i);
				
				return;
			}
		}
	}
	
	public final void startFetch() {
		Navigator nav = (Navigator) display;
		// Soft keys stay blank while loading; onResult restores them when main menu 4 is current.
		nav.setSoftKey(0, -1);
		nav.setSoftKey(1, -1);
		nav.setSoftKey(2, -1);
		
		pendingClose = false;
		
		// On a reload the old list is taken out of the window and dropped; itemList stays null,
		// and handleKey consumes no keys, until onResult builds a new one.
		if (!firstLoad) {
			// discard the previous timeline before reloading
			pendingClose = false;
			firstLoad = true;
			loading = false;
			
			if (itemList != null) {
				itemList.layoutItems();
				itemList.clear();
				removeItem(itemList);
				itemList = null;
			}
			
			tweets.removeAllElements();
		}
		
		firstLoad = false;
		loading = true;
		
		// The outcome comes back through onResult, since this window is passed as the listener.
		Twitter2.getLoader().load(1, this, fetcher);
	}
	
	public final void paint(Graphics g) {
		if (loading) {
			// Centers the spinner on a 320-pixel-tall screen; horizontally it is centered on 240
			// pixels and then shifted 20 pixels left.
			int centerPoint = (320 - Twitter2.getImageStore().spinnerFrames[0].getHeight()) / 2;
			int xPos = offsetX;
			
			// Advances on every repaint while loading and wraps from 20 back to 0.
			spinnerFrame++;
			
			if (spinnerFrame >= 20)
				spinnerFrame = 0;
			
			xPos += -20 + (240 - Twitter2.getImageStore().spinnerFrames[spinnerFrame / 2].getWidth()) / 2;
			
			g.drawImage(Twitter2.getImageStore().spinnerFrames[spinnerFrame / 2], xPos, centerPoint, 0);
			g.setColor(0x000000);
			g.setFont(LanguageResources.fontMedium);
			// The loading caption, entry 113, is centered horizontally below the spinner.
			g.drawString(LanguageResources.getEntry(113), 
				offsetX + (240 - LanguageResources.fontMedium.stringWidth(
				LanguageResources.getEntry(113))) / 2,
				centerPoint + Twitter2.getImageStore().spinnerFrames[spinnerFrame / 4].getHeight(), 0);
		} else {
			super.paint(g);
		}
		
		// The header is painted last, over either the spinner or the list.
		this.header.place(offsetX, offsetY);
		this.header.paint(g, offsetX, 0);
	}

	public final boolean handleKey(int keyCode) {
		if (itemList == null) {
			return false;
		} else if (itemList.handleKey(keyCode)) {
			return true;
		}

		return super.handleKey(keyCode);
	}

	public final boolean handleTouch(int type) {
		if (itemList != null && itemList.getItemCount() > 0)
			itemList.resetScroll();
		
		return super.handleTouch(type);
	}
	
	public final boolean handleKeyAction(int keyCode) {
		if (itemList != null)
			return itemList.handleKeyRepeat(keyCode);
		
		return false;
	}

	public final void handleCommand(int command, int eventType) {
		// 28 is the number onResult gives each TweetItem; the selected index finds the matching
		// tweet because both sequences share one order.
		if (command == 28 && tweets != null) {
			// Show viewer
			Tweet t = (Tweet) tweets.elementAt(itemList.getSelectedIndex());
			Navigator.getViewer().setTweet(t);				
			Display.setCurrent(Navigator.getViewer());
		} else {
			super.handleCommand(command, eventType);
		}
	}
	
	// Implementation of ResultListener
	public final void onResult(int id, String result) {
		Navigator n = (Navigator) display;
		
		// Soft keys are restored only when main menu 4 is the current one.
		if (n.getMainMenu() == 4) {
			n.setSoftKey(0, 12);
	        n.setSoftKey(1, 44);	
	        n.setSoftKey(2, 27);
		}
		
		// A result starting with 90 counts as a failure: the window is made current and marked
		// pendingClose. Outside a load the result goes to showResult; during a load the flags are
		// reset, so paint stops drawing the spinner.
		if (result.startsWith("90")) {
			Display.setCurrent(this);
			pendingClose = true;
			
			if (!loading) {
				((Navigator) display).showResult(parent, result);
			} else {
				firstLoad = true;
				loading = false;
			}
		} else {
			// tweets is replaced by the parser's statuses rather than extended, and the list is
			// rebuilt from them, or recreated if startFetch removed it.
			tweets = this.fetcher.takeStatuses();
			
			if (itemList == null) {
				itemList = new ItemListPanel(this, 0, 5, 72, 230);
			} else {
				itemList.layoutItems();
				itemList.clear();
			}
        	
        	for (int i = 0; i < tweets.size(); i++) {
    			TweetItem item = new TweetItem(null, 28, (Tweet) tweets.elementAt(i),
    				LanguageResources.fontSmall, LanguageResources.fontLarge);
    			
    			itemList.addItem(item);
    		}
        	
        	// restart and onLeave run after all items are added; then loading is cleared and a
        	// repaint requested, so the list replaces the spinner.
        	restart();
        	itemList.onLeave();
        	
        	loading = false;
			
			((Canvas) display).repaint();
		}
	}
	
	public final void show() {
		active = true;
				
		// A window that is empty, not cancelled and not yet loaded enters the loading state and
		// selects main menu 4.
		if (tweets != null && tweets.size() == 0 && !pendingClose && firstLoad) {
			loading = true;
			Navigator.selectMainMenu(4);
		}
			
		// Uses the same soft-key layouts as startFetch and onResult.
		if (loading) {
			Navigator n = (Navigator) display;
			n.setSoftKey(0, -1);
			n.setSoftKey(1, -1);	
			n.setSoftKey(2, -1);
		} else {
			Navigator n = (Navigator) display;
			n.setSoftKey(0, 12);
			n.setSoftKey(1, 44);	
			n.setSoftKey(2, 27);
		}
	}
	
	public final void cancel() {
		// Only suppresses show's automatic load; startFetch clears it again.
		pendingClose = true;
	}
	
	public final void resetItems() {
		if (itemList != null) {
			for (int i = 0; i < itemList.getItemCount(); i++) {
				itemList.getItem(i).refresh();
			}
		}
	}
	
	public final Vector getTweets() {
		return tweets;
	}
	
	public final void reset() {
		header.reset();
	}
}
