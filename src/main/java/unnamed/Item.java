/*
 * Keeps the shared layout, colour and state flags of an item on a BaseWindow and declares the
 * paint, key, tick and reset hooks that subclasses implement. The constructor adds the item to its
 * container, so creating an item is enough to attach it. place turns the item's margins into
 * absolute drawX/drawY from a parent origin, taking the screen width from the container or 240
 * when there is none.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for items placed on a window.
 * 
 * 
 */
public abstract class Item {
    protected int marginX, marginY;

    protected int width, height;

    protected int minHeight = 0;

    /**
     * Exclusive upper bound used by setSize; a requested height equal to or above it is ignored.
     */
    protected int maxHeight = 64436;

    protected int borderWidth = 0;

    protected int backgroundColor = 0x00FFFFFF;

    protected int outlineColor = 0;

    protected int textColor = 0;

    protected int highlightColor = 0x00FFFFFF;

    protected int padding = 0;

    /**
     * Starts at 1, so place uses the left margin until centerAlign switches it to 0.
     */
    private int alignment = 1;

    protected BaseWindow container;

    protected int drawX;

    protected int drawY;

    protected int itemId;

    protected boolean visible = true;

    protected boolean ready = false;

    protected boolean enabled = true;

    protected boolean dirty = false;

    /**
     * Creates an item attached to specified BaseWindow with specified ID.
     * 
     * @param container
     * @param itemId
     */
    public Item(BaseWindow container, int itemId) {

        // Registration happens inside the superclass constructor, so addItem sees this item before
        // any subclass field initialisers or constructor body have run.
        this.container = container;
        this.itemId = itemId;
        if (this.container != null) {
            this.container.addItem(this);
        }

    }

    public final int getItemId() {
        return this.itemId;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public abstract void markDirty();

    public abstract void reset();

    public final void enable() {
        enabled = true;
    }

    public final void disable() {
        enabled = false;
    }

    public final void show() {
        visible = true;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void hide() {
        visible = false;
    }

    public abstract void paint(Graphics g, int parentX, int parentY);

    public abstract boolean handleKey(int keyCode); //return if consumed by this, to stop bubbling up

    public abstract void tick(long millis);

    public void setMinHeight(int h) {
        minHeight = h;
    }

    public void repopulate() {
    }

    public void onLeave() {
    }

    public void onEnter() {
    }

    public final void setPosition(int x, int y) {
        this.marginX = x;
        this.marginY = y;
    }

    public int getHeight2() {
        return height;
    }

    /**
     * Non-positive widths are ignored, and a height is kept only if strictly between minHeight and
     * maxHeight; with minHeight 0, setSize(50, 0) leaves the height unchanged.
     */
    public void setSize(int w, int h) {
        if (w > 0) {
            this.width = w;
        }
        if (h > minHeight && h < maxHeight) {
            this.height = h;
        }
    }

    /**
     * key is ignored; each call only selects centring.
     */
    public final void centerAlign(int key) {
        this.alignment = 0;
    }

    public final boolean isActive() {
        return (ready && enabled);
    }

    // alignment: 0 centered, 1 left, 2 right
    public final void place(int parentX, int parentY) {
        switch (this.alignment) {
        case 1:
            this.drawX = parentX + marginX;
            break;
        case 0:
            if (container != null) {
                // Centres across the container's screen width: screenWidth 240 and width 100 give
                // drawX = parentX + 70; without a container 240 is assumed.
                this.drawX = parentX + (container.screenWidth - width) / 2;
            } else {
                this.drawX = parentX + (240 - width) / 2;
            }
            break;
        case 2:
            if (container != null) {
                this.drawX = parentX
                        + (container.screenWidth - width - marginX);
            } else {
                this.drawX = parentX
                        + (240 - width - marginX);
            }
            break;
        }
        this.drawY = marginY + parentY;
    }


}
