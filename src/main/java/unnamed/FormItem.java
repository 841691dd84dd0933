/*
 * A checkbox-style form entry whose label is looked up by index through LanguageManager and drawn
 * beside a square box as tall as the font. Screen moves the selection by calling gainFocus on the
 * item that gains it and loseFocus on the item that loses it. Here those calls set and clear
 * inFocus, which draw turns into a dotted outline. wrapText splits a label that is too wide into
 * lines and remembers the width, so relayout can throw the lines away and rebuild them; while
 * lines is null the label is drawn on one line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem extends Widget
{
     public Font font = LanguageManager.smallFont;
     public int index;
     public String[] lines=null;
     public int maxWidth;
     protected boolean checked;
     
     /**
      * -1 means wrapText has never run, so relayout leaves the label unwrapped.
      */
     private int wrapWidth=-1;

    public FormItem(Screen s, int idx)
    {
        super(s, idx);
        checked = false;
        pressed = true;
    }

    public final boolean isChecked()
    {
        return checked;
    }

    public final void gainFocus()
    {
        inFocus = true;
    }

    public final void loseFocus()
    {
        inFocus = false;
    }

    public final boolean handleKey(int key)
    {
		// Only key code -5 is consumed; every other key returns false so the caller can handle it.
		if (key == -5)
		{
			toggle();
			return true;
		}
		return false;
    }

    protected void drawBox(Graphics g, int x, int y)
    {
        g.setColor(0xFFFFFF);
        // The box is a square of side height, which draw sets from the font before calling this.
        g.fillRect(x, y, height, height);
        g.setColor(0);
        g.drawRect(x, y, height, height);

        if (checked)
        {
            g.drawLine(x, y, x + height, y + height);
            g.drawLine(x, y + height, x + height, y);
        }
    }

    public void draw(Graphics g, int xx, int yy)
    {
        height = font.getHeight();
        drawBox(g, screenX, screenY);
        g.setColor(backgroundColor);
        g.setFont(font);
        if( lines==null ) {
        	g.drawString( LanguageManager.getString(index), screenX + height + 4, screenY, 0);
        	if( inFocus ) {
        		g.setColor( 0x000000 );
        		g.setStrokeStyle(Graphics.DOTTED);
        		g.drawRect( screenX-2, screenY-2, height+4+font.stringWidth( LanguageManager.getString(index) )+4, height+4);
        		g.setStrokeStyle(Graphics.SOLID);
        	}
        } else {
        	for( int i=0; i<lines.length; i++ ) {
        		g.drawString( lines[i], screenX + height + 4, screenY+i*font.getHeight(), 0);
        	}
        	if( inFocus ) {
        		g.setColor( 0x000000 );
        		g.setStrokeStyle(Graphics.DOTTED);
        		// The outline width comes from maxWidth, the widest wrapped line, and the height
        		// grows by one font height for each extra line.
        		g.drawRect( screenX-2, screenY-2, height+4+maxWidth+4, height+4+(lines.length-1)*font.getHeight());
        		g.setStrokeStyle(Graphics.SOLID);
        	}
        }
    }
    
    public final void wrapText( int maxWidth ) {
    	wrapWidth = maxWidth;
    	
    	String text = LanguageManager.getString(index);
    	// Check max size
    	if( font.stringWidth(text)<=maxWidth ) return;
    	
    	// Split
    	Vector v = new Vector();
    	
    	String line = "";
    	int idx;
    	if( (idx=text.indexOf(" "))==-1 ) {
    		// No spaces: split by characters
    		while( true ) {
    			int j=1;
    			while( font.stringWidth( text.substring(0,j) )<=maxWidth ) {
    				j++;
    				if( j>=text.length() ) {
    					if( font.stringWidth( text.substring(0,j) )<=maxWidth ) v.addElement( text );
    					else {
    						j--;
    						v.addElement( text.substring(0,j) );
    						v.addElement( text.substring(j) );
    					}
    					lines = new String[ v.size() ];
    					v.copyInto( lines );
    					this.maxWidth=0;
    					int w;
    					for( int i=0; i<lines.length; i++ ) if( (w=font.stringWidth(lines[i]))>this.maxWidth ) this.maxWidth=w;
    					return;
    				}
    			}
    			j--;
    			v.addElement( text.substring(0,j) );
    			text = text.substring(j);
    		}
    	} else {
    		while( true ) {
    			// Words are added to line while line plus the next word still fits, and a word always
    			// goes onto an empty line. For "aa bb cc"
    			// where only "aa bb" fits, this yields "aa bb" and then "cc".
    			if( line.length()==0 || font.stringWidth( line+text.substring(0,idx))<=maxWidth ) {
	        		line += text.substring(0,idx+1);
    				text = text.substring(idx+1);
    				if( (idx=text.indexOf(" "))==-1 ) {
    					if( font.stringWidth( line+text )<=maxWidth ) v.addElement( line+text );
    					else {
    						v.addElement( line.trim() );
    						v.addElement( text );
    					}
    					lines = new String[ v.size() ];
    					v.copyInto( lines );
    					
    					// maxWidth is measured only here, and draw uses it for the focus outline.
    					this.maxWidth=0;
    					int w;
    					for( int i=0; i<lines.length; i++ ) if( (w=font.stringWidth(lines[i]))>this.maxWidth ) this.maxWidth=w;
    					
			    		return;
			    	}
			    } else { 
    				v.addElement( line.trim() );
    				line="";
    			}
    		}
    	}
    }

    public void toggle()
    {
        checked = !checked;
        // The command goes through the parent screen, carrying this widget's id.
        if (parent != null)
            parent.handleCommand(id, 0);
    }

    public final void check()
    {
        checked = true;
    }

    public final void uncheck()
    {
        checked = false;
    }

    public final void tick(long t)
    {
    }
    
    public final void relayout() {
    	lines = null;
    	if( wrapWidth!=-1 ) wrapText( wrapWidth );
    }
}
