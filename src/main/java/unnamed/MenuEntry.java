package unnamed;

import com.sonyericsson.twitter.Twitter;
import com.sonyericsson.twitter.WrappedText;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuEntry extends OptionItem
{
	/**
	 * Both text blocks hold the same localized string and differ only in their first color. Paint
	 * uses the focused block when done is set and the unfocused block otherwise.
	 */
	private WrappedText focusedIcon;
	private WrappedText unfocusedIcon;
	private String label;
	private String subLabel;
	/**
	 * When true, paint centers the label vertically within height. The image-index constructor
	 * clears it once a text block is stacked under the label.
	 */
	private boolean centered = true;
	
	public MenuEntry(Screen prnt, int labelIdx, String name, String value, Font fnt, Font valueFnt)
	{
		super(null, labelIdx, -1, -1, fnt, null);
		label = name;
		subLabel = null;
		// The height is the font height plus 10 pixels of padding, so a 16-pixel font gives 26.
		this.height = fnt.getHeight() + 10;
		labelWidth = fnt.stringWidth(label);
		if(subLabel != null)
		{
			if(this.valueFont != null)
			{
				valueWidth = this.valueFont.stringWidth(subLabel);
			}
			else
			{
				valueWidth = fnt.stringWidth(subLabel);
			}
		}

		// If the sub-label is wider, it gets 10 extra pixels. With labelWidth 80 and valueWidth
		// 100, totalWidth is 110, labelX is 15 and valueX is 5.
		if(labelWidth < valueWidth)
		{
			totalWidth = valueWidth + 10;
		}
		else
		{
			totalWidth = labelWidth;
		}
		this.width = totalWidth;

		labelX = (totalWidth - labelWidth)/2;
		valueX = (totalWidth - valueWidth)/2;
	}
	
	public MenuEntry(Screen list, int labelIdx, int imageIndx, int imageIconIndx, Font fnt, Font valueFnt)
	{
		super(list, labelIdx, imageIndx, imageIconIndx, fnt, valueFnt);
		this.height = fnt.getHeight() + 10;
		
		if(imageIconIndx >= 0)
		{
			// The focused block uses white as its first color and the unfocused one uses 0x08627A,
			// the same colors paint uses for label text in each state.
			focusedIcon = new WrappedText(LocaleManager.getString(imageIconIndx), 0xFFFFFF, 0xFFFFFF, 0x1480A1, 16, 212, 2, true, false, false);
			unfocusedIcon = new WrappedText(LocaleManager.getString(imageIconIndx), 0x08627A, 0xFFFFFF, 0x1480A1, 16, 212, 2, true, false, false);

			// The text below the label adds to the height, and the label is no longer centered vertically
			this.height += focusedIcon.getHeight();
			centered = false;
		}
	}
	
	/**
	 * Sets the label on this MenuEntry and resizes it to fit.
	 * 
	 * @param lbl A String.
	 */
	public final void setLabel(String lbl, int code)
	{
		label = lbl;
		labelWidth = labelFont.stringWidth(label);
		if(subLabel != null)
		{
			if(this.valueFont != null)
			{
				valueWidth = this.valueFont.stringWidth(subLabel);
			}
			else
			{
				valueWidth = labelFont.stringWidth(subLabel);
			}
		}

		if(labelWidth < valueWidth)
		{
			totalWidth = valueWidth + 10;
		}
		else
		{
			totalWidth = labelWidth;
		}
		this.width = totalWidth;

		labelX = (totalWidth - labelWidth)/2;
		valueX = (totalWidth - valueWidth)/2;
		// This repeats the constructor's width rule, then asks for at least 210 pixels or the
		// label plus 20, so a 250-pixel label gives 270.
		this.setSize(Math.max (210, labelWidth + 20), 0);
	}
	
	protected void paintBox (Graphics gr, int x, int y) 
	{
		// The done flag picks gradient style 4 over 0 and is also passed to drawBorder, so the
		// background and border change together with the text colors in paint.
		if (done) 
		{
			gr.drawImage(Twitter.createGradient(width - 1, height, 4), x,y,0); 

		} 
		else 
		{
			gr.drawImage(Twitter.createGradient(width - 1, height, 0), x,y,0);
		}
	    
		Twitter.drawBorder(gr,x,y,width,height,done);
	}
	
	public final boolean handleKey(int keyCode)
	{
		boolean ret = false;

		// Only key code -5 is handled. It reports this item's id to the parent with
		// Integer.MIN_VALUE and returns true; any other key returns false.
		if(keyCode == -5)
		{
			parent.onItemAction(id, Integer.MIN_VALUE);
			ret = true;
		}

		return ret;
	}
	
	public void paint(Graphics g, int x, int y) 
	{
		// Items wholly off screen are skipped; with drawY -30 and height 26, the bottom edge is
		// -4, so nothing is drawn.
		if(drawY <= LocaleManager.screenHeight && drawY + height >= 0)
	    {
			int valueDrawY, itemDrawY, labelDrawY;
			int newY;
			paintBox(g,drawX,drawY);
			newY = drawY;
			newY += 4;
			valueDrawY = newY; 
			labelDrawY = valueDrawY + 2;
			itemDrawY = labelDrawY;
			
			if (labelIndex >= 0) 
			{
				// The string is reloaded on every paint while labelIndex is set, so locale changes
				// show up without another setLabel call.
				label = LocaleManager.getString(labelIndex);
			}	
			
			if(centered)
			{
				// With height 26 and a 16-pixel font, the label starts 5 pixels below drawY.
				itemDrawY = drawY + (height - labelFont.getHeight())/2;
			}
			
		    if (done) 
		    {
		    	g.setColor(this.fillColor);
		    	g.setFont(labelFont);
		    	
		    	if (label != null) 
				{
		    		// Shadow
		    		g.setColor(0x08627A);
		    		// The shadow is drawn one pixel lower first, so the text drawn over it leaves
		    		// only its lower edge visible.
		    		g.drawString(label, drawX + labelX, itemDrawY + 1, 0);
		    		
		    		// Text
			    	g.setColor(0xFFFFFF);
					g.drawString(label, drawX + labelX, itemDrawY, 0);
				}
		    	if(valueIndex > 0 || subLabel != null) 
				{
		    		// The block is centered on the screen width, not the item width.
		    		focusedIcon.draw(g, x + (LocaleManager.screenWidth - focusedIcon.getWidth())/2, drawY + valueY);
		    	}
		    } 
		    else 
		    {
		    	g.setFont(labelFont);
				// A disabled item draws once in gray at the shadow offset, with no shadow.
				if(!enabled)
				{
					g.setColor(0xa0a0a0);
					g.drawString(label, drawX + labelX, itemDrawY + 1, 0);
				}
				else if (label != null) 
				{
					// Shadow
					g.setColor(0xFFFFFF);
					g.drawString(label, drawX + labelX, itemDrawY + 1, 0);
					
					// Text
			    	g.setColor(0x08627A);
					g.drawString(label, drawX + labelX, itemDrawY, 0);
				}				
				if(valueIndex > 0 || subLabel != null) 
				{
					unfocusedIcon.draw(g, x + (LocaleManager.screenWidth - focusedIcon.getWidth())/2, drawY + valueY);
				}
		    }
	    }
	}
	
	public void layout() 
	{
		
	}
	
    public final void onShow()
    {
        if(labelIndex == -1)
        {
            return;
        }

        label = LocaleManager.getString(labelIndex);
        labelWidth = labelFont.stringWidth(label);
        // The width is saved before it is overwritten below, so setSize never shrinks the entry
        // under its earlier width.
        int oldWidth = width;
        if(subLabel != null)
        {
            if(valueFont != null)
            {
                valueWidth = valueFont.stringWidth(subLabel);
            }
            else
            {
                valueWidth = labelFont.stringWidth(subLabel);
            }
        }
        if(labelWidth < valueWidth)
        {
            totalWidth = valueWidth + 10;
        }
        else
        {
            totalWidth = labelWidth;
        }
        this.width = totalWidth;
        labelX = (totalWidth - labelWidth)/2;
        valueX = (totalWidth - valueWidth)/2;
        setSize(Math.max(oldWidth,(labelWidth + 20)), 0);
    }
    
    public final void setAction(int action, int label)
    {
    	// The action becomes the id reported by handleKey, and the label index drives the strings
    	// loaded in paint and onShow.
    	this.id = action;
    	this.labelIndex = label;
    }
}
