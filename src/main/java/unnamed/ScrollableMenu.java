/*
 * Draws its items stacked downward from screenY plus scrollOffset with a 5-pixel gap, stops at y
 * 292, and clips to that area when needsClip is set. When the content is too tall, it narrows the
 * items by 7 pixels and sizes, places and draws a scrollbar that is created on the first draw.
 * freeze stops all scrollbar work, and setOffsetX sets the x at which the bar is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu extends ScrollableItemList {
    private boolean frozen2 = false;
    private ScrollBar scrollBar = null;
    private int offsetX2 = 0;

    public ScrollableMenu(Screen screen, int direction, int x, int y, int maxHeight) {
        super(screen, direction, x, y, maxHeight);
    }

    public final void draw(Graphics g, int parentX, int y) {
        int border;
        int visibleHeight;
        boolean needsScrollbar;
        // Example: minHeight 200 and offsetY 72 give 200 + 72 + 33 = 305, which is above 282, so a
        // scrollbar is needed.
        if (this.minHeight + this.offsetY + 33 > 282) {
            needsScrollbar = true;
        } else {
            needsScrollbar = false;
        }
        if (this.parent.originY != 0) {
            border = 33;
        } else {
            border = 0;
        }
        int top = this.offsetY;
        // With border 33 and offsetY 72 this is 320 - 105 - 35 = 180, and the bar's total becomes
        // minHeight minus that.
        visibleHeight = (320 - (border + top)) - 35;
        if (!this.frozen2) {
            if (this.scrollBar == null) {
                this.scrollBar = new ScrollBar((Screen) null, 0);
            }
            if (needsScrollbar) {
                this.scrollBar.setTrackHeight(282 - this.screenY);
                this.scrollBar.setOffset((this.screenX + this.width) - 4, this.screenY);
                this.scrollBar.setTotal(this.minHeight - visibleHeight);
            }
        }
        // scrollOffset shifts every item; its negation is the scrollbar position.
        int startY = this.screenY + this.scrollOffset;
        if (this.needsClip) {
            g.setClip(this.screenX, this.screenY, this.width, 292);
        }
        int nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (index >= this.items.size()) {
                break;
            } else if (startY < 292) {
                LabelItem item = (LabelItem) this.items.elementAt(index);
                item.setOffset(this.offsetX, 0);
                item.place(parentX, startY);
                if (needsScrollbar) {
                    item.setSize(this.width - 7, 0);
                } else {
                    item.setSize(this.width, 0);
                }
                item.draw(g, parentX, startY);
                startY += item.getHeight2() + 5;
                nextIndex = index + 1;
            } else {
                break;
            }
        }
        if (this.needsClip) {
            g.setClip(0, 0, 240, 320);
        }
        // The bar is drawn only while the owning screen is active.
        if (!this.frozen2 && this.parent.active && needsScrollbar) {
            this.scrollBar.setValue(-this.scrollOffset);
            this.scrollBar.draw(g, this.offsetX2, 0);
        }
    }

    public final void freeze() {
        this.frozen2 = true;
    }

    public final void setOffsetX(int scrollBarOffsetX) {
        this.offsetX2 = scrollBarOffsetX;
    }
}
