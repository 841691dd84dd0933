/*
 * Shows a list of tweets fetched with Twitter2 request 1 and parsed by updateParser, with a
 * spinner while loading. refreshUpdates or activate starts a load, and twitterEvent then either
 * shows an error or rebuilds the menu from the parsed statuses. The updates vector and updateList
 * hold the same tweets at the same indexes, which handleCommand and removeUpdate depend on. The
 * loading, firstLoad and errorShown flags decide when activate loads on its own and what the soft
 * keys show.
 */
package unnamed;

import com.sonyericsson.twitter.StatusListParser;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UpdatesScreen extends Screen
	implements TwitterListener
{

	private StatusBar statusBar;
	private ScrollableMenu updateList;
	/**
	 * Tweets in the same order as updateList's items.
	 */
	private Vector updates;
	private StatusListParser updateParser;
	private boolean errorShown;
	private boolean loading;
	/**
	 * True until a load is requested; resetList sets it again, as does an error during loading.
	 */
	private boolean firstLoad;
	private int animFrame;

	public UpdatesScreen(GameLoopCanvas g, Screen owner)
	{
		super(g, null);
		statusBar = null;
		updates = new Vector();
		errorShown = false;
		loading = false;
		firstLoad = true;
		animFrame = 0;
		statusBar = new StatusBar(null, 35, LanguageManager.mediumFont, 0, 40);
		statusBar.setCentered(0);
		updateList = new ScrollableMenu(this, 0, 5, 72, 230);
		updateParser = new StatusListParser();
	}

	public final void onSelectionChanged()
	{
		if (updateList == null || updateList.getItemCount() <= 0)
			return;
		int sel = updateList.getSelectedIndex();
		// Any selection other than the first item moves focus back to the first.
		if (sel == 0)
			return;
		updateList.focusFirst();
	}

	public final void addUpdate(Tweet update)
	{
		// Tweets are appended only once a list has loaded; with an empty list the call does
		// nothing.
		if (updates.size() > 0)
		{
			updates.addElement(update);
			MessageItem msgItem = new MessageItem(null, 11, update, LanguageManager.smallFont, LanguageManager.largeFont);
			msgItem.setColors(4, 5);
			updateList.addItem(msgItem);
		}
	}

	public final void removeUpdate(String id)
	{
		int nOfUpdates = updateList.countEntries();
		for (int i = 0; i < nOfUpdates; i++)
		{
			MessageItem msg = (MessageItem)updateList.getItem(i);
			if (msg.getMessage().id.equals(id))
			{
				updateList.removeItemAt(i);
				// The same index is removed from both lists to keep them aligned. If the removed
				// item was the last, the selection now lies past the end and moves to the new last
				// item; otherwise the item that took its place is focused.
				updates.removeElementAt(i);
				if (updateList.getSelectedIndex() > updateList.countEntries() - 1)
				{
					updateList.focusLast();
					break;
				}
				updateList.focusItem(i);
				break;
			}
		}

	}

	// drops the current list so the next load starts from scratch
	private void resetList()
	{
		errorShown = false;
		firstLoad = true;
		loading = false;
		if (updateList != null)
		{
			// Avatar loads are cancelled before the items go; the menu is then detached and
			// dropped, which the null checks in the key handlers and twitterEvent allow for.
			updateList.cancelAvatarLoads();
			updateList.clear();
			removeItem(updateList);
			updateList = null;
		}
		updates.removeAllElements();
	}

	public final void refreshUpdates()
	{
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(1, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(2, -1);
		errorShown = false;
		// The first request has nothing to discard; later ones clear the old list first.
		if (!firstLoad)
			resetList();
		firstLoad = false;
		loading = true;
		// The screen registers as listener, and twitterEvent reads the parsed statuses from
		// updateParser.
		Twitter2.getAPI().request(1, this, updateParser);
	}

	public final void paint(Graphics g)
	{
		if (loading)
		{
			int yPos = (320 - Twitter2.getStaticData().loadingFrames[0].getHeight()) / 2;
			animFrame++;
			if (animFrame >= 20)
				animFrame = 0;
			// Centred in a 240 px width and a 320 px height, using frames 0 to 9, each held for
			// two paints.
			g.drawImage(Twitter2.getStaticData().loadingFrames[animFrame / 2], (originX - 20) + ((240 - Twitter2.getStaticData().loadingFrames[animFrame / 2].getWidth()) / 2), yPos, 0);
			g.setColor(0);
			g.setFont(LanguageManager.mediumFont);
			g.drawString(LanguageManager.getString(113), originX + ((240 - LanguageManager.mediumFont.stringWidth(LanguageManager.getString(113))) / 2), yPos + Twitter2.getStaticData().loadingFrames[animFrame / 4].getHeight(), 0);
		} else
		{
			super.paint(g);
		}
		statusBar.place(originX, originY);
		statusBar.draw(g, originX, 0);
	}

	public final boolean handleKey(int keycode)
	{
		if (updateList == null)
			return false;
		if (updateList.handleKey(keycode))
			return true;
		else
			return super.handleKey(keycode);
	}

	public final boolean handleKeyRelease(int keycode)
	{
		if (updateList != null && updateList.getItemCount() > 0)
			updateList.refocusSelected();
		return super.handleKeyRelease(keycode);
	}

	public final boolean handleKeyRepeat(int keycode)
	{
		if (updateList != null)
			return updateList.handleKeyHold(keycode);
		else
			return false;
	}

	public final void handleCommand(int id, int sourceId)
	{
		if (id == 28 && updates != null)
		{
			// Command 28 comes from the MessageItems built in twitterEvent; the selected index
			// picks the matching tweet because both lists share their order.
			Tweet update = (Tweet)updates.elementAt(updateList.getSelectedIndex());
			TwitterCanvas.getMessageView().setTweet(update);
			GameLoopCanvas.showScreen(TwitterCanvas.getMessageView());
		} else
		{
			super.handleCommand(id, sourceId);
		}
	}

	public final void twitterEvent(int twitterEvent, String errorMsg)
	{
		// Soft keys are restored only while tab 4 is showing.
		if (((TwitterCanvas)canvas).getTabIndex() == 4)
		{
			((TwitterCanvas)canvas).setSoftKeyItem(0, 12);
			((TwitterCanvas)canvas).setSoftKeyItem(1, 44);
			((TwitterCanvas)canvas).setSoftKeyItem(2, 27);
		}
		// A message starting with "90" is treated as an error; any other value, which must not be
		// null, means the parser holds new statuses.
		if (errorMsg.startsWith("90"))
		{
			GameLoopCanvas.showScreen(this);
			errorShown = true;
			// During a load, loading also stops and firstLoad is set again, while errorShown keeps
			// activate from retrying on its own. The error is shown in either case.
			if (loading)
			{
				firstLoad = true;
				loading = false;
			}
			((TwitterCanvas)canvas).showError(parent, errorMsg);
		} else
		{
			// The parser's list replaces the old vector, and the menu is rebuilt rather than
			// appended to, or recreated if resetList dropped it.
			updates = updateParser.takeStatuses();
			if (updateList == null)
			{
				updateList = new ScrollableMenu(this, 0, 5, 72, 230);
			} else
			{
				updateList.cancelAvatarLoads();
				updateList.clear();
			}
			for (int i = 0; i < updates.size(); i++)
				updateList.addItem(new MessageItem(null, 28, (Tweet)updates.elementAt(i), LanguageManager.smallFont, LanguageManager.largeFont));

			onOpen();
			updateList.focusFirst();
			loading = false;
			canvas.repaint();
		}
	}

	public final void activate()
	{
		active = true;
		// Loads on its own only when nothing is loaded, no error was shown and no request has been
		// made; loading is set first so the spinner and blank soft keys appear at once.
		if (updates != null && updates.size() == 0 && !errorShown && firstLoad)
		{
			loading = true;
			TwitterCanvas.refreshTab(4);
		}
		if (loading)
		{
			((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
			((TwitterCanvas)canvas).setSoftKeyItem(1, -1);
			((TwitterCanvas)canvas).setSoftKeyItem(2, -1);
		} else
		{
			((TwitterCanvas)canvas).setSoftKeyItem(0, 12);
			((TwitterCanvas)canvas).setSoftKeyItem(1, 44);
			((TwitterCanvas)canvas).setSoftKeyItem(2, 27);
		}
	}

	public final void popupFinished()
	{
		// Marking the error as shown stops activate from starting another automatic load.
		errorShown = true;
	}

	public final void refreshItems()
	{
		if (updateList != null)
		{
			for (int i = 0; i < updateList.getItemCount(); i++)
				updateList.getItem(i).refresh();

		}
	}

	public final Vector getTweets()
	{
		// Returns the live vector, so changes made by the caller affect this screen.
		return updates;
	}

	public final void refreshTexts()
	{
		statusBar.release();
	}

	
}
