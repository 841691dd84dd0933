package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Item that shows a message centered in a framed box, wrapped to fit its width.
 */
public abstract class TextBlockItem extends ListItem {
	protected Font font;
	protected String lines[] = null;
	protected int messageId;
	private boolean softKeyEnabled;
	protected BooleanListener listener;

	public TextBlockItem(BaseWindow parent, int id, int id2, int alignment, int posY, int height,
			Font f, boolean sk) {
		super(null, id);
		posX = 0;
		this.posY = posY;
		width = 240;
		this.height = height;
		this.font = f;
		messageId = id2;
		softKeyEnabled = sk;
		this.listener = null;
		if (messageId >= 0) {
			// Text wraps 10 pixels inside the 240-pixel width, which leaves a margin around the
			// frame.
			lines = wrapText(Resources.getEntry(messageId), width - 10, font);
		}

	}

	public TextBlockItem(BaseWindow parent, int id, int id2, int alignment, int posY, int height,
			Font f, BooleanListener listener) {
		super(null, id);
		posX = 0;
		this.posY = posY;
		width = 240;
		this.height = height;
		this.font = f;
		messageId = id2;
		softKeyEnabled = false;
		this.listener = listener;
		if (messageId >= 0) {
			lines = wrapText(Resources.getEntry(messageId), width - 10, font);
		}

	}

	public final void markDirty() {
		// Not applicable
	}

	public final void reset() {
	}

	public final boolean hasListener() {
		if (listener != null) {
			return true;
		}
		else {
			return false;
		}

	}

	public boolean handleKey(int key) {
		if (listener != null) {
			if (key == -5) {
				listener.onStateChanged(true);
				return true;
			}
			else if (key == -7) {
				listener.onStateChanged(false);
				return true;
			}
			else {
				return false;
			}
		}
		else if (softKeyEnabled) {
			switch (key) {
				case -5:
					System.out.println("MSK selected");

					return true;


				default:
					return false;
			}
		}
		else {
			return false;
		}
	}

	protected void drawBackground(Graphics g, int x, int y) {
		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0x00000000);
		g.drawRect(x, y, width, height);
	}

	public void paint(Graphics g, int x, int y) {
		place(x, y);

		drawBackground(g, drawX, drawY);

		g.setFont(font);
		g.setColor(0);

		// This centers the block vertically: a height of 60 with two 15-pixel lines gives an
		// offset of 15.
		int offset = (height - (lines.length * font.getHeight())) / 2;

		if (lines.length == 1) {
			// A single line is centered using the full entry's width rather than lines[0].
			String entry = Resources.getEntry(messageId);

			int xOffset = (width - font.stringWidth(entry)) / 2;

			g.drawString(lines[0], drawX + xOffset, drawY + offset, 0);
		}
		else {
			for (int i = 0; i < lines.length; i++) {
				int xOffset = (width - font.stringWidth(lines[i])) / 2;
				g.drawString(lines[i], drawX + xOffset, drawY + offset, 0);

				offset += font.getHeight();
			}
		}
	}

	public final void tick(long time) {
	}

	/**
	 * Finds how many leading characters of a line fit within
	 * <code>pixels</code> by adding one character at a time.
	 *
	 * @param line
	 * @param pixels
	 * @return The index the line of text should be broken into two, or -1 if
	 *         the whole line fits.
	 */
	private int breakIndex(String line, int pixels) {
		// A line narrower than pixels needs no break and returns -1.
		int textWidth = font.stringWidth(line);
		//if the line fits, there is no break
		if (textWidth < pixels) {
			return -1;
		}
		int numChars = 0;
		// The counter is incremented after each test, so it ends two past the longest prefix
		// that fits; at least one character is always returned.
		while (font.stringWidth(line.substring(0, numChars++)) < pixels) {
		}
		return Math.max(numChars - 2, 1);
	}

	/**
	 * This method wraps the text so that it stays within the <code>pixels</code>
	 * limit.
	 * It takes in a Font parameter to reflect the current fonting scheme
	 *
	 * @param rawStr
	 * @param pixels
	 * @return The bulk formatted text to be used directly by a graphic manager
	 */
	public final String[] wrapText(String rawStr, int pixels, Font fontObj) {
		int lastSpace = 0;

		String tempStr = "";
		String remainderLine = rawStr;

		//Declare jobs as a vector for formatted Strings.
		boolean noMoreText = false;
		Vector jobs = new Vector();

		if (rawStr.length() == 0) {
			//An empty string gives a single empty line.
			jobs.addElement(rawStr);
		}
		else {
			while (!noMoreText) {
				//First check for spaces and break that way.
				int space;
				// A space at index 0 is not treated as a break point.
				if ((space = remainderLine.indexOf(' ', lastSpace)) > 0) {
					if (fontObj.stringWidth(remainderLine.substring(0, space)) > pixels) {
						// If even the first word is too wide, it is cut by pixel width instead of
						// at a space.
						if (lastSpace == 0) {
							lastSpace = breakIndex(remainderLine, pixels);
						}
						tempStr = remainderLine.substring(0, lastSpace);
						jobs.addElement(tempStr);
						remainderLine = remainderLine.substring(lastSpace);
						lastSpace = 0;
					}
					else {
						// Take the next word and keep searching past it, until adding a word
						// overflows.
						lastSpace = space + 1;
					}
				}
				else {
					if (fontObj.stringWidth(remainderLine) > pixels) {
						if (lastSpace <= 0) {
							// Text with no usable space is cut repeatedly until the rest fits; the
							// leftover is emitted on a later pass.
							while (-1 != (lastSpace = breakIndex(remainderLine, pixels))) {
								tempStr = remainderLine.substring(0, lastSpace);
								jobs.addElement(tempStr);
								remainderLine = remainderLine.substring(lastSpace);
							}
						}
						else {
							tempStr = remainderLine.substring(0, lastSpace);
							jobs.addElement(tempStr);
							remainderLine = remainderLine.substring(lastSpace);
							lastSpace = 0;
						}
					}
					else {
						tempStr = remainderLine;
						jobs.addElement(tempStr);
						remainderLine = "";
						lastSpace = 0;
					}
				}

				if (remainderLine.length() == 0) {
					noMoreText = true;
				}
			}
		}

		String[] textToWrap = new String[jobs.size()];
		for (int idx = 0; idx < jobs.size(); idx++) {
			//add all of the Strings for each line that fits.
			textToWrap[idx] = (String) jobs.elementAt(idx);
		}

		jobs.removeAllElements();

		return textToWrap;
	}

}
