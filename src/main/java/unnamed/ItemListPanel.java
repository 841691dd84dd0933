/*
 * Lays out and paints a vertical list of LabelItem rows inside the ScrollList area, stacking each
 * row under the previous one with a 5-pixel gap, shifted by scrollOffset. When the content is
 * taller than the visible area, rows are narrowed by 7 pixels to leave room for a ScrollBar that
 * is created on first paint. The bar is drawn only while the panel is not hidden and its container
 * is active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemListPanel extends ScrollList {
	private boolean hidden = false;
	private ScrollBar scrollBar = null;
	private int scrollOffset2 = 0;

	public ItemListPanel(BaseWindow parent, int w, int h, int x, int y) {
		super(parent, w, h, x, y);
	}

	public final void paint(Graphics g, int xOffset, int yOffset) {
		// Scrollable when the content height plus top margin plus 33 exceeds 282.
		boolean isScrollable = (this.minHeight + this.marginY + 33) > 282;
		int halfHeight = (this.container.offsetY != 0) ? 320 - (33 + this.marginY + 35) : 320 - (this.marginY + 35);
		if (!this.hidden) {
			if (this.scrollBar == null) {
				this.scrollBar = new ScrollBar(null, 0);
			}
			if (isScrollable) {
				this.scrollBar.setHeight(282 - this.drawY);
				this.scrollBar.setPosition(this.drawX + this.width - 4, this.drawY);
				this.scrollBar.setRange(this.minHeight - halfHeight);
			}
		}

		int currentY = this.drawY + this.scrollOffset;
		
		if (clipped) {
			g.setClip(this.drawX, this.drawY, this.width, 292);
		}
		for (int i = 0; i < this.items.size(); i++) {
				// Rows that would start at y 292 or lower are neither placed nor painted.
				if (currentY >= 292) {
					continue;
				}
				LabelItem item;
				(item = (LabelItem)this.items.elementAt(i)).setPosition(this.marginX, 0);
				item.place(xOffset, currentY);
				// leave room for the scroll bar
				if (isScrollable) {
					item.setSize(this.width - 7, 0);
				} else {
					item.setSize(this.width, 0);
				}
				item.paint(g, xOffset, currentY);
				currentY += item.getHeight2() + 5;
		}
		if (clipped) {
			g.setClip(0, 0, 240, 320);
		}
		if (!this.hidden && this.container.active && isScrollable) {
			this.scrollBar.setValue(-this.scrollOffset);
			this.scrollBar.paint(g, this.scrollOffset2, 0);
		}
	}

	public final void hide2() {
		this.hidden = true;
	}

	public final void setScrollOffset(int currentScrollOffset) {
		this.scrollOffset2 = currentScrollOffset;
	}
}
