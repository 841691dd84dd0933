/*
 * Timeline view that fills an ItemListPanel with one TweetCell per loaded tweet, with optional
 * previous-page and next-page buttons around them. The buttons take list slots, so navigation and
 * lookup methods shift indices by hasPrevButton and hasNextButton and callers see tweet positions
 * only. Page commands change pageIndex and ask Twitter2 to load that page. updateTweets rebuilds
 * the list from Twitter2.getTimeline() and turns the splash off. While the splash is on, paint
 * shows a loading animation instead of the list. Keys, touch and tick go to the list.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TimelineScreen4 extends BaseWindow
{
	/**
	 * Zero-based page shown; page requests ask for pageIndex + 1.
	 */
	public int pageIndex = 0;
	private ItemListPanel timelineList;
	/**
	 * Sum over the cells of full height plus 20 each.
	 */
	private int totalHeight = 0;
	/**
	 * null means nothing is loaded. ensureLoaded tests it to trigger a load, and reload clears it.
	 */
	private Vector tweetItems = null;
	private HeadlineBox titleBar = null;
	/**
	 * While true, paint shows the loading animation instead of the list and the soft keys are
	 * blank.
	 */
	private boolean showSplash = true;
	private int animFrame = 0;
	public boolean ready = true;
	public boolean updating = true;
	/**
	 * When true, list slot 0 is the previous-page button and tweets start at slot 1.
	 */
	private boolean hasPrevButton = false;
	/**
	 * When true, the last list slot is the next-page button.
	 */
	private boolean hasNextButton = false;
	
	public TimelineScreen4(Display display, BaseWindow parent)
	{
		super(display, null);
		titleBar = new HeadlineBox(null, 89, LanguageResources.fontMedium, 0, 40);
		titleBar.setStyle(0);
		
		timelineList = new ItemListPanel(this, 0, 8, 70, 230);
		timelineList.setSpacing(-3);
	}
	
	/**
	 * Rebuilds the list from the loaded tweets, adding entries for the
	 * previous and next page where they apply.
	 */
	public final synchronized void updateTweets()
	{
		// updating stays true while the list is being rebuilt. synchronized keeps two rebuilds
		// from interleaving on the shared list.
		updating = true;
		
		try {
				if ( tweetItems == null ) {
					tweetItems = new Vector();
				}

				// With no tweets the old list is kept, but the splash, ready and soft-key updates
				// below still run.
				if( Twitter2.getTimeline().tweets != null && Twitter2.getTimeline().tweets.size() > 0) {
					tweetItems.removeAllElements();
					timelineList.removeAll();

					timelineList.resetScroll();
					totalHeight = 0;
					// The previous button appears only after the first page.
					if ( pageIndex != 0 ) {
						hasPrevButton = true;
						timelineList.add(new MenuItem(null, 32, 242,
								-1, LanguageResources.fontMedium, null));
					} else {
						hasPrevButton = false;
					}
						

					for (int i = 0; i < Twitter2.getTimeline().tweets.size(); i++)
					{
						final TweetCell cell = new TweetCell(null, 29);
						cell.bind((Tweet)Twitter2.getTimeline().tweets.elementAt(i));
						timelineList.add(cell);
						tweetItems.addElement(cell);
						totalHeight += cell.getFullHeight() + 20;
					}
					// The next button appears for pages 0 to 23 unless timelineType is 4, so
					// forward paging stops at page index 24.
					if ( pageIndex < 24 && Twitter2.getConfig().timelineType != 4 ) {
						hasNextButton = true;
						timelineList.add(new MenuItem(null, 31, 244, -1,
								LanguageResources.fontMedium, null));
					} else {
						hasNextButton = false;
					}
					restart();
					// moveFirst lands on the first tweet rather than the previous-page button.
					moveFirst();
					((Canvas) display).repaint();

					// The tracker gets the first tweet cell: slot 1 when the previous button holds
					// slot 0.
					Twitter2.getTimeline().tracker.setCurrent( (TweetCell) timelineList.getItem(hasPrevButton?1:0) );
					if ( !((Navigator) display).hasPendingRequest() ) {
						((Navigator) display).hidePopup();
					}
				}
		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		showSplash = false;
		ready = false;
		// Soft keys are set only when no popup is showing.
		if ( ( (Navigator) display ).getPopupCount() == 0 ) {
			((Navigator) display).setSoftKey(0, 12);
			((Navigator) display).setSoftKey(1, 44);
			((Navigator) display).setSoftKey(2, 27);
		}
		
		((Canvas) display).repaint();
		updating = false;
		Twitter2.getTimeline().tracker.setState(2);
		System.out.println("updateTweets done");
	
	}
	
	public final void setShowSplash(boolean _showSplash) {
		showSplash = _showSplash;
		if ( showSplash ) {
			((Navigator) display).setSoftKey(0,-1);
			((Navigator) display).setSoftKey(1,-1);
			((Navigator) display).setSoftKey(2,-1);
		} else {
			((Navigator) display).setSoftKey(0, 12);
			((Navigator) display).setSoftKey(1, 44);
			((Navigator) display).setSoftKey(2, 27);
		}
		((Canvas) display).repaint();
	}

	
	public final boolean handleKey(int _key) {
		return timelineList.handleKey(_key);
	}

	public final boolean handleTouch(int param) {
		return timelineList.handleTouch();
	}
	
	public final boolean handleKeyAction(int _action) {
		return timelineList.handleKeyAction(_action);
	}

	public final void paint(Graphics _g) {
		try {
			// The title follows timelineType, and an unknown type is reset to 0.
			switch ( Twitter2.getConfig().timelineType ) {
			case 0:
				titleBar.setTextId(45);
			break;
			case 1:
				titleBar.setTextId(92);
			break;
			case 2:
				titleBar.setTextId(166);
			break;
			case 3:
				titleBar.setTextId(134);
			break;
			case 4:
				titleBar.setTextId(49);
			break;
			default:
				Twitter2.getConfig().timelineType = 0;
				titleBar.setTextId(45);
			break;
			}

			if ( showSplash ) {
				int y = ( 320 - Twitter2.getConfig().loadingFrames[0].getHeight() ) / 2;
				// animFrame cycles 0 to 19 with one step per paint, and the image index is
				// animFrame/2.
				animFrame++;
				if ( animFrame >= 20 ) {
					animFrame = 0;
				}
				
				_g.drawImage(Twitter2.getConfig().loadingFrames[animFrame/2], ( offsetX - 20 ) + ( 240 - Twitter2.getConfig().loadingFrames[animFrame/2].getWidth() ) / 2, y, 0);
				
				_g.setColor(0x000000);
				_g.setFont(LanguageResources.fontMedium);
				_g.drawString(LanguageResources.getEntry(113), offsetX + ( 240 - LanguageResources.fontMedium.stringWidth(LanguageResources.getEntry(113)) ) / 2, y + Twitter2.getConfig().loadingFrames[animFrame/4].getHeight() , 0);
			} else {
				super.paint(_g);
			}
			titleBar.place(offsetX, offsetY);
			// The title is painted at y 0, not offsetY, so it stays at the top.
			titleBar.paint(_g, offsetX, 0);

		} catch (RuntimeException re) {
			re.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	
	public final boolean isShowingSplash() {
		return showSplash;
	}
	
	public final void tick(long _delta) {
		this.timelineList.tick(_delta);
	}
	
	public final void handleCommand(int command,int arg)
	{
		switch (command) {

		case 31:
			// pageIndex moves first, then pageIndex + 1 is requested. Example: from 0, the index
			// becomes 1 and page 2 is requested.
			pageIndex++;
			Twitter2.loadPage(0,
					pageIndex + 1);
			System.out.println("nextPage "+pageIndex);
			break;
		case 32:
			// The index never drops below 0. On page 0 the first page is simply requested again.
			if ( pageIndex != 0 ) {
				pageIndex--;
			}
			Twitter2.loadPage(0,
					pageIndex + 1);
			break;
		
		case 29:
			if(tweetItems != null)
			{
				// When a button is selected, the failed cast in getSelectedStatus yields null, and
				// that null is passed to the tweet screen.
				final Tweet selectedTweet = getSelectedStatus();
				Navigator.getTweetScreen().setTweet(selectedTweet);
				
				Display.setCurrentScreen(Navigator.getTweetScreen());
			}
		break;
		
		default:
			super.handleCommand(command,arg);
		break;
		}
	}
	
	private Tweet getSelectedStatus()
	{
		
		if ( tweetItems == null ) {
			return null;
		}
		Tweet result = null;
		try {
			// A selected button is not a TweetCell, so the cast fails and null is returned.
			result = ((TweetCell) timelineList.getSelectedItem()).getTweet();
		} catch (Exception e){
			
		}
		return result;
	}
	
	public final TweetCell getCurrentTweet() {
		if ( timelineList == null || timelineList.getActiveItemCount() == 0 ) {
			return null;
		}
		// On a button, the adjacent tweet is returned: slot 1 next to the previous button, or the
		// second-to-last slot next to the next button.
		if ( hasPrevButton && timelineList.getSelectedIndex() == 0 ) {
			return (TweetCell) timelineList.getItem(1);
		} else if ( hasNextButton && timelineList.getSelectedIndex() == timelineList.getItemCount()-1) {
			return (TweetCell) timelineList.getItem(timelineList.getItemCount()-2);
		} else {
			return (TweetCell) timelineList.getSelectedItem();
		}
	}
	
	
	public final TweetCell getPreviousTweet() {
		// There is no earlier tweet at slot 0, or at slot 1 when slot 0 is the previous button.
		if ( timelineList == null || timelineList.getActiveItemCount() == 0 || timelineList.getSelectedIndex() == 0 || ( hasPrevButton && timelineList.getSelectedIndex() == 1 ) ) {
			return null;
		} else {
			return (TweetCell) timelineList.getItem(timelineList.getSelectedIndex()-1);
		}
	}
	
	public final TweetCell getNextTweet() {
		// There is no later tweet at the last active slot, or at the slot before it when the next
		// button is present.
		if ( timelineList == null || timelineList.getActiveItemCount() == 0 || timelineList.getSelectedIndex() == timelineList.getActiveItemCount()-1 || ( hasNextButton && timelineList.getSelectedIndex() == timelineList.getActiveItemCount()-2 ) ) {
			return null;
		} else {
			return (TweetCell) timelineList.getItem(timelineList.getSelectedIndex()+1);
		}
	}
	
	public final TweetCell getFirstTweet() {
		if ( hasPrevButton ) {
			return (TweetCell) timelineList.getItem(1);
		} else {
			return (TweetCell) timelineList.getItem(0);
		}
	}
	
	public final TweetCell getLastTweet() {
		if ( hasNextButton ) {
			return (TweetCell) timelineList.getItem(timelineList.getItemCount()-2);
		} else {
			return (TweetCell) timelineList.getItem(timelineList.getItemCount()-1);
		}
	}

	
	public final int getTweetCount() {
		// Example: 20 tweets with both buttons give 22 items minus 2, which is 20.
		return timelineList.getItemCount() - ( hasPrevButton ? 1 : 0 ) - ( hasNextButton ? 1 : 0 );
	}
	
	public final int movePrevious() {
		// The selection stops at slot 1 when the previous button exists and at slot 0 otherwise.
		// The return value is the tweet position, with the button slot removed.
		if ( ( timelineList.getSelectedIndex() > 0 && ! hasPrevButton ) || ( timelineList.getSelectedIndex() > 1  ) ) {
			timelineList.setSelectedIndex(timelineList.getSelectedIndex() - 1);
		}
		((Canvas) display).repaint();
		
		return timelineList.getSelectedIndex() - ( hasPrevButton ? 1 : 0 );
	}
	
	public final int moveNext(){
		// The selection stops before the next button when present, otherwise at the last active
		// slot.
		if ( ( timelineList.getSelectedIndex() < timelineList.getActiveItemCount()-1 && ! hasNextButton ) || ( timelineList.getSelectedIndex() < timelineList.getActiveItemCount() -2 ) ) { 
			timelineList.setSelectedIndex(timelineList.getSelectedIndex()+1);
		}
		((Canvas) display).repaint();
		return timelineList.getSelectedIndex()- ( hasPrevButton ? 1 : 0 );
	}
	
	public final int moveFirst() {
		if ( hasPrevButton ) {
			timelineList.setSelectedIndex(1);
		} else {
			timelineList.selectFirst();
		}
		
		((Canvas) display).repaint();
		return timelineList.getSelectedIndex()- ( hasPrevButton ? 1 : 0 );
	}
	
	public final int moveLast() {
		if ( hasNextButton ) {
			timelineList.setSelectedIndex(timelineList.getItemCount()-2);
		} else {
			timelineList.selectLast();
		}
		((Canvas) display).repaint();
		return timelineList.getSelectedIndex()- ( hasPrevButton ? 1 : 0 );
	}
	
	public final int indexOfCurrentTweet() {
		if ( timelineList == null || timelineList.getActiveItemCount() == 0 ) {
			return -1;
		}
		int result = timelineList.getSelectedIndex();
		// The previous button reports tweet 0 and the next button reports the last tweet. Example:
		// both buttons and 10 tweets (12 slots) with selection 11 gives 10, then 9.
		if ( hasPrevButton && result == 0 ) {
			return 0;
		} else if ( result == timelineList.getItemCount()-1 && hasNextButton ) {
			result--;
		} 
		if ( hasPrevButton ) {
			result--;
		}
		
		return result;
	}
	
	public final void show() {
		active = true;
		timelineList.onShow();
		if ( showSplash ) {
			((Navigator) display).setSoftKey(0,-1);
			((Navigator) display).setSoftKey(1,-1);
			((Navigator) display).setSoftKey(2,-1);
		} else {
			((Navigator) display).setSoftKey(0, 12);
			((Navigator) display).setSoftKey(1, 44);
			((Navigator) display).setSoftKey(2, 27);
		}
		Navigator.refreshScreen();
	}
	
	public final void ensureLoaded()
	{
		if ( tweetItems == null ) {
			// A load is requested only when nothing has been loaded yet.
			Navigator.loadTimeline(0);
		}
		
	}
	
	public final void reload()
	{
		// Clearing tweetItems makes ensureLoaded request the timeline again.
		tweetItems = null;
		ensureLoaded();
	}
	

	
	public final void cancel()
	{
		System.out.println("TimeLineWindow.cancel");
		Twitter2.getTimeline().cancel();
	}
	
	public final void refreshItems() {
		if ( timelineList != null ) {
			// Deactivates every active slot, including any page buttons.
			for ( int a = 0; a < timelineList.getActiveItemCount(); a++ ) {
				timelineList.getItem(a).deactivate();
			}
		}
	}
	
	public final void reset() {
		titleBar.resetText();
		if ( timelineList != null ) {
			timelineList.resetItems();
		}
		
	}
}
