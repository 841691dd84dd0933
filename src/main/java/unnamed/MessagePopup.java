/*
 * Shows a modal message over a dimmed 240x320 screen, with its text wrapped to the popup width
 * minus 10 and centred. The text comes either from a plain id or from a template whose first
 * placeholder is replaced by a literal or by a localized string, and refreshText repeats that
 * build later. draw sets the soft keys, calls drawFrame for the shade and frame, and then draws
 * the lines, or string 113 alone after markDismissed. handleKey passes -5 and -7 to the select
 * action when there is one; otherwise -5 closes the popup by restoring the panel and dispatching
 * id.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.sonyericsson.twitter.SkinPainter;
import com.sonyericsson.twitter.Twitter2;
import com.sonyericsson.twitter.TwitterCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Popup message drawn as an overlay above the current screen.
 */
public class MessagePopup extends WrappedTextItem
{
	/**
	 * Corners of the full-screen shade quad. drawFrame rewrites all four corners from its origin
	 * before each fill.
	 */
	private int[] polyX = {0, 240, 240, 0};
	private int[] polyY = {0, 0, 320, 320};
	/**
	 * Id of the template string that holds the placeholder. -1 means the popup was not built from
	 * a template, and refreshText tests it with >= 0.
	 */
	private int textId2 = -1;
	private String replacementText = null;
	private String placeholderText = null;
	/**
	 * Id of the localized string that fills the placeholder. It stays -1 when a literal
	 * replacement is used or there is no template.
	 */
	private int replacementId = -1;
	/**
	 * Set by markDismissed. Once true, draw shows only string 113 and clears all three soft keys
	 * instead of showing the message lines.
	 */
	private boolean dismissed2 = false;
	
	public MessagePopup(int textId, int y, int width, int height, Font font, boolean needsResolution)
	{
		super(null, textId, y, 0, width, height, font, needsResolution);
	}

	/**
	 * Reads the template id textId2 from the y argument and replaces the first occurrence of
	 * placeholder with replacement. For example, template "Sent to %s" with "%s" and "ann" gives
	 * "Sent to ann". If the placeholder is absent, the template is used unchanged.
	 */
	public MessagePopup(int textId, String replacement, String placeholder, int y, int width, int height, Font font, boolean needsResolution)
	{
		super(null, 0, -1, 0, 70, 140, font, true);
		
		replacementText = replacement;
		placeholderText = placeholder;
		textId2 = y;
	
		String text = LanguageManager.getString(textId2);
		int pos = text.indexOf(placeholderText);
		
		if (pos >= 0)
			text = text.substring(0, pos) + replacementText + text.substring(pos + placeholderText.length());

		lines = wrapText(text, this.width - 10, this.font);
	}
	
	/**
	 * Performs the same substitution, but looks up the inserted text by replacementId, so
	 * refreshText can resolve both strings again later.
	 */
	public MessagePopup(int textId, int replacementId, String placeholder, int y, int width, int height, Font font, boolean needsResolution)
	{
		super(null, 0, -1, 0, 70, 140, font, true);
		
		placeholderText = placeholder;
		textId2 = y;
		this.replacementId = replacementId;
		
		String text = LanguageManager.getString(textId2);
		int pos = text.indexOf(placeholderText);
		
		if (pos >= 0)
			text = text.substring(0, pos) + LanguageManager.getString(this.replacementId) + text.substring(pos + placeholderText.length());

		lines = wrapText(text, this.width - 10, this.font);
	}
	
	public MessagePopup(int textId, int y, int width, int height, Font font, ActionListener selectAction)
	{
		super(null, 0, y, 0, 50, 100, font, selectAction);
	}
	
	public final void markDismissed()
	{
		dismissed2 = true;
	}
	
