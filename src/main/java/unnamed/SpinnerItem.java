/*
 * Draws a checkbox item as a radio button from two images shared by all instances, and toggle only
 * ever selects it and reports its id to the parent screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinnerItem extends CheckBoxItem
{
  private static Image[] icons = null;
  
  private static synchronized void loadImages()
  {
    if (icons == null)
    {
      icons = new Image[2];
      
      try
      {
        icons[0] = Image.createImage("/checkbox/Radio_box.png");
        icons[1] = Image.createImage("/checkbox/Radio_ticker.png");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  public SpinnerItem(Screen parent, int id)
  {
    super(parent, id);
    loadImages();
  }
  
  protected final void drawBackground(Graphics g, int x, int y)
  {
    // Images sit 4 pixels lower, centred on the item height; the tick is offset 6 right and 5
    // down.
    y += 4;
    
    g.drawImage(icons[0], 
      x+1, y+(height-icons[0].getHeight())/2, 0);
    if (checked)
    {
      g.drawImage(icons[1], x+6, 
        y+5+(height-icons[0].getHeight())/2, 0);
    }
  }
  
  public final void toggle()
  {
    checked = true;
    if (parent != null) parent.handleCommand(id, 0);
  }
}
