/*
 * Shows one message as the first entry of a scrolling menu, followed by conversation, profile and
 * retweet entries, and turns keys and menu commands into navigation calls on the host. While the
 * message has focus, up, down and select act on its links; otherwise keys go to the menu. Profile
 * lookups are asynchronous: lookupUser starts the load and sets two flags that tick polls until
 * the profile screen can be shown. Retweet first asks for confirmation, then sends the request and
 * returns to the timeline once the result arrives.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.ResultListener;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog showing a single message together with a menu of actions on it.
 */
public final class TwitterMessageDialog extends BaseScreen implements BooleanListener, ResultListener
{
    private TweetItem messageList;
    private String screenName;
    private ScrollList menu;
    private Tweet account;

    /**
     * Last command handled; tick acts only while this is 20 and lookupUser has set awaitingResult.
     */
    private int pendingAction = -1;
    private boolean awaitingResult = false;


    public TwitterMessageDialog(Display disp, BaseWindow p)
    {
        super(disp, p);
        this.messageId = -1;
    }


    public final void cancel()
    {
        ((Navigator)host).hideProgress();
        awaitingResult = false;
        // Pops the entry pushed by handleCommand before leaving, then show restores this dialog's
        // soft keys.
        Navigator.navigationStack.pop();
        show();
        System.out.println("TwitterMessageDialog.cancel");
    }   

    public final void paint(Graphics g)
    {
        if (active)
        {
            // Soft key 1 shows 44 while the message text has focus and 11 while a menu entry has
            // it.
            if (messageList.hasFocus())
            {
                ((Navigator)host).setSoftKey(1, 44);
            }
            else
            {
                ((Navigator)host).setSoftKey(1, 11);         
            }
        }

        super.paint(g);
    }    
    

    public final boolean handleKey(int key)
    {
        switch (key)
        {
            case -5: // select
                if (this.messageList.hasFocus())
                { 
                    String next = messageList.getSelectedLink();
                    // No selected link opens the author's profile; a link starting with @ is
                    // looked up without the @, so @abc loads profile abc; any other link is
                    // opened.
                    if (next == null)
                    {
                        handleCommand(20, 0);
                    }
                    else if (next.startsWith("@"))
                        lookupUser(messageList.getSelectedLink().substring(1));
                    else
                        Navigator.openLink(next);
                }
                else
                {
                    menu.handleKey(key);
                }
                return true;
            case -2: // down
                if (this.messageList.hasFocus())
                {                    
                    // Down steps through the message's links first and moves into the menu only
                    // when no next link is left.
                    if (!messageList.selectNextLink())
                    {
                        menu.handleKey(key);
                    }
                }
                else
                {
                    menu.handleKey(key); 
                }
                return true;
            case -1: // up
                if (this.messageList.hasFocus())
                {                    
                    if (!messageList.selectPreviousLink())
                    {
                        messageList.selectNextLink();
                    }
                }
                else
                {
                    menu.handleKey(key);

                    if (this.messageList.hasFocus())
                    {
                        messageList.hasLinks();
                    }
                }
                return true;
            default:
                return super.handleKey(key);
        }
    }



    /**
     * builds the message item and the action menu for the given message
     * @param account the message to show
     */
    public final void buildDialog(Tweet account)
    {
        this.account = account;
        this.messageList = new TweetItem(null, -1, account, LanguageResources.fontSmall, LanguageResources.fontLarge);
        messageList.setPadding(2, 3);

        // Any menu from an earlier call is removed before the new one is built.
        this.removeItem(menu);
        menu = null;

        menu = new MenuList(this, 0, 10, 10, 210);
        menu.setStyle(0);
        menu.addItem(messageList);

        // The values 16, 20 and 42 passed to these entries equal the handleCommand cases for
        // conversation, profile and retweet.
        MenuItem conversation = new MenuItem(null, 16, 17, -1, LanguageResources.fontMedium, null);
        menu.addItem(conversation);

        MenuItem profile = new MenuItem(null, 20, 116, -1, LanguageResources.fontMedium, null);
        menu.addItem(profile);

        MenuItem retweet = new MenuItem(null, 42, 224, -1, LanguageResources.fontMedium, null);       
        menu.addItem(retweet);

        menu.setClipping(true);
        screenName = account.screenName;
        refreshDialog();
        menu.onLeave(); 
        messageList.init();
    }   


    private void lookupUser(String param)
    {
        Navigator.getProfileScreen().loadProfile(param, this);
        awaitingResult = true;
        pendingAction = 20;
    }   

    /**
     * shows the profile screen once the requested profile has been loaded
     * @param timeElapsed
     */
    public final void tick(long timeElapsed)
    {
        if (pendingAction == 20 && awaitingResult)
        {
            // Switches screens once, when the profile has loaded and is not already showing, then
            // clears both flags so later ticks do nothing.
            if (Navigator.getProfileScreen().isLoaded() && display.getCurrent() != Navigator.getProfileScreen())
            {
                display.setCurrent(Navigator.getProfileScreen());
                ((Navigator)host).hideProgress();
                awaitingResult = false;
                pendingAction = -1;
            }
        }
    }   


    /**
     *
     * @param command
     * @param index
     */
    public final void handleCommand(int command, int index)
    {
        // Stored first for every command, so a later command stops tick from acting on an earlier
        // profile lookup.
        pendingAction = command;
        switch (command)
        {

            case 1:
                // Each navigating case pushes "d" before leaving, which cancel pops on return.
                Navigator.navigationStack.push("d");
                ((Navigator)host).synchMessages(account);
                break;

            case 16:
                Navigator.navigationStack.push("d");
                ((Navigator)host).viewConversation(account);
                break;

            case 17:
                Navigator.navigationStack.push("d");
                ((Navigator)host).replyToMessage(account);
                break;

            case 20:
                Navigator.navigationStack.push("d");
                lookupUser(screenName);
                break;


            // Nothing is sent yet; this dialog is passed as the listener, and onStateChanged sends
            // the retweet on yes.
            case 42:
                ((Navigator)host).askConfirmation(225, this);
                // wait for a confirmation
                break;
            default:
                super.handleCommand(command, index);
                break;

        }
    }


    public final void show()
    {
        this.active = true;
        ((Navigator)host).setSoftKey(0, -1);
        ((Navigator)host).setSoftKey(1, 11);
        ((Navigator)host).setSoftKey(2, 13);
    }


    /**
     *
     * @param res
     * @param msg
     */
    public final void onResult(int res, String msg)
    {
        ((Navigator)host).hideProgress();
        ((TimelineScreen2)this.parent).restoreSelection();
        // Runs after the retweet result; parent must be a TimelineScreen2 for the cast above, and
        // command 13 is handled by the base class.
        super.handleCommand(13, -1);
    }


    public final void reset()
    {
        // Null until the first buildDialog call.
        if (menu != null)
            menu.resetItems();
    }   

    /**
     * retweets the message once the user has confirmed
     * @param yes
     */
    public final void onStateChanged(boolean yes)
    {
        ((Navigator)host).hideProgress();
        if (yes)
        {
            // The request id from retweet is passed to showProgress; onResult later hides the
            // progress.
            int id = Twitter2.getInstance().retweet(account.id, this);
            ((Navigator)host).showProgress(this, id, false);
        }
    }

}
