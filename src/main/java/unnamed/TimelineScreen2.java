/*
 * Shows a timeline as a scrollable list of message rows, with a loading animation while a request
 * is pending. loadMore clears any previous list and asks the API to fill the shared Timeline;
 * twitterEvent then rebuilds the list from the Timeline's statuses, or shows an error when the
 * code starts with "90". The flags loading, stopped and showingLoading together decide whether
 * activate asks the canvas to refresh tab 5 and which soft keys appear. Deleting goes through
 * actionPerformed, which stores the request id in pendingRequest so twitterEvent can tell that
 * reply apart from a timeline reply.
 */
package unnamed;

import com.sonyericsson.twitter.Timeline;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;
import com.sonyericsson.twitter.TwitterListener;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Timeline screen shown as tab 5. List row i always shows tweets element i, and command 16 and
 * actionPerformed depend on that match.
 */
public final class TimelineScreen2 extends Screen implements ActionListener, TwitterListener
{

    /** bar drawn at the bottom of the screen */
    private StatusBar bottomBar = null;

    /** list of tweets */
    private ScrollableMenu tweetList = null;

    /** tweets from the timeline */
    private Vector tweets = new Vector();
    
    /**
     * Created on first use by command 16 and reused for every later tweet.
     */
    public MessageDialog tweetMenu = null;
    
    /** set by popupFinished and when loading failed */
    private boolean loading = false;
    
    /** the loading animation is being displayed */
    private boolean showingLoading = false;
    
    
    /** only allow refresh when stopped */
    private boolean stopped = true;
    
    /** current animation frame - frame / 2 is the picture we should show */
    private int animFrame = 0;

    /** last request to server id */
    private int pendingRequest = 0;
    
    /** the timeline that interfaces between app&server */
    private Timeline timeline;
    
    private synchronized boolean initTimeline()
    {
    	// This one Timeline is handed to every requestTimeline call and read back in twitterEvent.
    	timeline = new Timeline();
    	return true;
    }
    
    /** Constructor */
    public TimelineScreen2( GameLoopCanvas canvas, Screen parent )
    {
        // The parent argument is not forwarded; Screen receives null.
        super( canvas, null );
        
        initTimeline();
        
        // Drawn by paint on every frame, both under the loading animation and under the list.
        bottomBar = new StatusBar( null, 18, LanguageManager.mediumFont, 0, 40 );
		bottomBar.setCentered(0);
    }
    
    public final boolean handleKey( int keyCode )
    {
    	// Until the first timeline reply arrives there is no list, so every key is reported
    	// unhandled.
    	if( tweetList == null)
    		return false;
    	if( tweetList.handleKey( keyCode ) )
    		return true;
    	else
    	{
    		System.out.println( "Key: " + keyCode );
    		switch( keyCode )
    		{
    			// Key -8 opens choice 225 with this screen passed as the listener.
    			case -8:
    				((TwitterCanvas)canvas).showChoice(225, this);
    			return true;
    			default:
    				return super.handleKey(keyCode);
    		}
    	}
    }
    
    public final boolean handleKeyRelease( int keyCode )
    {
    	// After a key release the selected row is focused again, but only when the list has rows.
    	if( tweetList != null && tweetList.getItemCount() > 0 )
    		tweetList.refocusSelected();
    	return super.handleKeyRelease(keyCode);
    }

    /**
     * Held keys go only to the list; with no list they are unhandled.
     */
    public final boolean handleKeyRepeat( int keyCode)
    {
    	if( tweetList != null )
        	return tweetList.handleKeyHold(keyCode);
    	else
    		return false;
    }
    
