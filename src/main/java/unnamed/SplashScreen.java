/*
 * Full-screen loading overlay. Each paint sets the soft keys, darkens the 240 by 320 screen,
 * advances a looping frame counter and draws the current loading image with the first text line
 * under it. When dismissable, key -7 cancels the tracked request, if any, and shows the return
 * screen.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends MessagePopup {
	
	public int requestId = -1;
	private int frame = 0;
	private int[] polyX = new int[] { 0, 240, 240, 0 };
	private int[] polyY = new int[] {0, 0, 320, 320 };
	private int textY = 0;
	private boolean dismissable = true;
	private BaseWindow returnScreen = null;
	
	public SplashScreen(BaseWindow _returnScreen, int _connectionId, boolean _dismissable) {
		super(_connectionId, 113, 0, 320, LanguageResources.fontMedium, false);
		returnScreen = _returnScreen;
		requestId = _connectionId;
		dismissable = _dismissable;
	}
	
	
	public final void paint(Graphics g, int arg1, int arg2){
		// Centres the image plus all text lines vertically. Example: an image 60 high and 2 lines
		// of height 20 give (320 - 60 - 40) / 2 = 110.
		textY = ( 320 - Twitter2.getConfig().loadingFrames[0].getHeight() - ( font.getHeight() * lines.length ) ) / 2;
		if ( dismissable ) {
			((Navigator) Display.getInstance()).setSoftKey(0,-1);
			((Navigator) Display.getInstance()).setSoftKey(1,-1);
			((Navigator) Display.getInstance()).setSoftKey(2,24);
		} else {
			((Navigator) Display.getInstance()).setSoftKey(0,-1);
			((Navigator) Display.getInstance()).setSoftKey(1,-1);
			((Navigator) Display.getInstance()).setSoftKey(2,-1);
		}
		drawBox(g, 0, 0);
		
		
		g.setColor(0xFFFFFF);
		g.setFont(font);
		// The text is placed under image frame/4, while drawBox draws image frame/2.
		g.drawString(lines[0], (width - font.stringWidth(lines[0])) / 2, textY + Twitter2.getConfig().loadingFrames[frame/4].getHeight() , 0);
		
	}
	
	protected final void drawBox(Graphics g, int x2, int y2)
	{
		// Corners are rewritten on each call so the overlay follows x2 and y2.
		polyX[3] = polyX[0] = x2;
		polyX[1] = polyX[2] = x2 + 240;
		polyY[1] = polyY[0] = y2;
		polyY[2] = polyY[3] = y2 + 320;
		
		g.setClip(0, 0, 240, 320);
		// translucent dark overlay over the whole screen
		DirectGraphics dge = DirectUtils.getDirectGraphics(g);
		// In this ARGB fill, alpha 0xC0 makes the black mostly opaque.
		dge.fillPolygon(polyX, 0, polyY, 0, 4, 0xC0000000);
		
		// frame cycles 0 to 19 with one step per paint, so frame/2 picks images 0 to 9 and
		// loadingFrames needs at least ten.
		frame++;
		if ( frame >= 20 ) {
			frame = 0;
		}
		// The image is centred in 240 pixels, then shifted 20 to the left.
		g.drawImage(Twitter2.getConfig().loadingFrames[frame/2], ( x2 - 20 ) + ( 240 - Twitter2.getConfig().loadingFrames[frame/2].getWidth() ) / 2, textY, 0);
	}
	
	public final boolean handleKey(int _key) {
		if ( _key == -7 && dismissable ) {
			if ( requestId >= 0 ) {
				Twitter2.getClient().cancelRequest(requestId);
			}
			((Navigator) Display.getInstance()).showScreen(returnScreen);
		}
		// Returns true for every key, so callers treat all keys as handled.
		return true;
	}

}
