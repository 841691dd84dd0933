/*
 * Shows a list of inbox tweets under a title bar and loads them through
 * Twitter.apiClient.fetchMessages, with an XmlParser as the target and this screen as the
 * StateListener. showLoading starts a load, and so does activate through TwitterCanvas.startTask
 * when the inbox is empty. onResponse then either handles a status beginning with "90" or rebuilds
 * the list from the parser's tweets. Three flags coordinate this: waiting is true while a request
 * is out and makes paint draw a spinner with blank soft keys, idle marks that no load has started
 * since the last reload, and paused blocks the automatic load. The list rows and messages are kept
 * in the same order, so one index addresses both.
 */
package unnamed;

import com.sonyericsson.twitter.IntCodes;
import com.sonyericsson.twitter.StateListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.XmlParser;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InboxScreen extends Screen implements StateListener
{

	private MenuBar toolbar;
	private ItemList2 list;
	private Vector messages;
	private XmlParser source;
	private boolean paused;
	private boolean waiting;
	private boolean idle;
	private int spinnerFrame;

	public InboxScreen(Navigator n, Screen prev) {
		super(n, null);
		toolbar = null;
		messages = new Vector();
		paused = false;
		waiting = false;
		idle = true;
		spinnerFrame = 0;
		toolbar = new MenuBar(null, IntCodes.INBOX_TITLE, LocaleManager.mediumFont, 0, 40);
		toolbar.center(0);
		list = new ItemList2(this, 0, 5, 72, 230);
		source = new XmlParser();
	}

	public final void resetSelection() {
		if(list == null)
			return;
		if(list.getItemCount() > 0)
		{
			int s = list.getSelectedIndex();
			if(s != 0)
				list.selectFirst();
		}
	}

	public final void addMessage(Tweet m) {
		// An empty inbox ignores the tweet, so tweets are appended only after a load has filled
		// messages, each mirrored by a list row at the same index.
		if(messages.size() > 0) {
			messages.addElement(m);
			TweetListItem tweet = new TweetListItem(null, 11, m, LocaleManager.smallFont, LocaleManager.largeFont);
			tweet.setIconStyles(3, 7);
			list.addItem(tweet);
		}

	}

	public final void removeByKey(String k) {
		int size = list.size();
		// Removes the first row whose tweet id equals k from both vectors at the same index. If
		// the selection then points past the end, the last row is selected; otherwise index i, the
		// row that moved into the freed slot.
		for(int i = 0; i < size; i++) {
			TweetListItem item = (TweetListItem)list.getItem(i);
			if(item.getTweet().id.equals(k)) {
				list.removeItemAt(i);
				messages.removeElementAt(i);
				int sel = list.getSelectedIndex();
				if(sel > list.size() - 1) {
					list.selectLast();
					return;
				}
				list.selectIndex(i);
				return;
			}
		}
	}

	public final void onCancel() {
		// Stops activate from starting another load by itself.
		paused = true;
	}

	public final void showLoading() {
		((TwitterCanvas)display).setSoftKeyItem(0, -1);
		((TwitterCanvas)display).setSoftKeyItem(1, -1);
		((TwitterCanvas)display).setSoftKeyItem(2, -1);
		paused = false;
		// A screen that has loaded before is reset first, which drops the list; onResponse builds
		// a new one.
		if(!idle)
			reload();
		idle = false;
		waiting = true;
		Twitter.apiClient.fetchMessages(1, this, source);
	}

	public final void onResponse(int iOp, String sStatus) {
		((TwitterCanvas)display).setSoftKeyItem(0, 12);
		((TwitterCanvas)display).setSoftKeyItem(1, 44);
		((TwitterCanvas)display).setSoftKeyItem(2, 27);
		// A status beginning with "90" ends the load without new data. While a request is pending
		// the screen just goes back to idle; otherwise the error is shown over the parent.
		if(sStatus.startsWith("90")) {
			navigator.show(this);
			paused = true;
			if(waiting) {
				idle = true;
				waiting = false;
			} else {
				((TwitterCanvas)display).showError(parent, sStatus);
				return;
			}
			return;
		}
		// messages becomes the parser's vector, so the rows are rebuilt one per tweet in the same
		// order.
		messages = source.getTweets();
		if(list == null)
			list = new ItemList2(this, 0, 5, 72, 230);
		else {
			list.resetItems();
			list.clear();
		}
		for(int i = 0; i < messages.size(); i++)
		{
			TweetListItem m = new TweetListItem(null, 28,(Tweet) messages.elementAt(i), LocaleManager.smallFont, LocaleManager.largeFont);
			list.addItem(m);
			System.gc();
		}
		resetItems();
		list.selectFirst();
		waiting = false;
		((TwitterCanvas)display).closeDialog();
	}

	public final void activate() {
		super.active = true;
		// Auto-loads only an empty inbox that is not paused and has not started a load since the
		// last reload.
		if(messages != null && messages.size() == 0)
			if(!paused && idle)
			{
				waiting = true;
				TwitterCanvas.startTask(3);
			}
		if(waiting) {
			((TwitterCanvas)display).setSoftKeyItem(0, -1);
			((TwitterCanvas)display).setSoftKeyItem(1, -1);
			((TwitterCanvas)display).setSoftKeyItem(2, -1);
		} else {
			((TwitterCanvas)display).setSoftKeyItem(0, 12);
			((TwitterCanvas)display).setSoftKeyItem(1, 44);
			((TwitterCanvas)display).setSoftKeyItem(2, 27);
		}
	}

	public final void onItemAction(int action, int cmd) {
		// The list's selected index reads messages directly, which relies on both vectors staying
		// aligned.
		if(action == 28 && messages != null) {
			Tweet tweet = null;
			int index = list.getSelectedIndex();
			tweet = (Tweet)messages.elementAt(index);
			TwitterCanvas.tweetForm.setTweet(tweet);
			navigator.show(TwitterCanvas.tweetForm);
			System.gc();
		} else {
			super.onItemAction(action, cmd);
		}
	}

	public final boolean handleKey(int k) {
		if(list == null)
			return false;
		if(list.handleKey(k))
			return true;
		else
			return super.handleKey(k);
	}

	public final boolean isKeyRepeatable(int k) {
		// Any key check first cancels held-key scrolling and re-targets the current row.
		if(list != null && list.getItemCount() > 0)
			list.resetScroll();
		return super.isKeyRepeatable(k);
	}

	public final boolean isKeyHeld(int k) {
		if(list != null)
			return list.handleRepeat(k);
		else
			return false;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		toolbar.layout(super.originX, super.originY);
		toolbar.paint(g, super.originX, 0);
		if(waiting) {
			int y = (LocaleManager.screenHeight - Twitter.spinnerFrames[0].getHeight()) / 2;
			// spinnerFrame cycles 0 to 19 and each image shows for two paints, e.g. spinnerFrame 7
			// draws image 3, so ten images are used.
			spinnerFrame++;
			if(spinnerFrame >= 20)
				spinnerFrame = 0;
			g.drawImage(Twitter.spinnerFrames[spinnerFrame / 2], super.originX - 20 + (LocaleManager.screenWidth - Twitter.spinnerFrames[spinnerFrame / 2].getWidth()) / 2, y, 0);
			g.setColor(0);
			g.setFont(LocaleManager.mediumFont);
			g.drawString(LocaleManager.getString(IntCodes.LOADING_TEXT), super.originX + (LocaleManager.screenWidth - LocaleManager.mediumFont.stringWidth(LocaleManager.getString(IntCodes.LOADING_TEXT))) / 2, y + Twitter.spinnerFrames[spinnerFrame / 4].getHeight(), 0);
		}
	}

	/**
	 * Clears all load state and drops the list from the screen; handleKey returns false until
	 * onResponse builds a new list.
	 */
	public final void reload() {
		paused = false;
		idle = true;
		waiting = false;
		if(list != null)
		{
			list.resetItems();
			list.clear();
			removeItem(list);
			list = null;
		}
		messages.removeAllElements();
	}

	public final Vector getMessages() {
		return messages;
	}

	public final void refresh() {
		toolbar.refresh();
	}

}
