package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen. The left soft key stays empty, and the middle and right soft keys carry
 * commands 34 and 35, which handleCommand handles.
 */
public final class MainMenuScreen extends Screen 
{

	private MenuBar softKeyBar;
	
	public MainMenuScreen( GameLoopCanvas canvas, Screen parent )
	{
		super(canvas, null);
		softKeyBar = new MenuBar( this, 251, LanguageManager.smallFont, 0, 110 );
		softKeyBar.setCentered(0);
		softKeyBar.setMaxWidth( 230 );
    }
	
	/**
	 * Key -7 exits and key -5 continues sign-in. Every key returns true, so no key ever passes on
	 * to other handlers.
	 */
	public final boolean handleKey( int keyCode )
    {
		switch( keyCode )
		{
			case -7:
				Twitter2.getInstance().exit();
			break;
			case -5:
				((TwitterCanvas)canvas).continueSignIn();
			break;
		}
		return true;
	}
    
    public final void activate()
    {
    	active = true;
    	( (TwitterCanvas) canvas ).setSoftKeyItem( 0, -1 );
    	( (TwitterCanvas) canvas ).setSoftKeyItem( 1, 34 );
    	( (TwitterCanvas) canvas ).setSoftKeyItem( 2, 35 );
    }

    public final void popupFinished()
    {}

    public final void refreshTexts()
    {
    	softKeyBar.refresh();
    }
    
	/**
	 * The soft keys are assigned again on every paint, as well as in activate.
	 */
	public final void paint( Graphics g )
	{
		( (TwitterCanvas) canvas ).setSoftKeyItem( 0, -1 );
    	( (TwitterCanvas) canvas ).setSoftKeyItem( 1, 34 );
    	( (TwitterCanvas) canvas ).setSoftKeyItem( 2, 35 );
		softKeyBar.place(originX, originY);
		super.paint(g);
	}

	public final void handleCommand( int command, int message )
    {
		System.out.println( command );
		switch( command )
		{
			case 34:
				((TwitterCanvas)canvas).continueSignIn();
			break;
			case 35:
				Twitter2.getInstance().exit();
				Twitter2.getInstance().idleitem.shutdown();
			break;
		}
    }
}
