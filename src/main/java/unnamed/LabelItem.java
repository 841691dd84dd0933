package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * LabelItem - Implements a menu item with a title and a value
 */
public abstract class LabelItem extends Widget {
	/** Resource string index for item label */
	protected int titleKey;
	/** Resource string index for value string */
	protected int valueKey;
	
	/** The label text font */
	protected Font titleFont;
	/** The value text font */
	protected Font valueFont;
	
	/** Default X-offset for titleKey */
	protected int titleX = 0;
	/** Default X-offset for valueKey */
	protected int valueX = 0;
	
	/** Default Y-offset for item */
	protected int valueY = 0;
	
	/** The calculated width of titleKey */
	protected int titleWidth = 0;
	/** The calculated width of valueKey */
	protected int valueWidth = 0;
	
	/** Height of the title font */
	private int textHeight;
	
	/**
	 * Initialize a new LabelItem instance
	 * 
	 * @param parent - Container
	 * @param commandId - Command to send when clicked
	 * @param titleKey - Resource string index for item label
	 * @param valueKey - Resource string index for value string
	 * @param titleFont - The label text font
	 * @param valueFont - The value text font
	 */
	public LabelItem(Screen parent, int commandId, int titleKey, int valueKey, Font titleFont, Font valueFont) {
		super(parent, commandId);
		
		// Items start out with pressed set.
		pressed = true;
		
		this.titleKey = titleKey;
		this.valueKey = valueKey;
		
		this.titleFont = titleFont;
		this.valueFont = valueFont;
		
		// - Set y & height
		// - Get text height & add 4 pixels for gap
		if (titleFont != null) {
			// Without a title font, textHeight stays 0 and the value line sits 4 px from the top.
			valueY = titleFont.getHeight();
			textHeight = valueY;
		}
		
		valueY += 4;
		
		// - Calculate the height of the item with the value line below the title
		//   Or just use the same height for both lines if no value font was given
		if (valueKey >= 0) {
			if (valueFont != null) {
				minHeight = textHeight + valueFont.getHeight();
			} else {
				minHeight = textHeight + titleFont.getHeight();
			}
		} else {
			minHeight = textHeight;
		}
		
		height = minHeight;
		
		// Measure the texts and size the item to fit them
		if (titleKey >= 0) {
			titleWidth = titleFont.stringWidth(LanguageManager.getString(titleKey));
			
			if (valueKey >= 0) {
				if (this.valueFont != null) {
					valueWidth = valueFont.stringWidth(LanguageManager.getString(valueKey));
				} else {
					valueWidth = titleFont.stringWidth(LanguageManager.getString(valueKey));
				}
			}
			
			// The width is the wider text plus 10 px, and each line is centred in it. For example,
			// title 60 and value 80 give width 90, titleX 15 and valueX 5.
			if (titleWidth < valueWidth) {
				padding = valueWidth + 10;
			} else {
				padding = titleWidth + 10;
			}
			
			width = padding;
			
			// Center text horizontally
			titleX = (width - titleWidth) / 2;
			valueX = (width - valueWidth) / 2;
		}
	}

	/**
	 * Mark as focused
	 */
	public void gainFocus() {
		// inFocus switches the background and text colours used by drawBackground and draw.
		inFocus = true;
	}
	
	/**
	 * Un-mark as focused
	 */
	public void loseFocus() {
		inFocus = false;
	}
	
	/**
	 * Handle a key press event
	 * 
	 * @param key - The key pressed
	 * @return TRUE if the event was handled
	 */
	public boolean handleKey(int key) {
		return false;
	}
	
	/**
	 * Draw the background of this item with appropriate settings
	 * 
	 * @param g - The canvas to paint into
	 * @param translateX - X position
	 * @param scrollY - Y position
	 */
	protected void drawBackground(Graphics g, final int translateX, final int scrollY) {
		// A focused item is filled with 0x00 instead of textColor.
		if (inFocus) {
			g.setColor(0x00);
			g.fillRect(translateX, scrollY, width, height);
			g.setColor(0x000000);
			g.drawRect(translateX, scrollY, width, height);
		} else {
			// Draw background
			g.setColor(textColor);
			g.fillRect(translateX, scrollY, width, height);
			g.setColor(0x000000);
			g.drawRect(translateX, scrollY, width, height);
			g.setColor(marginLeft);
		}
	}

	public void draw(Graphics g, int ox, int oy) {
		drawBackground(g, screenX, screenY);
		
		if (inFocus) {
			g.setColor(backgroundColor);
			
			// Draw label
			g.setFont(titleFont);
			// The label sits 4 px below the item's top edge.
			g.drawString(LanguageManager.getString(titleKey), screenX + titleX, screenY + 4, 0);
			
			// Draw value
			if (valueKey >= 0) {
				if (valueFont != null) {
					g.setFont(valueFont);
				}
				
				g.drawString(LanguageManager.getString(valueKey), screenX + valueX, screenY + valueY, 0);
			}
		} else {
			g.setColor(marginLeft);
			
			// Draw label
			g.setFont(titleFont);
			g.drawString(LanguageManager.getString(titleKey), screenX + titleX, screenY + 4, 0);
			
			// Draw value
			if (valueKey >= 0) {
				if (valueFont != null) {
					g.setFont(valueFont);
				}
				
				g.drawString(LanguageManager.getString(valueKey), screenX + valueX, screenY + valueY, 0);
			}
		}
	}
	
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		
		// Centres both lines again for the new width.
		titleX = (this.width - titleWidth) / 2;
		valueX = (this.width - valueWidth) / 2;
	}
	
	public void tick(long deltaTime) {
		return;
	}
	
	public abstract void refresh();
	
	public void clear() {}
	public abstract void release();
}
