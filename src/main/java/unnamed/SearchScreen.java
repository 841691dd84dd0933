/*
 * Runs the search form: a text field, a search button (command 1), timeline and search tabs
 * (commands 2 and 3) that uncheck each other, and checkboxes for favourites (4, only when location
 * is used) and "more" (5). A search stores the query on tweetList, sends one of four API requests
 * with tweetList as listener and shows a progress popup. update then switches to the results once
 * they have loaded. setSelectedUser narrows searches to one user.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

/**
 * The search page
 */
public final class SearchScreen extends Screen implements TwitterListener {
	private StatusBar bottomBar=null;
	public SearchResultsScreen tweetList;
	private TextInput searchField;
	private ButtonItem toolbar;
	private SpinnerItem timelineTab;
	private SpinnerItem searchTab;
	private CheckBoxItem favouritesItem;
	private CheckBoxItem moreItem;
	/**
	 * -1 means no user is selected. setSelectedUser sets it, and command 4 clears it when
	 * favourites is unchecked.
	 */
	private int userId=-1;
	/**
	 * -1 while idle, and 1 while a search waits for results.
	 */
	private int pendingRequest=-1;
	
	public SearchScreen(GameLoopCanvas canvas, Screen parent) {
		super(canvas, null);
		tweetList = new SearchResultsScreen(canvas, this);
		tweetList.setSize(230, 320);
		tweetList.setLocation(5, 320);
		searchField = new TextInput(this, 0, 5, 72, LanguageManager.smallFont, false);
		toolbar = new ButtonItem(this, 1, 134, -1, LanguageManager.mediumFont, null);
		toolbar.setOffset(0, 112);
		toolbar.setSize(230, 0);
		toolbar.setCentered(0);
		toolbar.place(originX, originY);
		this.searchTab = new SpinnerItem(this, 3);
		this.searchTab.index = 137;
		this.searchTab.setOffset(10, 157);
		this.searchTab.uncheck();
		this.timelineTab = new SpinnerItem(this, 2);
		this.timelineTab.index = 136;
		this.timelineTab.setOffset(10, 187);
		this.timelineTab.check();
		if(Twitter2.getStaticData().useLocation) {
			// favouritesItem exists only when location is used, so other uses must check useLocation first.
			this.favouritesItem = new CheckBoxItem(this, 4);
			this.favouritesItem.index = 92;
			this.favouritesItem.setOffset(25, 217);
			this.favouritesItem.uncheck();
		}
		this.moreItem = new CheckBoxItem(this, 5);
		this.moreItem.index = 252;
		// With no favourites checkbox, "more" moves up to take its y of 217.
		this.moreItem.setOffset(25, Twitter2.getStaticData().useLocation?247:217);
		this.moreItem.uncheck();
		bottomBar = new StatusBar(null, 134, LanguageManager.mediumFont, 0, 40);
		bottomBar.setCentered(0);
		onOpen();
	}
		
	public final void update(long delta) {
		if(searchField.isFocused()) {
			searchField.tick(delta);
		}
		// Fires only once the list is loaded and not already showing. Resetting pendingRequest
		// makes the switch happen once per search.
		if(pendingRequest==1 && tweetList.isLoaded() && GameLoopCanvas.getCurrentScreen()!=tweetList) {
			System.out.println("Done, turning off popup");
			((TwitterCanvas)canvas).restoreCurrentPanel();
			GameLoopCanvas.showScreen(tweetList);
			pendingRequest=-1;
		}
	}
	
