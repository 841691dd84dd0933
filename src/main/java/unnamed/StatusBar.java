/*
 * A menu bar drawn over a header background image that all instances share and that is loaded from
 * the resources only once.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar extends MenuBar
{
    private static Image headerImage = null;

    public StatusBar(Screen parent, int id, Font f, int w, int h)
    {
        super(null, id, f, 0, 40);
        loadImage();
    }

    private synchronized void loadImage()
    {
        if(headerImage == null)
        {
            try
            {
                // On failure the error is printed and the field stays null, so a later
                // construction tries again.
                headerImage = Image.createImage("/Headline_background2.png");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void draw(Graphics g, int xx, int yy)
    {
        // The background is drawn first, at y 10, so the bar's own drawing lands on top.
        g.drawImage(headerImage, 0, 10, 0);
        super.draw(g, xx, yy);
    }
}
