/*
 * Draws a square check box the height of the font, followed by a label looked up from
 * LanguageResources by textId, and flips the checked state when the fire key is pressed. The label
 * is drawn as one string, or as the stored wrappedLines one font height apart once wrapText has
 * run with a width the label overflows. wrapText records that width so rewrap can throw the lines
 * away and rebuild them. When dirty is set, paint adds a dotted rectangle around the box and
 * label; markDirty and reset set and clear that flag.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public  abstract class CheckableItem extends Item {
    public Font font = LanguageResources.fontSmall;
    public int textId;
	public String[] wrappedLines = null;
	public int maxLineWidth;
	
	protected boolean checked = false;
    /**
     * -1 means wrapText has never run, so rewrap leaves the label unwrapped.
     */
    private int wrapWidth = -1;
    
	public CheckableItem(BaseWindow container, int itemId) {
		super(container, itemId);

        this.ready = true;
	}

	public final boolean isChecked() {
		return checked;
	}
    
	public final void markDirty() {
		this.dirty = true;
	}
	
	public final void reset() {
		this.dirty = false;
	}
	
    public final boolean handleKey(int keyCode) {
        if (keyCode == -5) { // fire
            // Toggling also notifies the container, and the key is reported as consumed.
            this.toggle();
            
            return true;
        }

        return false;
    }

    /**
     * Relies on height already holding the font height, which paint assigns before calling it; the
     * box is a height-by-height square, crossed corner to corner when checked.
     */
    protected void drawBox(Graphics g, int x, int y) {
    	g.setColor(0xffffff);
    	g.fillRect(x, y, height, height);
    	g.setColor(0x000000);
    	g.drawRect(x, y, height, height);

    	if (checked) {
    		g.drawLine(x, y, x + height, y + height);
    		g.drawLine(x, y + height, x + height, y);
    	}
    	
   	}

    /**
     * Sets height to the font height before anything else, so drawBox and the line spacing both
     * use it; label text starts height + 4 pixels right of the box's left edge.
     */
    public void paint(Graphics g, int _width, int _height) {
        // TODO Include width
        height = font.getHeight();

        this.drawBox(g, drawX, drawY);

        g.setColor(backgroundColor);
        g.setFont(font);

        if (wrappedLines != null) {
        	for (int i = 0; i < wrappedLines.length; i++)
        		g.drawString(wrappedLines[i], drawX + height + 4, drawY + i * font.getHeight(), 0);
        	
        	if (dirty) {
    			g.setColor(0x000000);
    			g.setStrokeStyle(Graphics.DOTTED);
    			// The outline extends 2 pixels beyond the box and the widest line; for a 12-pixel
    			// font and 3 lines its height is 12 + 4 + 2 * 12 = 40.
    			g.drawRect(drawX - 2, drawY - 2, this.height + 4 + maxLineWidth + 4, this.height + 4 + ((wrappedLines.length - 1) * font.getHeight()));
    			g.setStrokeStyle(Graphics.SOLID);
    		}        	
        	
        	return;
        }
        
        g.drawString(LanguageResources.getEntry(textId), drawX + height + 4, drawY, 0);

		if (dirty) {
			g.setColor(0x000000);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(drawX - 2, drawY - 2, this.height + 4 + font.stringWidth(LanguageResources.getEntry(textId)) + 4, this.height + 4);
			g.setStrokeStyle(Graphics.SOLID);
		}
    }
	
    /**
     * Text that fits in width leaves wrappedLines as it was, which is null after rewrap. Text
     * without spaces is split by characters; otherwise words are packed greedily.
     */
    public final void wrapText(int width) {
    	wrapWidth = width;
    	String text = LanguageResources.getEntry(textId);
    	
    	if (font.stringWidth(text) > width) {
    		Vector vLines = new Vector();
    		String line = "";
    		int index = text.indexOf(" ");
    		
    		if (index == -1) {
    			while (true) {
    				int i = 1;
    				boolean interrupt = false;
    				
    				do {    					
    					// Looks for the shortest prefix wider than width; backing off one
    					// character gives the longest prefix that fits, but a single character
    					// wider than width is still emitted alone.
    					if (font.stringWidth(text.substring(0, i)) > width) {
    						interrupt = true;
    						break;
    					}
    					
    					i++;
    				} while (i < text.length());
    				
    				// For a width of five characters, abcdefgh first overflows at prefix length 6,
    				// so abcde is emitted and fgh is left for the next pass.
    				if (interrupt) {
    					if (i > 1)
    						i--;
    					vLines.addElement(text.substring(0, i));
    					text = text.substring(i);
    					if (text.length() == 0)
    						break;
    				} else {
    					// The loop stops before testing the full string, so the whole remainder is
    					// tested here; if it overflows, only its last character moves to a new
    					// line.
    					if (font.stringWidth(text.substring(0, i)) <= width) {
    						vLines.addElement(text);
    					} else {
    						i--;
    						vLines.addElement(text.substring(0, i));
    						vLines.addElement(text.substring(i));
    					}
    					break;
    				}
    			}
    		} else {
    			while (true) {
    	    		// A word that alone exceeds the width is kept whole on a line of its own.
    	    		if (line.length() > 0 && font.stringWidth(line + text.substring(0, index)) > width) {
    	    			vLines.addElement(line.trim());
    	    			line = "";
    	    		} else  {
    	        		// Words are appended with their trailing space; the overflow test above
    	        		// measures the next word without it, and trim drops the space when a line
    	        		// is flushed.
    	        		line += text.substring(0, index + 1);
    	    			text = text.substring(index + 1);
    	        		index = text.indexOf(" ");
    	        		
    	        		if (index == -1) {
    	        			// The text after the last space is the final word; it joins the
    	        			// current line if it fits, otherwise it gets its own line.
    	        			if (font.stringWidth(line + text) <= width) {
    	            			vLines.addElement(line + text);
    	    				} else {
    	    					vLines.addElement(line.trim());
    	    					vLines.addElement(text);
    	    				}
    	        			
    	        			break;
    	        		}
    	    		}
    			}
    		}
 
			wrappedLines = new String[vLines.size()];
			vLines.copyInto(wrappedLines);
			
			// The widest wrapped line sizes the dotted outline in paint.
			maxLineWidth = 0;
			
			for (int n = 0; n < wrappedLines.length; n++) {
				int w = font.stringWidth(wrappedLines[n]);
				
				if (w > maxLineWidth)
					maxLineWidth = w;
			}
    	}
	}
    
	public void toggle() {
		this.checked = !this.checked;
		
		// The container is called with this item's id after the state has flipped, so its handler
		// sees the new value.
		if (this.container != null)
        	container.handleCommand(itemId, 0);	
	}
	
	/**
	 * Unlike toggle, check and uncheck do not notify the container.
	 */
	public final void check() {
		this.checked = true;
	}
	
	public final void uncheck() {
		this.checked = false;
	}
	
	public final void tick(long tickCount) {
	}

	/**
	 * Clearing first means text that now fits falls back to the single-string path in paint.
	 */
	public final void rewrap() {
		this.wrappedLines = null;
		if (wrapWidth != -1)
			this.wrapText(wrapWidth);
	}
}