    /**
     * A call while a request is running (stopped false) first drops the current list and tweet
     * vector, so the new load starts empty.
     */
    public final void loadMore()
    {
    	loading = false;
        if( !stopped )
        { 
            stopped = true;
            showingLoading = false;

            if( tweetList != null )
            {
                tweetList.cancelAvatarLoads();
                tweetList.clear();
            }
            removeItem(tweetList);
            tweetList = null;
            
            if( tweets != null)
            	tweets.removeAllElements();
            // tweets stays null until twitterEvent assigns the new statuses, so getTweets can
            // return null meanwhile.
            tweets = null;
            loading = false;
        }

       	// Marks a request as running; the three soft keys stay blank until twitterEvent restores
       	// them.
       	stopped = false;
       	showingLoading = true;
        ( (TwitterCanvas) canvas).setSoftKeyItem( 0, -1 );
        ( (TwitterCanvas) canvas).setSoftKeyItem( 1, -1 );
        ( (TwitterCanvas) canvas).setSoftKeyItem( 2, -1 );
        // The reply comes back through twitterEvent, since this screen is passed as the listener.
        Twitter2.getAPI().requestTimeline( null, null, -1, -1, this, timeline );
    }
    
    public final void twitterEvent( int requestId, String camId )
    {
    	// A matching id is the reply to the delete sent by actionPerformed, so the selected row is
    	// removed unless the code starts with "90".
    	if( requestId == pendingRequest )
    	{
    		( (TwitterCanvas) canvas).restoreCurrentPanel();
    		if( !camId.startsWith( "90" ) )
    			removeSelected();
    	}
    	else
    	{
			// Soft keys are restored only while tab 5 is current, so a reply arriving under
			// another tab leaves that tab's keys alone.
			if( (( (TwitterCanvas) canvas).getTabIndex()) == 5 )
			{
				( (TwitterCanvas) canvas).setSoftKeyItem( 0, 12 );
				( (TwitterCanvas) canvas).setSoftKeyItem( 1, 44 );
				( (TwitterCanvas) canvas).setSoftKeyItem( 2, 27 );
			}
			// A code starting with "90" is treated as a failure, and an error dialog appears.
			if( camId.startsWith( "90" ) )
			{
				// With loading set, activate no longer starts a refresh, so a failed load is not
				// retried automatically.
				loading = true;
				((TwitterCanvas) canvas).showError( this, camId );
				// stopped becomes true only if the animation was showing; with stopped true, the
				// next loadMore skips the teardown and activate may refresh again.
				if( showingLoading )
					stopped = true;
	            showingLoading = false;
			}
			else
			{
				tweets = timeline.getStatuses();
		        // The list is built once and cleared on later replies; avatar loads are cancelled
		        // first so dropped rows stop loading.
		        if( tweetList == null )
		            tweetList = new ScrollableMenu( this, 0, 5, 72, 230 );
		        else
		        {
		            tweetList.cancelAvatarLoads();
		            tweetList.clear(); /* remove ALL items from the list */
		        }
		        MessageItem mi;
				// Row i is built from element i, the match that command 16, removeSelected and
				// actionPerformed rely on.
				for( int i = 0; i < tweets.size(); i++)
				{
					mi = new MessageItem( null, 16, (Tweet) tweets.elementAt( i ), LanguageManager.smallFont, LanguageManager.largeFont );
					mi.setColors( 2, 3 );
					tweetList.addItem( mi );
				}
				showingLoading = false;
				tweetList.focusFirst();
				onOpen();
				canvas.repaint();
	        }
    	}
    }
    
    public final void activate()
    {
    	active = true;
        // Only a first activation with no list, no failed load and no running request triggers a
        // refresh of tab 5.
        if( tweetList == null && !loading && stopped )
        {
            showingLoading = true;
            TwitterCanvas.refreshTab( 5 );
        }
        if( showingLoading )
        {
            ( (TwitterCanvas) canvas).setSoftKeyItem( 0, -1 );
            ( (TwitterCanvas) canvas).setSoftKeyItem( 1, -1 );
            ( (TwitterCanvas) canvas).setSoftKeyItem( 2, -1 );
        }
        else
        {
        	( (TwitterCanvas) canvas).setSoftKeyItem( 0, 12 );
        	( (TwitterCanvas) canvas).setSoftKeyItem( 1, 44 );
        	( (TwitterCanvas) canvas).setSoftKeyItem( 2, 27 );
        }
    }
    
