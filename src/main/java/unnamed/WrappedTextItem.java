package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements a wrapped text item with a button. <br>
 * This class provides a WrappedTextItem which should be used by any view<br>
 * which need to display one text.<br>
 * This class will automatically split the text in the given translation.<br>
 */
public abstract class WrappedTextItem extends Widget {
    /** The font used for the text. */
    protected Font font;
    /** The index of text i.e. the translation string to display. */
    protected int textId;
    /** Stores the lines produced by method wrapText. */
    protected String[] lines = null;
    /** True if the MSK can be enabled. */
    private boolean mskEnabled;
    /** action to call when pressing fire or back */
    protected ActionListener selectAction;

    /**
     * Constructs the WrappedTextItem.
     *
     * @param owner the parent screen
     * @param id the id of this item
     * @param textId the index of the string in the translation
     * @param x the x position on the screen
     * @param y the y position on the parent
     * @param height the height of the display
     * @param font the font used for the text
     * @param mskEnabled true if the MSK can be enabled
     */
    public WrappedTextItem(Screen owner, int id, int textId, int x, int y, int height, Font font, boolean mskEnabled) {
        // Width is fixed at 240 and x is not used. Text wraps to 230 pixels, leaving about 5 on
        // each side once centred.
        super(null, id);

        this.offsetX = 0;
        this.offsetY = y;
        this.width = 240;
        this.height = height;
        this.font = font;
        this.textId = textId;
        this.mskEnabled = mskEnabled;
        selectAction = null;
        // With a negative textId, lines stays null, and draw needs it.
        if (textId >= 0) {
            this.lines = wrapText(LanguageManager.getString(textId), width - 10, this.font);
        }
    }

     /**
      * In this variant MSK stays off, and handleKey passes -5 and -7 to the action.
      */
     public WrappedTextItem(Screen owner, int id, int textId, int x, int y, int height, Font font, ActionListener action) {
        super(null, id);

        this.offsetX = 0;
        this.offsetY = y;
        this.width = 240;
        this.height = height;
        this.font = font;
        this.textId = textId;
        this.mskEnabled = false;
        selectAction = action;
        if (textId >= 0) {
            this.lines = wrapText(LanguageManager.getString(textId), width - 10, this.font);
        }
    }

    public final void gainFocus() {
    }
    
    public final void loseFocus() { }

    public final boolean hasAction() {
        if (selectAction != null) return true;
        return false;
    }


    public boolean handleKey(int key) {
        // An action takes precedence, so with one set MSK handling never runs. -5 passes true, -7
        // passes false, and other keys are not consumed.
        if (selectAction != null) {
            if (key == -5) {
                selectAction.actionPerformed(true);
                return true;
            } else if (key == -7) {
                selectAction.actionPerformed(false);
                return true;
            } else {
                return false;
            }
        }
        // MSK enabled.
	    if (mskEnabled) {
		    switch (key) {
			    case -5:
                    System.out.println("MSK selected");
				    return true;
			    default:
				    return false;
		    }
	    }

	    return false;
    }

    protected void drawFrame(Graphics g, int x, int y) {
        g.setColor(0xffffff);
       	g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect( x, y, width, height);
    }

    /**
     * Draws the wrapped text.
     *
     * @param g the Graphics
     * @param offsetY the current offset to apply as Y
     * @param scrollHeight height of the scrollbar
     */
    public void draw(Graphics g, int offsetY, int scrollHeight ) {
		place(offsetY, scrollHeight);
        drawFrame(g, screenX, screenY);

        g.setFont(font);
        g.setColor(0);
        // Vertical centring: a height of 60 with two 20-pixel lines starts at 10.
        int currentY = (height - (lines.length * font.getHeight())) / 2;
        if (lines.length == 1) {
            // A single line holds the whole translation, so measuring the full string centres it
            // the same way.
            int shiftX = (width - font.stringWidth(LanguageManager.getString(textId))) / 2;
            g.drawString(lines[0], screenX + shiftX, screenY + currentY, 0);
            return;
        }

        // loop on lines and display them
        for (int i = 0; i < lines.length; i++) {
            int shiftX = (width - font.stringWidth(lines[i])) / 2;
            g.drawString(lines[i], screenX + shiftX, screenY + currentY, 0);
            currentY += font.getHeight();
        }
    }

