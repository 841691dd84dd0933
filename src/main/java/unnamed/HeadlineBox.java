/*
 * Draws a shared headline background image, loaded on the first construction, beneath the text
 * that the inherited label paints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text label drawn over a headline background image.
 */
public final class HeadlineBox extends TextLabel 
{
    
    
    /**
     * the background image for the headline
     */
    private static Image background = null;
    
    

	public HeadlineBox(BaseWindow wind, int id, Font f, int offsetX, int offsetY) 
    {
		super(null, id, f, 0, 40);  
        
        loadBackground();
    }
    
    private synchronized void loadBackground()
    {
        if (background == null)
        {
            try
            {
                background = Image.createImage("/Headline_background2.png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }    


    public final void paint (Graphics g, int absX, int absY)
    {
        // Drawn before super.paint so the label text lands on top; the position 0,10 does not
        // follow absX or absY.
        g.drawImage(background, 0, 10, 0);
        super.paint(g, absX, absY);
    }    
}
