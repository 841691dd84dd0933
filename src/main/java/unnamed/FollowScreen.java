/*
 * Shows one user's profile as a scrolling panel whose first item is the profile text with its
 * links, followed by action items for reply, timeline, follow or unfollow, opening the full
 * profile and, for other users, a friendship check that leads to a direct message. setUser must
 * run before keys are handled, since it builds the profile item and the panel that key and command
 * handling use. Choices arrive in handleCommand, which starts requests through the shared Twitter2
 * instance with this screen as listener, and onResult then routes each reply. Opening a profile is
 * asynchronous: openLink starts the load and tick switches screens once the target screen is
 * loading.
 */
package unnamed;

import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class FollowScreen extends BaseScreen implements ResultListener
{
  /**
   * Profile item shown first in the panel; while it has focus, keys -1, -2 and -5 step through and
   * open its links instead of moving the panel.
   */
  private TweetItem list;
  
  private ItemListPanel menu;
  private Tweet user;
  private String userName;
  
  /**
   * Last command passed to handleCommand, or -1; tick acts only while it is 20 and awaitingReturn
   * is also set.
   */
  private int pendingAction = -1;

  /**
   * followed is captured from user.following in setUser and decides the toggle item and the
   * onResult branch; awaitingReturn is set by openLink and cleared by tick or cancel.
   */
  private boolean followed = false, awaitingReturn = false;
  
  /**
   * Follow or unfollow item; onResult swaps its action between 18 and 42 after each reply.
   */
  private MenuItem toggleItem = null;
  
  /**
   * Id returned by requestFriendship; onResult treats a reply with this id as the friendship check
   * and any other id as a follow or unfollow result.
   */
  private int requestId = -1;
  
  public FollowScreen(Display d, Navigator to)
  {
    super(d, null);
    messageId = -1;
  }

  public final boolean handleTouch(int dir)
  {
    // An active drag on the panel is cancelled before the default touch handling runs.
    if (menu != null && menu.getDragOffset() > 0)
    {
      menu.cancelDrag();
    }
    
    return super.handleTouch(dir);
  }
  
  public final boolean handleKeyAction(int act)
  {
    // Returns false until setUser has built the panel.
    if (menu != null)
    {
      return menu.handleAction(act);
    }
    else
    {
      return false;
    }
  }

  public final boolean handleKey(int key)
  {
    switch (key)
    {
      
      // Outside the profile item the panel moves; inside it, the selection moves to the next link
      // and passes to the panel only after the last link.
      case -2:
        if (!list.isFocused())
        {
          menu.handleKey(key);
        }
        else if (!list.nextLink())
        {
          menu.handleKey(key);
        }
        return true;
      // Outside the profile item the panel moves, possibly onto the profile item; inside it, the
      // selection moves to the previous link, and at the first link list.refresh is called rather
      // than passing the key to the panel.
      case -1:
        if (!list.isFocused())
        {
          menu.handleKey(key);
          if (list.isFocused())
          {
            if (list.hasLinks()) return true;
          }
        }
        else if (!list.previousLink())
        {
          list.refresh();
        }
        return true;
      // With no link selected this user's profile opens; a link such as "@someone" opens the
      // profile of "someone" with the @ removed; any other link is opened as a URL.
      case -5:
        if (list.isFocused())
        {
          String link = null;
          if ((link = list.getSelectedLink()) == null)
          {
            handleCommand(20, 0);
          }
          else if (link.startsWith("@"))
          {
            openLink(list.getSelectedLink().substring(1));
          }
          else
          {
            com.sonyericsson.twitter.Navigator.openUrl(link);
          }
        }
        else
        {
          menu.handleKey(key);
        }
        return true;
      default:
        return super.handleKey(key);
    }
  }

  /**
   * Rebuilds the whole panel for the given user and removes the previous one, so it can be called
   * again when another user is shown.
   */
  public final void setUser(Tweet user)
  {
    this.user = user;
    followed = this.user.following;
    removePanel(menu);
    menu = null;
    list = null;
    toggleItem = null;
    
    list = new TweetItem(null, -1, user, 
      LanguageResources.fontSmall, LanguageResources.fontLarge);
    list.setColors(4, 5);
    list.setPressedColors(549498, 549498);
    
    menu = new ItemListPanel(this, 0, 10, 10, 210);
    menu.setSelectorStyle(0);
    menu.add(list);
    menu.add(new MenuItem(null, 1, 129, -1, 
      LanguageResources.fontMedium, null));
    menu.add(new MenuItem(null, 17, 132, -1, 
      LanguageResources.fontMedium, null));
    // The toggle starts as unfollow (42) when the user is already followed, otherwise as follow
    // (18).
    if (followed)
    {
      toggleItem = new MenuItem(null, 42, 
          127, -1, LanguageResources.fontMedium, null);
    }
    else
    {
      toggleItem = new MenuItem(null, 18, 33, -1, 
          LanguageResources.fontMedium, null);
    }
    menu.add(toggleItem);
    menu.add(new MenuItem(null, 20, 116, -1, 
      LanguageResources.fontMedium, null));
    
    menu.setSize(screenWidth-20, 0);
    menu.setActive(true);
    
    userName = user.screenName;
    // The friendship item is offered only when the shown user is not the logged-in account.
    if (!userName.equals(Twitter2.getInstance().getUserName()))
    {
      menu.add(new MenuItem(null, 16, 17, -1, 
        LanguageResources.fontMedium, null));
    }
    
    // Layout runs after the last add, so the conditional item is included before the first item is
    // selected.
    layoutItems();
    menu.selectFirstItem();
    
    list.refresh();
  }
  
  /**
   * Pushes the current user on the history and starts loading the named profile, leaving the
   * screen switch to tick; cancel pops this entry again if the load is abandoned.
   */
  private void openLink(String name)
  {
    com.sonyericsson.twitter.Navigator.history.push(user);
    
    com.sonyericsson.twitter.Navigator.getUserScreen().loadUser(name, this);
    awaitingReturn = true;
    pendingAction = 20;
  }

  public final void tick(long realDelta)
  {
    // Switches only once the user screen reports it is loading and is not already current;
    // clearing both flags stops further switches.
    if (pendingAction == 20 && awaitingReturn)
    {
      if (com.sonyericsson.twitter.Navigator.getUserScreen().isLoading())
      {
        if (Display.getCurrentScreen() != com.sonyericsson.twitter.Navigator.getUserScreen())
        {
          ((com.sonyericsson.twitter.Navigator)owner).hideDialog();
          Display.setCurrentScreen(com.sonyericsson.twitter.Navigator.getUserScreen());
          awaitingReturn = false;
          pendingAction = -1;
        }
      }
    }
    
    if (menu != null) menu.tick(realDelta);
  }
  
  public final void paint(Graphics g)
  {
    if (active)
    {
      // Soft key 1 follows focus: 44 while the profile item is focused, 11 otherwise, as show also
      // sets.
      if (list.isFocused())
      {
        ((com.sonyericsson.twitter.Navigator)owner).setSoftKey(1, 44);
      }
      else
      {
        ((com.sonyericsson.twitter.Navigator)owner).setSoftKey(1, 11);
      }
    }
    super.paint(g);
  }

  public final void handleCommand(int command, int data)
  {
    // Recorded before dispatch so tick can see a pending profile open (20).
    pendingAction = command;
    switch (command)
    {
      case 16:
        // The returned id is kept so onResult can recognise this reply.
        requestId = Twitter2.getInstance().requestFriendship(userName, this);
        ((com.sonyericsson.twitter.Navigator)owner).showProgress(this, requestId, false);
        break;
      case 17:
        com.sonyericsson.twitter.Navigator.history.push(user);
        ((com.sonyericsson.twitter.Navigator)owner).openTimeline(user);
        break;
      case 20:
        openLink(userName);
        break;
      // Follow and unfollow ids are not kept, so their replies reach onResult's non-matching
      // branches.
      case 18:
        ((com.sonyericsson.twitter.Navigator)owner).showProgress(this, 
          Twitter2.getInstance().follow(user.userId, this), false);
        break;
      case 42:
        ((com.sonyericsson.twitter.Navigator)owner).showProgress(this, 
          Twitter2.getInstance().unfollow(user.userId, this), false);
        break;
      case 1:
        com.sonyericsson.twitter.Navigator.history.push(user);
        ((com.sonyericsson.twitter.Navigator)owner).openReply(user);
        break;
      default:
        super.handleCommand(command, data);
        break;
    }
  }

  public final void show()
  {
    active = true;
    ((com.sonyericsson.twitter.Navigator)owner).setSoftKey(0, -1);
    ((com.sonyericsson.twitter.Navigator)owner).setSoftKey(1, 11);
    ((com.sonyericsson.twitter.Navigator)owner).setSoftKey(2, 13);
  }
  
  /**
   * Dismisses the progress dialog and, if a profile load was pending, removes the history entry
   * openLink pushed. Clearing awaitingReturn alone stops tick from switching, since tick tests
   * both flags.
   */
  public final void cancel()
  {
    ((com.sonyericsson.twitter.Navigator)owner).hideDialog();
    if (awaitingReturn)
    {
      awaitingReturn = false;
      com.sonyericsson.twitter.Navigator.history.pop();
    }
    show();
  }
  
  public final void reset()
  {
    if (menu != null) menu.resetScroll();
  }
  
  public final void onResult(int id, String msg)
  {
    // Any reply beginning with "90" is shown as an error and changes no state.
    if (msg.startsWith("90"))
    {
      ((com.sonyericsson.twitter.Navigator)owner).showError(this, msg);
      return;
    }
    
    // The friendship reply is scanned as text: after <target>, the first <following and <followed
    // elements must both have content starting with 't', and after <source> a <blocking element
    // whose content starts with 't' fails the check. A failed check or an index exception from
    // malformed text shows notice 210; e.g. <following>true</following><followed>true</followed>
    // with no true blocking opens a direct message.
    if (id == requestId)
    {
      try
      {
        int tmp;
        
        if ((tmp = msg.indexOf("<target>")) == -1) throw new Exception();
        if ((tmp = msg.indexOf(">", msg.indexOf("<following", tmp))) == -1 ||
            msg.charAt(tmp+1) != 't') throw new Exception();
        if ((tmp = msg.indexOf(">", msg.indexOf("<followed", tmp))) == -1 ||
            msg.charAt(tmp+1) != 't') throw new Exception();
        
        if ((tmp = msg.indexOf("<source>")) == -1) throw new Exception();
        if ((tmp = msg.indexOf("<blocking", tmp)) != -1)
        {
          if ((tmp = msg.indexOf(">", tmp)) != -1)
          {
            if (msg.charAt(tmp+1) == 't') throw new Exception();
          }
        }
        
        com.sonyericsson.twitter.Navigator.history.push(user);
        ((com.sonyericsson.twitter.Navigator)owner).openDirectMessage(user);
        ((com.sonyericsson.twitter.Navigator)owner).hideDialog();
      }
      catch (Exception ex)
      {
        ((com.sonyericsson.twitter.Navigator)owner).showNotice(this, 210);
      }
    }
    else if (!followed)
    {
      ((com.sonyericsson.twitter.Navigator)owner).friends.add(user);
      // Follow reply: the user is added to friends, the previous screen returns, and the toggle
      // item becomes unfollow.
      Display.setCurrentScreen(previousScreen);
      toggleItem.setAction(42, 127);
      ((com.sonyericsson.twitter.Navigator)owner).showNotice(previousScreen, 76);
      user.following = true;
    }
    else
    {
      ((com.sonyericsson.twitter.Navigator)owner).friends.remove(user.userId);
      // Unfollow reply mirrors it: the user is removed by userId and the toggle item becomes
      // follow again.
      Display.setCurrentScreen(previousScreen);
      toggleItem.setAction(18, 33);
      ((com.sonyericsson.twitter.Navigator)owner).showFormattedNotice(previousScreen, 33, "$USER", 119);
      user.following = false;
    }
  }
}
