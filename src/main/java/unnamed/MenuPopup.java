/*
 * Popup menu whose entries are IntPairs: first identifies the entry and second is the text id
 * looked up in LanguageResources. The frame is drawn over gradient tiles, with a 34-pixel
 * highlight on the selected row. Two optional entries can be toggled. Each add does nothing if its
 * entry is present, otherwise inserts at position 1 and widens the menu to fit the text; each
 * remove drops the first match.
 */
package unnamed;

import com.sonyericsson.twitter.GradientImages;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPopup extends AbstractMenu {

	private Image[] menuIcons = new Image[6];

	public MenuPopup(BaseWindow aForm, int delta, int padding, int minWidth, Font font, int aHeight) {
		// Only minWidth and font come from the arguments; the rest of the base setup is fixed.
		super(null, -1, 0, minWidth, font, 32);
		
		// A failed image load is printed and ends the loop, leaving later icons null.
		try {
			for (int i = 0; i < 6; i++) {
				menuIcons[i] = Image.createImage(new StringBuffer("/menu/").append(i).append(".png").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paintFrame(Graphics g, int fillVal) {
		// The frame extends upward from y, covering y - height to y.
		GradientImages.drawVerticalTile(x, y - height,
				width, height, 4, g);
		g.setColor(0x000000);
		g.drawRect(x, fillVal, width, height);

		// highlight behind the selected entry
		GradientImages.drawVerticalTile(x + 3, y + 5 + (34 * selectedIndex)
				- height, width - 5, 34, 1, g);
		// Row i starts 5 pixels below the frame top plus 34 per row. Example: selectedIndex 2
		// gives y + 73 - height.
		g.setColor( 0x21829C );
		g.drawRect(x+3, y + 5 + (34 * selectedIndex)
				- height, width - 5, 34);
	}

	public final void removeSettingsEntry() {
		for ( int a = 0; a < items.size(); a++ ) {
			if ( ( (IntPair) items.elementAt(a) ).first == 3 ) {
				items.removeElementAt(a);
				return;
			}
		}
	}

	public final void addSettingsEntry() {
		for ( int a = 0; a < items.size(); a++ ) {
			if ( ( (IntPair) items.elementAt(a) ).first == 3 ) {
				return;
			}
		}
		final IntPair item = new IntPair();
		item.first = 3;
		item.second = 121;
		// Inserting at 1 keeps entry 0 first.
		items.insertElementAt(item, 1);

		final int textWidth = font.stringWidth(LanguageResources
				.getEntry(121));
		// Width only grows here; neither remove method shrinks it.
		if ( textWidth > this.width) {
			this.width = textWidth;
		}
	}

	public final void removeMoreEntry() {
		for ( int a = 0; a < items.size(); a++ ) {
			if ( ( (IntPair) items.elementAt(a) ).first == 16 ) {
				items.removeElementAt(a);
				return;
			}
		}
	}

	public final void addMoreEntry() {
		for ( int a = 0; a < items.size(); a++ ) {
			if ( ( (IntPair) items.elementAt(a) ).first == 16 ) {
				return;
			}
		}
		final IntPair item = new IntPair();
		item.first = 16;
		item.second = 17;
		items.insertElementAt(item, 1);

		final int textWidth = font.stringWidth(LanguageResources.getEntry(17));
		if ( textWidth > this.width ) {
			this.width = textWidth;
		}
	}

}
