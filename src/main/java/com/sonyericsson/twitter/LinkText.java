package com.sonyericsson.twitter;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkText {
	private String text;
	/**
	 * Half-size base image of all non-link text, with alpha taken from glyph coverage.
	 */
	private Image image;
	/**
	 * TextSegment entries in text order, keeping only links that land inside the shown rows.
	 */
	private Vector links;
	/**
	 * Index into links of the highlighted link, or -1 when none is selected.
	 */
	private int selectedIndex = -1;
	/**
	 * Scratch list that wrapText appends to. It is set only while the constructor runs and is
	 * nulled afterwards, so wrapText works only during construction.
	 */
	private Vector lines;
	/**
	 * Width in final half-size pixels, reported by getWidth.
	 */
	private int width = 0;

	/**
	 * Characters that end a link and mark a place where a new link may start.
	 */
	private String linkChars = " ¤%£$€{[]}\\;^\"";
	private String linkPunctuation = ":/?&#$-.+!*'()," ;
	
	/**
	 * maxWidth is in final half-size pixels. A maxRows of -1 means no limit, and any value above
	 * the wrapped row count is clamped down to it. The top bytes of the 0xRRGGBB colours are
	 * masked away before use.
	 */
	public LinkText(String text, int textColor, int highlightColor, int linkColor, int shadowColor, int maxWidth, int maxRows, boolean centered,
			boolean doHalo, boolean includeUserNames) {
		this.text = text;

		// Line and paragraph breaks become spaces, and collapseSpaces then merges space runs, so
		// wrapping and link offsets both see single-spaced text.
		this.text = this.text.replace('\n', ' ');
		this.text = this.text.replace('\r', ' ');
		this.text = this.text.replace('\u2029', ' ');
		this.text = collapseSpaces(this.text);
		// Links are found before truncation; a link that no longer appears in the shortened text
		// is dropped later.
		findLinks(includeUserNames);
		// All layout uses this font at double size, and the result is halved at the end.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		// If it is single-row, make sure the text fits
		if (maxRows == 1 && font.stringWidth(this.text) > maxWidth * 2 ) {
			// The loop first drops one character, then drops one more each pass until the prefix
			// plus "..." fits within maxWidth*2.
			int charsRemoved = 0;
			while (font.stringWidth(this.text.substring(0, this.text.length() - 1 - charsRemoved) + "...") > maxWidth*2) {
				charsRemoved++;
			}
			this.text = this.text.substring(0, this.text.length() - 1 - charsRemoved) + "...";
		}

		this.lines = new Vector(10,10);
		String[] strings = wrapText(this.text, maxWidth*2, font, false);
		// A maxRows of -1, or one larger than the row count, becomes the actual row count; a
		// smaller value hides the later rows.
		if (maxRows == -1 || strings.length < maxRows) {
			maxRows = strings.length;
		}
		this.lines.removeAllElements();
		this.lines = null;

		int lineHeight = font.getHeight();
		
		int imageWidth, imageHeight ;
		
		// image dimensions should be even
		if((lineHeight&0x01)==0x01) lineHeight++;
		// lineHeight was made even just above so rows halve exactly: 17 becomes 18, giving 9-pixel
		// rows in the final image.
		imageHeight = lineHeight*maxRows;
		imageWidth =maxWidth*2;
		
		int fullImageSize = imageWidth*imageHeight;
		// Pixel counts of the double-size work image and of the half-size result.
		int imageSize=(imageWidth/2)*(imageHeight/2) ;
		
		boolean hasMultiRowLinks = false;

		if (links.size() != 0) {
			// Character offset at which each row starts
			int[] rowStartOffsets = new int[maxRows];

			// Offsets treat the wrapped rows as joining back into the text, so each row starts at
			// the sum of the earlier row lengths; rows of 12 and 9 characters give offsets 0, 12
			// and 21.
			for (int i = 0; i < maxRows; i++) {
				if (i == 0) {
					rowStartOffsets[i] = 0;
				} else {
					rowStartOffsets[i] = (rowStartOffsets[i-1] + (strings[i-1]).length());
				}
			}

			// Length of the link found last time
			int previousLinkLength = 0;
			
			// The string index we've searched up until last time.
			int currentSearchStart = 0; 

			// Index of the last line checked
			int currentCheckLine = 0;

			// Go through all URL:s and find them.
			for (int i = 0; i < links.size(); i++) {
				TextSegment ts = (TextSegment)links.elementAt(i);

				// Searching from the end of the previous match maps repeated link strings to
				// successive occurrences.
				currentSearchStart = this.text.indexOf(ts.text, currentSearchStart+previousLinkLength);
				previousLinkLength = ts.text.length();
				// A link that is not found, or that ends past the last shown row, is dropped
				// together with every later link.
				if (currentSearchStart == -1 || currentSearchStart + previousLinkLength > rowStartOffsets[maxRows-1] + strings[maxRows-1].length()) {
					links.setSize(i);
					break;
				}

				// Figure out the start line...
				int j = currentCheckLine;
				// Rows are scanned forward from the previous link's end row, which works because
				// links come in increasing order.
				while (j < maxRows - 1 && currentSearchStart >= rowStartOffsets[j+1]) {
					j++;
				}
				ts.startLine=j;
				ts.startOffset=(currentSearchStart - rowStartOffsets[j]);

				// Figure out the end line...
				while (j < maxRows - 1 && (currentSearchStart+ts.text.length()) > rowStartOffsets[j+1]) {
					j++;
				}
				// The end row is the last one whose start offset is below the link's end, and
				// endOffset is the exclusive end within that row.
				ts.endLine=j;
				ts.endOffset=(currentSearchStart + (ts.text.length())) - rowStartOffsets[j];

				// Remember to look at this line when fetching the next
				currentCheckLine = j;

				if (ts.startLine == ts.endLine) {
					// The link wrapped on one line
					if (centered) {
						// Centred rows are shifted by half their free space, matching the HCENTER
						// anchor used when the rows are drawn.
						ts.x= font.stringWidth(((String)strings[ts.startLine]).substring(0, ts.startOffset)) + ((imageWidth - font.stringWidth((String)strings[ts.startLine]))/2);
					} else {
						ts.x= font.stringWidth(((String)strings[ts.startLine]).substring(0, ts.startOffset));
					}
					ts.y=(lineHeight*ts.startLine);
					ts.height= (lineHeight);
					// The width is rounded up to an even number just below, so it halves exactly.
					ts.width= font.stringWidth(ts.text);
					// ImageDimensions should be even
					if((ts.width&0x01)==0x01)ts.width++;

				} else {
					// The link wrapped on several lines
					hasMultiRowLinks=true;
					// A wrapped link's box spans the full image width and all of its rows; x marks
					// where it starts in the first row and endX where it ends in the last.
					if (centered) {
						int blankLength=imageWidth - font.stringWidth(strings[ts.startLine]);
						ts.x=(font.stringWidth(((String)strings[ts.startLine]).substring(0, ts.startOffset)) + (blankLength/2));
						ts.endX=(font.stringWidth(((String)strings[ts.endLine]).substring(0, ts.endOffset)) + ((imageWidth - font.stringWidth(strings[ts.endLine]))/2));

					} else {
						ts.x=(font.stringWidth(((String)strings[ts.startLine]).substring(0, ts.startOffset)));
						ts.endX=(font.stringWidth(((String)strings[ts.endLine]).substring(0, ts.endOffset)));
					}
					ts.y=(lineHeight*ts.startLine);
					ts.height= (lineHeight*(ts.endLine-ts.startLine+1));
					ts.width= (imageWidth);
				}
			}
		}

		// Create the origin image, calculate the width

		if (centered) {
			this.width =imageWidth/2;
		} else {
			this.width = 0;
			// Left-aligned text is as wide as its widest shown row, halved to final pixels.
			for (int i = 0; i < maxRows; i++) {
				if (font.stringWidth(strings[i]) > this.width) {
					this.width = font.stringWidth(strings[i]);
				}
			}
			this.width /= 2;
		}
		
		
		Image tempImage;
		// Mutable double-size work image, painted black first so that only glyph pixels are
		// bright.
		Graphics tempGraphics = (tempImage = Image.createImage(imageWidth, imageHeight)).getGraphics();
		

		
		tempGraphics.setColor(0x00000000);
		tempGraphics.fillRect(0, 0, imageWidth, imageHeight);
		tempGraphics.setColor(0x00ffffff);
		tempGraphics.setFont(font);

		// Draw the text in white
		for (int i = 0; i < maxRows; i++) {
			tempGraphics.drawString(strings[i], centered ? imageWidth/2 : 0, (lineHeight*i), (centered ? Graphics.TOP | Graphics.HCENTER : 0));
		}

		if (links.size() > 0) {
			// Link areas are painted black, which removes them from the base image; draw later
			// fills these gaps with the link images.
			tempGraphics.setColor(0);


			for (int j = 0; j < links.size(); j++) {
				TextSegment ts = (TextSegment)links.elementAt(j);
				if (ts.startLine == ts.endLine) {
					tempGraphics.fillRect( ts.x, ts.y, ts.width, ts.height);
				} else {
					tempGraphics.fillRect(ts.x, ts.y, imageWidth - ts.x, lineHeight);
					for (int i = ts.startLine + 1; i < ts.endLine; i++) {
						tempGraphics.fillRect(0, (lineHeight*i), imageWidth, lineHeight);
					}
					tempGraphics.fillRect(0, (lineHeight*ts.endLine), ts.endX, lineHeight);

				}
			}
		}

		// Get the image data
		int[] oldRGB = new int[fullImageSize];
		int[] newRGB = new int[imageSize];
		tempImage.getRGB(oldRGB, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		// Go through every other pixel and blend
		int pixelIndex = 0;

		int r = 0;

		// eol is the index of the last output column in a row.
		int eol = (imageWidth/2) - 1;

		textColor = textColor & 0x00ffffff;

		for (int i = 0; i < imageSize; i++) {
			// Only the low byte is read, since the text is white on black and any channel gives
			// its coverage.
			r = oldRGB[pixelIndex] & 0x000000ff;
			r += (oldRGB[pixelIndex+1] & 0x000000ff);
			r += oldRGB[pixelIndex + imageWidth] & 0x000000ff;
			r += (oldRGB[pixelIndex + imageWidth + 1] & 0x000000ff);

			// The sum of four samples (0..1020) shifted right by 2 is their mean, used as alpha
			// over textColor; two lit and two dark pixels give 510 >> 2 = 127.
			newRGB[i] = textColor | (r >> 2) << 24;
			pixelIndex += 2;
			// After a full output row, pixelIndex has crossed one source row, so adding imageWidth
			// skips the second row of the pair. With imageWidth 4, the index goes 0, 2, then 4 + 4
			// = 8.
			if (i % (eol+1) == eol) {
				pixelIndex += imageWidth;
			}
		}
		this.image = Image.createRGBImage(newRGB, imageWidth/2, imageHeight/2, true);
		
		// Split the link wraps
		if (links.size() > 0) {
			tempGraphics.setColor(0);
			// The work image is reused: it is cleared and redrawn with underlined text, so link
			// images carry an underline.
			tempGraphics.fillRect(0, 0, imageWidth, imageHeight);

			tempGraphics.setColor(0x00ffffff);
			tempGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));

			// Draw the text in white
			for (int i = 0; i < maxRows; i++) {
				tempGraphics.drawString(strings[i], centered ? imageWidth/2 : 0, (lineHeight*i), (centered ? Graphics.TOP | Graphics.HCENTER : 0));
			}

			Image tempImage2 = null;
			Graphics tempGraphics2 = null;
			// If we have wrapped links, create a new image for them
			if (hasMultiRowLinks) {
				// A second image is needed only to mask the parts of the first and last rows that
				// lie outside a wrapped link.
				tempGraphics2 = (tempImage2 = Image.createImage(imageWidth, imageHeight)).getGraphics();
			}

			for (int i = 0; i < links.size(); i++) {
				
				highlightColor &= 0x00ffffff;
 
				TextSegment ts = (TextSegment)links.elementAt(i);
				// The link wrapped on one line
				if (ts.startLine == ts.endLine) {
					int sourceX = ts.x;
					// When the even-rounded width would run past the right edge, the source is
					// shifted left to stay inside the image.
					if (ts.width + ts.x > tempImage.getWidth()) {
						sourceX = (tempImage.getWidth() - ts.width);
					}

					// Get the image data
					oldRGB = new int[ts.height  * ts.width];
					newRGB = new int[oldRGB.length / 4];
					tempImage.getRGB(oldRGB, 0, ts.width, sourceX, ts.y, ts.width, ts.height);

					// Blend it in to the correct color
					pixelIndex = 0;
					eol = ts.width / 2 - 1;

					r = 0 ;

					linkColor = linkColor & 0x00ffffff;

					for (int k=0; k< newRGB.length; k++) {
						r = oldRGB[pixelIndex] & 0x000000ff;
						r += (oldRGB[pixelIndex+1] & 0x000000ff);
						r += oldRGB[pixelIndex + ts.width] & 0x000000ff;
						r += (oldRGB[pixelIndex + ts.width + 1] & 0x000000ff);
						
						// Plain link images use the same textColor blend as the base text.
						newRGB[k] = textColor | (r >> 2) << 24;
						pixelIndex += 2;
						if (k % (eol+1) == eol) {
							pixelIndex += ts.width;
						}
					}
					// From here on, the segment's box is in final half-size pixels.
					ts.x =ts.x / 2;
					ts.y=ts.y / 2;
					ts.width=ts.width / 2;
					ts.height=ts.height / 2;
				} else {
					// The link wrapped on several lines

					// Draw the text again
					tempGraphics2.drawImage(tempImage, 0, 0, 0);

					// Remove the wrapped segments
					tempGraphics2.setColor(0);
					// Blacking out the first row left of x and the last row right of endX leaves
					// only the link's characters in those rows.
					tempGraphics2.fillRect(0, (lineHeight*ts.startLine), ts.x, lineHeight);
					tempGraphics2.fillRect(ts.endX, (lineHeight*ts.endLine), imageWidth - ts.endX, lineHeight);

					// Get the image data
					oldRGB = new int[ts.height * ts.width];

					newRGB = new int[oldRGB.length / 4];
					// ts.width equals imageWidth here, so whole rows are read starting at x 0.
					tempImage2.getRGB(oldRGB, 0, imageWidth, 0, ts.y, ts.width, ts.height);

					// Blend it in to the correct color
					pixelIndex = 0;
					eol = ts.width / 2 - 1;
					r = 0;
					linkColor = linkColor & 0x00ffffff;
					for (int k=0; k< newRGB.length; k++) {
						r = oldRGB[pixelIndex] & 0x000000ff;
						r += (oldRGB[pixelIndex+1] & 0x000000ff);
						r += oldRGB[pixelIndex + ts.width] & 0x000000ff;
						r += (oldRGB[pixelIndex + ts.width + 1] & 0x000000ff);

						newRGB[k] = textColor | (r >> 2) << 24;
						pixelIndex += 2;
						if (k % (eol+1) == eol) {
							pixelIndex += ts.width;
						}
					}

					ts.x=ts.x / 2;
					ts.endX=ts.endX / 2;
					ts.y=ts.y / 2;
					ts.width= ts.width / 2;
					ts.height=ts.height / 2;
				}


				// Associate the links with the image
				ts.image = Image.createRGBImage(newRGB, ts.width, ts.height, true);

				// A one-row link's selected image is opaque, and each pixel mixes linkColor and
				// highlightColor by its coverage r. A channel of 255 in linkColor and 0 in
				// highlightColor with r = 128 gives (255*128) >> 8 = 127.
				if (ts.startLine == ts.endLine) {
					// The link wrapped on one line, time to create the selected-images
					for ( int k=0; k < newRGB.length; k++) {
						r = (newRGB[k] & 0xff000000) >>> 24;
						newRGB[k] = (((((linkColor >> 16)&0xff) * r) + (((highlightColor >> 16)&0xff)*(255-r))) >> 8) << 16 |
						((((((linkColor >> 8)&0xff) * r) + (((highlightColor >> 8)&0xff)*(255-r))) >> 8) << 8) |
						((((linkColor & 0xff) * r) + ((highlightColor & 0xff)*(255-r))) >> 8);
					}
				} else {
					// The link wrapped on several lines, we need to remove parts of the first and last image

					int lineWidth = (lineHeight/2);
					// eof is the number of half-size rows and lineWidth is the height of one row;
					// together they bound the first and last rows.
					int eof = newRGB.length / ts.width;
					int x;
					int y;
					for ( int k=0; k < newRGB.length; k++) {
						x = k % ts.width;
						y = k / ts.width;
						// Pixels before the halved x in the first row, or after endX in the last
						// row, become transparent; all other pixels are made opaque with the mixed
						// colour.
						if ((y < lineWidth && x < ts.x) ||
								(y >= (eof-lineWidth) && x > ts.endX) ) {
							newRGB[k] = 0x00000000;
						} else {
							r = (newRGB[k] & 0xff000000) >>> 24;
							newRGB[k] = 0xff000000 |
							((((((linkColor >> 16)&0xff) * r) + (((highlightColor >> 16)&0xff)*(255-r))) >> 8) << 16) |
							((((((linkColor >> 8)&0xff) * r) + (((highlightColor >> 8)&0xff)*(255-r))) >> 8) << 8) |
							((((linkColor & 0xff) * r) + ((highlightColor & 0xff)*(255-r))) >> 8);
						}
					}

					ts.x=0; // We want to draw any leftovers of the image...
				}

				// Associate the selected link with the image
				ts.selectedImage = Image.createRGBImage(newRGB, ts.width, ts.height, ts.startLine!=ts.endLine);
			}
		}
	}

	private static String collapseSpaces(String strChunk) {
		StringBuffer b = new StringBuffer(strChunk.length());
		char lastChar = (char)-1;

		for (int i = 0; i < strChunk.length(); i++) {
			char curChar = strChunk.charAt(i);

			if (!(curChar == ' ' && lastChar == ' ')) {
				b.append(curChar);
			}

			lastChar = curChar;
		}

		return b.toString();
	}

	private void findLinks(boolean includeUserNames) {
		links = new Vector(1,1);
		boolean insideLink = false;
		boolean userNameLink = false;
		boolean previousCharIsBreak = true;
		int linkStart = 0;
		int linkEnd = 0;
		for (int i=0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (insideLink) {
				if (linkChars.indexOf(c) >= 0 || (userNameLink && linkPunctuation.indexOf(c) >= 0) || (c >= '\u4E00' && c <= '\uA48F')) {
					linkEnd = i;
					insideLink = false;
					previousCharIsBreak = true;
					if (linkEnd > linkStart+1) {
						// The link is more than a @ char
						links.addElement(new TextSegment(this.text.substring(linkStart, linkEnd)));
					}
				}
			} else {
				if (previousCharIsBreak) {
					// checks if the new url is a user name, or http link.
					if ((c == '@' && includeUserNames && i + 1 < this.text.length()) ||
						(i + 3 < this.text.length() && this.text.substring(i, i + 4).compareTo("www.") == 0) ||
						(i + 6 < this.text.length() && this.text.substring(i, i + 7).compareTo("http://") == 0) ) {
						insideLink = true;
						linkStart = i;
						// userNameLink stays set after a username link ends, so linkPunctuation
						// keeps counting as breaks until the next link starts.
						userNameLink = (c == '@');
					} else if (linkChars.indexOf(c) >= 0 || (userNameLink && linkPunctuation.indexOf(c) >= 0) || (c >= '\u4E00' && c <= '\uA48F')) {
						previousCharIsBreak = true;
					} else {
						previousCharIsBreak = false;
					}
				} else if (linkChars.indexOf(c) >= 0 || (userNameLink && linkPunctuation.indexOf(c) >= 0) || (c >= '\u4E00' && c <= '\uA48F')) {
					previousCharIsBreak = true;
				}
			}
		}

		// A link that runs to the end of the text is kept; it always has at least two characters,
		// because '@' requires a following character.
		if (insideLink) {
			linkEnd = this.text.length();
			links.addElement(new TextSegment(this.text.substring(linkStart, linkEnd)));
		}
	}

	/*
	 * Splits the text into lines no wider than maxWidth.
	 * Recursive calls (embedded) only append to the lines vector and return null.
	 */

	private String[] wrapText(String strChunk, int maxWidth, Font font, boolean embedded) {
		// Text that fits on one line needs no wrapping
		if (!embedded) {
			if ( font.stringWidth(strChunk) <= maxWidth) {
				return new String[] {strChunk};
			}
			// Recursive calls append to the shared lines list; only the top-level call clears it
			// and turns it into the result.
			this.lines.removeAllElements();
		}

		int currentSpacePosition = 0;
		int spaceWidth = font.stringWidth(" ");
		int firstSpacePosition;

		// With no space, or only a trailing one, the text is cut by characters. When a prefix
		// exceeds maxWidth, everything before its last character becomes a row and cutting
		// restarts there.
		if ((firstSpacePosition = strChunk.indexOf(" ")) == -1 || firstSpacePosition == strChunk.length()-1) {
			// Text is one chunk only
			int prevChar = 0;
			for (int j=0; j <= strChunk.length(); j++) {

				if (font.stringWidth(strChunk.substring(prevChar,j)) > maxWidth) {
					lines.addElement(strChunk.substring(prevChar,j-1));
					prevChar = j-1;
				}
			}

			lines.addElement(strChunk.substring(prevChar));
		} else {
			// Repeats until the last word, which has no space after it, is placed. Each inner pass
			// builds one row in chunk, counting every word together with its trailing space.
			while (currentSpacePosition != -1) {
				String chunk = "";

				// Sum of the current row widths
				int cumulativeWidthCurrentRow = 0;
				while (true) {
					currentSpacePosition = strChunk.indexOf(" ");

					if (currentSpacePosition == -1) {
						int strChunkWidth = font.stringWidth(strChunk);
						if ((cumulativeWidthCurrentRow + strChunkWidth) > maxWidth) {
							// Requires more than one row
							// If the current row is empty at the moment
							if (cumulativeWidthCurrentRow == 0) {
								wrapText(strChunk, maxWidth, font, true);
							} else if (strChunkWidth > maxWidth) {
								// If the last word is wider than a row, as many characters as fit
								// fill the current row and the rest is wrapped recursively. When
								// fewer than one character fits, the row is emitted unchanged.
								int index = 0;
								while (true) {
									if ((cumulativeWidthCurrentRow + font.stringWidth(strChunk.substring(0, index))) < maxWidth) {
										index++;
									} else {
										break;
									}
								}

								if (index < 2) {
									lines.addElement(chunk);

									wrapText(strChunk, maxWidth, font, true);
								} else {
									lines.addElement(chunk + strChunk.substring(0, index-1));
									wrapText(strChunk.substring(index-1), maxWidth, font, true);
								}
							} else {
								// The element did not fit on current row, and will fit on next
								// as a single row. Let's just push to the next row.
								lines.addElement(chunk);
								lines.addElement(strChunk);
							}
						} else {
							// All characters fit on current row.
							lines.addElement(chunk + strChunk);
						}
						break;
					} else {
						int currentWordWidth = font.stringWidth(strChunk.substring(0, currentSpacePosition + 1));
						// The trailing space may overhang the edge, so the limit is maxWidth plus
						// one space width.
						if ((cumulativeWidthCurrentRow + currentWordWidth) > (maxWidth+spaceWidth)) {
							// Requires more than one row
							// If the current row is empty at the moment
							if (cumulativeWidthCurrentRow == 0) {
								// A word too wide even for an empty row first fills the previous
								// row's remaining space character by character. If no character
								// fits there, the word is split by a recursive call, and its last
								// piece is joined to the rest of the text.
								String lastLine = (lines.isEmpty() ? "" : (String)lines.lastElement());
								int checkIndex = 0;
								while (true) {
									if ((font.stringWidth(lastLine) + font.stringWidth(strChunk.substring(0, checkIndex))) < maxWidth) {
										checkIndex++;
									} else {
										break;
									}
								}

								if (checkIndex <= 1) {
									wrapText(strChunk.substring(0, currentSpacePosition + 1), maxWidth, font, true);
									strChunk = (String)lines.lastElement() + strChunk.substring(currentSpacePosition + 1);
									lines.removeElementAt(lines.size()-1);
								} else {
									if (lines.isEmpty()) {
										lines.addElement(lastLine + strChunk.substring(0, checkIndex-1));
									} else {
										lines.setElementAt(lastLine + strChunk.substring(0, checkIndex-1), lines.size()-1);
									}
									strChunk = strChunk.substring(checkIndex-1);
								}
							} else {
								// The row is full, so it is emitted and the word is left for the
								// next outer pass.
								lines.addElement(chunk);
							}
							break;
						} else {
							cumulativeWidthCurrentRow += currentWordWidth;
							chunk += strChunk.substring(0, currentSpacePosition + 1);
							strChunk = strChunk.substring(currentSpacePosition + 1);
						}
					}
				}
			}
		}

		if (embedded) {
			return null;
		}

		// Copies the rows out and clears the list so it is empty for the next top-level call.
		String[] output = new String[lines.size()];
		for (int i = 0; i < output.length; i++)
			output[i] = (String) lines.elementAt(i);

		lines.removeAllElements();
		return output;
	}

	/**
	 * Link images are drawn after the base image and fill the gaps left in it, at the halved
	 * segment coordinates.
	 */
	public final void draw(Graphics graphics, int textBoxX, int textBoxY) {
		graphics.drawImage(this.image, textBoxX, textBoxY, 0);
		TextSegment ts;
		for (int i = 0; i < links.size(); i++) {
			ts = (TextSegment)links.elementAt(i);
			if (i == selectedIndex) {
				graphics.drawImage(ts.selectedImage, textBoxX+ts.x, textBoxY+ts.y, 0);
			} else {
				graphics.drawImage(ts.image, textBoxX+ts.x, textBoxY+ts.y, 0);
			}
		}
	}

	public final int getLinkCount() {
		return this.links.size();
	}

	public final String getSelectedLink() {
		if (selectedIndex == -1) {
			return null;
		}
		return ((TextSegment)this.links.elementAt(selectedIndex)).text;
	}

	/**
	 * With nothing selected, this moves to the first link. Moving past the last link clears the
	 * selection and returns false, which also happens when there are no links.
	 */
	public final boolean selectNextLink() {
		if (selectedIndex <  (this.links.size()-1)) {
			selectedIndex++;
			return true;
		} else {
			selectedIndex = -1;
			return false;
		}
	}

	/**
	 * With nothing selected, this moves to the last link, while moving back from the first link
	 * clears the selection and returns false. With no links it returns true and leaves the index
	 * at -1.
	 */
	public final boolean selectPreviousLink() {
		if (selectedIndex > 0) {
			selectedIndex--;
			return true;
		} else if (selectedIndex == -1) {
			selectedIndex = this.links.size() -1;
			return true;
		} else {
			selectedIndex = -1;
			return false;
		}
	}

	/**
	 * An out-of-range index clears the selection instead of keeping the old one.
	 */
	public final boolean selectLink(int index) {
		if (index < links.size() && index >= 0) {
			selectedIndex = index;
			return true;
		} else {
			selectedIndex = -1;
			return false;
		}
	}

	/**
	 * Height of the half-size image: the shown rows times half the even line height.
	 */
	public final int getHeight() {
		return this.image.getHeight();
	}

	public final int getWidth() {
		return this.width;
	}


}
