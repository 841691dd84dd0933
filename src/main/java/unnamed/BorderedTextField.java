/*
 * Draws an input field inside an image border made of a left cap, a repeated center tile and a
 * right cap, switching to a second image set while the field is dirty. The constructor loads the
 * shared images once, then narrows and offsets the inherited text area so text sits centered
 * between the caps. Candidate, mode and counter overlays of the base class are raised by a shared
 * offset taken from the field height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Editable text field drawn with an image border.
 */
public final class BorderedTextField extends InputField 
{
    /**
     * Slots 0 to 2 are left, center and right for the normal look, and 3 to 5 the same parts for
     * the dirty look; drawBackground adds 0 or 3 to pick the set.
     */
    private static Image[] imgEdges = null;
    private int edgeOffsetY = 0;
    
    private static int gfxRoomForSoftKey = 0;
        
    
    /**
     * loads images for the text field border
     */
    private static synchronized void loadImages(int roomForSoftKey)
    {
        if (imgEdges == null)
        {
            imgEdges = new Image[6];            
            try
            {
                imgEdges[0] = Image.createImage("/textfield/l.png");
                imgEdges[1] = Image.createImage("/textfield/c.png");
                imgEdges[2] = Image.createImage("/textfield/r.png");
                imgEdges[3] = Image.createImage("/textfield/la.png");
                imgEdges[4] = Image.createImage("/textfield/ca.png");
                imgEdges[5] = Image.createImage("/textfield/ra.png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Static and rewritten on every construction, so all fields use the height of the last one
        // built; a height of 30 raises the overlays by 36.
        gfxRoomForSoftKey = roomForSoftKey+6;
    }
    
	
	public BorderedTextField(BaseWindow b, int id, int w, int h, Font f, boolean isPasswordField)
	{
		super(b, 0, w, h, f, isPasswordField);	
        loadImages(height);
        // Half the spare border height: a 30-pixel edge image and a 20-pixel font give 5, so text
        // moves down 5 via marginY while the border is drawn 5 above y.
        edgeOffsetY = (imgEdges[0].getHeight() - font.getHeight())/ 2;
        
        marginY += edgeOffsetY;
        marginX += imgEdges[0].getWidth();
        width -= imgEdges[0].getWidth()+imgEdges[2].getWidth();

    }

    
    /**
     * draws the input key layout in use just above the textbox
     */
    public final void drawCandidates(Graphics g, int x, int y)
    {
        String str;
        if (inputMode != 2)
            str = LanguageResources.getKeyLabels(true, numeric)[lastKey-Canvas.KEY_NUM0];
        else
            str = LanguageResources.getKeyLabels(false, numeric)[lastKey-Canvas.KEY_NUM0];

        int stringWidth = font.stringWidth(str)+3*str.length();

        super.drawCandidates(g, drawX+width-stringWidth+8, y-gfxRoomForSoftKey+1);
    }


    public final void drawModeIndicator(Graphics g, int x, int y)
    {
        super.drawModeIndicator(g, x + width/2, y - gfxRoomForSoftKey);
    }

    public final void drawCounter(Graphics g, int x, int y)
    {
        super.drawCounter(g, x + width/2, y - gfxRoomForSoftKey);
    }
        
    public final void onInit()
    {
        if (container != null)
            width = container.screenWidth - 2*(marginX+1);
        else
            width = 240 - 2*marginX;
    }
    
    protected final void drawBackground(Graphics g, int x, int y)
    {
        int val = 3;
        if (!dirty)
            val = 0;
        // left edge
        g.drawImage(imgEdges[val], x - imgEdges[val].getWidth(), y - edgeOffsetY, 0);

        // right edge
        g.drawImage(imgEdges[val+2], x + width, y - edgeOffsetY, 0);
        g.setFont(font);

        // Whole tiles fill only a multiple of the tile width: for width 100 and a 16-pixel tile
        // rem is 4, the loop draws six tiles and leaves xx at x+96, where a 4-pixel crop of the
        // tile ends the row.
        int rem = width % imgEdges[val+1].getWidth();
        int xx;

        //center section
        for (xx = x; xx < x + (width - rem); xx+=imgEdges[val+1].getWidth())
        {
            g.drawImage(imgEdges[val+1], xx, y - edgeOffsetY, 0);
        }


        // partial tile at the end of the center section
        if (rem > 0)
            g.drawRegion(imgEdges[val+1], 0, 0, rem, imgEdges[val+1].getHeight(), Sprite.TRANS_NONE, xx, y - edgeOffsetY, 0);
    }


/**
 * marks the item as dirty and needing to draw itself
 */
    public final void markDirty()
    {
    	super.invalidate();
    	timer = 750;
    }


    
}
