/*
 * Implements a multi-tap text field: digit keys cycle through the characters a LanguageManager
 * keymap gives each key, holding the current choice in pendingText until it is committed into text
 * at cursorPos, for example by a timeout, a different key, focus loss or getText. Text is
 * rewrapped into lines whose concatenation equals the wrapped string, so draw and the line-move
 * helpers convert between a character index and a line and column by summing line lengths. tick
 * counts down three millisecond timers: cursor blink, the 750 ms tap window and how long the
 * input-mode indicator shows. cursorPos -1 means the end of the text, and updateMode picks the
 * input mode from the text before the cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Item2 extends Widget {

	protected String text = "";//the text displayed by this item

	protected Font font;//the current font to render the text in

	/**
	 * Window of wrapped lines that draw shows, firstLine inclusive and lastLine exclusive;
	 * visibleLines is how many rows fit in the height.
	 */
	protected int firstLine = 0;
	protected int lastLine = 0;
	protected int visibleLines = 0;

	/**
	 * Index into the pressed key's keymap string of the character currently held in pendingText.
	 */
	private int charIndex = 0;

        /**
         * Wrapped form of the text; never empty, since wrapText returns one empty line for empty
         * input.
         */
        protected String[] lines;
	/**
	 * Character chosen by the current run of taps on one digit key; it is not yet part of text.
	 */
	protected String pendingText = "";
	/**
	 * Holds the character code '0' to '9' while a tap run is open, or the last navigation code;
	 * commitPending resets it to 0, so the next press of the same digit starts a new character.
	 */
	protected int lastKey = 0;

        /**
         * Millisecond countdowns advanced by tick: the cursor shows while blinkTimer is above 0,
         * multiTapTimer is the tap window and modeTimer the indicator display time.
         */
        protected int blinkTimer, multiTapTimer, modeTimer;

	/**
	 * Recomputed by draw on every paint and read by the line-move helpers to keep the pixel column
	 * when changing line.
	 */
	protected int cursorLine,cursorCol;

	private int tapCount = 0;
	private boolean fixedHeight = true;
	/**
	 * 0 and 1 take characters from getKeymap(true, ...), 2 from getKeymap(false, ...); updateMode
	 * drops 0 to 2 once a character is committed away from a sentence start.
	 */
	protected int inputMode = 0;
	int selStart = -1;
	/**
	 * -1 places the cursor after the last character; otherwise it is the index in text that new
	 * characters are inserted before. draw copies it into selStart.
	 */
	int cursorPos = -1;
	/**
	 * Shared by all instances: one list per digit key, listed under the choices row by
	 * drawCandidates.
	 */
	private static Vector[] keyCandidates = null;

	protected boolean numeric=false;
	/**
	 * Cleared by lock; in this class it only stops updateMode from choosing mode 0.
	 */
	private boolean editable = true;
	protected boolean masked = false;

	/**
	 * Limit on committed text length; digit presses are refused once text reaches it.
	 */
	private int maxLength = 255;

	private int contentHeight = 0;

	/**
	 * Line count from the previous wrapText call, compared to detect growth by exactly one line.
	 */
	private int lineCount;

	public Item2(Screen container, int itemId, int marginX, int marginY, Font font, boolean numeric) {
		super(container, itemId);
		this.numeric=numeric;
		this.offsetX = marginX;
		this.offsetY = marginY;
		this.font = font;
		pressed = true;

		initCandidates();

                if (container != null)
                {
                    // Fills the container width minus the horizontal margin on both sides, or a
                    // 240-pixel screen without a container.
                    width = container.width - (2 * this.offsetX);
                }
                else
                {
                    width = 240 - (2 * this.offsetX);
                }

		// One font line tall until height is changed or draw raises it to minHeight.
		height = this.font.getHeight();
		lines = new String[1];
		contentHeight = lines.length * this.font.getHeight();
		lines[0] = "";
	}


	/**
	 * Allocates the shared per-key lists on first construction; later instances reuse them. The
	 * result is always true.
	 */
	private synchronized boolean initCandidates() {
		if (keyCandidates == null) {
			keyCandidates = new Vector[10];
			for (int i = 0;i<10;i++)
				keyCandidates[i] = new Vector();
			return true;
		}
		return true;
	}

	/**
	 * Truncates to maxLength, moves the cursor to the end and rewraps; pendingText is not cleared.
	 */
	public final void setText(String newText) {
		if (newText.length() > maxLength)
		{
			System.out.println("Text too big");
			text = newText.substring(0 , maxLength);
		}else
		{
			text = newText;
		}
		cursorPos = -1;
		lines = wrapText(text, width, font);
		contentHeight = lines.length * font.getHeight();
		// Set to the full line count so draw's scrolling clamps it and slides the window to show
		// the end of the text.
		lastLine = lines.length;
		updateMode();
	}

	/**
	 * Commits first, so a character still inside the tap window is included in the result and the
	 * tap run ends.
	 */
	public final String getText() {
		commitPending();

		return text;
	}

	public final boolean isEmpty() {
		if (text.length() == 0)
			return true;
		return false;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final boolean isFocused() {
		return inFocus;
	}

	public final boolean isPassword() {
		return masked;
	}

	public final boolean allowsAnyText() {
		return !numeric;
	}

	

	/**
	 * needLock is ignored; each call makes the field read-only and moves capitalised mode 0 to
	 * lower-case mode 2.
	 */
	public final void lock(boolean needLock) {
		this.editable = false;

		if (editable == false && inputMode == 0) {
			inputMode = 2;
			modeTimer = 750;
		}
		updateMode();
	}

	protected void drawBackground(Graphics g, int x, int y) {
		g.setColor(0x00FFFFFF);//white
		g.fillRect(x, y ,width , height);
		g.setColor(0x00000000);
	}

	public void drawCandidates(Graphics g, int x, int y) {
		if (lastKey < 48 || lastKey > 57)
			return;
		// One row for the key's characters plus one row per stored candidate.
		int numLines = 1
		+ keyCandidates[lastKey - 48].size();
		String choices = LanguageManager.getKeymap(inputMode!=2,numeric)[lastKey - 48];
		// Each character is drawn with a 3-pixel gap, so the row is its string width plus 3 per
		// character.
		int colWidth = font.stringWidth(choices) + 3 * choices.length();
		int candHeight = numLines * font.getHeight();
		int cx = x;
		// Shifts the popup left so its right edge stays inside a 240-pixel screen; the shift uses
		// only the choices row width, because candidate widths widen colWidth after this point.
		if (colWidth + x > 240) {
			cx = 240 - colWidth - 1;
		}
		for (int i = 0; i< keyCandidates[lastKey - 48].size(); i++) {
			if (font.stringWidth((String) keyCandidates[lastKey - 48].elementAt(i)) > colWidth)
				colWidth = font.stringWidth((String) keyCandidates[lastKey - 48].elementAt(i));
		}

		g.setFont(font);
		g.setColor(0x00FFFFFF);
		// Box extends 5 pixels left of cx and 3 above y to frame the text.
		g.fillRect(cx-1-4, y-1-2,colWidth+8 ,candHeight+2+4);
		g.setColor(0x00000000);
		g.drawRect(cx-1-4, y-1-2,colWidth+8 ,candHeight+2+4);

		int lx = cx;
		for (int c = 0 ; c < choices.length(); c++) {
			int charW = font.charWidth(choices.charAt(c));
			// Grey background marks the character that pendingText currently holds.
			if (c == charIndex) {
				g.setColor(0x00AAAAAA);
				//highlight the current choice
				g.fillRect(lx - 1, y, charW + 3, font.getHeight());
				g.setColor(0x00000000);
			}
			//draw choices at top
			g.drawChar(choices.charAt(c), lx,
					y, 0);
			lx += charW + 3;
		}
		int by = y + font.getHeight();
		for (int i = 0; i < keyCandidates[lastKey - 48].size(); i++) {
			if (i == -1) { //index selection
				g.setColor(0x00AAAAAA);
				//draw highlight
				g.fillRect(cx, by,colWidth,font.getHeight());
				g.setColor(0x00000000);
				g.drawString((String) keyCandidates[lastKey - 48].elementAt(i), cx, by, 0);
				g.setColor(0x00000000);
			}else {
				g.drawString((String) keyCandidates[lastKey - 48].elementAt(i), cx, by, 0);
			}
			by += font.getHeight();
		}
	}

	/**
	 * 24-pixel box centred on cx showing "Aa", "A" or "a" for modes 0, 1 and 2.
	 */
	public void drawModeIndicator(Graphics g, int cx, int y) {
		g.setColor(0x00FFFFFF);
		g.fillRect(cx - 12, y, 24, font.getHeight());
		g.setColor(0x00000000);
		g.drawRect(cx - 12, y, 24, font.getHeight());
		if (inputMode == 0)
			g.drawString("Aa", cx, y + 1, Graphics.HCENTER
					| Graphics.TOP);
		else if (inputMode == 1)
			g.drawString("A", cx, y + 1, Graphics.HCENTER
					| Graphics.TOP);
		else
			g.drawString("a", cx, y + 1, Graphics.HCENTER
					| Graphics.TOP);
	}

	/**
	 * 30-pixel box centred on cx with the characters left, pending character included.
	 */
	public void drawCounter(Graphics g, int cx, int y) {
		g.setColor(0x00FFFFFF);
		g.fillRect(cx - 15, y, 30, font.getHeight());
		g.setColor(0x00000000);
		g.drawRect(cx - 15, y, 30, font.getHeight());
		g.drawString(Integer.toString(getRemainingChars()), cx,		y + 1, Graphics.HCENTER| Graphics.TOP);
	}

	/**
	 * Integer division counts only whole rows: height 40 with a 13-pixel font gives 3.
	 */
	protected void recalcVisibleLines() {
		visibleLines = height / font.getHeight();
	}

	public void draw(Graphics g, int x, int y) {
                // Snapshot of the cursor for this paint; -1 means end of text, 0 start of text.
                selStart = cursorPos;

                if (fixedHeight == false) {
                        height = lines.length * font.getHeight();
                }

                // visibleLines is recalculated only when the height is raised to minHeight.
                if (height < minHeight) {
                        height = minHeight;
                        recalcVisibleLines();
                }

                int dy = screenY;
                int px = 0;

                int py = 0;
                if (selStart < 0) {
                        cursorLine = lines.length - 1;
                }else if (selStart != 0) {
                        int chr = selStart;
                        cursorLine = 0;
                        int pl = 0;
                        while (chr > lines[pl].length()) {
                                chr -= lines[pl].length();
                                pl++;
                                cursorLine++;
                        }
                } else {
                        cursorLine = 0;
                }

                // Content taller than the field, so firstLine and lastLine are moved to keep
                // cursorLine visible.
                if (height < contentHeight) {
                        //need scrolling
                        if (lastLine >= lines.length)
                                lastLine = lines.length;

                        // Cursor below the window: the window ends on the cursor line, so 5 lines,
                        // cursorLine 4 and visibleLines 3 give firstLine 2 and lastLine 5.
                        if (lastLine <= cursorLine) {
                                lastLine = cursorLine+1;
                                firstLine = lastLine - (visibleLines);
                        } else if (firstLine > cursorLine) {
                                //move up
                                firstLine = cursorLine;
                                // The window ends visibleLines after firstLine.
                                lastLine = firstLine + visibleLines;
                                if (lastLine > lines.length)
                                        lastLine = lines.length;
                        }else {
                                lastLine = firstLine+visibleLines;
                                if (lastLine > this.lines.length)
                                        lastLine = lines.length;
                        }

                } else {
                        firstLine = 0;
                        lastLine = lines.length;
                }

				// Final guarantee that the cursor line is inside the window, sliding the window
				// down one line at a time.
				while (cursorLine >= lastLine) {
					firstLine++;
					lastLine++;
				}
				
                g.setFont(font);
                drawBackground(g, screenX, dy);

                //draw the corrct mode indicator if required
                if (inFocus) {
                        // The mode indicator appears only while focused, for modeTimer after a
                        // mode change, and only for numeric fields or languages with a separate
                        // keymap.
                        if (modeTimer > 0 && (LanguageManager.hasSeparateKeymap() ||  numeric)) {
                                drawModeIndicator(g, screenX + (width / 2), dy);
                        }
                }

                // Right-to-left text is right-aligned to screenX + width, and the cursor's px is
                // measured leftwards from that edge.
                if (LanguageManager.isRightToLeft() && !numeric) {
                	dy=screenY;
                        g.setColor(0x00000000);
                        // Cursor at the end: it goes after the last line, py being the bottom of
                        // the last drawn row.
                        if (selStart == -1) {
                                for (int i = firstLine; i < lastLine; i++) {
                                        g.drawString(lines[i], screenX + width, dy, Graphics.TOP | Graphics.RIGHT);
                                        dy += font.getHeight();

                                }
                                px = font.stringWidth((lines[lines.length - 1])  );
                                cursorCol = lines[lines.length - 1].length();
                                py = dy;
                                cursorLine = lines.length-1;
                        } else if (selStart != 0) {
                                int count = 0;
                                // Characters in lines above the window, so count stays an absolute
                                // index into the text.
                                for (int j = 0; j < firstLine; j++) {
                                        count += lines[j].length();
                                }
                                for (int i = firstLine; i < lastLine; i++) {
                                        // Picks the line with count < selStart <= count + length;
                                        // px includes pendingText so the cursor follows the
                                        // character being tapped.
                                        if (count < selStart && count + lines[i].length() >= selStart) {
                                                int off = selStart - count;
                                                g.drawString(lines[i] ,  screenX + width, dy, Graphics.TOP | Graphics.RIGHT);
                                                py= dy + font.getHeight();
                                                px = font.stringWidth(lines[i].substring(0, off ) + pendingText  );
                                                cursorCol = lines[i].substring(0, off ).length();
                                                cursorLine = i;
                                        }else {
                                                g.drawString(lines[i] ,  screenX + width, dy, Graphics.TOP | Graphics.RIGHT);
                                        }
                                        count += lines[i].length();
                                        dy += font.getHeight();
                                }
                        } else {
                                //first line
                                for (int i = firstLine; i < lastLine; i++) {
                                        g.drawString(lines[i] ,  screenX + width, dy, Graphics.TOP | Graphics.RIGHT);
                                        dy += font.getHeight();
                                }
                                px = font.stringWidth(pendingText  );
                                // Cursor at the start: it sits on the top row, after any pending
                                // character.
                                py = screenY + font.getHeight();
                                cursorLine = 0;
                                cursorCol = 0;
                        }

                        if (multiTapTimer > 0) {
                                // Candidate popup is drawn from x 0 at the top of the field while
                                // a tap window is open.
                                drawCandidates(g, 0, screenY);
                        }

                        if (blinkTimer > 0) {
                                // Cursor is a vertical line one font height tall that ends just
                                // above py.
                                g.drawLine(screenX+ (width-px), py - 1, screenX+ (width-px) , py - 1  - font.getHeight());
                        }

                } else {

                        g.setColor(0x00000000);
                        // Same three cursor cases as the right-to-left branch, drawn left-aligned
                        // at screenX with px measured from the left edge.
                        if (selStart == -1) {
                                for (int i = firstLine; i < lastLine; i++) {
                                        g.drawString(lines[i], screenX, dy, 0);
                                        dy += font.getHeight();

                                }
                                px = font.stringWidth((lines[lines.length - 1])  );
                                cursorCol = lines[lines.length - 1].length();
                                py = dy;
                                cursorLine = lines.length-1;
                        } else if (selStart != 0) {
                                int count = 0;
                                for (int i = 0; i < firstLine; i++) {
                                        count += lines[i].length();
                                }
                                for (int i = firstLine; i < lastLine; i++) {
                                        if (count < selStart && count + lines[i].length() >= selStart) {
                                                int off = selStart - count;
                                                g.drawString(lines[i] ,  screenX, dy, 0);
                                                py= dy + font.getHeight();
                                                px = font.stringWidth(lines[i].substring(0, off ) + pendingText  );
                                                cursorCol = lines[i].substring(0, off ).length();
                                                cursorLine = i;
                                        }else {
                                                g.drawString(lines[i] ,  screenX, dy, 0);
                                        }
                                        count += lines[i].length();
                                        dy += font.getHeight();
                                }
                        } else {
                                        //first line
                                for (int i = firstLine; i < lastLine; i++) {
                                        g.drawString(lines[i] ,  screenX, dy, 0);
                                        dy += font.getHeight();
                                }
                                px = font.stringWidth(pendingText  );
                                py = screenY + font.getHeight();
                                cursorLine = 0;
                                cursorCol = 0;
                        }

                        if (multiTapTimer > 0) {
                                //draw them
                                drawCandidates(g, 0, screenY);
                        }
                        if (blinkTimer > 0) {
                                g.drawLine(screenX + px, py - 1, screenX + px, py - 1  - font.getHeight());
                        }
                }

	}

	private void moveCursorLeft() {
		if (cursorLine >= lines.length)
			cursorLine--;
		if (cursorLine > 0) {
			int pixCol = font.substringWidth(
					lines[cursorLine], 0,
					cursorCol);
			cursorLine--;
			cursorPos = charIndexAtWidth(pixCol,
					cursorLine);
			for (int i = 0; i < cursorLine; i++) {
				cursorPos += lines[i].length();
			}
		}
	}

	/**
	 * Moves the cursor to the next wrapped line at the nearest pixel column, rebuilding cursorPos
	 * from the lengths of preceding lines; on the last line nothing changes.
	 */
	private void moveCursorRight() {
		if (cursorLine < lines.length - 1) {
			if (cursorLine < 0)
				cursorLine = 0;
			int pixCol = font.substringWidth(
					lines[cursorLine], 0,
					cursorCol);
			cursorLine++;
			cursorPos = charIndexAtWidth(pixCol,
					cursorLine);
			for (int i = 0; i < cursorLine; i++) {
				cursorPos += lines[i].length();
			}
		}			
	}

	/**
	 * Returns the character index on line i whose prefix width is closest to pixCol, ties going to
	 * the later index: prefix widths 0, 6, 12, 18 with pixCol 10 return 2. If every prefix fits,
	 * the line length is returned.
	 */
	private int charIndexAtWidth(int pixCol, int i) {
		String line = lines[i];
		for (int c = 0; c < line.length(); c++) {
			int wd = font.substringWidth(line, 0,
					c);
			if (wd > pixCol) {
				if (c > 0) {
					int wd1 = font.substringWidth(line, 0,
							c - 1);
					int wd2 = font.substringWidth(line, 0,
							c);
					if (Math.abs(wd1 - pixCol) < Math
							.abs(wd2 - pixCol))
						return (c - 1);
					else
						return c;

				} else
					return c;

			}
		}
		return line.length();
	}

	/**
	 * Inserts the pending character at the cursor, or appends it when the cursor is at the end,
	 * and advances the cursor past it so the next character follows.
	 */
	private void commitPending() {
		if (pendingText.equals("") == false) {
			if (cursorPos == -1) {
				text += pendingText;
			} else {
				text = text.substring(0, cursorPos)
						+ pendingText
						+ text.substring(cursorPos);
				cursorPos += pendingText.length();
			}
			pendingText = "";
			updateMode();
		}
		lastKey = 0;
	}


	/**
	 * Mode 0 is chosen for an editable field at the start of text, after ". ", "? " or "! ", or
	 * when text is empty with the cursor at the end; otherwise mode 0 becomes 2. Modes 1 and 2 are
	 * otherwise left alone, and each change restarts the 750 ms indicator.
	 */
	private void updateMode() {
		if (cursorPos == 0 && editable) {
			inputMode = 0;
			modeTimer = 750;
			return;
		}else if (cursorPos == -1) {
			if (text.endsWith(". ")
					|| text.endsWith("? ")
					|| text.endsWith("! ")
					|| text.length() == 0) {
				if (editable == true) {
					inputMode = 0;
					modeTimer =750;
					return;
				}
			}
			if (inputMode == 0) {
				inputMode = 2;
				modeTimer = 750;
				return;
			}
		} else {
			String pt = text.substring(0, cursorPos);
			if (pt.endsWith(". ") || pt.endsWith("? ")
					|| pt.endsWith("! ")) {
				if (editable == true) {
					inputMode = 0;
					modeTimer = 750;
					return;
				}
			}
			if (inputMode == 0) {
				inputMode = 2;
				modeTimer = 750;
				return;
			}
		}
	}

	/**
	 * Returns -1 if the whole string fits; otherwise the largest count of leading characters that
	 * fits. With 6-pixel characters and maxWidth 25, counts 1 to 4 fit (24 pixels) and 5 does not
	 * (30), so 4 is returned.
	 */
	private int fitCharCount(String txt,  int maxWidth) {
		int count = 0;
		//dont waste time
		if (font.stringWidth(txt)<=maxWidth) return -1;
		while(font.stringWidth(txt.substring(0,++count))<=maxWidth) {}
		return --count;
	}

	public String[] wrapText(String text, int lineLength, Font font) {

		// start is the break point after the last word found to fit, including its space, so each
		// emitted line keeps its trailing space and the lines concatenate back to the input.
		int hit = 0, start = 0;
		boolean done = false;
		String rest = text;
		Vector lines = new Vector();
		if (text.length() != 0) {


			while (!done) {
				hit = rest.indexOf(' ', start);
				//if no more words, and length of rest=<width, we are done
				//or word too long but still fits on line do nothing
				if (hit > 0) {// space found

					// The text up to this space overflows: break at the last fitting word, or,
					// with no earlier break point, by character count.
					if (font.stringWidth(rest.substring(0,hit))>lineLength) {
						if (start==0) start = fitCharCount(rest,lineLength);
						lines.addElement(rest.substring(0,start));
						rest = rest.substring(start);
						start=0;
						continue;
					}else {
						// Word fits; extend the candidate line past this space and look for the
						// next one.
						start=hit+1;
						continue;
					}

				} else {
					//no more spaces,check if complete text is small enough
					if (font.stringWidth(rest)>lineLength) {
						// Last word overflows but an earlier break point exists, so break there
						// and test the remainder on the next pass.
						if (start>0) {
							//yes split for last word but can still fit
							lines.addElement(rest.substring(0,start));
							rest = rest.substring(start);
							start=0;
						}else {
							//not split for a connected word
							while (-1 != (start = fitCharCount(rest,lineLength))) {
								lines.addElement(rest.substring(0,start));
								rest = rest.substring(start);
							}
						}
					} else {
						//rest should fit onto new line
						lines.addElement(rest);
						rest = "";
						start = 0;
					}
					//done rendering all
					if (rest.length() == 0)
						done = true;
				}
			}
		} else {
			// Empty text still yields one empty line, so callers can index lines[lines.length -
			// 1].
			lines.addElement(text);
		}
		String[] output = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
			output[i] = (String) lines.elementAt(i);
		lines.removeAllElements();
		// Height and line count are taken from this result, regardless of the font argument.
		contentHeight = output.length * this.font.getHeight();

		int tc = this.lineCount;
		lineCount = output.length;
		// Growth by exactly one line while the cursor was at the end calls moveCursorRight.
		if (lineCount == tc + 1) {
			//new line, text added to end of line
			if (selStart == -1)
				this.moveCursorRight();
		}
		return output;
	}

	/**
	 * Both gainFocus and invalidate only set inFocus.
	 */
	public void gainFocus() {
		inFocus = true;
	}

	public final void invalidate() {
		inFocus = true;
	}

	/**
	 * Commits the pending character and clears all three timers, so no cursor, popup or indicator
	 * is drawn and the next tap starts fresh.
	 */
	public final void loseFocus() {
		commitPending();
		inFocus = false;
		blinkTimer= -1;
		multiTapTimer = 0;
		modeTimer = 0;
	}

	public boolean handleKey(int keyCode) { //returns if event consumed

            // Select passes to the caller only when no tap window or indicator is active.
            if (multiTapTimer == 0 && modeTimer == 0) {//no key buffered
		if ( keyCode == -5) return false;//select allowed to bubble up
            }

            // Any key makes the cursor visible for the next 1000 ms of ticks.
            blinkTimer = 1000;
            // A full field refuses digits and reports the key as unconsumed.
            if (text.length() >= maxLength && keyCode <= 57 && keyCode >= 48)
            {
			return false;
            }
            // One slot left and a different digit pressed during a tap window: the pending
            // character is committed, filling the field, and the new digit is refused. With
            // maxLength 10 and 9 characters committed, this is the case.
            if (multiTapTimer > 0 && text.length() >= (maxLength - 1) && keyCode != lastKey && keyCode <= 57 && keyCode >= 48 )
            {
                    commitPending();
                    tapCount = 0;
                    multiTapTimer = 0;
		return false;
            }
            // Same digit again within the window: cycle to the next keymap character, or the
            // previous one for right-to-left text. The index wraps by the length of the
            // getKeymap(false, ...) string, so both keymap strings for a key need the same length.
            if (keyCode == lastKey && lastKey <= 57 && lastKey >= 48 ) {

			//repeat of same numeric key
			//rtl languges go right to left in multi tap when not numeric

			if (LanguageManager.isRightToLeft() && !numeric) {
				charIndex--;
				if (charIndex < 0) charIndex = LanguageManager.getKeymap(false,numeric)[keyCode - 48].length()-1; 
			}else {
				charIndex++;
				charIndex %= LanguageManager.getKeymap(false,numeric)[keyCode - 48].length();
			}

			if (inputMode != 2)
				pendingText = LanguageManager.getKeymap(true,numeric)[keyCode - 48].substring(
						charIndex, charIndex + 1);
			else
				pendingText = LanguageManager.getKeymap(false,numeric)[keyCode - 48].substring(
						charIndex, charIndex + 1);

			// Each repeat tap restarts the 750 ms window.
			multiTapTimer = 750;
		} else {
                    //different key pressed now
                    commitPending();

                    if (multiTapTimer > 0) {
                        multiTapTimer = 0;
                    }
                    if (multiTapTimer == 0) {
					// Right-to-left text swaps the left and right codes so the cursor moves with
					// the visual direction.
					if (LanguageManager.isRightToLeft() && !numeric) {

						if (keyCode == -4) {
							keyCode = -3;
						}else if (keyCode == -3) {
							keyCode = -4;
						}
					}
			//now processing
			switch (keyCode) {
			case (-2):
				{
					lastKey = keyCode;
					// On the last line the key is returned unconsumed instead of moving.
					if (cursorLine == lines.length - 1 )
						return false;

					moveCursorRight();
					updateMode();
					
					break;
				}
			case (-3):
				{ //crsor left
					lastKey = keyCode;
					// Nothing to move past at the start, or in empty text.
					if (cursorPos == 0
							|| (text.length() == 0 && cursorPos == -1)) {
						break;
					}
					if (text.length() == 0)
						cursorPos = -1;
					else {
						// From the end, the cursor goes to before the last character; otherwise
						// back one.
						if (cursorPos == -1)
							cursorPos = text.length() - 1;
						else if (cursorPos > 0)
							cursorPos--;
					}
					multiTapTimer = 0;
					tapCount = 0;
					updateMode();
					break;
				}

			case (-4):
				{
					lastKey = keyCode;
					if (cursorPos >= 0)
						cursorPos++;
					// Stepping past the last character returns to the end marker -1; at -1 the
					// cursor stays there.
					if (cursorPos >= text.length())
						cursorPos = -1;
					multiTapTimer = 0;
					tapCount = 0;
					updateMode();
					break;
				}
			case (-1):
				{
					lastKey = keyCode;
					moveCursorLeft();
					updateMode();
					break;
				}
			case (-5):
				return false;
			case Canvas.KEY_POUND:
				{
                      			// On a new platform # cycles the mode 0, 1, 2; elsewhere it
                      			// inserts a space if there is room.
                      			if (LanguageManager.isNewPlatform()) {
	                                    	 		inputMode++;
	                                    	 		inputMode = inputMode % 3;
        	                            	 		modeTimer = 750;
	                                    	 		break;
					}
							if (text.length() < maxLength) {
								lastKey = keyCode;
								pendingText =" ";
								commitPending();
								lines = wrapText(text, width, font);
							}
				}
				break;

				// On other platforms * cycles the mode instead.
				case Canvas.KEY_STAR:
				if (!LanguageManager.isNewPlatform()) {
					inputMode++;
					inputMode = inputMode % 3;
					modeTimer = 750;
				}
				break;

			case ( -8): // back
				{
					lastKey = keyCode;
					if (multiTapTimer > 0) {

						multiTapTimer = 0;
						tapCount = 0;
					} else {
						// Deletes the character before the cursor, or the last one when the cursor
						// is at the end; at position 0 nothing is removed.
						if (text.length() > 0) {
							if (cursorPos == -1) {
								text = text.substring(0,
										text.length() - 1);
							} else if (cursorPos != 0) {
								text = text
										.substring(0, cursorPos - 1)
										+ text.substring(cursorPos);
								cursorPos--;
							}

							updateMode();

						}
					} 
					lines = wrapText(text, width, font);
					break;
				}
			 
			// Unrecognised codes share this block but, not being digits, only commit and end with
			// the key reported consumed.
			default:
			 case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				{
					commitPending();
					// Starts a tap run on the key's first character, or its last for right-to-left
					// text, with a new 750 ms window; lastKey keeps the character code so a repeat
					// is recognised.
					if (keyCode <= 57 && keyCode >= 48) {
					//transfer to pendingText
					keyCode -= 48;
					multiTapTimer = 750;
					tapCount = 0;

					if (LanguageManager.isRightToLeft() && !numeric) {
						charIndex = LanguageManager.getKeymap(false,numeric)[keyCode].length()-1;
					}else charIndex=0;
					
					if (inputMode != 2)
						pendingText = LanguageManager.getKeymap(true,numeric)[keyCode].substring(
								charIndex, charIndex+1);
					else
						pendingText = LanguageManager.getKeymap(false,numeric)[keyCode].substring(
								charIndex, charIndex+1);
					lastKey = keyCode + 48;
					}
					break;
				}
			}
                    }
                }

                //show quick clues
                if (multiTapTimer == 750) {

                        // Exactly 750 means a digit was handled in this call, so the lines are
                        // rewrapped with the pending character inserted as a preview.
                        if (cursorPos == -1) {
                                lines = wrapText(text + pendingText, width, font);
                        } else {
                                lines = wrapText(
                            		text.substring(0, cursorPos) + pendingText
                                    	+ text.substring(cursorPos), width, font);
                                if (selStart >= 0) {
                                    selStart = cursorPos+pendingText.length();
                                }
                        }
                }
		
		if (keyCode == -5) {
			return false;
		}
		return true;
	}

        /**
         * Handles a held key: a digit enters the last character of its getKeymap(false, ...)
         * string, whatever the mode; other keys, once no tap window is open, repeat the last
         * navigation key word by word.
         */
        public boolean handleKeyRepeat(int keyCode) {//return if event consumed

            blinkTimer = 500;
            if (keyCode <= 57 && keyCode >= 48) {
                    if (text.length() < maxLength)
                    {
                            multiTapTimer = 750;
			    lastKey = keyCode;
			    // The last character of the key's string is used directly instead of cycling.
			    charIndex = LanguageManager.getKeymap(false,numeric)[keyCode - 48].length()-1; 

                        pendingText = LanguageManager.getKeymap(false,numeric)[keyCode - 48].substring(
        	                            charIndex, charIndex + 1);

                        if (cursorPos == -1) {
                                lines = wrapText(text + pendingText, width, font);
                        } else {
                                lines = wrapText(
                            		text.substring(0, cursorPos) + pendingText
                                    	+ text.substring(cursorPos), width, font);
                                    selStart = cursorPos+pendingText.length();
                        }
                    }
                return true;
            }else if(multiTapTimer==0) {
                // Acts on lastKey, the last key handleKey processed, not on keyCode.
                switch (lastKey) {
                    case (-3):
                        if (this.cursorPos != 0
                                && (this.text.length() != 0
                                || cursorPos != -1)) {
                            // Jumps to the previous space; from the end of "ab cd" the cursor
                            // lands at index 2, before that space.
                            if (cursorPos == -1)
                                cursorPos = this.text.lastIndexOf(' ');
                            else if (cursorPos > 0)
                                cursorPos = text.lastIndexOf(' ', cursorPos - 1);

                            if (cursorPos < 0)
                                cursorPos = 0;
                            updateMode();
                        }
                        return true;

                    case (-4):
                        if (this.cursorPos >= 0) {
                            // Moves to the next space; with none, indexOf gives -1 and the cursor
                            // returns to the end.
                            cursorPos = text.indexOf(' ', cursorPos + 1);
                        }
                        updateMode();
                        return true;


                    case (-8):
                        if (cursorPos == -1) {
                            // At the end, a trailing space is removed alone; otherwise the last
                            // word is cut back to just after its space.
                            if (text.endsWith(" ")) {
                                text = text.substring(0,
                                        text.length() - 1);
                            } else {
                                int index = text.lastIndexOf(' ') + 1;
                                text = text.substring(0,
                                        index);
                            }
                        } else {
                            // Deletes back to the previous space, that space included: in "ab cd
                            // ef" with the cursor at 5, the space at 5 is skipped, index becomes
                            // 2, text becomes "ab ef" and the cursor 2.
                            int index = text.lastIndexOf(' ', cursorPos);
                            if (index == cursorPos)
                                index = text.lastIndexOf(' ', cursorPos - 1);

                            if (index < 0) {
                                text = text.substring(cursorPos);
                            } else {
                                text = text.substring(0, index)
                                        + text.substring(cursorPos);
                            }
                            if (index > 0) {
                                cursorPos = index;
                            } else {
                                cursorPos = 0;
                            }
                        }

                        lines = wrapText(text, width, font);
                        updateMode();
                        return true;


                    case (-1):
                       moveCursorLeft();
			updateMode();
                       return true;
                    case (-2):
                        moveCursorRight();
			updateMode();
                        return true;
                    default:
                        return false;
                }
            }
            return true;
        }

	/**
	 * Also sets visibleLines to one more than the whole rows in minHeight: 40 with a 13-pixel font
	 * gives 4.
	 */
	public final void setMinY(int h) {
		minHeight = h;
		visibleLines =  1 + (minHeight / font.getHeight()) ;
	}

	public final void setMaxLength(int max) {
		maxLength = max;
		// Truncation goes through setText, so it also moves the cursor to the end.
		if (text.length() > maxLength) {
			setText(text.substring(0, maxLength));
		}
	}

	/**
	 * Counts the pending character as used.
	 */
	public final int getRemainingChars() {
		return maxLength - (text.length() + pendingText.length());
	}

	public final int getMaxLength() {
		return maxLength;
	}


	public final void tick(long count) {

            // An unfocused item hides the cursor and drops the tap window, but it does not commit
            // the pending character.
            if (inFocus == false) {
                    blinkTimer = -500;
                    multiTapTimer = 0;
                    return;
            }
            // Blink cycle: visible while above 0, hidden down to -500, then reset to 500, giving
            // about 500 ms on and 500 ms off.
            blinkTimer -= count;
            if (blinkTimer <= (-500)) {
                    blinkTimer = 500;
            }
            if (multiTapTimer > 0) {
                    multiTapTimer -= count;
                    // Window expired: the pending character is committed and the timer held at
                    // exactly 0, which handleKey's select test depends on.
                    if (multiTapTimer <= 0) {
                            commitPending();
                            tapCount = 0;
                            multiTapTimer = 0;
                    }
            }
            if (modeTimer > 0) {
                    modeTimer -= count;
                    if (modeTimer <= 0) {
                            // Clamped to 0 for the same zero test in handleKey.
                            modeTimer = 0;
                        }
               }
	}

	/**
	 * Puts the cursor before the first character; draw treats 0 as the first-line case.
	 */
	public final void resetCursor() {
		selStart = 0;
		cursorPos = 0;
	}


}
