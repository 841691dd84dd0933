/*
 * Draws one tweet as a speech-cloud row with avatar, screen name, wrapped text, time counter and
 * favourite mark. bind must run before any painting: it builds the text block and footer, sizes
 * the item, shortens the name and requests the avatar. draw builds the cloud from stacked image
 * pieces, mirrored and placed beside a right-hand avatar for the signed-in user's own tweets, or
 * unmirrored beside a left-hand avatar for other authors. paintItem and paintSelected draw a
 * compact layout at fixed coordinates, and moveCursor with getCurrentText step through the body's
 * lines. The cloud and favourite images are static and loaded by the first item constructed.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.AvatarRequest;
import com.sonyericsson.twitter.CounterPainter;
import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.TextBlock;
import com.sonyericsson.twitter.Tweet;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TweetItem2 extends LabelItem
{
	/** the tweet data */
	private Tweet tweet;
	/** the tweet body */
	private TextBlock textBlock;
	/** the timestamp footer */
	private CounterPainter footer;
	/** display name shortened with ... */
	private String displayName;
	/** favicon shown on the tweet if its a favorite */
	private static Image[] favoriteIcons = null;
	/** pieces of the cloud frame drawn around the tweet */
	private static Image[] cloudImages = null;
	/** width of the tweetlist or this item */
	private int width2 = 155;
	
	/**
	 * Line of the body highlighted by paintSelected and returned by getCurrentText; moveCursor
	 * keeps it between 0 and the last line.
	 */
	private int textIndex = 0;
	
	/** avatar request of the tweet's author */
	private AvatarRequest avatar;
	
	/**
	 * Chooses which loadAvatarImage form bind and refresh use, so it has to be set before bind to
	 * affect the first request.
	 */
	public boolean loadFullSizeAvatar = true;
	
	public TweetItem2( Screen parentScreen, int command )
	{
		super( null, 29, -1, -1, null, null );
		
		// Placeholder size; bind replaces height and width, and draw resets width again on every
		// call.
		width = 150;
		height = 80;
		
		offsetX = 9;
		// draw adds offsetX and offsetY to the position it is given to get screenX and screenY.
		offsetY = -500;
		
		// Each constructor calls this, but images are loaded only while cloudImages is still null.
		loadImages();
	}
	
	/** load the favicon and cloud images */
	private synchronized void loadImages()
	{
		if( cloudImages == null )
		{
			try
			{
				// Pieces 0 to 4 make the focused cloud and 5 to 9 the plain one, each set ordered
				// as top, upper filler, middle, lower filler, bottom.
				cloudImages = new Image[11];
				cloudImages[0] = Image.createImage( "/cloud/b0.png" );
				cloudImages[1] = Image.createImage( "/cloud/b1.png" );
				cloudImages[2] = Image.createImage( "/cloud/b2.png" );
				cloudImages[3] = Image.createImage( "/cloud/b3.png" );
				cloudImages[4] = Image.createImage( "/cloud/b4.png" );
				cloudImages[5] = Image.createImage( "/cloud/b5.png" );
				cloudImages[6] = Image.createImage( "/cloud/b6.png" );
				cloudImages[7] = Image.createImage( "/cloud/b7.png" );
				cloudImages[8] = Image.createImage( "/cloud/b8.png" );
				cloudImages[9] = Image.createImage( "/cloud/b9.png" );
				
				favoriteIcons = new Image[2];
				favoriteIcons[0] = Image.createImage( "/favorite.png" );
				// Every paint method draws only index 0, and only when the tweet is favourited.
				favoriteIcons[1] = Image.createImage( "/unfavorite.png" );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	public final void bind( Tweet tweet )
	{
		this.tweet = tweet;
		/** construct event footer */
		try
		{
			// If the CounterPainter constructor throws, footer keeps its previous value; every
			// paint method checks it for null first.
			footer = new CounterPainter( this.tweet.createdAt );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		/** construct the text block */
		textBlock = new TextBlock(this.tweet.text, 0, 0xFFFFFF, 0, 16, width2-10, -1, false, false, false );
		// Height is one small-font line for the name, the counter height, 10 pixels of padding and
		// the body. Example: a 14-pixel font, a 12-pixel counter and a 40-pixel body give 76.
		height = LanguageManager.smallFont.getHeight() + CounterPainter.getHeight() + 10 + textBlock.getHeight();
		
		displayName = tweet.screenName;
		width = width2;
		
		if( LanguageManager.smallFont.stringWidth(displayName) > width2 - 10 )
		{
			int clipIndex = 0;
			// Grows clipIndex while the first clipIndex + 1 characters plus "..." still fit under
			// 145 pixels, then keeps clipIndex characters. Example: if "abcd..." is 140 pixels and
			// "abcde..." is 150, the loop stops at 4 and the name becomes "abcd...". The full name
			// is already too wide, so the loop always stops before the end of the string.
			while( LanguageManager.smallFont.stringWidth( displayName.substring( 0, clipIndex + 1 ) + "..." ) < width2 - 10 )
				clipIndex++;
			displayName = displayName.substring( 0, clipIndex ) + "...";
		}
		// The request kept here is the one release hands back and refresh renews.
		if( loadFullSizeAvatar )
			avatar = Twitter2.loadAvatarImage( tweet.screenName, tweet.profileImageUrl, Twitter2.getStaticData().timelineType == 0, true );
		else
			avatar = Twitter2.loadAvatarImage( tweet.screenName, tweet.profileImageUrl, false );
	}
	
	/** this item does not handle keys */
	public final boolean handleKey(int keyCode) 
	{
		return false;
	}
	
	public final void paintItem(int screenWidth, int screenHeight, Graphics g, boolean showBackground)
	{
		g.setColor(0x296173);
		g.setFont(LanguageManager.smallFont);
		// Every y here is screenWidth minus a constant plus screenHeight; x positions are fixed,
		// with name and text at 50 and the avatar at 9.
		g.drawString( displayName, 9 + 41, screenWidth - 1 - 122 + screenHeight, 0 );
		textBlock.paintLines( g, 9 + 41, screenWidth - 1 - 122 + 16 + screenHeight , 6 );
		if( footer != null )
			footer.paint(g, 195, screenWidth - 9 - CounterPainter.getHeight() + screenHeight, true, Twitter2.getStaticData().currentTime );
		if( tweet.favorited )
			g.drawImage(favoriteIcons[0], 26, screenWidth - 79 + screenHeight, Graphics.TOP | Graphics.HCENTER);
		g.drawImage( Twitter2.getSmallAvatarImage( tweet.screenName ), 9, screenWidth - 121 + screenHeight, 0 );
		// The small avatar frame appears only when showBackground is set.
		if( showBackground )
			g.drawImage( Twitter2.getStaticData().smallAvatarFrame , 6, screenWidth - 1 - 121 + screenHeight, 0 );
	}
	
	public final void paintSelected(int width, Graphics g)
	{
		g.setColor( 0x296173 );
		g.setFont(LanguageManager.smallFont);
		g.drawString( displayName, 50, 25, 0 );
		// Positions are fixed; only the footer's y depends on width, and the line at textIndex is
		// highlighted.
		textBlock.paintHighlighted( g, 50, 41, textIndex );
		if( footer != null )
			footer.paint(g, 195, width - 9 - CounterPainter.getHeight(), true, Twitter2.getStaticData().currentTime );
		if( tweet.favorited )
			g.drawImage(favoriteIcons[0], 26, 70, Graphics.TOP | Graphics.HCENTER);
		g.drawImage( Twitter2.getSmallAvatarImage( tweet.screenName ), 9, 27, 0 );
		g.drawImage( Twitter2.getStaticData().smallAvatarFrame , 6, 26, 0 );
	}
	
	public final boolean hasLines()
	{
		if( textBlock.getLineCount() > 0 )
			return true;
		return false;
	}
	
	public final void moveCursor( boolean up )
	{
		// Bounded at both ends. Example: with 3 lines textIndex stays in 0 to 2; with no lines,
		// down leaves it at 0.
		if( up && textIndex > 0 )
			textIndex--;
		else if( !up && textIndex < textBlock.getLineCount()-1 )
			textIndex++;
	}
	
	public final String getCurrentText()
	{
		return textBlock.getLine( textIndex );
	}
	
	public final Tweet getTweet()
	{
		return tweet;
	}
	
	/**
	 * While inFocus is set, draw uses cloud pieces 0-4 with frame style 5 instead of pieces 5-9
	 * with style 4. It also draws the avatar frame.
	 */
	public final void gainFocus()
	{
		inFocus = true;
	}
	
	public final void loseFocus()
	{
		inFocus = false;
	}
	
	/**
	 * Draw the item
	 * @param g the graphics context
	 * @param x the next drawing position along the x-axis
	 * @param y the next drawing position along the y-axis
	 */
	public final void draw(Graphics g, int x, int y)
	{
		screenX = x + offsetX;
		screenY = y + offsetY;
		// width is reset to width2 - 1, 154 by default, on every draw, overriding the width set in
		// bind.
		width = width2 - 1;
		// Tweets whose author equals the signed-in username get the mirrored right-hand layout.
		boolean onTop = tweet.screenName.equals( Twitter2.getAPI().getUsername() );
		// Nothing is drawn unless the item's span from screenY to screenY + height overlaps the 0
		// to 320 range.
		if( screenY <= 320 && screenY + height >= 0 )
		{
			g.setFont( LanguageManager.smallFont );
			g.setColor( 0x1F9EFF );
			DirectGraphics dg = DirectUtils.getDirectGraphics( g );
			// cloudMidY centres the middle piece vertically, and iconY centres a 48-pixel avatar.
			// Example: height 80 gives iconY = screenY + 16.
			int cloudMidY = screenY + ( height - cloudImages[7].getHeight() ) / 2;
			int iconY = screenY + ( height - 48 ) / 2;
			if( onTop )
			{
				// Own tweets put the avatar at screenX + 167. The shifts that follow leave the
				// text at the original screenX - 15 in both the focused and the plain case.
				x = screenX + 172 - 5;
				screenX -= 13;
				
				if( inFocus )
				{
					int tempScreenY = screenY - 2;
					int submax, sub;
					
					// The focused frame (style 5) starts at original screenX - 3, the same place
					// as the plain frame below.
					SkinPainter.drawFrame( screenX + 10, screenY, width + 2, height, 5, g );
					
					dg.drawImage( cloudImages[0], screenX, tempScreenY, 0, DirectGraphics.FLIP_HORIZONTAL );
					// Whole filler pieces are stacked while they end above cloudMidY, then a slice
					// cut to the exact remaining gap closes it. Example: a 10-pixel filler and a
					// 25-pixel gap give two whole pieces and a 5-pixel slice.
					sub = tempScreenY + cloudImages[0].getHeight();
					while( sub + cloudImages[1].getHeight() < cloudMidY )
					{
						dg.drawImage( cloudImages[1], screenX, sub, 0, DirectGraphics.FLIP_HORIZONTAL );
						sub = sub + cloudImages[1].getHeight();
					}
					// The slice uses drawRegion with TRANS_MIRROR so it is flipped like the pieces
					// drawn through DirectGraphics.
					if( sub < cloudMidY )
						g.drawRegion( cloudImages[1], 0, 0, cloudImages[1].getWidth(), cloudMidY - sub, Sprite.TRANS_MIRROR, screenX, sub, 0 );
					dg.drawImage( cloudImages[2], screenX, cloudMidY, 0, DirectGraphics.FLIP_HORIZONTAL );
					sub = cloudMidY + cloudImages[2].getHeight();
					// The bottom piece's top is placed so the cloud ends 10 pixels below the item
					// height, minus the 3-pixel lift used below.
					submax = screenY + height + 10 - cloudImages[4].getHeight();
					while( sub + cloudImages[3].getHeight() < submax - 3 )
					{
						dg.drawImage( cloudImages[3], screenX, sub, 0, DirectGraphics.FLIP_HORIZONTAL );
						sub = sub + cloudImages[3].getHeight();
					}
					if( sub < submax - 3 )
						g.drawRegion( cloudImages[3], 0, 0, cloudImages[3].getWidth(), (submax-3) - sub, Sprite.TRANS_MIRROR, screenX, sub, 0 );
					dg.drawImage( cloudImages[4], screenX, submax - 3, 0, DirectGraphics.FLIP_HORIZONTAL );
					// Text on the focused cloud is white; the plain cloud uses dark blue.
					g.setColor( 0xFFFFFF );
				}
				else
				{
					int tempScreenY = screenY;
					SkinPainter.drawFrame( screenX + 10, screenY, width + 2, height, 4, g );
					// The plain cloud sits 5 pixels further right and its bottom piece is lifted 6
					// pixels instead of 3.
					screenX += 5;
					
					dg.drawImage( cloudImages[5], screenX, tempScreenY, 0, DirectGraphics.FLIP_HORIZONTAL );
					int sub = tempScreenY + cloudImages[5].getHeight();
					while( sub + cloudImages[6].getHeight() < cloudMidY )
					{
						dg.drawImage( cloudImages[6], screenX, sub, 0, DirectGraphics.FLIP_HORIZONTAL );
						sub = sub + cloudImages[6].getHeight();
					}
					if( sub < cloudMidY )
						g.drawRegion( cloudImages[6], 0, 0, cloudImages[6].getWidth(), cloudMidY - sub, Sprite.TRANS_MIRROR, screenX, sub, 0 );
					dg.drawImage( cloudImages[7], screenX, cloudMidY, 0, DirectGraphics.FLIP_HORIZONTAL );
					sub = cloudMidY + cloudImages[7].getHeight();
					int submax = screenY + height + 10 - cloudImages[9].getHeight();
					while( sub + cloudImages[8].getHeight() < submax - 6 )
					{
						dg.drawImage( cloudImages[8], screenX, sub, 0, DirectGraphics.FLIP_HORIZONTAL );
						sub = sub + cloudImages[8].getHeight();
					}
					if( sub < submax - 6 )
						g.drawRegion( cloudImages[8], 0, 0, cloudImages[8].getWidth(), (submax-6) - sub, Sprite.TRANS_MIRROR, screenX, sub, 0 );
					dg.drawImage( cloudImages[9], screenX, submax - 6, 0, DirectGraphics.FLIP_HORIZONTAL );
					screenX -= 2;
					g.setColor( 0x2E6175 );
				}
				
				// The favourite icon sits near the cloud's right edge, screenX + width - 10.
				if( tweet.favorited )
					dg.drawImage(favoriteIcons[0], screenX + width - 10, screenY + 5, 0, DirectGraphics.FLIP_HORIZONTAL);
				
				screenX -= 5;
				if( inFocus )
					screenX += 3;
			}
			else
			{
				screenX += 45;
				// Other authors' clouds shift 45 right, and the avatar goes at original screenX -
				// 8.
				x = screenX - 53;
				if( inFocus )
				{
					int tempScreenY = screenY - 2;
					int submax, sub;
					
					// Both the focused frame here and the plain frame below start at original
					// screenX + 60.
					SkinPainter.drawFrame( screenX + 15, screenY, width + 2, height, 5, g );
					
					g.drawImage( cloudImages[0], screenX, tempScreenY, 0 );
					sub = tempScreenY + cloudImages[0].getHeight();
					while( sub + cloudImages[1].getHeight() < cloudMidY )
					{
						g.drawImage( cloudImages[1], screenX, sub, 0 );
						sub = sub + cloudImages[1].getHeight();
					}
					if( sub < cloudMidY )
						g.drawRegion( cloudImages[1], 0, 0, cloudImages[1].getWidth(), cloudMidY - sub, Sprite.TRANS_NONE, screenX, sub, 0 );
					g.drawImage( cloudImages[2], screenX, cloudMidY, 0 );
					sub = cloudMidY + cloudImages[2].getHeight();
					submax = screenY + height + 10 - cloudImages[4].getHeight();
					while( sub + cloudImages[3].getHeight() < submax - 3 )
					{
						g.drawImage( cloudImages[3], screenX, sub, 0 );
						sub = sub + cloudImages[3].getHeight();
					}
					if( sub < submax - 3 )
						g.drawRegion( cloudImages[3], 0, 0, cloudImages[3].getWidth(), (submax-3) - sub, Sprite.TRANS_NONE, screenX, sub, 0 );
					g.drawImage( cloudImages[4], screenX, submax - 3, 0 );
					g.setColor( 0xFFFFFF );
				}
				else
				{
					int tempScreenY = screenY;
					// The +2 here is undone after the cloud, so text lines up with the focused
					// case.
					screenX += 2;
					SkinPainter.drawFrame( screenX + 13, tempScreenY, width + 2, height, 4, g );
					
					g.drawImage( cloudImages[5], screenX, tempScreenY, 0 );
					int sub = tempScreenY + cloudImages[5].getHeight();
					while( sub + cloudImages[6].getHeight() < cloudMidY )
					{
						g.drawImage( cloudImages[6], screenX, sub, 0 );
						sub = sub + cloudImages[6].getHeight();
					}
					if( sub < cloudMidY )
						g.drawRegion( cloudImages[6], 0, 0, cloudImages[6].getWidth(), cloudMidY - sub, Sprite.TRANS_NONE, screenX, sub, 0 );
					g.drawImage( cloudImages[7], screenX, cloudMidY, 0 );
					sub = cloudMidY + cloudImages[7].getHeight();
					int submax = screenY + height + 10 - cloudImages[9].getHeight();
					while( sub + cloudImages[8].getHeight() < submax - 6 )
					{
						g.drawImage( cloudImages[8], screenX, sub, 0 );
						sub = sub + cloudImages[8].getHeight();
					}
					if( sub < submax - 6 )
						g.drawRegion( cloudImages[8], 0, 0, cloudImages[8].getWidth(), (submax-6) - sub, Sprite.TRANS_NONE, screenX, sub, 0 );
					g.drawImage( cloudImages[9], screenX, submax - 6, 0 );
					screenX -= 2;
					g.setColor( 0x2E6175 );
				}
				
				// For other authors the icon sits at screenX + width - 5 and is still drawn
				// flipped.
				if( tweet.favorited )
					dg.drawImage(favoriteIcons[0], screenX + width - 5, screenY + 5, 0, DirectGraphics.FLIP_HORIZONTAL);
			}
			
			// The avatar is inset 3 by 1 pixels so the focus frame drawn at x, iconY surrounds it.
			g.drawImage( Twitter2.getAvatarImage( tweet.screenName ), x+3, iconY+1, 0 );
			if( inFocus )
				g.drawImage( Twitter2.getStaticData().avatarFrame, x, iconY, 0 );
			
			// Name and body start 19 pixels right of the adjusted screenX, at 5 and 25 pixels
			// below the top; the footer sits 3 pixels above the bottom.
			textBlock.paint( g, screenX+19, screenY+25 );
			if( footer != null )
				footer.paint(g, screenX + 164, screenY + height - 3 - CounterPainter.getHeight(), true, Twitter2.getStaticData().currentTime );
			g.drawString( displayName, screenX+19, screenY+5, 0 );
			// The colour is left white for whatever draws next.
			g.setColor( 0xFFFFFF );
		}
	}
	
	public final int getHeight2()
	{
		// Reports 20 pixels more than the height draw itself uses.
		return height + 20;
	}

	/**
	 * update internal resource
	 * @param delta
	 */
	public final void tick(long delta) {}
	
	public final void release()
	{
		// Hands back whichever request bind or refresh stored last.
		Twitter2.declineAvatar( avatar );
	}
	
	public final void refresh()
	{
		// Does nothing before bind has stored a request; otherwise it asks again with the stored
		// user name and URL, using the same form as bind.
		if( avatar != null )
		{
			AvatarRequest request;
			if( loadFullSizeAvatar )
				request = Twitter2.loadAvatarImage( avatar.userName, avatar.imageUrl, Twitter2.getStaticData().timelineType == 0, true );
			else
				request = Twitter2.loadAvatarImage( avatar.userName, avatar.imageUrl, false );
			// A null reply keeps the earlier request, so release still has one to hand back.
			if( request != null )
				avatar = request;
		}
	}
}
