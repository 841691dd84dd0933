/*
 * Shows paged search results in an ItemListPanel and moves to the tweet or profile screen for the
 * chosen entry. setSearch stores the query and resets the page; commands 31 and 32 step the page
 * and send an API request, showing progress. onResult parses the reply, rebuilds the list with
 * optional previous and next items around the result items, and hides progress. Command 11 opens a
 * tweet. Command 33 starts a profile load that tick finishes by switching screens once the profile
 * screen reports loading; cancel aborts it.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.TweetResultParser;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.UserListParser;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SearchDialog extends BaseScreen implements ResultListener 
{
    private Vector results;
    private ItemListPanel list;
    private boolean hasMore;
    /**
     * Set from the reply's prefix: true for XML user lists, which become UserItems, and false for
     * JSON results, which become TweetItems.
     */
    private boolean xmlMode;
    public TweetResultParser jsonParser;
    public UserListParser xmlParser;
    /**
     * Holds 33 while a profile load started by handleCommand waits to be shown; -1 otherwise.
     */
    private int pendingAction;
    private boolean awaitingResult;
    private String query;
    private int searchType;
    /**
     * When true, requests go to the tweet search calls with jsonParser; when false, to searchUsers
     * with xmlParser.
     */
    private boolean userSearch;
    /**
     * Zero-based page index; requests send page + 1, so page 0 asks for page 1.
     */
    private int page;
    /**
     * Id of the latest request, which onResult compares against.
     */
    private int requestId;

	public SearchDialog(Display display, BaseWindow screen) {
		super(display, screen);
        results = new Vector();
        xmlMode = false;
        pendingAction = -1;
        awaitingResult = false;
        page = 0;
        requestId = -1;
        messageId = -1;
        list = new ItemListPanel(this, 0, 5, 10, 200);
        list.centerAlign(0);
        jsonParser = new TweetResultParser();
        xmlParser = new UserListParser();
	}
	
    /**
     * The list gets the key first; only keys it declines go to the base screen.
     */
    public final boolean handleKey(int keycode) 
    {
        if (list.handleKey(keycode))
        {
            return true;
        }
        return super.handleKey(keycode);
    }

    /**
     * Any selected list item is deselected before the base screen handles the touch.
     */
    public final boolean handleTouch(int index)
    {
        if (list != null && list.getItemCount() > 0)
        {
            list.deselect();
        }
        return super.handleTouch(index);
    }

    public final boolean handleKeyAction(int arg)
    {
        if (list != null)
        {
            return list.handleKeyAction(arg);
        }
        return false;
    }
    
    /**
     * After a profile request, it waits until the profile screen reports isLoading and is not
     * already current, then hides progress, shows it and clears the pending state. The list is
     * ticked on every call.
     */
    public final void tick(long tick)
    {
        if (pendingAction == 33 && awaitingResult && Display.getCurrent() != Navigator.getProfileScreen())
        {
            if (Navigator.getProfileScreen().isLoading())
            {
                ((Navigator)navigator).hideProgress();
                Display.setCurrent(Navigator.getProfileScreen());
                pendingAction = -1;
                awaitingResult = false;
            }
        }
        list.tick(tick);
    }

    public final void setSize(int i, int j)
    {
        super.setSize(i, j);
        // The list is inset 10 px in each dimension.
        list.setSize(i - 10, j - 10);
    }
    
    public final void setSearch(String s, int i, boolean flag)
    {
        query = s;
        searchType = i;
        userSearch = flag;
        page = 0;
    }

	public final void paint(Graphics graphics) 
	{
		super.paintLayer(graphics, false);
        // The clip starts 10 px below the screen top.
        graphics.setClip(x, y + 10, width, height);
        list.setPosition(x, y);
        list.paint(graphics, x, y);
	}

	public final void handleCommand(int cmd, int id)
	{
		  int i;
			if(cmd != 11)
			{
				if(cmd == 33)
				{
					Tweet tweet;
			        // On any page but the first, list item 0 is the previous-page item, so one is
			        // subtracted; for example, on page 2 the selected index 3 maps to results
			        // element 2.
			        if(page == 0)
			            i = list.getSelectedIndex();
			        else
			            i = list.getSelectedIndex() - 1;
			        tweet = (Tweet)results.elementAt(i);
			        // The pushed history entry is what cancel pops if the load is abandoned.
			        Navigator.history.push("s");
			        Navigator.getProfileScreen().loadUser(tweet.screenName, this);
			        pendingAction = cmd;
			        awaitingResult = true;
				} else
			  if(cmd == 13 && window != null)
			    {
			        // Close: returns to the parent window and empties the results, the list and
			        // the image cache. With no window, command 13 goes to the base handler
			        // instead.
			        Display.setCurrent(window.parent);
			        results.removeAllElements();
			        list.clearItems();
			        list.reset();
			        hasMore = false;
			        Twitter2.getImageLoader().clear();
			    } else
			    if(cmd == 32)
			    {
			        // Previous page: the page is decremented, then the request is rebuilt from the
			        // stored query, type and mode.
			        page--;
			        if(userSearch)
			        {
			            if(searchType != -1)
			            {
			                if(query == null)
			                    requestId = Twitter2.getApi().searchByType(searchType, Twitter2.getSettings().searchOptions, false, 20, page + 1, this, jsonParser);
			                else
			                    requestId = Twitter2.getApi().searchQueryByType(query, searchType, Twitter2.getSettings().searchOptions, false, 20, page + 1, this, jsonParser);
			            } else
			            {
			                requestId = Twitter2.getApi().searchTweets(query, 20, page + 1, this, jsonParser);
			            }
			        } else
			        {
			            requestId = Twitter2.getApi().searchUsers(query, 20, page + 1, this, xmlParser);
			        }
			        // The base screen is cleared while progress shows; onResult refills the list.
			        super.clear();
			       ((Navigator)navigator).showProgress(this, requestId);
			       return;
			    } else
			    if(cmd == 31)
			    {
			        // Next page: it mirrors the previous-page branch with the page incremented.
			        page++;
			        if(userSearch)
			        {
			            if(searchType != -1)
			            {
			                if(query == null)
			                    requestId = Twitter2.getApi().searchByType(searchType, Twitter2.getSettings().searchOptions, false, 20, page + 1, this, jsonParser);
			                else
			                    requestId = Twitter2.getApi().searchQueryByType(query, searchType, Twitter2.getSettings().searchOptions, false, 20, page + 1, this, jsonParser);
			            } else
			            {
			                requestId = Twitter2.getApi().searchTweets(query, 20, page + 1, this, jsonParser);
			            }
			        } else
			        {
			            requestId = Twitter2.getApi().searchUsers(query, 20, page + 1, this, xmlParser);
			        }
			        super.clear();
			        ((Navigator)navigator).showProgress(this, requestId);
			        return;
			    } else
			    {
			    	super.handleCommand(cmd, id);
			        return;
			    }
			    return;
			}
		// Command 11 opens the selected tweet, using the same index shift as command 33.
		Tweet tweet1;
	        if(page == 0)
	            i = list.getSelectedIndex();
	        else
	            i = list.getSelectedIndex() - 1;
	        tweet1 = (Tweet)results.elementAt(i);
	        Navigator.history.push("s");
	        Navigator.getTweetScreen().showTweet(tweet1);
	        Display.setCurrent(Navigator.getTweetScreen());
	}

	/**
	 * Returns hasMore, which becomes true once onResult has laid out results and false on clear,
	 * close or an empty reply.
	 */
	public final boolean isLoading() {
		return hasMore;
	}
	
    public final void clear()
    {
        hasMore = false;
        super.clear();
    }
    
    public final void onResult(int requestId, String body)
    {
        // A body starting with "90" is shown as an error, and the current list is kept.
        if (body.startsWith("90"))
        {
        	((Navigator)navigator).showError(window, body);
            return;
        }
        list.clearItems();
        list.reset();
        results.removeAllElements();
        Twitter2.getImageLoader().clear();

        // The parser is chosen from the body's first characters. If parsing throws, results stays
        // the emptied vector; an unknown format shows message 147 and leaves results empty.
        if (body.startsWith("<?xml"))
        {
            try
            {
                results = xmlParser.takeUsers();
            } catch (Exception exception){ exception.printStackTrace(); }
            xmlMode = true;
        }
        else if (body.startsWith("{"))
        {
            try
            {
                results = jsonParser.takeResults();
            } catch (Exception exception){ exception.printStackTrace(); }
            xmlMode = false;
        }
        else
        {
        	((Navigator)navigator).showMessage(window, 147);
        }
        
        // The list is built when the reply matches the latest request or carries any results;
        // otherwise the screen shows message 103 or 273, depending on the mode.
        if (requestId == this.requestId || results.size() != 0)
        {
            if (page != 0)
            {
                // The previous-page item carries command 32, and its label depends on the mode.
                list.addItem(new MenuItem(null, 32, userSearch ? 242 : 247, -1, LanguageResources.fontMedium, null));
            }
            if (xmlMode)
            {
                for (int i = 0; i < results.size(); i++)
                {
                    Tweet tweet2 = (Tweet)results.elementAt(i);
                    UserItem useritem = new UserItem(null, 33, tweet2.screenName, tweet2.userName, tweet2.imageUrl, tweet2.statusText);
                    list.addItem(useritem);
                }
            }
            else
            {
                for (int i = 0; i < results.size(); i++)
                {
                    Tweet tweet1 = (Tweet)results.elementAt(i);
                    TweetItem tweetitem;
                    list.addItem(tweetitem = new TweetItem(null, 11, tweet1, LanguageResources.fontSmall, null));
                }
            }
            // A next-page item (command 31) is added only for a non-empty page below 24, so paging
            // stops at page index 24.
            if (page < 24 && !results.isEmpty())
            {
                list.addItem(new MenuItem(null, 31, userSearch ? 244 : 243, -1, LanguageResources.fontMedium, null));
            }
            hasMore = true;
            refresh();
            list.layoutItems();
            Twitter2.getNavigator().hideProgress();
        }
        else
        {
            Display.setCurrent(window);
            ((Navigator)navigator).showMessage(window, userSearch ? 103 : 273);
            hasMore = false;
        }
    }
    
	public final void show() 
	{
		// The three soft keys are set to nothing, command 44 and the close command 13.
		shown = true;
        ((Navigator)navigator).setSoftKey(0, -1);
        ((Navigator)navigator).setSoftKey(1, 44);
        ((Navigator)navigator).setSoftKey(2, 13);
        refresh();
	}

	public final void cancel() 
	{
		System.out.println("TwitterSearchDialog.cancel");
        ((Navigator)navigator).hideProgress();
        awaitingResult = false;
        pendingAction = -1;
        try
        {
            // History may be empty if no profile load pushed an entry; any failure of pop is
            // ignored.
            Navigator.history.pop(); 
        }
        catch (Exception _ex){ } 
        show();
	}

	public final void reset()
	{
        if (list != null)
        {
            list.resetItems();
        }
	}
}
