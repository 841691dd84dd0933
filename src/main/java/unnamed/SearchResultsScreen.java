/*
 * Shows tweet search or user status results in a scrollable list, one page at a time. The next and
 * previous buttons (commands 31 and 32) step page and send a request through Twitter2.getAPI()
 * with this screen as listener, and twitterEvent rebuilds the list from the parsed response. A
 * selected tweet opens the message view (0x0b) or loads a user view (0x21), which update shows
 * once it has loaded. popupFinished undoes a pending user view and pops the back-stack entry
 * pushed when a tweet was chosen.
 */
package unnamed;

import com.sonyericsson.twitter.ChunkedResponseHandler;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.TweetResultsParser;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * SearchResultsScreen - Search Results interface for TwitterCanvas
 */
public final class SearchResultsScreen extends TwitterScreen implements TwitterListener {
	private Vector results = new Vector();

	private ScrollableMenu list;
	private boolean hasResults;
	private boolean parsedAsXml = false;

	public TweetResultsParser jsonParser;
	public ChunkedResponseHandler xmlParser;
	
	/**
	 * Holds 0x21 while a requested user view is loading; -1 otherwise.
	 */
	private int pendingCommand = -1;
	private boolean waitingForSearch = false;
	
	private String query;
	private int userId;
	private boolean userScoped;
	
	private int page = 0;
	/**
	 * Id returned by the last paging request; twitterEvent compares it with the id of each
	 * response.
	 */
	private int requestId = -1;

	/**
	 * Initialize a new SearchResults instance
	 * 
	 * @param gameCanvas - The root window canvas
	 * @param parent - Previous screen
	 */
	public SearchResultsScreen(GameLoopCanvas gameCanvas, Screen parent) {
		super(gameCanvas, parent);
		
		labelId = -1;
		list = new ScrollableMenu(this, 0, 5, 10, 200);
		list.setCentered(0);
		
		// Initialize parsers
		jsonParser = new TweetResultsParser();
		xmlParser = new ChunkedResponseHandler();
	}
	
	public final boolean handleKey(int key) {
		if (list.handleKey(key)) {
			return true;
		}
		
		return super.handleKey(key);
	}

	public final boolean handleKeyRelease(int key) {
		if (list != null && list.getItemCount() > 0) {
			list.refocusSelected();
		}
		
		return super.handleKeyRelease(key);
	}

	/**
	 * A key repeat is forwarded to the list as a key hold.
	 */
	public final boolean handleKeyRepeat(int key) {
		if (list != null) {
			return list.handleKeyHold(key);
		}
		
		return false;
	}
	
	public final void update(long deltaTime) {
		// After a user view is requested, each tick checks whether it has finished loading and
		// shows it once. The pending state is cleared then, or in popupFinished.
		if (pendingCommand == 0x21 && waitingForSearch) {
			// Show the user view once it has finished loading
			if (GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTextView() && TwitterCanvas.getTextView().isLoaded()) {
				((TwitterCanvas)canvas).restoreCurrentPanel();
				GameLoopCanvas.showScreen(TwitterCanvas.getTextView());
				pendingCommand = -1;
				waitingForSearch = false;
			}
		}
		list.tick(deltaTime);
	}
	
	/**
	 * The list is inset 10 px each way, so a 240 x 300 screen gives a 230 x 290 list.
	 */
	public final void setSize(int w, int h) {
		super.setSize(w, h);
		list.setSize(w - 10, h - 10);
	}
	
	/**
	 * Initialize the search-tab terms
	 * 
	 * @param query - The terms to search for
	 * @param userId - User id for the status request, -1 for none
	 * @param userScoped - Use the status requests instead of the tweet search
	 */
	public final void setQuery(String query, int userId, boolean userScoped) {
		// Only stores the terms and rewinds to the first page; no request is sent until a paging
		// command.
		this.query = query;
		this.userId = userId;
		this.userScoped = userScoped;
		this.page = 0;
	}

	public final void paint(Graphics g) {
		super.paintContent(g, false);

		// The clip starts 10 px below the origin, so the list never draws over the top strip.
		g.setClip(originX, originY + 10, width, height);

		list.place(originX, originY);
		list.draw(g, originX, originY);
	}
	
