/*
 * Draws a one-line text entry field with an optional grey hint, password-style masking and a
 * blinking caret, reading the text, cursor and timers it inherits from TextItem. paint copies
 * cursorPos into selStart, sizes the field and draws the background, then the mode indicator or a
 * suggestion, then the text via drawText, then candidates and the caret. drawText returns the
 * caret offset through the textWidth field, and paint uses it to place the caret line.
 * Right-to-left languages take a second paint branch that anchors text at the right edge and
 * measures the caret from there. drawPreview repaints at a fixed preview position by swapping the
 * position fields around a paint call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class InputField extends TextItem
{
    /**
     * Caret offset in pixels from the text's starting edge. paint resets it to 0 and drawText sets
     * it; it stays 0 when drawText returns early or matches no cursor case.
     */
    private int textWidth;
    /**
     * Bottom y of the first text line, set on each paint; the caret runs from one pixel above it
     * up by one font height.
     */
    private int textBottom;
    private String hint;
    /**
     * Only drawPreview changes this. When true, the hint is centred horizontally at x 120, or at
     * 105 while previewing; when false, it is drawn from drawX.
     */
    private boolean leftAligned;
    private boolean previewing;
    private boolean suggestionEnabled;

    public InputField(BaseWindow container, int id, int textId, int inputLength, Font font,
            boolean numericOnly)
    {
        super(container, id, textId, inputLength, font, numericOnly);
        textWidth = 0;
        textBottom = 0;
        hint = null;
        leftAligned = true;
        previewing = false;
        suggestionEnabled = false;
        // The field starts one font line tall; paint recomputes height from the line count and
        // minHeight.
        ready = true;
        height = font.getHeight();
        cursorLine = 0;
    }
    
    /**
     * The argument sets whether masking is on, since focused is what drawText treats as masked.
     */
    public final void setMasked(boolean masked)
    {
        focused = masked;
    }
    
    public final void setHint(String hint)
    {
        this.hint = hint;
    }
    
    /**
     * The argument sets whether suggestions are enabled.
     */
    public final void setSuggestionEnabled(boolean enabled)
    {
        suggestionEnabled = enabled;
    }
    
    /**
     * The parameter hides the field of the same name: when true, text is anchored by its right
     * edge, and when false, by its left edge at drawX. The hint branch reads the field instead. An
     * empty text with empty pending input shows the hint and returns before any caret width is
     * measured.
     */
    private void drawText(Graphics graphics, boolean leftAligned)
    {
        graphics.setClip(drawX, drawY, width, height);
        String str = "";
        if (text.length() == 0 && pendingText.length() == 0 && hint != null)
        {
            graphics.setColor(0xbbbbbb);
            graphics.drawString(hint, this.leftAligned ? (previewing ? 105 : 120) : 
                drawX, drawY, this.leftAligned ? (Graphics.TOP | Graphics.HCENTER) : 0);
            return;
        }
        
        // Masked path: each committed character becomes an asterisk, while pendingText, the input
        // still being composed, stays readable.
        if (focused)
        {
            if (selStart == -1)
            {
                for (int i = 0; i < text.length(); i++)
                {
                    str = str.concat("*");
                }
                if (pendingText != null)
                {
                    str = str + pendingText;
                }
                textWidth = font.stringWidth(str);
            }
            else
            {
                // With a cursor position, asterisks before the cursor and the pending text are
                // measured so the caret lands after them. The remaining asterisks are appended
                // after measuring, so they do not move the caret.
                for (int i = 0; i < selStart; i++)
                {
                    str = str.concat("*");
                }
                if (pendingText != null)
                {
                    str = str + pendingText;
                    textWidth = font.stringWidth(str);
                }
                for (int i = selStart; i < text.length(); i++)
                {
                    str = str.concat("*");
                }
            }
            graphics.drawString(str, drawX, drawY, 0);
        }
        else
        {
            if (selStart == -1)
            {
                // Text wider than the field: with the parameter false, x = drawX - i + width puts
                // the text's end at the right edge. The first two terms of textWidth cancel, so
                // the caret sits at the field edge; for example, width 100 and text 150 give
                // textWidth 100.
                int i = font.stringWidth(lines[0]);
                if (i > width)
                {
                    if (leftAligned)
                    {
                        graphics.drawString(lines[0], drawX + i, drawY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        graphics.drawString(lines[0], (drawX - i + width), drawY, 0);
                    }
                    textWidth = (font.stringWidth(lines[0]) - i) + width;
                } else
                {
                    if (leftAligned)
                    {
                        graphics.drawString(lines[0], drawX + width, drawY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        graphics.drawString(lines[0], drawX, drawY, 0);
                    }
                    textWidth = font.stringWidth(lines[0]);
                    // Only this no-selection case and the overflowing-prefix case set cursorCol;
                    // the other cases leave it unchanged.
                    cursorCol = lines[0].length();
                }
            }
            else if (selStart == 0)
            {
                if (leftAligned)
                {
                    graphics.drawString(lines[0], drawX + width, drawY, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    graphics.drawString(lines[0], drawX, drawY, 0);
                }

                if (!pendingText.equals(""))
                {
                    textWidth = font.stringWidth(pendingText);
                }
                else
                {
                    textWidth = 0;
                }
            }
            else
            {
                // i is the whole line's width, and j is the width of the part before the cursor.
                int i = font.stringWidth(lines[0]);
                int j = font.stringWidth(lines[0].substring(0, selStart));
                if (i > width)
                {
                    // The prefix itself overflows, so the text shifts until the cursor point meets
                    // the right edge, for example x = drawX + width - j. With width 100, j 150 and
                    // 20 px of pending text, textWidth = 100 - 150 + 170 = 120.
                    if (j > width)
                    {
                        if (leftAligned)
                        {
                            graphics.drawString(lines[0], drawX + j, drawY, Graphics.TOP | Graphics.RIGHT);
                        }
                        else
                        {
                            graphics.drawString(lines[0], (drawX + width) - j, drawY, 0);
                        }
                        textWidth = (width - j) + 
                            font.stringWidth((lines[0].substring(0, selStart) + pendingText));
                        cursorCol = (lines[0].substring(0, selStart)).length();
                    }
                    else
                    {
                        if (leftAligned)
                        {
                            graphics.drawString(lines[0], drawX + width, drawY, Graphics.TOP | Graphics.RIGHT);
                        }
                        else
                        {
                            graphics.drawString(lines[0], drawX, drawY, 0);
                        }
                        textWidth = font.stringWidth(lines[0].substring(0, selStart) + pendingText);
                    }
                }
                else if (selStart > 0 && 0 + lines[0].length() >= selStart)
                {
                    int k = selStart;
                    if (leftAligned)
                    {
                        graphics.drawString(lines[0], drawX + width, drawY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        graphics.drawString(lines[0], drawX, drawY, 0);
                    }
                    textWidth = font.stringWidth(lines[0].substring(0, k) + pendingText);
                } else
                {
                    // A selStart past the end of lines[0] draws the text but leaves textWidth at
                    // 0, so the caret stays at the starting edge.
                    if (leftAligned)
                    {
                        graphics.drawString(lines[0], drawX + width, drawY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        graphics.drawString(lines[0], drawX, drawY, 0);
                    }
                }
            }
        }
    }
    
    /**
     * The x and y arguments are ignored; drawing uses drawX and drawY, which is why drawPreview
     * sets those fields before calling it. The first branch serves left-to-right languages and
     * every numeric field.
     */
    public final void paint(Graphics graphics, int x, int y)
    {
        if (!LanguageResources.isRightToLeft() || numeric)
        {
            // selStart mirrors cursorPos on each paint, so drawText's cursor cases always follow
            // the current cursor.
            selStart = cursorPos;
            height = lines.length * font.getHeight();
            if (height < minHeight)
            {
                height = minHeight;
            }
            drawBackground(graphics, drawX, drawY);
            graphics.setFont(font);
            graphics.setColor(0x000000);
            // The mode indicator, shown while modeTimer runs, takes precedence: a suggestion is
            // drawn only when no indicator is.
            if (dirty && modeTimer > 0 && (LanguageResources.hasSeparateKeymap() || numeric))
            {
                drawModeIndicator(graphics, drawX, drawY);
            }
            else if (suggestionEnabled && dirty && !pendingText.equals(""))
            {
                drawSuggestion(graphics, drawX, drawY);
            }
            textBottom = drawY + font.getHeight();
            textWidth = 0;
            // With no text and no hint, drawText is skipped and textWidth stays 0, so the caret is
            // drawn at drawX.
            if (lines[0].length() > 0 || hint != null)
            {
                drawText(graphics, false);
            }
            graphics.setColor(0x000000);
            // drawText clipped to the field, so the clip widens to the full 240x320 area before
            // candidates and the caret, which may extend outside the field.
            graphics.setClip(0, 0, 240, 320);
            if (multiTapTimer > 0)
            {
                drawCandidates(graphics, 0, drawY);
            }
            // The caret is drawn only while the field is flagged dirty and blinkTimer is positive,
            // so the blink comes from the timer reaching 0.
            if (blinkTimer > 0 && dirty)
            {
                graphics.drawLine(drawX + textWidth, textBottom - 1, drawX + textWidth, 
                        (textBottom - 1 - font.getHeight()));
            }
            return;
        }
        // Right-to-left branch: the same steps, but with no suggestion, text anchored to the right
        // and the caret measured leftward from drawX + width.
        selStart = cursorPos;
        height = lines.length * font.getHeight();
        if (height < minHeight)
        {
            height = minHeight;
        }
        drawBackground(graphics, drawX, drawY);
        graphics.setFont(font);
        graphics.setColor(0x000000);
        if (dirty && modeTimer > 0 && (LanguageResources.hasSeparateKeymap() || numeric))
        {
            drawModeIndicator(graphics, drawX, drawY);
        } 
        textBottom = drawY + font.getHeight();
        textWidth = 0;
        if (lines[0].length() > 0 || hint != null)
        {
            drawText(graphics, true);
        }
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, 240, 320);
        if (multiTapTimer > 0)
        {
            drawCandidates(graphics, 0, drawY);
        }
        if (blinkTimer > 0 && dirty)
        {
            graphics.drawLine(((drawX + width) - textWidth), textBottom - 1, (drawX + 
                    width) - textWidth, (textBottom - 1 - font.getHeight()));
        }
    }
    
    /**
     * Paints with a fixed 184-pixel width at x 13 and the given y, then restores the saved
     * position and width. It resets leftAligned to true and previewing to false rather than to
     * their earlier values.
     */
    public final void drawPreview(Graphics graphics, int x, int y, boolean leftAligned)
    {
        this.leftAligned = leftAligned;
        int origDrawX = drawX;
        int origDrawY = drawY;
        int origWidth = width;
        previewing = true;
        width = 184;
        drawX = 13;
        drawY = y;
        paint(graphics, 13, y);
        drawX = origDrawX;
        drawY = origDrawY;
        width = origWidth;
        this.leftAligned = true;
        previewing = false;
    }
    
    /**
     * No wrapping is done: the whole string goes into lines[0] and the width and font arguments
     * are unused, so drawText only ever reads the first line.
     */
    public final String[] wrapText(String s, int i, Font font)
    {
        lines[0] = s;
        return lines;
    }
    
    /**
     * Reports true exactly when a hint has been set.
     */
    public final boolean initCandidates()
    {
        if (hint != null)
        {
            return true;
        }
        return false;
    }
}
