/*
 * Renders text as an antialiased half-resolution image and tracks the clickable links inside it.
 * The constructor cleans the text, finds links and wraps it into lines. It then draws the lines
 * white on black at double size and averages each 2x2 block into the alpha of an image tinted with
 * the background colour. Each link's area is blanked in that base image, and the link gets its own
 * overlay image plus a selected image that blends the text colour over the link colour. The paint
 * methods lay the overlays over the base image, and the selection methods move an index through
 * the links that getSelectedLink reads.
 */
package com.sonyericsson.twitter;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextBlock {
	
	private Image image;
	private int baseline = 0;	//in half image size
	
	private int width = 0;	//in half image size
	
	private String text;
	/**
	 * Characters that end a link and mark a word boundary in findLinks.
	 */
	private String delimiters = " ¤%£$€{[]}\\;^\"";
	/**
	 * Extra characters that also end a link that began with @.
	 */
	private String urlChars = ":/?&#$-.+!*'(),";
	
	/**
	 * Scratch list filled by the recursive wrapLines calls; it exists only while the constructor
	 * runs.
	 */
	private Vector wrapLines;
	
	/**
	 * LinkSpan entries in text order, each holding its position in half-size pixels and its two
	 * overlay images.
	 */
	private Vector links;
	/**
	 * Index into links of the highlighted link, or -1 for none.
	 */
	private int selected = -1;
	
	/**
	 * 
	 * @param displayText
	 * @param backgroundColor
	 * @param linkColor
	 * @param textColor
	 * @param leftMargin
	 * @param maxWidth double pixels
	 * @param maxLines
	 * @param centered
	 * @param addEllipsis
	 * @param linkShallBeClickable
	 */
	public TextBlock(String displayText, int backgroundColor, int linkColor,
			int textColor, int leftMargin, int maxWidth, int maxLines, boolean centered, boolean addEllipsis, boolean linkShallBeClickable) {
		// Newlines and paragraph separators become spaces and runs of spaces collapse, so wrapping
		// sees single-spaced words.
		text = displayText;
		text = text.replace('\n', ' ');
		text = text.replace('\r', ' ');
		text = text.replace('\u2029', ' ');
		text = collapseSpaces(text);
		findLinks(linkShallBeClickable);
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// maxWidth is in half-size pixels, so text is measured against twice its value. A
		// single-line block that is too wide gets an ellipsis, and only a link covering the whole
		// text survives, renamed to the cut text.
		if (maxLines==1 && f.stringWidth(text) > maxWidth*2) {
			if (!links.isEmpty() && (links.size()>1 || !((LinkSpan)links.firstElement()).text.equals(text)))
				links.removeAllElements();
			// endChar steps back one character at a time until the prefix plus the ellipsis fits.
			int endChar = text.length()-1;
			while (f.stringWidth(text.substring(0, endChar)+"...") > maxWidth*2) endChar--;
			text = text.substring(0, endChar)+"...";
			if (links.size()==1) { ((LinkSpan)links.firstElement()).text = text; }
		}
		wrapLines = new Vector(10, 10);
		String[] wrapped = wrapLines(text, maxWidth*2, f, false);
		// -1 means no line limit; a limit above the wrapped count is lowered to that count.
		if (maxLines==-1 || wrapped.length < maxLines) maxLines = wrapped.length;
		wrapLines.removeAllElements();
		// The scratch vector is dropped once the lines have been copied out.
		wrapLines = null;
		int lineHeight = f.getHeight();
		if ((lineHeight & 1) == 1) lineHeight++;	//ensure even number for half-sized graphics
		int height = lineHeight*maxLines;
		int width = maxWidth*2;
		
		boolean multiLineClickables = false;
		
		if (links.size()!=0) {
			int[] linePos = new int[maxLines];
			for (int i=0; i<maxLines; i++)
				if (i==0) linePos[i] = 0;
				else linePos[i] = linePos[i-1] + wrapped[i-1].length();
			int searchPos = 0, lastLine = 0, lastLength = 0;
			for (int link=0; link<links.size(); link++) {
				LinkSpan span = (LinkSpan)links.elementAt(link);
				// Searching past the previous link keeps two links with the same text on their own
				// occurrences.
				searchPos = text.indexOf(span.text, searchPos+lastLength);
				lastLength = span.text.length();
				// A link that ends past the last shown line is cut, together with every later
				// link.
				if (searchPos+lastLength > linePos[maxLines-1]+wrapped[maxLines-1].length()) {
					links.setSize(link);
					break;
				}
				int line = lastLine;
				//find the line where the link starts
				while (line<maxLines-1 && searchPos >= linePos[line+1]) line++;
				span.startLine = line;
				span.startCol = searchPos-linePos[line];
				//find the line where the link ends
				while (line<maxLines-1 && searchPos+span.text.length() > linePos[line+1]) line++;
				span.endLine = line;
				// endCol is exclusive and measured on the end line.
				span.endCol = searchPos+span.text.length()-linePos[line];
				lastLine = line;
				if (span.startLine==span.endLine) {
					// Centered lines start (width - lineWidth)/2 pixels in, so the link x gets the
					// same offset.
					if (centered) span.x = f.stringWidth(wrapped[span.startLine].substring(0, span.startCol)) + (width-f.stringWidth(wrapped[span.startLine]))/2;
					else span.x = f.stringWidth(wrapped[span.startLine].substring(0, span.startCol));
					span.y = lineHeight*span.startLine;
					span.height = lineHeight;
					span.width = f.stringWidth(span.text);
					// Widths are kept even so that halving them later loses nothing.
					if ((span.width&1) == 1) span.width++;
				} else {
					// A wrapped link's box spans the full width over all its lines; x marks its
					// start on the first line and endX its end on the last.
					multiLineClickables = true;
					if (centered) {
						int topX = (width-f.stringWidth(wrapped[span.startLine]))/2 + f.stringWidth(wrapped[span.startLine].substring(0, span.startCol));
						int bottomX = (width-f.stringWidth(wrapped[span.endLine]))/2 + f.stringWidth(wrapped[span.endLine].substring(0, span.endCol));
						span.x = topX;
						span.endX = bottomX;
					} else {
						span.x = f.stringWidth(wrapped[span.startLine].substring(0, span.startCol));
						span.endX = f.stringWidth(wrapped[span.endLine].substring(0, span.endCol));
					}
					span.y = lineHeight*span.startLine;
					span.height = lineHeight*(span.endLine-span.startLine+1);
					span.width = width;
				}
			}
		}
		
		// For left-aligned text the reported width is the widest line, halved to image pixels;
		// centered text reports half the full drawing width.
		if (!centered) {
			this.width = 0;
			for (int i=0; i<maxLines; i++) if (f.stringWidth(wrapped[i]) > this.width) this.width = f.stringWidth(wrapped[i]);
			this.width /= 2;
		} else this.width = width/2;
		
		final int size = width*height;
		final int lowSize = (height/2)*(width/2);
		// Drawing happens at double size; the images shown are half that in each direction.
		Image fullImage = Image.createImage(width, height);
		Graphics graphics = fullImage.getGraphics();
		{ graphics.setColor(0x000000); graphics.fillRect(0, 0, width, height); }
		// White text on black makes the low byte of each pixel the glyph coverage.
		graphics.setColor(0xFFFFFF);
		graphics.setFont(f);
		for (int i=0; i<maxLines; i++)
			graphics.drawString(wrapped[i], centered ? width/2 : 0, lineHeight*i, (centered ? Graphics.HCENTER : Graphics.LEFT)|Graphics.TOP);//line y
		// Link areas are blacked out so the base image is empty there and the link overlays supply
		// those pixels.
		if (links.size()>0) {
			graphics.setColor(0x000000);
			for (int link=0; link<links.size(); link++) {
				LinkSpan span = (LinkSpan)links.elementAt(link);
				if (span.startLine == span.endLine) {
					graphics.fillRect(span.x, span.y, span.width, span.height);
				} else {
					//First line
					graphics.fillRect(span.x, span.y, width-span.x, lineHeight);
					//Second line etc
					for (int lineOffset=span.startLine+1; lineOffset<span.endLine; lineOffset++)
						graphics.fillRect(0, lineOffset*lineHeight, width, lineHeight);
					graphics.fillRect(0, span.endLine*lineHeight, span.endX, lineHeight);
				}
			}
		}
		int[] pixels = new int[size];
		int[] lowPixels = new int[lowSize];
		
		fullImage.getRGB(pixels, 0, width, 0,0, width,height);
		// p walks the full image two pixels per output pixel and skips one extra source row at the
		// end of each output row; with width 200, after output pixel 99 p is 200 and jumps to 400.
		int p = 0;
		//average each 2x2 block of the white-on-black text into the alpha channel
		for (int i=0; i<lowSize; i++) {
			lowPixels[i] = (((pixels[p]&0xFF)+(pixels[p+1]&0xFF)+  (pixels[p+width]&0xFF)+(pixels[p+width+1]&0xFF))/4)<<24  |  (backgroundColor&0xFFFFFF);
			p+=2;
			if (i%(width/2) == (width/2)-1) p+=width;
		}
		// The alpha channel carries the text shape, and the RGB comes from backgroundColor.
		image = Image.createRGBImage(lowPixels, width/2, height/2, true);
		if (links.size()>0) {
			// The full image is redrawn with an underlined font for the link overlays, since the
			// base image has already been built.
			graphics.setColor(0x000000); graphics.fillRect(0, 0, width, height);
			graphics.setColor(0xFFFFFF);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
			for (int i=0; i<maxLines; i++)
				graphics.drawString(wrapped[i], centered ? width/2 : 0, lineHeight*i, (centered ? Graphics.HCENTER : Graphics.LEFT)|Graphics.TOP);//line y
			Image wrappedSelectedImage = null;
			Graphics wrappedSelectedGraphics = null;
			// The scratch image is needed only when some link wraps across lines.
			if (multiLineClickables) {
				wrappedSelectedImage = Image.createImage(width, height);
				wrappedSelectedGraphics = wrappedSelectedImage.getGraphics();
			}
			for (int link=0; link<links.size(); link++) {
				linkColor = linkColor&0xFFFFFF;
				LinkSpan span = (LinkSpan)links.elementAt(link);
				int[] quarterPixels;
				if (span.startLine == span.endLine) {
					int x = span.x;
					// x is clamped so that reading span.width pixels stays inside the full image.
					if (span.width+span.x > fullImage.getWidth()) x = fullImage.getWidth()-span.width;
					int[] entirePixels	= new int[span.height*span.width];
					quarterPixels	= new int[span.height*span.width / 4];
					p = 0;
					fullImage.getRGB(entirePixels, 0, span.width, x, span.y, span.width, span.height);
					for (int i=0; i<quarterPixels.length; i++) {
						quarterPixels[i] = (((entirePixels[p]&0xFF)+(entirePixels[p+1]&0xFF)+  (entirePixels[p+span.width]&0xFF)+(entirePixels[p+span.width+1]&0xFF))/4)<<24  |  (backgroundColor&0xFFFFFF);
						p+=2;
						if (i%(span.width/2) == (span.width/2)-1) p+=span.width;
					}
					// Span geometry moves to half-size pixels to match the overlay images.
					span.x /= 2; span.y /= 2; span.width /= 2; span.height /= 2;
					// The normal overlay keeps only the alpha coverage; the same array is then
					// rewritten for the selected version.
					span.image = Image.createRGBImage(quarterPixels, span.width, span.height, true);
					//blend text colour over link colour by the coverage
					for (int i=0; i<quarterPixels.length; i++) {
						// Each channel mixes text and link colour by coverage as (text*alpha +
						// link*(255-alpha))>>8; full coverage with text red 255 and link red 0
						// gives 254.
						int alpha = (quarterPixels[i]&0xFF000000)>>>24;
						quarterPixels[i] = (((textColor>>16)&0xFF)*alpha + (linkColor>>16)*(255-alpha))>>8<<16
							| (((textColor>>8)&0xFF)*alpha + ((linkColor>>8)&0xFF)*(255-alpha))>>8<<8
							| ((textColor&0xFF)*alpha + (linkColor&0xFF)*(255-alpha))>>8;
					}
				} else {
					// The underlined text is copied in, then the first line before x and the last
					// line after endX are blacked out, leaving only the link.
					wrappedSelectedGraphics.drawImage(fullImage, 0,0, 0);
					wrappedSelectedGraphics.setColor(0x000000);
					wrappedSelectedGraphics.fillRect(0, span.startLine*lineHeight, span.x, lineHeight);
					wrappedSelectedGraphics.fillRect(span.endX, span.endLine*lineHeight, width - span.endX, lineHeight);
					int count = span.height*span.width;
					quarterPixels = new int[count / 4];
					int imagePixels[] = new int[count];
					// Here span.width equals the full width, so rows are read with scansize width
					// starting at span.y.
					wrappedSelectedImage.getRGB(imagePixels, 0, width, 0, span.y, span.width, span.height);
					
					p = 0;
					for (int i=0; i<quarterPixels.length; i++) {
						quarterPixels[i] = (((imagePixels[p]&0xFF)+(imagePixels[p+1]&0xFF)+  (imagePixels[p+span.width]&0xFF)+(imagePixels[p+span.width+1]&0xFF))/4)<<24  |  (backgroundColor&0xFFFFFF);
						p+=2;
						if (i%(span.width/2) == (span.width/2)-1) p+=span.width;
					}

					span.x /= 2; span.endX /= 2; span.y/=2; span.width /= 2; span.height /= 2;
					span.image = Image.createRGBImage(quarterPixels, span.width, span.height, true);
					// The number of half-size rows in one line, used to find the first and last
					// line of the span.
					int lineHeight4 = lineHeight/2;
					
					for (int i=0; i<quarterPixels.length; i++) {
						//clear the parts of the first and last line outside the link
						if ((i/span.width < lineHeight4 && i%span.width < span.x) || (i/span.width >= quarterPixels.length/span.width-lineHeight4 && i%span.width > span.endX)) { quarterPixels[i] = 0; continue; }
						int alpha = (quarterPixels[i]&0xFF000000)>>>24;
						// Pixels inside the link are made opaque, while the cleared ones stay
						// fully transparent.
						quarterPixels[i] = 0xFF000000
							| (((textColor>>16)&0xFF)*alpha + (linkColor>>16)*(255-alpha))>>8<<16
							| (((textColor>>8)&0xFF)*alpha + ((linkColor>>8)&0xFF)*(255-alpha))>>8<<8
							| ((textColor&0xFF)*alpha + (linkColor&0xFF)*(255-alpha))>>8;
					}
					// The wrapped overlay starts at the left edge, so it is drawn at x 0.
					span.x = 0;
				}
				// Alpha is used only for wrapped links, whose cleared pixels must be transparent;
				// single-line selected images are opaque blocks.
				span.selectedImage  = Image.createRGBImage(quarterPixels, span.width, span.height, (span.startLine!=span.endLine));
			}
		}
		// baseline is the height of one line in half-size pixels. paintLines uses it to count
		// rows.
		baseline = lineHeight/2;
	}
	
	/**
	 * Keeps only the first space of each run, so "a  b" becomes "a b". Because prev starts at -1,
	 * the first character is always kept.
	 */
	private static String collapseSpaces(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		char c;
		int prev = -1;
		for (int i=0; i<s.length(); i++) {
			c = s.charAt(i);
			if (!(c==' '&&prev==' ')) sb.append(c);
			prev=c;
		}
		return sb.toString();
	}
	
	private void findLinks(boolean linkShallBeClickable) {
		links = new Vector(1, 1);
		char c;
		boolean isReallySpace=true, isLink=false, isEmail = false;
		int linkStart = 0;
		for (int i=0; i<text.length(); i++) {
			c = text.charAt(i);
			if (isLink) {
				if (
						delimiters.indexOf(c) >= 0
					|| (isEmail && urlChars.indexOf(c) >= 0)
					|| (c >= 0x4e00 && c <= 0xa48f)		//Chinese, Japanese, etc
				) {
					isLink=false; isReallySpace=true;
					// A link of a single character is not recorded.
					if (i > linkStart+1) { links.addElement(new LinkSpan(text.substring(linkStart, i))); }
				}
			} else if (isReallySpace) {
				if (
					(c=='@'&&linkShallBeClickable && i+1 < text.length())
					|| (i+3 < text.length() && text.substring(i, i+4).compareTo("www.") == 0)
					|| (i+6 < text.length() && text.substring(i, i+7).compareTo("http://") == 0)) {
					isLink=true; linkStart=i; isReallySpace=false; isEmail=(c=='@');
				} else if (
					delimiters.indexOf(c) < 0
					&& !(isEmail && urlChars.indexOf(c) >= 0)
					&& !(c >= 0x4e00 && c <= 0xa48f)		//Chinese, Japanese, etc
				) {
					isReallySpace=false;
				}
			} else { if (
				delimiters.indexOf(c) >= 0
				|| (isEmail && urlChars.indexOf(c) >= 0)
				|| (c >= 0x4e00 && c <= 0xa48f)		//Chinese, Japanese, etc
			) isReallySpace=true; }
		}
		// A link that runs to the end of the text is added without the length check.
		if (isLink) {
			links.addElement(new LinkSpan(text.substring(linkStart, text.length())));
		}
	}
	
	//wrap
	private String[] wrapLines(String s, int width, Font f, boolean done) {
		//Create lines
		if (!done && f.stringWidth(s) <= width) return new String[]{ s };
		else if (!done) wrapLines.removeAllElements();
		// Top-level calls (done false) return the lines, while recursive calls with done true
		// append to the shared wrapLines vector and return EMPTY. Text that fits is returned as
		// one line without touching the vector. Lines keep their trailing spaces, which the
		// constructor's linePos offsets rely on.
		String[] res;
		int newLineCharPos=0, lineWidth=0, wordWidth;
		int spaceWidth = f.stringWidth(" ");
		// Word wrapping needs a space that is not the last character; otherwise the text is broken
		// per character below.
		if (s.indexOf(" ")!=-1 && s.indexOf(" ")!=s.length()-1) {
			while(newLineCharPos!=-1) {
				String line="";
				lineWidth=0;
				while(true) {
					newLineCharPos = s.indexOf(" ");
					if (newLineCharPos == -1) {
						wordWidth = f.stringWidth(s);
						if (lineWidth+wordWidth > width) {
							// A last word too wide for an empty line is broken per character
							// through the recursive call.
							if (lineWidth==0) {
								wrapLines(s, width, f, true);
								break;
							}
							//wrap word
							if (wordWidth > width) {
								// pos grows until the prefix no longer fits, so pos-1 characters
								// fill the rest of the current line.
								int pos=0;
								while (lineWidth+f.stringWidth(s.substring(0, pos)) < width) pos++;
								// Not even one character fits after the current line, so the line
								// is emitted and the word starts a fresh one.
								if (pos<2) {
									wrapLines.addElement(line);
									wrapLines(s, width, f, true);
									break;
								}
								wrapLines.addElement(line + s.substring(0, pos-1));
								wrapLines(s.substring(pos-1), width, f, true);
							} else {
								wrapLines.addElement(line);
								wrapLines.addElement(s);
							}	//wrap off the earlier line, they should be on separate lines.
						} else {
							wrapLines.addElement(line+s);
						}	//the closing nor the word break the line width limit, so its all on the same line.
						break;
					}
					// Words are measured with their trailing space, so the limit allows one extra
					// space width.
					wordWidth = f.stringWidth(s.substring(0, newLineCharPos+1));
					if (lineWidth+wordWidth>width+spaceWidth) {
						// The current line has content, so it is emitted and the outer loop
						// retries the word on a new line.
						if (lineWidth!=0) {
							wrapLines.addElement(line);
							break;
						}
						String lastLine;
						// A word too wide for any line first fills the rest of the last emitted
						// line.
						if (wrapLines.isEmpty()) lastLine = "";
						else lastLine=(String)wrapLines.lastElement();
						int pos=0;
						while (f.stringWidth(lastLine) + f.stringWidth(s.substring(0, pos))  < width) pos++;
						// If nothing fits there, the word is broken on its own and its last piece
						// is put back in front of the remaining text to continue that line.
						if (pos<=1) {
							wrapLines( s.substring(0, newLineCharPos+1), width, f, true);
							s = wrapLines.lastElement() + s.substring(newLineCharPos+1);
							wrapLines.removeElementAt(wrapLines.size()-1);
						} else {
							if (wrapLines.isEmpty()) { wrapLines.addElement(lastLine+s.substring(0, pos-1)); }
							else wrapLines.setElementAt(lastLine+s.substring(0, pos-1), wrapLines.size()-1);
							s = s.substring(pos-1);
						}
						break;
					} else {
						lineWidth += wordWidth;
						line = line+s.substring(0, newLineCharPos+1);
						s = s.substring(newLineCharPos+1);
					}
				}
			}
		} else {
			// Per-character split: once idx..i grows wider than width, the line ends at i-1 and
			// the next line starts there.
			int idx=0;
			for (int i=0; i<=s.length(); i++) {
				if ( f.stringWidth(s.substring(idx, i)) > width ) {
					wrapLines.addElement(s.substring(idx, i-1));
					idx = i-1;
				}
			}
			wrapLines.addElement(s.substring(idx));
		}
		if (done) return EMPTY;
		else {
			res = new String[wrapLines.size()];
			for (int i=0; i<res.length; i++) res[i] = (String)wrapLines.elementAt(i);
			wrapLines.removeAllElements();
			return res;
		}
	}
	private static final String[] EMPTY = new String[0];
	//paint
	public final void paint(Graphics g, int x, int y) {
		// The base image is drawn first, then each link overlay at its half-size offset, with the
		// selected link in its selected form.
		g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
		for (int i=0; i<links.size(); i++) {
			LinkSpan span = (LinkSpan)links.elementAt(i);
			if (i == selected) g.drawImage(span.selectedImage, x+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
			else g.drawImage(span.image, x+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
		}
	}
	
	//paint
	public final void paintHighlighted(Graphics g, int x, int y, int selectedIndex) {
		// A selectedIndex of -1 highlights nothing.
		g.drawImage(image, x, y, Graphics.LEFT|Graphics.TOP);
		for (int i=0; i<links.size(); i++) {
			LinkSpan span = (LinkSpan)links.elementAt(i);
			if (i == selectedIndex) g.drawImage(span.selectedImage, x+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
			else g.drawImage(span.image, x+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
		}
	}
	
	//draws at most six lines, marking the cut with an edge image
	public final void paintLines(Graphics g, int x, int y, int clipHeight) {
		
		// baseline is one line in image pixels, so baseline*6 is six lines; a block no taller than
		// that is drawn whole with no highlight.
		if (image.getHeight() <= baseline*6) { 
			paintHighlighted(g, 50, y, -1);
			return;
		}
		// Only the top six lines of the base image are drawn.
		g.drawRegion(image, 0, 0, image.getWidth(), baseline*6, Sprite.TRANS_NONE, 50, y, Graphics.LEFT|Graphics.TOP);
		for (int i=0; i<links.size(); i++) {
			LinkSpan span = (LinkSpan)links.elementAt(i);
			// Links that start below the cut are skipped, and links that cross it are cropped to
			// it.
			if (span.y >= baseline*6) continue;
			if (span.y+span.height > baseline*6) g.drawRegion(span.image, 0, 0, span.width, baseline*6-span.y, Sprite.TRANS_NONE, 50+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
			else g.drawImage(span.image, 50+span.x, y+span.y, Graphics.LEFT|Graphics.TOP);
		}
		// The edge image overlaps the last row of the cut.
		g.drawImage(Twitter2.getStaticData().clipEdgeImage, 50, y + baseline*6 - 1, Graphics.LEFT|Graphics.TOP);
	}
	
	public final int getLineCount() {
		// Counts links, not text lines.
		return links.size();
	}
	public final String getSelectedLink() {
		if (selected==-1) return null;
		else return ((LinkSpan)links.elementAt(selected)).url;
	}
	public final String getLine(int index) {
		if (index>=0 && index<links.size()) return ((LinkSpan)links.elementAt(index)).url;
		else return null;
	}
	public final int getSelection() {
		return selected;
	}
	public final boolean moveNext() {
		// Past the last link the selection drops to -1 and false is returned; with 3 links, index
		// 2 becomes -1.
		if (selected < links.size()-1) selected++;	//adv
		else { selected=-1; return false; }	//no more links
		return true;
	}
	public final boolean movePrevious() {
		// From no selection it jumps to the last link; from the first link it drops to -1 and
		// returns false.
		if (selected > 0) selected--;	//back
		else if (selected==-1) selected=links.size()-1;	//last link
		else { selected=-1; return false; }	//no more links
		return true;
	}
	public final boolean isLineVisible(int index) {
		// Selects the given link when the index is in range, and otherwise clears the selection.
		if (index>=0 && index<links.size()) selected=index;
		else {
			selected = -1;
			return false;
		}
		return true;
	}
	public final int getHeight() {
		// Height in half-size pixels.
		return image.getHeight();
	}
	public final int getWidth() { return width; }
	
}
