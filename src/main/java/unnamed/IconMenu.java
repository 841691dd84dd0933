/*
 * Builds a menu anchored at its bottom edge. It paints a skinned bar behind the items and a
 * highlight bar over the selected row. Two entries, option values 3 and 16, can be removed or put
 * back at runtime.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sonyericsson.twitter.SkinPainter;

public final class IconMenu extends ListMenu {
	// the menu icons
	private Image[] menuIcons = new Image[6];
	
	public IconMenu(Screen screen, int label, int x, int y, Font font, int alignment) {
		// Only y and font are passed on. The menu sits at x 0, and BOTTOM alignment makes draw
		// grow it upward from y.
		super(null, -1, 0, y, font, Graphics.BOTTOM);
		try {
			for(int i=0; i<6; i++) {
				// Loads /menu/0.png to /menu/5.png. If one load throws, that icon and all later
				// ones stay null.
				menuIcons[i] = Image.createImage("/menu/"+i+".png");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void drawBackground(Graphics g, int y) {
		SkinPainter.drawBar(offsetX, offsetY-height, width, height, 4, g);
		g.setColor(0);
		g.drawRect(offsetX, y, width, height);
		// Rows start at offsetY-height and are 34 pixels tall. For example, three items give
		// height 112, so with offsetY 300 the bar for row 2 starts at 300+5+68-112=261.
		SkinPainter.drawBar(offsetX+3, offsetY+5+34*selectedIndex-height, width-5, 34, 1, g);
		g.setColor(0x21829c);
		g.drawRect(offsetX+3, offsetY+5+34*selectedIndex-height, width-5, 34);
	}
	
	public final void hideTabItems() {
		for(int i=0; i<items.size(); i++) {
			if(((Option)items.elementAt(i)).value==3) {
				items.removeElementAt(i);
				return;
			}
		}
	}
	
	public final void showTabItems() {
		for(int i=0; i<items.size(); i++) {
			if(((Option)items.elementAt(i)).value==3) {
				return;
			}
		}
		Option option = new Option();
		option.value=3;
		option.labelId=121;
		// Index 1 puts the entry second. The check above keeps repeated calls from adding a copy.
		items.insertElementAt(option, 1);
	}
	
	public final void hideHomeItems() {
		for(int i=0; i<items.size(); i++) {
			if(((Option)items.elementAt(i)).value==16) {
				items.removeElementAt(i);
				return;
			}
		}
	}
	
	public final void showHomeItems() {
		for(int i=0; i<items.size(); i++) {
			if(((Option)items.elementAt(i)).value==16) {
				return;
			}
		}
		Option option = new Option();
		option.value=16;
		option.labelId=17;
		items.insertElementAt(option, 1);
	}
}
