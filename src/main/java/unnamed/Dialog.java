/*
 * Gives sliding modal dialogs a shared base: it places them 5 pixels from the left edge, sets
 * their width to the screen width minus 10 and starts them just below the bottom. drawDialog eases
 * them up toward y 33, dims what lies behind them and draws a centred title when titleKey is not
 * negative. Command 13 returns to the previous screen if there is one.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.MenuScreen;
import com.sonyericsson.twitter.SkinRenderer;
import com.sonyericsson.twitter.Twitter;

import javax.microedition.lcdui.Graphics;

public abstract class Dialog extends Screen2 {
	
	protected int titleKey;
	
	
	public Dialog(BaseCanvas c, Screen parent) {
		super(c, parent);

		this.width = Resources.screenWidth - 10;
		this.height = Resources.screenHeight;
		
		this.posX = 5;
		this.posY = Resources.screenHeight;
	}

	protected void drawTitle(Graphics g, int x, int y) {
		SkinRenderer.drawStretched(x, y, this.width, this.height, 4, g);
		Twitter.drawFrame(g, x, y, this.width, this.height, false);
	}

	public final void drawDialog(Graphics g, boolean apos) {
		if (this.posY > 33) this.posY -= (this.posY - 33) / 4;
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(this.overlayX, 0, this.overlayY, 0, 4, 0xC0000000);
		
		super.drawDialog(g, true);
		
		if (this.titleKey >= 0) {
			g.setFont(Resources.font);
			g.setColor(16777215);
			// The title is drawn twice, first in white and then one pixel higher in a second
			// colour, which gives it an offset shadow.
			g.drawString(Resources.getString(this.titleKey), this.posX + this.width / 2, 12 + this.posY, Graphics.HCENTER | Graphics.TOP);
			g.setColor(549498);
			g.drawString(Resources.getString(this.titleKey), this.posX + this.width / 2, 11 + this.posY, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public void onShow() {
		this.active = true;
		// Moves the dialog back below the screen so that each showing slides in again.
		this.posY = Resources.screenHeight;
		MenuScreen menu = ((MenuScreen)this.canvas);
		menu.setSoftKey(0, -1);
		menu.setSoftKey(1, 11);
		menu.setSoftKey(2, 13);
	}
	
	public void handleCommand(int eventId, int command) {
		// With no previous screen, command 13 goes to the base handler.
		if (eventId == 13 && this.previous != null) {
			BaseCanvas.setCurrent(this.previous);
			return;
		}
		super.handleCommand(eventId, command);
	}

}
