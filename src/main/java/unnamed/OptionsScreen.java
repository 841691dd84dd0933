package unnamed;

import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * OptionsScreen - Settings
 */
public final class OptionsScreen extends Screen {
	private ScrollableTextBox menu;

	public OptionsScreen(GameLoopCanvas gameCanvas, Screen parent) {
		// The parent argument is ignored; this screen is always created with no parent.
		super(gameCanvas, null);
		
		int menuHeight = 196;
		int lineHeight = LanguageManager.smallFont.getHeight();

		// Rounds the box height to one pixel short of a whole number of lines. With a 16 px font,
		// 196 % 16 = 4, so the height becomes (12 + 1) * 16 - 1 = 207. An exact multiple such as
		// 196 with a 14 px font only loses one pixel, giving 195.
		int remainder;

		// Round the height so that it fits a whole number of lines
		if ((remainder = menuHeight % lineHeight) != lineHeight - 1) {
			if (remainder == 0) {
				menuHeight--;
			} else {
				menuHeight = ((menuHeight / lineHeight) + 1) * lineHeight - 1;
			}
		}
		
		menu = new ScrollableTextBox(this, 0, 10, 75, LanguageManager.smallFont, false);
		
		menu.setSize(200, menuHeight);
		menu.setOffset(20, 75);
		
		menu.enablePaging(true);
		menu.setMinY(menuHeight);
		
		menu.setMaxLength(1024);
		menu.setText(LanguageManager.getString(208));
		
		onOpen();
	}

	public boolean handleKeyRepeat(int key) {
		return menu.handleKeyRepeat(key);
	}

	public void popupFinished() {
	}
	
	public final void activate() {
		active = true;
		((TwitterCanvas)canvas).setSoftKeyItem(1, 0x2d);
		((TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((TwitterCanvas)canvas).setSoftKeyItem(2, 0x2e);
	}

	public final void refreshTexts() {
	}

	public final void handleCommand(int id, int code) {
		switch (id) {
			case 11:
				// Saves the settings and runs the roaming check, the same as the key -5 path in
				// handleKey.
				Twitter2.saveSettings();
				((TwitterCanvas)canvas).checkRoamingAndShow();
				break;

			case 46:
				// Only command 46 reaches Screen; every other id is ignored here.
				super.handleCommand(id, code);
				return;

			default:
				break;
		}
	}
	
	/**
	 * Sets the same soft keys as activate again on every paint.
	 */
	public final void paint(Graphics g) {
		((com.sonyericsson.twitter.TwitterCanvas)canvas).setSoftKeyItem(1, 0x2d);
		((com.sonyericsson.twitter.TwitterCanvas)canvas).setSoftKeyItem(0, -1);
		((com.sonyericsson.twitter.TwitterCanvas)canvas).setSoftKeyItem(2, 0x2e);
		
		g.setFont(LanguageManager.mediumFont);
		g.setColor(0x000000);
		// x = 120 centres the title on the 240 px wide screen.
		g.drawString(LanguageManager.getString(215), 120, 35, Graphics.TOP | Graphics.HCENTER);
		
		super.paint(g);
	}

	public final boolean handleKey(int code) {
		boolean handled = false;
		
		// Key -5 saves and leaves without reaching the menu; every other key goes to the menu.
		if (code == -5) {
			Twitter2.saveSettings();
			((TwitterCanvas)canvas).checkRoamingAndShow();
			
			return true;
		}
		
		handled = menu.handleKey(code);
		return handled;
	}
}
