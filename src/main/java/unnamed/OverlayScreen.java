/*
 * Draws a screen as a framed panel over a dimmed base screen. paint walks up the parent chain past
 * every OverlayScreen to the first other screen, paints it, darkens the whole 240 x 320 display
 * with a translucent polygon, then draws a white, black-outlined frame at the origin and places
 * and draws each item on it. With no base screen, or when drawParent is false, only the frame and
 * items are drawn. The -7 key returns to the parent.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * OverlayScreen - Screen drawn over a dimmed parent screen
 */
public abstract class OverlayScreen extends Screen {
    protected int height;
    /**
     * The four corners of the full 240 x 320 display, filled as one polygon to dim the base
     * screen.
     */
    protected int[] polyX = {0, 240, 240, 0}, polyY = {0, 0, 320, 320};    
    
    public OverlayScreen(GameLoopCanvas gameCanvas, Screen parent) {
        super(gameCanvas, parent);
    }
    
    public void setSize(int w, int h) {
        width = w;
        height = h;
        
        // Each item's parent takes the new width, then update lets the item lay itself out again.
        for (int i = 0; i < items.size(); i++) {
            Widget wgt = (Widget) items.elementAt(i);
            wgt.parent.width = width;
            wgt.update();
        }
    }
    
    public final void setLocation(int ofsX, int ofsY) {
        // The origin is set to (5, 320) whatever offsets are passed.
        originX  = 5;
        originY = 320;
    }
    
    protected void drawFrame(Graphics g, int ofsX, int ofsY) {
        // fill in the body
        g.setColor(0xffffff);
        g.fillRect(ofsX, ofsY, width, height);
        g.setColor(0x000000);
        g.drawRect(ofsX, ofsY, width, height);
    }
    
    public boolean handleKeyRelease(int key) {
        return false;
    }
    
    public boolean handleKey(int key) {
        // Without a parent, -7 falls through to the base handling, while -3 and -4 are always
        // consumed here.
        if (key == -7) {
            if (parent != null) {
                GameLoopCanvas.showScreen(parent);
                return true;
            }
        } else if (key == -3 || key == -4) {
            System.out.println("handleKeyDown");
            return true;
        }
        
        return super.handleKey(key);
    }
    
    public boolean handleKeyRepeat(int key) {
        return false;
    }

    public void paint(Graphics g) {
        paintContent(g, true);
    }
    
    public void paintContent(Graphics g, boolean drawParent) {
        // If this is a stack of overlays, find the base screen
        Screen pscreen = parent;
        
        if (pscreen != null) {
            // Stops at the first screen that is not an overlay, so stacked overlays all draw over
            // the same base.
            while (pscreen != null && pscreen instanceof OverlayScreen) {
                pscreen = pscreen.parent;
            }
        }
        
        if (pscreen != null && drawParent) {
            pscreen.paint(g);
        } else {
            g.setClip(0, 0, 240, 320);
            drawFrame(g, originX, originY);
            // draw items
            
            for (int i = 0; i < items.size(); i++) {
                Widget wgt = (Widget) items.elementAt(i);
                wgt.place(originX, originY);
                wgt.draw(g, originX, originY);
            }
            
            return;
        }
        
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Dim the base screen
        dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xC0000000);
        
        // draw items
        g.setClip(0, 0, 240, 320);
        drawFrame(g, originX, originY);

        for (int i = 0; i < items.size(); i++) {
            Widget wgt = (Widget) items.elementAt(i);
            wgt.place(originX, originY);
            wgt.draw(g, originX, originY);
        }
    }
}
