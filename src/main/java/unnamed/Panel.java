/*
 * Base for overlay panels that draw a white framed box of items on top of the nearest ancestor
 * that is not itself a Panel. That ancestor is dimmed by a translucent black polygon. setSize
 * passes the width on to the items and re-runs their init. reset fixes the offset, and paintLayer
 * places and paints each item at that offset.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for different content panels.
 */
public abstract class Panel extends BaseWindow {
	// Screen corners for the overlay polygon.
	protected int[] polyX = new int[] { 0, 240, 240, 0 };
	/**
	 * Corners of the 240x320 area that the dimming polygon covers.
	 */
	protected int[] polyY = new int[] { 0, 0, 320, 320 };
	
	/** View height. */
	protected int height;
	/**
	 * @see BaseWindow#BaseWindow(Display, BaseWindow)
	 */
	public Panel(Display display, BaseWindow parent) {
		super(display, parent);
	}
	
	public void setSize(final int width, final int height) {
		this.screenWidth = width;
		this.height = height;
		// Each item's container gets the new width, and onInit is called again so the item can
		// re-lay itself out.
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item)items.elementAt(i);
			item.container.screenWidth = this.screenWidth;
			item.onInit();
		}
	}
	
	/**
	 * Both arguments are ignored; the offset is always (5, 320).
	 */
	public final void reset(int screen_width, int screen_height) {
		this.offsetX = 5;
		this.offsetY = 320;
	}
	
	/**
	 * Draw white framed background.
	 */
	protected void drawFrame(final Graphics g, final int x, final int y) {
		g.setColor(0xFFFFFF);
		g.fillRect(this.offsetX + x, this.offsetY + y, this.screenWidth, this.height);
		g.setColor(0x000000);
		// drawRect covers one more pixel in each direction than fillRect, so the border sits on
		// and just outside the filled edge.
		g.drawRect(this.offsetX + x, this.offsetY + y, this.screenWidth, this.height);
	}
	
	/**
	 * @see BaseWindow#handleTouch(int)
	 */
	public boolean handleTouch(final int button) {
		return false;
	}
	
	/**
	 * @see BaseWindow#handleKey(int)
	 */
	public boolean handleKey(final int keyCode) {
		// Key code -7 shows the parent only when one exists; with no parent it goes to the base
		// handler. Codes -3 and -4 are consumed with no action.
		if (keyCode == -7) {
			if (parent != null) {
				Display.setCurrent(parent);
				return true;
			}
		}
		else if (keyCode == -3 || keyCode == -4) {
			System.out.println("handleKeyDown");
			return true;
		}
		return super.handleKey(keyCode);
	}
	
	/**
	 * @see BaseWindow#handleKeyAction(int)
	 */
	public boolean handleKeyAction(final int keyCode) {
		return false;
	}
	
	/**
	 * @see BaseWindow#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(final Graphics g) {
		paintLayer(g, true);
	}
	
	public void paintLayer(final Graphics g, final boolean filter) {
		BaseWindow w = this.parent;
		if (w != null) {
			// Panels are skipped so that stacked panels all sit over the same full window rather
			// than over each other.
			while(w != null && (w instanceof Panel)) {
				w = w.parent;
			}
		}
		if (w != null && filter) {
			w.paint(g);
			
			// Paint _on top_ of previous view a semi-transparent overlay.
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// The colour is ARGB with alpha 0xC0 and black RGB, which darkens what the parent
			// drew.
			dg.fillPolygon(
				this.polyX, 0,
				this.polyY, 0,
				this.polyX.length,
				0xC0 << 24);
			
			// The clip is reset because the parent's paint may have left it narrower.
			g.setClip(0, 0, 240, 320);
			drawFrame(g, 0, 0);
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item)items.elementAt(i);
				item.setPosition(offsetX, offsetY);
				item.paint(g, offsetX, offsetY);
			}
			return;
		}
		// With no non-Panel ancestor, or with filter false, the panel draws with no background or
		// dimming.
		g.setClip(0, 0, 240, 320);
		drawFrame(g, 0, 0);
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item)items.elementAt(i);
			item.setPosition(offsetX, offsetY);
			item.paint(g, offsetX, offsetY);
		}
	}
}