    /**
     * Updates this item.
     *
     * @param ticks the time passed since last update
     */
    public final void tick(long ticks) {
        ;
    }

    /**
     * This method find the best index to wrap the text.
     * Parse the string until the string with the requested width is found.
     * @param text the text to load
     * @param width the width of the text
     * @return the index for tab
     */
    private int findWrapIndex(String text, int width) {
        // Returns -1 when the text is narrower than width. Otherwise it returns the length of the
        // longest prefix narrower than width, at least one character, e.g. 22 for 10-pixel
        // characters and width 230.
        int index = 0;

        // Optimization - no wrap if the string is narrower than the width.
        if (font.stringWidth(text) < width) {
            return -1;
        }
        while (font.stringWidth(text.substring(0, index++)) < width) {
            ;
        }

        return Math.max(index - 2, 1);
    }

        /**
     * This method breaks the text(String) if its length exceeds the width.
     * It keeps full words, and uses space ' ' as separator.
     * @param text the text to load
     * @param width the width of the text
     * @param f the Font used
     * @return an Array of strings with the various lines
     */
    public final String[] wrapText(String text, int width, Font f) {
        String textToWrap = text;
        int startOffset = 0;
        int currentSpace = 0;
        boolean finished = false;
        Vector lineList = new Vector();

        // Empty text yields one empty line, so lines[0] always exists.
        if (text.length() == 0) {
            lineList.addElement(text);
        } else {
            while (!finished) {
                // find the next space
                currentSpace = textToWrap.indexOf(' ', startOffset);
                // A space at index 0 counts as no space.
                if (currentSpace > 0) {
                    String temp = textToWrap.substring(0, currentSpace);
                    // if current string is shorter than the allowed width skip
                    if (f.stringWidth(temp) > width) {
                        // No space has fit yet, so the first word alone is too wide and is cut at
                        // the pixel width.
                        if (startOffset == 0) {               // no space found
                            // yet, so optimise
                            startOffset = findWrapIndex(textToWrap, width);
                        }

                        // Otherwise the line is cut after the last space that fit. The space stays
                        // at the end of this line.
                        lineList.addElement(textToWrap.substring(0, startOffset));
                        textToWrap = textToWrap.substring(startOffset);
                        startOffset = 0;    // mark no optimisation
                    } else {
                        // Just skip to the next space
                        startOffset = currentSpace + 1;
                    }
                } else {  // deal with the last line

                    if (f.stringWidth(textToWrap) > width) {
                        // The last word overflows, so the line is cut after the previous space and
                        // the rest goes to the next pass.
                        if (startOffset > 0) {
                            lineList.addElement(textToWrap.substring(0, startOffset));
                            textToWrap = textToWrap.substring(startOffset);
                            startOffset = 0;    // mark no optimisation
                        } else {
                            // A single overlong word is cut into width-sized pieces. The remainder
                            // that fits is added on the next pass.
                            while (true) {
                                startOffset = findWrapIndex(textToWrap, width);
                                if (-1 == startOffset) {
                                    break;
                                }

                                lineList.addElement(textToWrap.substring(0, startOffset));
                                textToWrap = textToWrap.substring(startOffset);
                            }
                        }
                    } else {
                        lineList.addElement(textToWrap);
                        textToWrap = "";
                        startOffset = 0;
                    }
                }
                // The loop ends only once all text has been moved into lines.
                if (textToWrap.length() == 0) {
                    finished = true;
                }
            }
        }

        String[] wrapped = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            wrapped[i] = (String) lineList.elementAt(i);
        }
        lineList.removeAllElements();
        return wrapped;
    }

}
