/*
 * Base for on-screen items: it keeps geometry, state flags, an id and an owning Screen. The
 * two-argument constructor sets defaults and registers the item with that screen. Callers set an
 * offset, call place with the parent's origin to compute screenX and screenY from the alignment,
 * then draw. setSize accepts only a positive width and a height within the min and max bounds.
 * writeInt is a separate static helper that packs an int into a byte array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected int width;
    protected int height;
    protected int minHeight;
    protected int maxHeight;
    protected int padding;
    protected int backgroundColor;
    protected int marginLeft;
    protected int marginTop;
    protected int textColor;
    protected int scrollOffset;
    protected int screenX;
    protected int screenY;
    protected boolean visible;
    protected boolean pressed;
    protected boolean enabled;
    protected boolean inFocus;
    protected int id;
    protected int offsetX;
    protected int offsetY;
    protected Screen parent;
    private int alignment;

    public Widget(Screen screen, int itemId) {
        this.minHeight = 0;
        // setSize keeps a height only if it lies strictly between minHeight and maxHeight; with
        // minHeight 0, setSize(w, 0) as used in ScrollableMenu changes only the width.
        this.maxHeight = 64436;
        this.padding = 0;
        this.backgroundColor = 16777215;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.textColor = 16777215;
        this.scrollOffset = 0;
        this.alignment = 1;
        this.pressed = false;
        this.enabled = true;
        this.inFocus = false;
        this.visible = true;
        this.parent = screen;
        this.id = itemId;
        if (this.parent != null) {
            this.parent.addItem(this);
        }
    }

    /**
     * Leaves every field at its Java default and does not register the item: visible and enabled
     * are false, alignment 0 centres it, and parent is null.
     */
    public Widget() {
    }

    public final int getId() {
        return this.id;
    }

    public final boolean isInFocus() {
        return this.inFocus;
    }

    public final void enable() {
        this.enabled = true;
    }

    public final void disable() {
        this.enabled = false;
    }

    public final void show() {
        this.visible = true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void hide() {
        this.visible = false;
    }

    public final boolean isActive() {
        // True only while pressed and enabled; a disabled item never reports active.
        return this.pressed && this.enabled;
    }

    public void setMinY(int i) {
        this.minHeight = i;
    }

    public void update() {
    }

    public abstract boolean handleKey(int keyCode);

    public abstract void draw(Graphics g, int parentX, int parentY);

    public final void setOffset(int dx, int dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    public int getHeight2() {
        return this.height;
    }

    public void setSize(int width2, int height2) {
        if (width2 > 0) {
            this.width = width2;
        }
        if (height2 > this.minHeight && height2 < this.maxHeight) {
            this.height = height2;
        }
    }

    /**
     * val is not read; any call switches to centred alignment.
     */
    public final void setCentered(int val) {
        this.alignment = 0;
    }

    public final void place(int parentX, int parentY) {
        // 0 centres the item in the parent's width, or in 240 without a parent, so width 200 gives
        // parentX + 20. 1 places it offsetX from the left, and 2 places it offsetX from the right
        // edge. Any other value leaves screenX as it was.
        switch (this.alignment) {
            case 0:
                if (this.parent != null) {
                    this.screenX = parentX + (this.parent.width - this.width) / 2;
                    break;
                } else {
                    this.screenX = parentX + (240 - this.width) / 2;
                    break;
                }
            case 1:
                this.screenX = parentX + this.offsetX;
                break;
            case 2:
                if (this.parent != null) {
                    this.screenX = (parentX + this.parent.width) - this.width - this.offsetX;
                    break;
                } else {
                    this.screenX = (parentX + 240) - this.width - this.offsetX;
                    break;
                }
        }
        this.screenY = this.offsetY + parentY;
    }

    public abstract void gainFocus();

    public abstract void loseFocus();

    public void focusLast() {
    }

    public void focusFirst() {
    }

    public abstract void tick(long j);

    // Stores i at buffer[pos..pos+3], most significant byte first.
    public static void writeInt(int i, byte[] buffer, int pos) {
        // The byte casts keep only the low 8 bits, so >> and >>> give the same bytes.
        buffer[pos] = (byte) (i >> 24);
        pos++;
        buffer[pos] = (byte) (i >>> 16);
        pos++;
        buffer[pos] = (byte) (i >>> 8);
        pos++;
        buffer[pos] = (byte) i;
    }
}
