/*
 * Keeps an ordered list of value/label-id pairs and draws them as a box of 34-pixel rows, with the
 * selected row highlighted. addItem widens the stored width so each label fits, and paint
 * recomputes the height from the item count. paint may also widen the box further for the current
 * frame only. nextItem, previousItem and selectedValue move or read the selection and return the
 * pair's first number. toggle and collapse change the expanded flag unless setLocked(true) is in
 * effect, and toggle also puts the selection back on the first row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class AbstractMenu extends Item {
	/**
	 * Each element is an IntPair: first is the value handed back to callers, second is the
	 * LanguageResources entry id of the row's label.
	 */
	protected Vector items = new Vector();
	private boolean expanded = false;
	protected Font font;
	private int alignment2 = 0;
	protected int selectedIndex = 0;
	private boolean locked = false;
	private int paddingX = 3;
	private int paddingY = 3;

	public final void cancel() {
	}

	public final void reset() {
	}
	
	public final boolean handleKey(int keycode) {
		return false;
	}

	/**
	 * Fills the box with the highlight colour, outlines it in black, then fills a black bar over
	 * the selected row; rows start 2 pixels below top and are 34 apart, so selectedIndex 2 puts
	 * the bar at top + 70.
	 */
	public void paintFrame(Graphics g, int top) {
		g.setColor(this.highlightColor);
		g.fillRect(this.marginX, top, this.width, this.height);
		g.setColor(0);
		g.drawRect(this.marginX, top, this.width, this.height);
		g.setColor(0);
		g.fillRect(this.marginX + 3, top + 2 + 34 * selectedIndex, this.width - 5, 34);
	}

	public final void paint(Graphics g, int xOffset, int yOffset) {
		// Height is 34 per row plus 10, e.g. three items give 112.
		this.height = 34 * this.items.size() + 10;
		int boxW = this.width;
		int maxW = 0;
		for (int i = 0; i < this.items.size(); i++) {
			int w;
			if ((w = this.font.stringWidth(LanguageResources.getEntry(((IntPair)this.items.elementAt(i)).second))) > maxW) {
				maxW = w;
			}
		}
		// widen temporarily to fit the longest entry; restored below
		if (this.width < maxW + 2 * this.paddingX) {
			this.width = maxW + 2 * this.paddingX;
		}
		int y = this.marginY;
		// With alignment 32 the box ends at marginY instead of starting there, so it opens upward.
		if (this.alignment2 == 32) {
			y -= this.height;
		}
		this.paintFrame(g, y);
		y += 7;
		g.setColor(this.outlineColor);
		g.setFont(this.font);
		for (int i = 0; i < this.items.size(); i++) {
			// The selected label is drawn in the background colour so it shows on the black bar
			// from paintFrame; the outline colour is then restored for the remaining rows.
			if (i == this.selectedIndex) {
				g.setColor(this.backgroundColor);
				g.drawString(LanguageResources.getEntry(((IntPair)this.items.elementAt(i)).second), xOffset + this.paddingX, y, 0);
				y += 34;
				g.setColor(this.outlineColor);
			} else {
				g.drawString(LanguageResources.getEntry(((IntPair)this.items.elementAt(i)).second), this.marginX + this.paddingX, y, 0);
				y += 34;
			}
		}
		this.width = boxW;
	}

	public final void setPadding(int topPadding, int rightPadding, int bottomPadding) {
		this.paddingX = 9;
		this.paddingY = 7;
	}

	public final void tick(long time) {
	}

	public final boolean isExpanded() {
		return this.expanded;
	}

	public final boolean toggle() {
		if (this.locked) {
			return false;
		}
		this.expanded = !this.expanded;
		this.selectedIndex = 0;
		return this.expanded;
	}

	public final void collapse() {
		if (this.locked) {
			return;
		}
		this.expanded = false;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Needs at least one item, since the modulo divides by the item count; stepping past the last
	 * item wraps to index 0.
	 */
	public final int nextItem() {
		this.selectedIndex++;
		this.selectedIndex %= this.items.size();
		return ((IntPair)this.items.elementAt(this.selectedIndex)).first;
	}

	/**
	 * Stepping above the first item wraps to the last one.
	 */
	public final int previousItem() {
		this.selectedIndex--;
		if (this.selectedIndex < 0) {
			this.selectedIndex = this.items.size() - 1;
		}
		return ((IntPair)this.items.elementAt(this.selectedIndex)).first;
	}

	public final int selectedValue() {
		return ((IntPair)this.items.elementAt(this.selectedIndex)).first;
	}

	public final void addItem(int communeId, int postParish) {
		IntPair item = new IntPair();
		item.first = communeId;
		item.second = postParish;
		this.items.addElement(item);
		int requiredW;
		// Width grows to label width plus 30 plus paddingX but never shrinks; e.g. a 120-pixel
		// label with padding 3 needs 153, below the initial 190, so the width stays 190.
		if ((requiredW = this.font.stringWidth(LanguageResources.getEntry(postParish)) + 30 + this.paddingX) > this.width) {
			this.width = requiredW;
		}
	}

	public AbstractMenu(BaseWindow parent, int itemId, int marginX, int marginY, Font font, int alignment) {
		super(parent, itemId);
		this.font = font;
		this.marginX = marginX;
		this.marginY = marginY;
		this.width = 190;
		this.alignment2 = alignment;
	}
}