    public final void handleCommand( int command, int param)
    {
    	switch( command )
    	{
    		case 16:
    			if( tweetMenu == null )
    				tweetMenu = new MessageDialog( canvas, this );
    			
    			// The list index is used directly as the tweets index, which holds because rows
    			// and tweets are added and removed in step.
    			int selected = tweetList.getSelectedIndex();
    			
    			tweetMenu.setMessage( (Tweet) tweets.elementAt( selected ) );
    			GameLoopCanvas.showScreen( tweetMenu );
    			( (TwitterCanvas) canvas).setSoftKeyItem( 1, 14 );
    			break;
    		default:
    			super.handleCommand(command, param);
    		break;
    	}
    }

    /**
     * Removes the row and the tweet at the same index, then focuses the row that moved into its
     * place or the new last row. Example: with 3 rows, removing index 2 leaves 2 rows, so focus
     * moves to 1; removing the only row gives -1 and nothing is focused.
     */
    public final void removeSelected()
    {
    	int selected = tweetList.getSelectedIndex();
    	tweetList.removeItemAt( selected );
    	tweets.removeElementAt( selected );
    	if( selected >= tweetList.getItemCount() )
    		selected--;
    	if( selected >= 0 )
    		tweetList.focusItem( selected );
    }
    
    public final void paint( Graphics g )
	{
    	try
    	{
	    	if( showingLoading )
	        {
	        	/* show animation */
	        	
	        	int animY = (320 - Twitter2.getStaticData().loadingFrames[0].getHeight()) / 2;
	        	// animFrame runs 0 to 19 and animFrame / 2 picks picture 0 to 9, so each picture
	        	// stays for two paints.
	        	animFrame++;
	            if( animFrame >= 20 )
	                animFrame = 0;
	            
	            // The frame is centred in a 240-wide area shifted 20 left of originX, and animY
	            // centres it in a 320-high screen.
	            g.drawImage( 
	              Twitter2.getStaticData().loadingFrames[animFrame/2],
	                originX - 20 + (240 - Twitter2.getStaticData().loadingFrames[animFrame/2].getWidth()) / 2, 
	                animY,
	                0
	            );
	            
	            g.setColor( 0x000000 );
	            g.setFont( LanguageManager.mediumFont );
	            // String 113 is centred horizontally just below the animation frame.
	            g.drawString(
	                LanguageManager.getString( 113 ), 
	                originX + ( ( 240 - LanguageManager.mediumFont.stringWidth( LanguageManager.getString( 113 ) ) ) / 2 ), 
	                animY + Twitter2.getStaticData().loadingFrames[animFrame/2].getHeight(),
	                0
	            );
	        }
	        else
	        {
	        	super.paint( g );
	        }
	    	// The bottom bar is placed and drawn after either branch, so it sits on top of the
	    	// animation or the list.
	    	bottomBar.place( originX, originY );
			bottomBar.draw(g, originX, 0);
    	}
    	catch( Exception e )
    	{
    		// Any exception while painting is printed and the rest of that frame is skipped.
    		e.printStackTrace();
    	}
	}
    
    public final void popupFinished()
    {
    	// Setting loading here keeps activate from starting another refresh.
    	loading = true;
    }

    public final Vector getTweets()
    {
    	return tweets;
    }
    
    /** release the bottom bar and the tweet menu */
    public final void refreshTexts()
    {
        // The bar is released rather than refreshed; the tweet dialog is updated only if it was
        // ever created.
        bottomBar.release();
        if( tweetMenu != null )
        	tweetMenu.refreshTexts();
    }

    public final void refreshRows()
    {
        // Does nothing before the first list exists.
        if( tweetList != null )
        	for( int i = 0; i < tweetList.getItemCount(); i++)
        		tweetList.getItem( i ).refresh();
    }
    
	/**
	 * The panel is restored for either answer; on delete the selected tweet's id is sent and the
	 * returned request id is kept in pendingRequest for twitterEvent to match.
	 */
	public final void actionPerformed( boolean delete )
	{
		( (TwitterCanvas) canvas).restoreCurrentPanel();
		if( delete )
		{
			int selected = tweetList.getSelectedIndex();
			Tweet tweet = (Tweet) tweets.elementAt( selected );
			pendingRequest = Twitter2.getAPI().deleteStatus( tweet.id, this );
			((TwitterCanvas)canvas).setPopup(this, pendingRequest, false);
		}
	}
}
