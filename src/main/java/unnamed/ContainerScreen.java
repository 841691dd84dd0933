/*
 * Draws a screen as a white, black-outlined panel on top of its nearest non-container ancestor,
 * which is painted first and then dimmed across the whole display. setSize stores the panel width
 * in the inherited spacing field and its height in contentHeight, and items are laid out and
 * painted at the panel origin on every paint.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public abstract class ContainerScreen extends Screen {
	/**
	 * Corners of a full-screen rectangle, taken from LocaleManager's size when the screen is built
	 * and used as the dimming layer.
	 */
	protected int [] polygonX = {0, LocaleManager.screenWidth, LocaleManager.screenWidth, 0};
    protected int [] polygonY = {0, 0, LocaleManager.screenHeight, LocaleManager.screenHeight};
	protected int contentHeight;

	public ContainerScreen (Navigator _navigator, Screen _parent) {
		super (_navigator, _parent);
	}

    /**
     * Also copies the width into the spacing of each item's parent, then resets the item.
     */
    public void setSize(int _width, int _height) {
        spacing = _width;
        contentHeight = _height;
		for (int i = 0; i < items.size(); i++) {
			UiComponent cc = ((UiComponent) items.elementAt(i));
			cc.parent.spacing = spacing;
			cc.reset();
		}
    }

    public final void setPosition(int x, int y) {
        originX = 5;
        originY = y;
    }

    protected void paintBackground (Graphics g, int originX, int originY) {
        g.setColor(0xffffff);
        g.fillRect(this.originX + originX, this.originY + originY, spacing, contentHeight);
        g.setColor(0x000000);
        g.drawRect(this.originX + originX, this.originY + originY, spacing, contentHeight);
    }

    public boolean isKeyRepeatable (int keyCode) { return false; }
	/**
	 * Key -7 shows the parent through the navigator when there is one, and keys -3 and -4 are
	 * consumed here; anything else, including -7 without a parent, goes to Screen.
	 */
	public boolean handleKey (int keycode) {
        if (keycode == -7) {
            if (this.parent != null) {
                (this.navigator).show(this.parent);
                return true;
            }
        } else if ((keycode == -3) || (keycode == -4)) {
            System.out.println ("handleKeyDown");
            return true;
        }
        return super.handleKey(keycode);
    }
	public boolean isKeyHeld (int keyCode) {
        return false;
    }
    public void paint (Graphics g) {
        paintLayered (g, true);
    }
    
	public void paintLayered (Graphics g, boolean paintParents) {
		DirectGraphics dg;
		// Skips container ancestors, so with nested containers only the first ordinary screen is
		// drawn underneath.
		Screen toPaint = parent;
		if (toPaint != null) {
			while (toPaint instanceof ContainerScreen && toPaint != null) {
				toPaint = toPaint.parent;
			}
		}
		if (toPaint == null || !paintParents) {
			g.setClip(0, 0, LocaleManager.screenWidth, LocaleManager.screenHeight);
	        paintBackground (g, originX, originY);
			for (int i = 0; i < items.size(); i++) {
	        	UiComponent cc = ((UiComponent) items.elementAt(i));
	        	cc.layout(originX, originY);
	        	cc.paint(g, originX, originY);
	        }
		} else {
			toPaint.paint(g); //paint parent
			dg = DirectUtils.getDirectGraphics(g);

			//add alpha
			dg.fillPolygon(polygonX, 0, polygonY, 0, 4, 0xc0000000);
			
			g.setClip(0, 0, LocaleManager.screenWidth, LocaleManager.screenHeight);
	        paintBackground (g, originX, originY);
			for (int i = 0; i < items.size(); i++) {
	        	UiComponent cc = ((UiComponent) items.elementAt(i));
	        	cc.layout(originX, originY);
	        	cc.paint(g, originX, originY);
	        }
		}
    }

    public abstract void activate();
}
