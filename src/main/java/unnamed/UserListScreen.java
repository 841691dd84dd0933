/*
 * Shows users in pages of 20, taken from batches that hold five pages each. Moving to another page
 * inside the loaded batch only rebuilds the list from the cached entries. Crossing a multiple of
 * five sends a request with the stored previous or next cursor, and onResult then caches the new
 * batch and lays it out. Choosing a user pushes a marker onto the screen stack and asks the user
 * screen to load it. tick switches to that screen once it reports loading, and cancel undoes the
 * wait.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UserListScreen extends BaseScreen implements com.sonyericsson.twitter.ResultListener {
	private ItemListPanel list;
	private boolean loaded;
	private Vector entries = null;

	private int totalCount = 0;
	/**
	 * Global index of the page on show, counted across batches. The page's place inside the
	 * current batch is pageIndex % 5.
	 */
	private int pageIndex;

	com.sonyericsson.twitter.UserListParser source;

	private String query;

	// Page being requested; becomes the current page once it is shown
	private int pageStart = 0;

	/**
	 * Last command received by handleCommand. tick only acts when this is 33.
	 */
	private int pendingAction;

	private boolean waitingResult = false;

	/**
	 * Type 21 sends requests through requestListUsers, and any other type sends them through
	 * requestUsers.
	 */
	private int searchType = 22;

	private String prevCursor;

	private String nextCursor;

	/**
	 * Keys -5, -2 and -1 go to the list and are always consumed. Any other key goes to the base
	 * screen.
	 */
	public final boolean handleKey(int key) {
		switch (key) {
			case -5:
			case -2:
			case -1:
				list.handleKey(key);
				return true;
			default:
				return super.handleKey(key);
		}
	}

	public final boolean handleKeyAction(int key) {
		return list.handleKeyAction(key);
	}

	public final boolean handleTouch(int type) {
		return list.handleTouch();
	}

	/**
	 * A null cursor means the page is already in the cached batch, so it is laid out at once. Any
	 * other cursor sends a request, and the layout then waits for onResult. The index argument is
	 * only printed.
	 */
	private void showPage(int index, String cursor, BaseWindow window) {
		System.out.println("ShowPage " + index);
		loaded = false;
		if (cursor == null) {
			((com.sonyericsson.twitter.MainCanvas) display).showProgress(window, -1);

			pageIndex = pageStart;

			layoutPage();

			loaded = true;

			return;
		}

		int id;

		if (searchType == 21) {
			id = Twitter2.getApi().requestListUsers(query, cursor, this, source);
		}
		else {
			id = Twitter2.getApi().requestUsers(query, cursor, this, source);
		}

		((com.sonyericsson.twitter.MainCanvas) display).showProgress(window, id);
	}

	private void layoutPage() {
		// Entries left in the batch from this page's start, capped at 20. With 100 entries and
		// pageIndex 7, start is 40 and the page shows entries 40 to 59.
		int page_item_count = entries.size() - pageIndex % 5 * 20;
		if (page_item_count > 20) {
			page_item_count = 20;
		}

		// Clean up first
		list.removeAllItems();
		list.scrollToTop();

		// "Previous page" item, except on the first page
		if (pageIndex != 0) {
			// The previous-page item takes list slot 0 on every page except the first, which
			// shifts the user rows down by one.
			list.addItem(new MenuItem(null, 32, 247, -1, Resources.fontMedium, null));
		}

		// Each loaded batch holds five pages of 20 users
		int start = (pageIndex % 5) * 20;
		int end = Math.min(start + page_item_count, entries.size());

		for (int i = start; i < end; i++) {
			com.sonyericsson.twitter.Tweet u = (com.sonyericsson.twitter.Tweet) entries.elementAt(i);
			list.addItem(new UserItem(null, 33,
					u.screenName, u.name, u.text, u.imageUrl));
		}

		// The next-page item needs the total to extend past this page. With pageIndex 7 and
		// totalCount 300, the shown count is 160 and 140 remain, so the item is added. With a
		// total of 150 it is not.
		int items = totalCount - (pageIndex + 1) * 20;

		if (pageIndex * 20 + page_item_count < totalCount) {
			if (items > 0) {
				// More users to display
				list.addItem(new MenuItem(null, 31, 243, -1, Resources.fontMedium, null));
			}
		}

		invalidate();
		list.finishLayout();

		((com.sonyericsson.twitter.MainCanvas) display).hideProgress();
	}

	public UserListScreen(ScreenManager dd, BaseWindow parent) {
		super(dd, null);

		messageId = -1;

		list = new ItemListPanel(this, 0, 10, 10, 210);
		list.setSelectedIndex(0);
		list.setEnabled(true);
		list.setScrollOffset(3);

		source = new com.sonyericsson.twitter.UserListParser();
		source.setLargePage(true);
	}

	public final void show() {
		active = true;
		((com.sonyericsson.twitter.MainCanvas) display).setSoftKey(0, -1);
		((com.sonyericsson.twitter.MainCanvas) display).setSoftKey(1, 44);
		((com.sonyericsson.twitter.MainCanvas) display).setSoftKey(2, 13);
	}

	public final boolean isLoading() {
		return loaded;
	}

	/**
	 * Passes the non-null cursor "-1", so the first batch is always requested and never taken from
	 * the cleared cache.
	 */
	public final void start(String content, BaseWindow window, int type) {
		list.removeAllItems();
		list.scrollToTop();

		entries = null;

		searchType = type;
		query = content;
		pageIndex = 0;
		pageStart = 0;
		showPage(0, "-1", window);

		loaded = false;
	}

	/**
	 * Caps the total, so a total of 5000 is stored as 3120. This limits how far the next-page item
	 * keeps appearing.
	 */
	public final void setTotal(int total) {
		// Cap the reported total
		if (total > 3120) {
			totalCount = 3120;
		}
		else {
			totalCount = total;
		}
	}

	/**
	 * A result that starts with "90" is treated as an error and leaves the cached entries and
	 * cursors as they were. Only when it does not end in "2" does it pop the screen stack and show
	 * the error.
	 */
	public final void onResult(int action, String result) {
		if (result.startsWith("90")) {
			if (!result.endsWith("2")) {
				com.sonyericsson.twitter.MainCanvas.screenStack.pop();
				((com.sonyericsson.twitter.MainCanvas) display).showError(parent, result);
			}
			return;
		}

		// The requested page becomes current only now, once its batch has arrived.
		pageIndex = pageStart;
		entries = source.takeUsers();

		prevCursor = source.getPreviousCursor();
		nextCursor = source.getNextCursor();

		System.out.println(prevCursor + " " + nextCursor);

		Twitter2.getInstance().onRequestFinished();

		layoutPage();

		loaded = true;
	}

	/**
	 * Each frame moves offsetY a quarter of the way down towards 33 using integer division. For
	 * example, 73 becomes 63 and then 56. It settles once the gap drops below 4, so 37 becomes 36
	 * and stays there.
	 */
	public final void paint(Graphics g) {
		// Ease the content back towards its resting offset
		if (offsetY > 33) {
			offsetY -= (offsetY - 33) / 4;
		}

		super.paintLayer(g, false);
	}

	public final void tick(long t) {
		// Switch to the selected user's screen once it is ready
		if (pendingAction == 33 && waitingResult &&
				screenDisplay.getCurrentScreen() != com.sonyericsson.twitter.MainCanvas.getUserScreen() &&
				com.sonyericsson.twitter.MainCanvas.getUserScreen().isLoading()) {
			((com.sonyericsson.twitter.MainCanvas) display).hideProgress();

			screenDisplay.setCurrentScreen(com.sonyericsson.twitter.MainCanvas.getUserScreen());

			pendingAction = -1;
			waitingResult = false;
		}

		list.tick(t);
	}

	public final void handleCommand(int cmd, int action) {
		pendingAction = cmd;

		switch (cmd) {
			case 33: {
				int i = list.getSelectedIndex();

				if (pageIndex != 0) {
					i--;
				}

				// Maps the list row back to the batch. On pageIndex 6, row 3 loses one for the
				// previous-page item and gains 20, which gives entry 22.
				com.sonyericsson.twitter.Tweet u = (com.sonyericsson.twitter.Tweet) entries.elementAt(i + (pageIndex % 5) * 20);

				com.sonyericsson.twitter.MainCanvas.screenStack.push("u");

				com.sonyericsson.twitter.MainCanvas.getUserScreen().showUser(u.screenName, this);

				// From here tick waits for the user screen to report loading, then switches to it.
				waitingResult = true;
			}
				return;
			case 32:
				// Previous page
				if (pageIndex > 0) {
					pageStart = pageIndex - 1;

					// Leaving the first page of a batch, for example going from 5 to 4, needs the
					// previous batch, so the stored previous cursor is sent.
					if ((pageIndex % 5) == 0) {
						showPage(pageStart, prevCursor, this);
					}
					else {
						showPage(pageStart, null, this);
					}
				}
				return;
			case 31:
				// Next page
				pageStart = pageIndex + 1;

				// Reaching a page such as 5 from 4 starts a new batch, so the stored next cursor
				// is requested. Any other step reuses the cache.
				if ((pageStart % 5) == 0) {
					showPage(pageStart, nextCursor, this);
				}
				else {
					showPage(pageStart, null, this);
				}
				return;
		}

		super.handleCommand(cmd, action);
	}

	/**
	 * Clearing waitingResult stops tick from switching screens. The pop removes the stack entry
	 * that was pushed when a user was chosen.
	 */
	public final void cancel() {
		System.out.println("TwitterUserDialog.cancel");
		((com.sonyericsson.twitter.MainCanvas) display).hideProgress();

		waitingResult = false;

		com.sonyericsson.twitter.MainCanvas.screenStack.pop();

		show();
	}

	public final void reset() {
		if (list != null) {
			list.resetLayout();
		}
	}
}
