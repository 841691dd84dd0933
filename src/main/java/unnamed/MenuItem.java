/*
 * Draws a selectable menu button with a gradient background, a frame and a label drawn over a
 * one-pixel offset copy of itself in a second colour, plus an optional wrapped secondary text
 * image. Its two constructors build the label either from a string or from language resource ids.
 * setLabel and reset2 re-measure the label and recompute the centring offsets and the size. The
 * inherited dirty flag selects the highlighted look in both drawBackground and paint. Pressing the
 * select key sends the item's action id to its container through handleCommand.
 */
package unnamed;

import com.sonyericsson.twitter.GradientImages;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.WrappedTextImage;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuItem extends LabelItem
{
    /**
     * Two renderings of the same secondary resource text that differ only in their second colour
     * argument; paint uses the first when dirty and the second otherwise.
     */
    private WrappedTextImage activeImage;
    private WrappedTextImage inactiveImage;
    private String label;
    private String subLabel;
    /**
     * When true, the label is centred vertically in the button; when false, it sits 6 pixels below
     * the top, leaving room for the secondary image.
     */
    private boolean centered;

    /**
     * The container argument is ignored and null goes to the superclass. subLabel is always null
     * here, so the secondary-width block below is skipped and secondaryTextWidth keeps whatever
     * value the superclass gave it.
     */
    public MenuItem(BaseWindow container, int id, String label1, String label2, 
            Font font1, Font font2)
    {
        super(null, id, -1, -1, font1, null);
        centered = true;
        label = label1;
        subLabel = null;
        height = font1.getHeight() + 10;
        primaryTextWidth = font1.stringWidth(label);
        if (subLabel != null)
        {
            if (secondaryFont != null)
            {
                secondaryTextWidth = font2.stringWidth(subLabel);
            }
            else
            {
                secondaryTextWidth = font1.stringWidth(subLabel);
            }
        }
        if (primaryTextWidth < secondaryTextWidth)
        {
            borderWidth = secondaryTextWidth + 10;
        }
        else
        {
            borderWidth = primaryTextWidth;
        }
        width = borderWidth;
        // Offsets centre each text inside borderWidth; for example, a 100 px border with an 80 px
        // label gives primaryTextX 10.
        primaryTextX = (borderWidth - primaryTextWidth) / 2;
        secondaryTextX = (borderWidth - secondaryTextWidth) / 2;
    }
    
    public MenuItem(BaseWindow container, int id, int label1, int label2, 
            Font font1, Font font2)
    {
        super(container, id, label1, label2, font1, font2);
        centered = true;
        height = font1.getHeight() + 10;
        // Only a secondary resource id of 0 or more creates the images; the item then grows by the
        // image height and stops centring the label.
        if (label2 >= 0)
        {
            activeImage = new WrappedTextImage(LanguageResources.getEntry(label2), 
                    0xffffff, 0xffffff, 0x1480A1, 16, 212, 2, true, false, false);
            
            inactiveImage = new WrappedTextImage(LanguageResources.getEntry(label2), 
                    0x08627A, 0xffffff, 0x1480A1, 16, 212, 2, true, false, false);
            height += activeImage.getImageHeight();
            centered = false;
        }
    }
    
    /**
     * Sets the command id sent on selection and the resource id that paint re-reads the label
     * from.
     */
    public final void setAction(int actionId, int labelId)
    {
        itemId = actionId;
        primaryTextId = labelId;
    }
    
    /**
     * fontSize is unused. After re-measuring, the item is resized to at least 210 px, or the label
     * width plus 20; for example, a 230 px label gives 250.
     */
    public final void setLabel(String label, int fontSize)
    {
        this.label = label;
        primaryTextWidth = primaryFont.stringWidth(this.label);
        if (subLabel != null)
        {
            if (secondaryFont != null)
            {
                secondaryTextWidth = secondaryFont.stringWidth(subLabel);
            }
            else
            {
                secondaryTextWidth = primaryFont.stringWidth(subLabel);
            }
        }
        if (primaryTextWidth < secondaryTextWidth)
        {
            borderWidth = secondaryTextWidth + 10;
        }
        else
        {
            borderWidth = primaryTextWidth;
        }
        width = borderWidth;
        primaryTextX = (borderWidth - primaryTextWidth) / 2;
        secondaryTextX = (borderWidth - secondaryTextWidth) / 2;
        int i = Math.max(210, primaryTextWidth + 20);
        setSize(i, 0);
    }
    
    protected void drawBackground(Graphics graphics, int x, int y)
    {
        // dirty picks the gradient variant (1 highlighted, 0 normal); the frame is drawn over it
        // in both cases.
        if (dirty)
        {
         	GradientImages.drawStretched(x - 0, y - 0, width - 1, height, 1, graphics);
        } 
        else
        {
        	GradientImages.drawStretched(x - 0, y - 0, width - 1, height, 0, graphics);
        }
        Twitter2.drawFrame(graphics, x - 0, y - 0, width  - 0, height - 0, dirty);
    }
    
    public final boolean handleKey(int keycode)
    {
        // select key
        if (keycode == -5)
        {
            // The 0x80000000 argument travels with the action id to the container's handleCommand.
            container.handleCommand(itemId, 0x80000000);
            return true;
        }
        return false;
    }
    
    public void paint(Graphics graphics, int x, int y)
    {
        // Items wholly above y 0 or below y 320 are skipped.
        if (drawY <= 320 && drawY + height >= 0)
        {
            drawBackground(graphics, drawX, drawY);
            int j = drawY + 4 + 2;
            if (primaryTextId >= 0)
            {
                // The label is re-read from resources on every paint when an id is set, so a
                // language change shows without rebuilding the item.
                label = LanguageResources.getEntry(primaryTextId);
            }
            if (centered)
            {
                j = drawY + (height - primaryFont.getHeight()) / 2;
            }
            if (dirty)
            {
                graphics.setColor(backgroundColor);
                graphics.setFont(primaryFont);
                if (label != null)
                {
                	// Highlighted items draw the label in 0x08627A one pixel lower, then in white
                	// on top; the normal branch swaps the two colours.
                	graphics.setColor(0x08627A);
                    graphics.drawString(label, drawX + primaryTextX, j + 1, 0);
                    graphics.setColor(0xffffff);
                    graphics.drawString(label, drawX + primaryTextX, j, 0);
                }
                if (secondaryTextId >= 0 || subLabel != null)
                {
                    activeImage.paint(graphics, x + (240 - activeImage.getWidth()) / 2, 
                            drawY + textBaseline);
                }
            }
            else
            {
                graphics.setFont(primaryFont);
                if (!enabled)
                {
                    // Disabled items draw one grey copy, with no offset pair.
                    graphics.setColor(0xa0a0a0);
                    graphics.drawString(label, drawX + primaryTextX, j + 1, 0);
                }
                else if (label != null)
                {
                    graphics.setColor(0xffffff);
                    graphics.drawString(label, drawX + primaryTextX, j + 1, 0);
                    graphics.setColor(0x08627A);
                    graphics.drawString(label, drawX + primaryTextX, j, 0);
                }
                if (secondaryTextId >= 0 || subLabel != null)
                {
                    // The inactive image is positioned using the active image's width; both hold
                    // the same text.
                    inactiveImage.paint(graphics, x + (240 - activeImage.getWidth()) / 2, 
                            drawY + textBaseline);
                }
            }
        }
    }
    
    /**
     * drawX is offset by x while drawY is replaced by y; both are restored after painting, because
     * paint reads the fields rather than its arguments.
     */
    public final void drawAt(Graphics graphics, int x, int y)
    {
        int origX = drawX;
        int origY = drawY;
        drawX += x;
        drawY = y;
        paint(graphics, x, y);
        drawX = origX;
        drawY = origY;
    }
    
    /**
     * Items built from a string keep primaryTextId -1 and are left unchanged. Otherwise the label
     * is reloaded, and the new width never shrinks below the previous one.
     */
    public final void reset2()
    {
        if (primaryTextId == -1)
        {
            return;
        }
        label = LanguageResources.getEntry(primaryTextId);
        primaryTextWidth = primaryFont.stringWidth(label);
        int oldWidth = width;
        if (subLabel != null)
        {
            if (secondaryFont != null)
            {
                secondaryTextWidth = secondaryFont.stringWidth(subLabel);
            }
            else
            {
                secondaryTextWidth = primaryFont.stringWidth(subLabel);
            }
        }
        if (primaryTextWidth < secondaryTextWidth)
        {
            borderWidth = secondaryTextWidth + 10;
        }
        else
        {
            borderWidth = primaryTextWidth;
        }
        width = borderWidth;
        primaryTextX = (borderWidth - primaryTextWidth) / 2;
        secondaryTextX = (borderWidth - secondaryTextWidth) / 2;
        int i = Math.max(oldWidth, primaryTextWidth + 20);
        setSize(i, 0);
    }

	public void activate() {
	}

	public void deactivate() {
	}
}
