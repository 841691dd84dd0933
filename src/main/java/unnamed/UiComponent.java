/*
 * Base type for on-screen widgets that hold a position, a size, colours and enabled and visible
 * flags, while subclasses supply painting, key handling and timing. Construction registers the
 * component with its parent screen. layout then turns a slot position plus the alignment and
 * offsets into drawX and drawY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class UiComponent {
    protected int id;                   // component identifier

    protected Screen parent;

    protected boolean visible;

    /**
     * isReady reports true only when both this flag and enabled are set.
     */
    protected boolean ready = false;

    protected boolean enabled = true;

    protected boolean done = false;

    protected int offsetX;
    protected int offsetY;

    protected int width;
    protected int height;
    protected int minHeight = 0;
    protected int maxHeight = 0xFBB4;


    // alignment information: 0 = center, 1 = left, 2 = right
    private int alignment = 1;

    // drawing coordinates for the component, determined by its layout position and this component's alignment
    protected int drawX;
    protected int drawY;







    protected int shadowColor = 0x000000;
    protected int fillColor = 0xFFFFFF;
    protected int backColor = 0x000000;
    protected int borderColor = 0x000000;
    protected int textColor = 0xFFFFFF;
    protected int shadowOffset = 0;







    /**
     * Registration through addItem happens inside this constructor, so the parent already holds
     * the component before any subclass constructor body has run.
     */
    public UiComponent (Screen parent, int id) {
        visible = true;
        this.parent = parent;
        this.id = id;
        if( parent != null ) parent.addItem (this);
    }

    public final int getId(){
        return id;
    }

    public final boolean isDone(){
        return done;
    }

    public final void enable() {
        enabled = true;
    }

    public final void disable() {
        enabled = false;
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public abstract void paint (Graphics g, int clipT, int clipB);
    public abstract boolean handleKey (int key);

    public abstract void deactivate();
    public abstract void update();

    public abstract void tick (long dt);

    public void reset(){

    }

    // the creator of this item may want it to be somewhat offset from its default position.
    public final void setOffset (int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public int getHeight2() {
        return height;
    }

    // width must be > 0; height must be > minHeight && < maxHeight
    public void setSize (int newWidth, int newHeight) {
        // Values outside these bounds are ignored rather than clamped, so that dimension keeps its
        // previous size.
        if (newWidth > 0)
            width = newWidth;

        if ((newHeight > minHeight) && (newHeight < maxHeight))
            height = newHeight;
    }

    /**
     * Only switches the alignment to centre; the actual position is computed later, when layout
     * runs.
     */
    public final void center (int intendedWidth) {
        alignment = 0;
    }

    public final boolean isReady() {
        if( ready && enabled ) return true;
        return false;
    }

    /**
     * Reads width and the offsets at the time of the call, so setSize and setOffset must come
     * first for them to take effect.
     */
    public final void layout( int x, int y ) {
        switch (alignment) {
            case 0: // center
                if (parent != null) {
                    // With a parent width of 240 and a width of 200, drawX = x + 20; offsetX is
                    // not applied when centred.
                    drawX = x + (parent.width - width) / 2;
                } else {
                    drawX = x + (LocaleManager.screenWidth - width) / 2;
                }
                break;
            case 1: // left
                // Left alignment simply adds offsetX to the slot position.
                drawX = x + offsetX;
                break;
            case 2: // right
                if (parent != null) {
                    // offsetX is measured inward from the right edge: x 0, parent width 240, width
                    // 100 and offsetX 5 give drawX 135.
                    drawX = (x + parent.width) - width - offsetX;
                } else {
                    drawX = (x + LocaleManager.screenWidth) - width - offsetX;
                }
                break;
        }

        // The vertical position always adds offsetY, whatever the alignment.
        drawY = offsetY + y;
    }


}
