/*
 * Shows a scrollable text panel under a centred title, and clears the pending OAuth request and
 * returns to the previous screen when key code -5 or command 11 arrives. The constructor sizes and
 * fills the text box, other keys go to that box for scrolling, and paint draws the title before
 * the base class paints the children.
 */
package unnamed;

import com.sonyericsson.twitter.Navigator;
import com.sonyericsson.twitter.Twitter2;

import javax.microedition.lcdui.Graphics;

public final class ExitScreen extends BaseWindow {
	private TextBoxPanel textArea;
	
	/** Adjusts the text box height to the line height of the small font. */
	public ExitScreen(Display display, BaseWindow parent) {
		super(display, null);

		// Height is raised so that h+1 is a multiple of the font height: with h=196 and th=13,
		// k=1, so h becomes (15+1)*13-1=207. If k is 0, only one pixel is added.
		int h = 106 + 90;
		final int th = LanguageResources.fontSmall.getHeight();
		int k = h % th;
		if (k != (th - 1)) {
			if (k == 0) {
				h += 1;
			}
			else {
				h = (h/th + 1) * th - 1;
			}
		}
		textArea = new TextBoxPanel(this, 0, 10, 75, LanguageResources.fontSmall, false);
		textArea.setSize(200, h);
		textArea.setPosition(20, 75);
		textArea.enableScrollMode(true);
		textArea.setMinHeight(h);
		textArea.setMaxLength(1024);

		textArea.setText(LanguageResources.getEntry(208));
		
		restart();
	}
	
	/**
	 * @see BaseWindow#cancel()
	 */
	public final void cancel() {
	}
	
	/**
	 * @see BaseWindow#handleKey(int)
	 */
	public final boolean handleKey(final int keyCode) {
		// Any other key code goes to the text area, so it can scroll.
		if (keyCode == -5) {
			Twitter2.clearOAuthRequest();
			((Navigator)display).goBack();
			return true;
		}
		return textArea.handleKey(keyCode);
	}
	
	/**
	 * @see BaseWindow#handleKeyAction(int)
	 */
	public final boolean handleKeyAction(final int keyCode) {
		return textArea.handleKeyAction(keyCode);
	}
	
	/**
	 * @see BaseWindow#show()
	 */
	public final void show() {
		// The soft keys set here are set again on every paint.
		active = true;
		((Navigator)display).setSoftKey(1, 45);
		((Navigator)display).setSoftKey(0, -1);
		((Navigator)display).setSoftKey(2, 46);
	}
	
	/**
	 * @see BaseWindow#handleCommand(int, int)
	 */
	public final void handleCommand(final int commandId, final int source) {
		switch(commandId) {
		case 11:
			Twitter2.clearOAuthRequest();
			((Navigator)display).goBack();
			return;
			
		// Command 46 goes to the base class; other command ids are ignored.
		case 46:
			super.handleCommand(commandId, source);
			return;
		}
	}
	
	/**
	 * @see BaseWindow#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(final Graphics g) {
		((Navigator)display).setSoftKey(1, 45);
		((Navigator)display).setSoftKey(0, -1);
		((Navigator)display).setSoftKey(2, 46);

		g.setFont(LanguageResources.fontMedium);
		g.setColor(0x000000);
		// The title is centred at x=120 on a 240-pixel-wide layout, 35 pixels from the top.
		g.drawString(LanguageResources.getEntry(215),
			240/2, 35, Graphics.HCENTER | Graphics.TOP);
		super.paint(g);
	}
	
	public final void reset() {
	}
}