	public void draw(Graphics g, int scrollY, int offsetX2)
	{
		// Soft keys are reassigned only while the popup has no parent or its parent is active. The
		// frame and text are drawn in either case.
		if (parent == null || parent.active)
		{
			// With a select action, the popup offers items 34 and 35 until it is dismissed.
			// Without one, it shows item 15 in the middle slot.
			if(selectAction != null)
			{
				if (dismissed2)
				{
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(0, -1);
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(1, -1);
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(2, -1);
				}				
				else
				{
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(0, -1);
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(1, 34);
					((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(2, 35);
				}
			}
			else
			{
				((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(0, -1);
				((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(1, 15);
				((TwitterCanvas)GameLoopCanvas.getInstance()).setSoftKeyItem(2, -1);
			}
		}

		drawFrame(g, 0, 0);

		g.setColor(0x00000000);
		g.setFont(font);
		
		if(dismissed2)
		{
			String txt = LanguageManager.getString(113);

			int posX = (width - font.stringWidth(txt)) / 2;
			// Centres on the 320-pixel screen height, the same height drawFrame uses to centre the
			// frame.
			int posY = (320 - font.getHeight()) / 2;
			
			g.drawString(txt, offsetX + posX, posY, 0);
			return;
		}

		int startY = 0;
		// Centres the block of lines vertically. For a 16-pixel font and 3 lines, startY = (320 -
		// 48) / 2 = 136, so the lines start at 136, 152 and 168.
		startY = (320 - (font.getHeight() * lines.length)) / 2;	
		
		if(lines.length == 1)
		{
		    int posX = (width - font.stringWidth(lines[0])) / 2;
		    g.drawString(lines[0], offsetX + posX, startY, 0);
		    return;
		}
		
		for (int i = 0; i < lines.length; i++, startY += font.getHeight())
		{
			int posX = (width - font.stringWidth(lines[i])) / 2;

			g.drawString(lines[i], offsetX + posX, startY, 0);
		}
	}
	
	protected void drawFrame(Graphics graphics, int originX, int originY)
	{
		polyX[0] = polyX[3] = originX;
		polyX[1] = polyX[2] = originX + 240;
		polyY[0] = polyY[1] = originY;
		polyY[2] = polyY[3] = originY + 320;
		
		// Widens the clip to the whole 240x320 screen so the shade covers it whatever clip the
		// caller set.
		graphics.setClip(0, 0, 240, 320);
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// Translucent shade over the whole screen
		dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xC0000000);
		
                // Places the frame at y = (320 - height) / 2. For height 140 that gives y = 90.
                SkinPainter.drawFrame(originX, (320 - height)/2, width, height, 4, graphics);

                Twitter2.drawRoundBorder(graphics, originX, (320 -height)/2, width, height, false);
	}
	
	public boolean handleKey(int keyCode)
	{
		System.out.println("TwitterPopup.handleKeyDown needs work");	
		
		// -5 reports true and -7 reports false to the listener. The method still returns false in
		// both cases, so the caller goes on handling the key.
		if(selectAction != null)
		{
			if(keyCode == -5)
			{
				selectAction.actionPerformed(true);
			}
			else if(keyCode == -7)
			{
				selectAction.actionPerformed(false);
			}
		}
		else
		{
			// Without a select action only -5 is handled. The underlying panel is restored first,
			// so the command for id runs with that panel current.
			if(keyCode == -5)
			{
				((TwitterCanvas)GameLoopCanvas.getInstance()).restoreCurrentPanel();
				((TwitterCanvas)GameLoopCanvas.getInstance()).handleCommand(id);
				return true;
			}
		}
		
		return false;
	}
	
	public final void refreshText()
	{
	    // Rebuilds the lines in priority order: a plain text id first, then a literal replacement,
	    // then a localized replacement. If none applies, the current lines are kept.
	    if(textId >= 0)
	    {
		lines = wrapText(LanguageManager.getString(textId), width - 10, font);
		return;
	    }
	    else if(replacementText != null && textId2 >= 0)
	    {
			String text = LanguageManager.getString(textId2);
			int pos = text.indexOf(placeholderText);
	
			if (pos >= 0)
				text = text.substring(0, pos) + replacementText + text.substring(pos + placeholderText.length());
	
			lines = wrapText(text, width - 10, font);	       
		    return;
	    }
	    else if(textId2 >= 0 && replacementId >= 0)
	    {
			String text = LanguageManager.getString(textId2);
			int pos = text.indexOf(placeholderText);
	
			if (pos >= 0)
				text = text.substring(0, pos) + LanguageManager.getString(replacementId) + text.substring(pos + placeholderText.length());
	
			lines = wrapText(text, width - 10, font);
			return;
	    }
	}
}
