package unnamed;

import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog showing one tweet in a scrollable list followed by action buttons. It also receives the
 * Twitter API callback for a delete it starts.
 */
public final class MessageDialog
extends TwitterScreen
implements ActionListener, TwitterListener
{
    private MessageItem messageItem;
    private String userName;
    private ScrollableMenu itemList;
    private Tweet message;
    /**
     * Holds the last command index, or -1 for none. update() only reacts to 20, the reply command.
     */
    private int pendingAction = -1;
    private boolean pendingReply = false;


    public MessageDialog( GameLoopCanvas canvas, Screen previousScreen )
    {
        super( canvas, previousScreen );
        labelId = -1;
    }

    /**
     * Undoes one navigation step: pops the back-stack entry that handleCommand pushed, then
     * re-runs activate so the soft keys are reset.
     */
    public final void popupFinished()
    {
        ( ( TwitterCanvas )canvas ).restoreCurrentPanel();
        pendingReply = false;
        TwitterCanvas.backStack.pop();
        activate();
        System.out.println( "TwitterMessageDialog.cancel" );
    }

    public final void paint( Graphics g )
    {
        // Soft key 1 is only recomputed while dirty. It shows 44 while the message item reports
        // the focus and 11 otherwise.
        if ( active )
        {
            if ( messageItem.isInFocus() )
                ( ( TwitterCanvas )canvas ).setSoftKeyItem( 1, 44 );
            else
                ( ( TwitterCanvas )canvas ).setSoftKeyItem( 1, 11 );
        }
        super.paint( g );
    }

    public final boolean handleKey( int key )
    {
        switch ( key )
        {
            // While the message item is in focus, this key goes to its body text and the list
            // selection does not move.
            case -1:
                if ( messageItem.isInFocus() )
                {
                    if ( !messageItem.isBodyAtEnd() )
                        messageItem.canScrollBody();
                    return true;
                }
                itemList.handleKey( key );
                if ( messageItem.isInFocus() )
                {
                    if ( messageItem.isLastBodyLineVisible() )
                        return true;
                    return true;
                }
                return true;

            // While the message item is in focus, the body text advances first. The list only
            // moves on once canScrollBody() returns false.
            case -2:
                if ( messageItem.isInFocus() )
                {
                    if ( !messageItem.canScrollBody() )
                    {
                        itemList.handleKey( key );
                        return true;
                    } else
                    {
                        return true;
                    }
                }
                itemList.handleKey( key );
                return true;

            // Acts on the selected link text. null replies to the author (command 20), a leading
            // "@" replies to that name without the "@", and anything else is opened as a URL.
            case -5:
                if ( messageItem.isInFocus() )
                {
                    String urlStr = messageItem.getBodyText();
                    if ( urlStr == null )
                        handleCommand( 20, 0 );
                    else
                    if ( urlStr.startsWith( "@" ) )
                        replyTo( messageItem.getBodyText().substring( 1 ) );
                    else
                        TwitterCanvas.openUrl( urlStr );
                    return true;
                } else
                {
                    itemList.handleKey( key );
                    return true;
                }
        }
        return super.handleKey( key );
    }

    /**
     * Rebuilds the whole list on every call. The old list is removed from the widgets first, so
     * only one list is ever attached.
     */
    public final void setMessage( Tweet t )
    {
        message = t;
        messageItem = new MessageItem( null, -1, t, LanguageManager.smallFont, LanguageManager.largeFont );
        messageItem.setColors( 2, 3 );
        removeItem( itemList );
        itemList = null;
        itemList = new ScrollableMenu( this, 0, 10, 10, 210 );
        itemList.setCentered( 0 );
        itemList.addItem( messageItem );
        itemList.addItem( new ButtonItem( null, 16, 17, -1, LanguageManager.mediumFont, null ) );
        itemList.addItem( new ButtonItem( null, 20, 116, -1, LanguageManager.mediumFont, null ) );
        itemList.addItem( new ButtonItem( null, 42, 224, -1, LanguageManager.mediumFont, null ) );
        itemList.setClipping( true );
        userName = t.screenName;
        onOpen();
        // focusFirst focuses the first active item and snaps the scroll there, with no easing.
        itemList.focusFirst();
        messageItem.hasFirstLine();
    }

    /**
     * The reply screen is not shown here. update() shows it once the text view is ready.
     */
    private void replyTo( String user )
    {
        TwitterCanvas.getTextView().loadUser( user, this );
        pendingReply = true;
        pendingAction = 20;
    }

    /**
     * The check that the text view is not already current, plus the flag reset, makes showScreen
     * run once per reply.
     */
    public final void update( long elapsedTime )
    {
        if ( pendingAction == 20 && pendingReply && TwitterCanvas.getTextView().isLoaded() && GameLoopCanvas.getCurrentScreen() != TwitterCanvas.getTextView() )
        {
            GameLoopCanvas.showScreen( TwitterCanvas.getTextView() );
            ( ( TwitterCanvas )canvas ).restoreCurrentPanel();
            pendingReply = false;
            pendingAction = -1;
        }
    }

    public final void handleCommand( int commandIndex, int index )
    {
        // Recorded for every command, including ones passed on to super.
        pendingAction = commandIndex;
        switch ( commandIndex )
        {
            default:
                super.handleCommand( commandIndex, index );
                return;

            // Cases 16, 17, 20 and 1 push "d" before leaving, and popupFinished() pops it. Case 42 does
            // not push, because it only opens a choice over this dialog.
            case 16: // '\020'
                TwitterCanvas.backStack.push( "d" );
                ( ( TwitterCanvas )canvas ).showNewMessage( message );
                return;

            case 17: // '\021'
                TwitterCanvas.backStack.push( "d" );
                ( ( TwitterCanvas )canvas ).showDetail( message );
                return;

            case 20: // '\024'
                TwitterCanvas.backStack.push( "d" );
                replyTo( userName );
                return;

            case 1: // '\001'
                TwitterCanvas.backStack.push( "d" );
                ( ( TwitterCanvas )canvas ).showMessage( message );
                return;

            case 42: // '*'
                ( ( TwitterCanvas )canvas ).showChoice( 225, this );
                break;
        }
    }

    public final void activate()
    {
        active = true;
        ( ( TwitterCanvas )canvas ).setSoftKeyItem( 0, -1 );
        ( ( TwitterCanvas )canvas ).setSoftKeyItem( 1, 11 );
        ( ( TwitterCanvas )canvas ).setSoftKeyItem( 2, 13 );
    }

    /**
     * Called back for the request started in actionPerformed. A reply starting with "90" keeps the row.
     * previousScreen must be a TimelineScreen2, otherwise the cast throws ClassCastException.
     */
    public final void twitterEvent( int event, String message )
    {
        ( ( TwitterCanvas )canvas ).restoreCurrentPanel();
        if ( !message.startsWith( "90" ) )
            ( ( TimelineScreen2 )parent ).removeSelected();
        super.handleCommand( 13, -1 );
    }

    public final void refreshTexts()
    {
        if ( itemList != null )
            itemList.unloadItems();
    }

    /**
     * The panel is restored whether or not the delete was approved. The popup is keyed to the
     * request id returned by deleteMessage.
     */
    public final void actionPerformed( boolean approved )
    {
        ( ( TwitterCanvas )canvas ).restoreCurrentPanel();
        if ( approved )
        {
            int requestId = Twitter2.getAPI().deleteMessage( message.id, this );
            ( ( TwitterCanvas )canvas ).setPopup( this, requestId, false );
        }
    }
}
