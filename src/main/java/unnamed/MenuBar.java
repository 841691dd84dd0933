/*
 * Draws one localized string, looked up by id through LanguageManager on each use, with a
 * one-pixel shadow below it, either at its own screen position or centred in a given area.
 * setMaxWidth breaks the string into lines and remembers the width so refresh can redo the split
 * after the text changes, while width always tracks the unwrapped string. Focus calls and keys
 * have no effect on it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line localized label that can be split into centered lines by setMaxWidth; the width is
 * recomputed from the current string.
 */
public class MenuBar extends Widget
{
  private int stringId;
  private Font font;
  private int shadowColor;
  /**
   * null means the string is drawn as one line; otherwise these are the wrapped lines from
   * setMaxWidth.
   */
  private String[] lines = null;
  /**
   * Last width passed to setMaxWidth, or -1 if it was never called; refresh rewraps only when it
   * is not -1.
   */
  private int wrapWidth = -1;
  
  public MenuBar(Screen parent, int stringId, Font font,
    int leftInset, int verticalInset)
  {
    super(parent, -1);
    this.stringId = stringId;
    this.font = font;
    offsetX = leftInset;
    offsetY = verticalInset;
    
    width = font.stringWidth(LanguageManager.getString(this.stringId));
  }
  
  /**
   * Recomputes width from the current string for stringId; lines are left as they are.
   */
  public final void release()
  {
    width = font.stringWidth(LanguageManager.getString(this.stringId));
  }

  public final void gainFocus()
  {
    // do nothing
  }

  public final void loseFocus()
  {
    // do nothing
  }

  public final boolean handleKey(int key)
  {
    switch (key)
    {
      default:
        return false;
    }
  }

  /**
   * Both arguments are ignored: the call sets the shadow colour and sets marginTop to 0, which the
   * first draw method uses as the text colour.
   */
  public final void addItem(int textDefault, int textSelected)
  {
    shadowColor = 9353926;
    marginTop = 0;
  }
  
  /**
   * x and y are ignored: one line is drawn at screenX, screenY, while wrapped lines are centred on
   * x 120; each shadow is drawn one pixel lower first so the text covers it.
   */
  public void draw(Graphics g, int x, int y)
  {
    g.setFont(font);
    
    if (lines == null)
    {
      // Shadow
      g.setColor(shadowColor);
      g.drawString(LanguageManager.getString(this.stringId), 
        screenX, screenY+1, 0);
      
      // Text
      g.setColor(marginTop);
      g.drawString(LanguageManager.getString(this.stringId), 
        screenX, screenY, 0);
    }
    else
    {
      for (int i=0 ; i<lines.length ; i++)
      {
        g.setColor(shadowColor);
        g.drawString(lines[i], 120, 
          screenY + i*font.getHeight()+1, Graphics.HCENTER | Graphics.TOP);
        
        g.setColor(marginTop);
        g.drawString(lines[i], 120, 
          screenY + i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
    }
  }
  
  /**
   * Centres on the vertical middle when center is true, otherwise 64 pixels above the bottom; e.g.
   * height 320 and a font 20 high put a single line's top at 246.
   */
  public final void draw(Graphics g, int screenWidth, int screenHeight, boolean center)
  {
    g.setFont(font);
    
    int x = screenWidth/2;
    
    int y;
    if (center == true)
    {
      y = screenHeight/2;
    }
    else
    {
      y = screenHeight-64;
    }
    
    if (lines == null)
    {
      int drawY = y-font.getHeight()/2;
      
      // No white shadow is drawn when the height is 148.
      if (screenHeight != 148)
      {
        g.setColor(0xFFFFFF);
        g.drawString(LanguageManager.getString(this.stringId), 
          x, drawY+1, Graphics.HCENTER | Graphics.TOP);
      }
      
      g.setColor(0x1A6B86);
      g.drawString(LanguageManager.getString(this.stringId), 
        x, drawY, Graphics.HCENTER | Graphics.TOP);
    }
    else
    {
      int drawY = y-lines.length*font.getHeight()/2;
      for (int i=0 ; i<lines.length ; i++)
      {
        g.setColor(0xFFFFFF);
        g.drawString(lines[i], x, 
          drawY+i*font.getHeight()+1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x1A6B86);
        g.drawString(lines[i], x, 
          drawY+i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
    }
  }
  
  /**
   * Changes the string and width, but existing wrapped lines keep the old text until refresh.
   */
  public final void setIcon(int stringId)
  {
    this.stringId = stringId;
    width = font.stringWidth(LanguageManager.getString(this.stringId));
  }
  
  /**
   * Splits at spaces into lines that fit lineWidth. A text without spaces is split character by
   * character. Text that already fits leaves lines unchanged, so refresh clears them first.
   */
  public final void setMaxWidth(int lineWidth)
  {
    wrapWidth = lineWidth;
    
    String text = LanguageManager.getString(stringId);
    
    int w = font.stringWidth(text);
    if (w > lineWidth)
    {
      Vector tempLines = new Vector();
      // we have a message that needs word wrapping
      // Find the first break line
      String line = "";
      int pos = text.indexOf(" ");
      if (pos == -1)
      {
        splitLoop:
        while (true)
        {
          // Grows a prefix until it is too wide, stores it one character shorter and restarts on
          // the rest; e.g. "abcdefghij" with room for four equal characters gives "abcd", "efgh",
          // "ij".
          int c = 1;
          do
          {
            if (font.stringWidth(text.substring(0,c)) > lineWidth)
            {
              --c;
              tempLines.addElement(text.substring(0, c));
              text = text.substring(c);
              continue splitLoop;
            }
            ++c;
          } while (c < text.length());
          // The loop stops before testing the full remainder, so it is checked here; if too wide,
          // its last character goes on a line of its own.
          if (font.stringWidth(text) <= lineWidth)
          {
            tempLines.addElement(text);
          }
          else
          {
            --c;
            tempLines.addElement(text.substring(0, c));
            tempLines.addElement(text.substring(c));
          }
          
          lines = new String[tempLines.size()];
          tempLines.copyInto(lines);
          return;
        }
      }
      
      do 
      {
        // When the current line is full it is flushed and the same word is retried on an empty
        // line. A single word wider than lineWidth is placed on a line of its own.
        if (line.length() > 0 && font.stringWidth(line+text.substring(0, pos)) > lineWidth)
        {
          tempLines.addElement(line.trim());
          line = "";
          continue;
        }
        // The word is kept with its trailing space; trim removes it when the line is stored.
        line += text.substring(0, pos+1);
        text = text.substring(pos+1);
        pos = text.indexOf(" ");
      } while (pos != -1);
      // The last word has no following space and is placed after the loop; e.g. "one two three"
      // with room for seven characters gives "one two" and "three".
      if (font.stringWidth(line+text) <= lineWidth)
      {
        tempLines.addElement(line+text);
      }
      else
      {
        tempLines.addElement(line.trim());
        tempLines.addElement(text);
      }
      lines = new String[tempLines.size()];
      tempLines.copyInto(lines);
    }
  }
  
  public final void tick(long realDelta)
  {
  
  }
  
  /**
   * Clears lines and rewraps at the remembered width, so a changed string is split again.
   */
  public final void refresh()
  {
    lines = null;
    if (wrapWidth != -1)
    {
      setMaxWidth(wrapWidth);
    }
  }
}