	public final void handleCommand(int id, int code) {
		if (id == 0x0b) {
			// View tweet
			Tweet tweet;

			// On any page after the first, list entry 0 is the previous button, so the index is
			// shifted back by one: on page 1, entry 3 maps to results element 2.
			tweet = ((Tweet)results.elementAt(this.page == 0 ? list.getSelectedIndex() : list.getSelectedIndex() - 1));

			// popupFinished pops this "s" entry if the user view is abandoned.
			TwitterCanvas.backStack.push("s");
			TwitterCanvas.getMessageView().setTweet(tweet);
			GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());

			return;
		} else if (id == 0x21) {
			Tweet tweet;

			tweet = ((Tweet)results.elementAt(this.page == 0 ? list.getSelectedIndex() : list.getSelectedIndex() - 1));

			TwitterCanvas.backStack.push("s");
			// The user view reports to this screen, and pendingCommand lets update show it once
			// loaded.
			TwitterCanvas.getTextView().loadUser(tweet.screenName, this);
			pendingCommand = id;
			
			this.waitingForSearch = true;
			return;
		} else if (id == 0x0d && parent != null) {
			Screen parent = this.parent;
			
			// Goes back two screens, then drops the results, avatar loads and list items.
			GameLoopCanvas.showScreen(parent.parent);

			this.results.removeAllElements();
			this.list.cancelAvatarLoads();
			this.list.clear();
			this.hasResults = false;
			
			Twitter2.getInstance().clearAvatars();
			return;
		} else if (id == 32) {
			// page is zero-based while each request passes page + 1, so stepping back from page 1
			// asks for page 1 again with page set to 0.
			page--;
			
			if (userScoped) {
				if (userId != -1) {
					if (query == null) {
						requestId = Twitter2.getAPI().fetchUserStatuses(userId, Twitter2.getStaticData().useKilometers, false, 20, page + 1, this, jsonParser);
					} else {
						requestId = Twitter2.getAPI().searchUserStatuses(query, userId, Twitter2.getStaticData().useKilometers, false, 20, page + 1, this, jsonParser);
					}
				} else {
					requestId = Twitter2.getAPI().searchStatuses(query, 20, page + 1, this, jsonParser);
				}
			} else {
				// Only the tweet search is read by the XML parser; the three status requests use
				// the JSON parser.
				requestId = Twitter2.getAPI().searchTweets(query, 20, page + 1, this, xmlParser);
			}
			
			// super.clear() is called directly, so hasResults keeps its value here.
			super.clear();
			((TwitterCanvas)canvas).showPopupMenu(this, requestId);
		} else if (id == 31) {
			page++;
			
			if (userScoped) {
				if (userId != -1) {
					if (query == null) {
						requestId = Twitter2.getAPI().fetchUserStatuses(userId, Twitter2.getStaticData().useKilometers, false, 20, page + 1, this, jsonParser);
					} else {
						requestId = Twitter2.getAPI().searchUserStatuses(query, userId, Twitter2.getStaticData().useKilometers, false, 20, page + 1, this, jsonParser);
					}
				} else {
					requestId = Twitter2.getAPI().searchStatuses(query, 20, page + 1, this, jsonParser);
				}
			} else {
				requestId = Twitter2.getAPI().searchTweets(query, 20, page + 1, this, xmlParser);
			}
			
			super.clear();
			((TwitterCanvas)canvas).showPopupMenu(this, requestId);
		} else {
			super.handleCommand(id, code);
		}
	}

	/**
	 * Returns TRUE if results have been loaded
	 * 
	 * @return Boolean
	 */
	public final boolean isLoaded() {
		return hasResults;
	}

	public final void clear() {
		hasResults = false;
		super.clear();
	}

	public final void twitterEvent(int requestId, String result) {
		// A result starting with "90" is shown as an error over the parent, and the current list
		// is left as it was.
		if (result.startsWith("90")) {
			((TwitterCanvas)canvas).showError(parent, result);
		} else {
			// Pending avatar loads are cancelled before the list is emptied.
			list.cancelAvatarLoads();
			list.clear();
			
			results.removeAllElements();
			
			Twitter2.getInstance().clearAvatars();
			
			if (result.startsWith("<?xml")) {
				try {
					// If parsing throws, results stays the empty vector left by removeAllElements
					// above.
					results = xmlParser.getTweets();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				parsedAsXml = true;
			} else if (result.startsWith("{")) {
				try {
					results = jsonParser.takeResults();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				parsedAsXml = false;
			} else {
				// Unknown response format
				((TwitterCanvas)canvas).showMessageBox(parent, 0x93);
			}
			
			// Abort if no results were found
			if (requestId != this.requestId && results.size() == 0) {
				// The screen is left only when the response id differs from the stored requestId;
				// an empty page reached by paging falls through and builds a list with no next
				// button.
				GameLoopCanvas.showScreen(parent);
				((TwitterCanvas)canvas).showMessageBox(parent, userScoped ? 0x67 : 0x111);
				hasResults = false;
				
				return;
			}
			
			if (page != 0) {
				// Previous-page button, with a label chosen by userScoped.
				list.addItem(new ButtonItem(null, 32, (userScoped ? 242 : 247), -1, LanguageManager.mediumFont, null));
			}
			
			// XML results become TweetItems that open the user view, JSON results become
			// MessageItems that open the tweet.
			if (parsedAsXml) {
				for (int i = 0; i < results.size(); i++) {
					Tweet tweet = (Tweet)results.elementAt(i);
					
					list.addItem(new TweetItem(null, 0x21, tweet.screenName, tweet.name, tweet.text, tweet.profileImageUrl));
				}
			} else {
				for (int i = 0; i < results.size(); i++) {
					Tweet tweet = (Tweet)results.elementAt(i);
					
					list.addItem(new MessageItem(null, 0x0b, tweet, LanguageManager.smallFont, null));
				}
			}
			
			// A next button is added only on pages 0 to 23 that returned tweets, so at most 25
			// pages can be reached.
			if (page < 24 && !results.isEmpty()) {
				list.addItem(new ButtonItem(null, 31, (userScoped ? 244 : 243), -1, LanguageManager.mediumFont, null));
			}
			
			hasResults = true;
			
			// The list is opened and focused on its first entry only after all items are added.
			onOpen();
			list.focusFirst();
			
			Twitter2.getCanvas().restoreCurrentPanel();
		}
	}
	
	public final void activate() {
		active = true;
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(1, 0x2c);
		((TwitterCanvas)canvas).setSoftKeyItem(2, 0x0d);
		
		onOpen();
	}

	public final void popupFinished() {
		System.out.println("TwitterSearchDialog.cancel");
		
		((TwitterCanvas)canvas).restoreCurrentPanel();
		
		waitingForSearch = false;
		pendingCommand = -1;
		
		try {
			// Removes the "s" entry pushed when a tweet was chosen; any exception from pop is
			// ignored.
			TwitterCanvas.backStack.pop();
		} catch (Exception e) {}
		
		activate();
	}
	
	public final void refreshTexts() {
		// Hidden screens unload their list items; list is checked for null first.
		if (list != null) {
			list.unloadItems();
		}
	}
}
