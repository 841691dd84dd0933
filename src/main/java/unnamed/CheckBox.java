/*
 * Paints a check box as a box image, with a tick image laid over it when checked, followed by its
 * label as one line or as pre-wrapped lines. The two images are loaded once and shared by all
 * instances. Painting recomputes the height from the font and, while the item is dirty, frames box
 * and label in a dotted rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Checkable item drawn as a tick box followed by its label.
 */
public class CheckBox extends CheckableItem
{
    private static Image[] checkboxImages = null;

    private int ticked = 0;

    private synchronized void loadImages()
    {
        if (checkboxImages == null)
        {
            checkboxImages = new Image[2];
                    
            try
            {
                checkboxImages[0] = Image.createImage("/checkbox/Tickbox_box.png");
                checkboxImages[1] = Image.createImage("/checkbox/Tickbox_ticker.png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }        
    }


    public CheckBox(BaseWindow wind, int id)
    {
        super(wind, id);
        loadImages();
        this.height = checkboxImages[1].getHeight();
    }
    
    
    protected void drawBox(Graphics g, int x, int y)
    {
        y += 4;
        // Shifted 4 down, then centered in the item height using the box image's height; the tick
        // is placed at the same spot so it lands inside the box.
        g.drawImage(checkboxImages[0], x+1, y+(height - checkboxImages[0].getHeight()) / 2, 0);

        if (checked)
            g.drawImage(checkboxImages[1], x+1, y+(height - checkboxImages[0].getHeight()) / 2, 0);
    }    

    // gap between the box and its label
    private final int boxLabelOffset = 15;


    /**
     * For a 14-pixel font and a 60-pixel label this gives 14+15+3+60+2 = 94; with wrapped text
     * only the first line's width counts.
     */
    public final int getPreferredWidth()
    {
        // Font height, gap and label width. With wrapped text only
        // the first line is measured.
        if (wrappedLines != null)           
            return font.getHeight()+boxLabelOffset+3+font.stringWidth(wrappedLines[0])+2;
        else
            return font.getHeight()+boxLabelOffset+3+font.stringWidth(LanguageResources.getEntry(textId))+2;
    }    
    
    public final void paint(Graphics g, int x, int y)
    {
        if (!visible) return;       

        // Height becomes font height plus 3, e.g. 17 for a 14-pixel font, replacing the tick-image
        // height set in the constructor; the label then starts at drawX+17+15 = drawX+32.
        height = font.getHeight()+3;
        drawBox(g, drawX, drawY-2);

        g.setColor(0x000000);
        g.setFont(font);

        if (wrappedLines != null)
        {
            for (int i=0; i < wrappedLines.length; i++)
            {
                g.drawString(wrappedLines[i], drawX+height+boxLabelOffset, drawY+2 + (i * font.getHeight()), 0);
            }

            if (dirty)
            {                
                g.setColor(0x000000);            
                g.setStrokeStyle(Graphics.DOTTED);      

                // The frame reaches 2 pixels past the box and the widest line; three lines of a
                // 14-pixel font give a height of 17+4+2*14 = 49.
                g.drawRect(drawX - 2, drawY - 2, height+boxLabelOffset+maxLineWidth+4, height+4+(wrappedLines.length-1) * (font.getHeight()));
                g.setStrokeStyle(Graphics.SOLID);     
            }

        }
        else
        {
            g.drawString(LanguageResources.getEntry(textId), drawX+height+boxLabelOffset, drawY+2, 0);

            if (dirty)
            {                
                g.setColor(0x000000);            
                g.setStrokeStyle(Graphics.DOTTED);      

                g.drawRect(drawX - 2, drawY - 2, height+boxLabelOffset+font.stringWidth(LanguageResources.getEntry(textId))+4, height+4);
                g.setStrokeStyle(Graphics.SOLID);     
            }
        }
    }

    public final void paintPreview(Graphics g, int x, int y)
    {
        // paint reads drawX and drawY rather than its arguments, so the preview position (15
        // further left, y fixed at 110) is set by swapping those fields in and restoring them
        // afterwards.
        int ox = drawX;
        int oy = drawY;
        drawX -= boxLabelOffset;
        drawY = 110;

        paint(g, 0, drawY);

        drawX = ox;
        drawY = oy;
    }

}