	public final void handleCommand(int cmd, int param) {
		switch(cmd) {
		case 24:
			popupFinished();
			break;
		case 0:
		case 39:
			((TwitterCanvas)canvas).showTextInput(searchField);
			break;
		case 1:	//Search
			int requestId=-1;
			// Empty text with a selected user on the timeline tab loads that user's timeline. For
			// example, userId 5 gives getUserTimeline(5, ...). With no user, or with the search
			// tab checked, nothing is sent.
			if(searchField.getText().trim().length()==0) {
				if(userId==-1 || searchTab.isChecked()) {
					selectPrevious();
					return;
				}
				tweetList.setQuery(null, userId, true);
				requestId=Twitter2.getAPI().getUserTimeline(userId, Twitter2.getStaticData().useKilometers, true, 20, 1, tweetList, tweetList.jsonParser);
			} else if(searchTab.isChecked()) {
				tweetList.setQuery(searchField.getText().trim(), -1, false);
				requestId=Twitter2.getAPI().searchTweetsXml(searchField.getText().trim(), 20, 1, tweetList, tweetList.xmlParser);
			} else {
				tweetList.setQuery(searchField.getText().trim(), userId, true);
				if(userId==-1) {
					// The query is saved as a saved search only when "more" is checked and visible. It is then
					// unchecked, so it fires once per check.
					if(moreItem.isChecked() && moreItem.isVisible()) {
						Twitter2.getAPI().createSavedSearch(searchField.getText().trim(), this);
						moreItem.uncheck();
					}
					requestId=Twitter2.getAPI().searchTweets(searchField.getText().trim(), 20, 1, tweetList, tweetList.jsonParser);
				} else {
					// With a user selected, the search is limited to that user's tweets.
					requestId=Twitter2.getAPI().searchUserTweets(searchField.getText().trim(), userId, Twitter2.getStaticData().useKilometers, true, 20, 1, tweetList, tweetList.jsonParser);
				}
			}

			// A negative id means no request was sent. Storing cmd (1) here is what update waits
			// for.
			if(requestId>=0) {
				pendingRequest=cmd;
				tweetList.clear();
				((TwitterCanvas)canvas).showPopupMenu(this, requestId);
			}
			break;
		case 2:
			// The timeline tab unchecks the search tab and shows the options that belong to
			// timeline searches. Command 3 does the reverse and hides them.
			searchTab.uncheck();
			if(Twitter2.getStaticData().useLocation) {
				favouritesItem.show();
				favouritesItem.enable();
			}
			moreItem.show();
			moreItem.enable();
			break;
		case 3:
			timelineTab.uncheck();
			if(Twitter2.getStaticData().useLocation) {
				favouritesItem.hide();
				favouritesItem.disable();
			}
			moreItem.hide();
			moreItem.disable();
			break;
		case 4:
			// A checked favourites box opens the search panel's timeline screen in standby.
			// Unchecking it drops the selected user and shows "more" again.
			if(favouritesItem.isChecked()) {
				Twitter2.getCanvas().searchPanel.timelineScreen.setStandby(0, 0, true);
				GameLoopCanvas.showScreen(Twitter2.getCanvas().searchPanel.timelineScreen);
			} else {
				userId=-1;
				moreItem.show();
				moreItem.enable();
			}
			break;
		default:
			super.handleCommand(cmd, param);
		}
	}
	
	public final boolean handleKey(int keyCode) {
		if(searchField.isFocused()) {
			// Key code -5 on the focused field opens the editor, the same as command 39.
			if(keyCode==-5) {
				handleCommand(39, -1);
				return true;
			}
			// In an editable field, key codes -3 and -4 are reported unhandled and skip
			// super.handleKey.
			if(searchField.isEditable() && (keyCode==-3 || keyCode==-4)) {
				return false;
			}
		}
		return super.handleKey(keyCode);
	}
	
	public final boolean handleKeyRepeat(int keyCode) {
		if(searchField.isFocused()) {
			return searchField.handleKey(keyCode);
		}
		return false;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// The bar is re-placed at the current origin on every paint before it is drawn at y 0.
		bottomBar.place(originX, originY);
		bottomBar.draw(g, originX, 0);
	}
	
	public final void setSelectedUser(int id) {
		this.userId=id;
		// Clearing the user also unchecks favourites. "More" is shown again only outside the
		// search tab, and it is hidden while a user is selected.
		if(id==-1) {
			if(Twitter2.getStaticData().useLocation) {
				favouritesItem.uncheck();
			}
			if(!searchTab.isChecked()) {
				moreItem.show();
				moreItem.enable();
			}
		} else {
			moreItem.hide();
			moreItem.disable();
		}
		GameLoopCanvas.showScreen(this);
	}
	
	/**
	 * Soft key 1 becomes edit (39) on the text field and 11 everywhere else. selectPrevious
	 * applies the same rule.
	 */
	public final void selectNext() {
		super.selectNext();
		if(searchField.isFocused()) {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
			return;
		}
		((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
	}
	
	public final void selectPrevious() {
		super.selectPrevious();
		if(searchField.isFocused()) {
			((TwitterCanvas)canvas).setSoftKeyItem(1, 39);
			return;
		}
		((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
	}
	
	public final void activate() {
		active=true;
		onOpen();
		// The fixed soft keys set below override whatever selectNext chose.
		if(!searchField.isEditable()) selectNext();
		((TwitterCanvas)canvas).setSoftKeyItem(0, 12);
		((TwitterCanvas)canvas).setSoftKeyItem(1, 11);
		((TwitterCanvas)canvas).setSoftKeyItem(2, 27);
	}
	
	public final void popupFinished() {
		// Both parsers are stopped before the screen returns. Clearing pendingRequest keeps update
		// from jumping to stale results.
		tweetList.jsonParser.cancel();
		tweetList.xmlParser.cancel();
		GameLoopCanvas.showScreen(this);
		pendingRequest=-1;
	}
	
	public final void refreshTexts() {
		// Releases and clears the cached bar and button text, and passes the refresh on to the
		// results screen.
		bottomBar.release();
		toolbar.clear();
		tweetList.refreshTexts();
	}
	
	/**
	 * Replies to createSavedSearch arrive here and are not acted on.
	 */
	public final void twitterEvent(int requestId, String xml) {
	}
}
